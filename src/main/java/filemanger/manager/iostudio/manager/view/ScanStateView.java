package filemanger.manager.iostudio.manager.view;

import androidx.lifecycle.DefaultLifecycleObserver;

/**
 * The junk scan card of the cleaner home: scanning, junk found (with its size), cleaned (the size
 * freed by the last clean) or nothing to clean. It follows its screen's lifecycle.
 */
public interface ScanStateView extends DefaultLifecycleObserver {
    void showStart();

    void showJunkSize(long size);

    void showJunkFound();

    void showCleanEmpty();

    final class DefaultImpls {
        private DefaultImpls() {
        }

        /** Shows the given state on the card; null leaves the card as it is. */
        public static void attach(ScanStateView view, ScanStateListener listener) {
            if (listener != null) {
                listener.applyTo(view);
            }
        }
    }
}
