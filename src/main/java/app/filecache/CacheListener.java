/*
 * Callback for cache scans: onStart, plus onResult carrying a changed flag and the Tracklist
 * items; ListenerDefaults.ignore is an empty helper.
 */
package app.filecache;

import app.storage.Tracklist;

import java.util.List;

public interface CacheListener {
    void onResult(
            boolean changed,
            List<Tracklist> items);

    void onStart();

    final class ListenerDefaults {
        public static void ignore(CacheListener self) {
            // Intentionally no-op
        }
    }
}
