/*
 * Forwards this activity's create, start, stop and destroy callbacks to registered listeners,
 * always after the superclass call. Listeners are called in the order they were added. A listener
 * added after onCreate has run never receives onCreate2. Dispatch walks the live list, so a
 * listener must not add or remove listeners from inside a callback, or the ArrayList iterator
 * throws ConcurrentModificationException.
 */
package app.lifecycle;

import android.os.Bundle;

import filemanger.manager.iostudio.manager.LocalizedActivity;

import java.util.ArrayList;

public abstract class ListenerActivity extends LocalizedActivity {

    /**
     * Holds listeners in registration order, with no equal entries, because addListener skips
     * duplicates.
     */
    private final ArrayList<LifecycleListener> listeners = new ArrayList<LifecycleListener>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (LifecycleListener listener : this.listeners) {
            listener.onCreate2(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (LifecycleListener listener : this.listeners) {
            listener.onDestroy2(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (LifecycleListener listener : this.listeners) {
            listener.onStart2(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (LifecycleListener listener : this.listeners) {
            listener.onStop2(this);
        }
    }

    /**
     * The duplicate check uses equals, so adding the same listener twice leaves one entry and one
     * call per event.
     */
    public void addListener(LifecycleListener listener) {
        if (this.listeners.contains(listener)) {
            return;
        }
        this.listeners.add(listener);
    }

    /**
     * Removing a listener that was never added leaves the list unchanged.
     */
    public void removeListener(LifecycleListener listener) {
        this.listeners.remove(listener);
    }

    public interface LifecycleListener {
        void onCreate2(ListenerActivity activity);

        void onDestroy2(ListenerActivity activity);

        void onStart2(ListenerActivity activity);

        void onStop2(ListenerActivity activity);
    }

    /**
     * Every callback is empty, so a subclass overrides only the events it needs.
     */
    public static class NoOpLifecycleListener implements LifecycleListener {
        @Override
        public void onCreate2(ListenerActivity activity) {
        }

        @Override
        public void onDestroy2(ListenerActivity activity) {
        }

        @Override
        public void onStart2(ListenerActivity activity) {
        }

        @Override
        public void onStop2(ListenerActivity activity) {
        }
    }
}
