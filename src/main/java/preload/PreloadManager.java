package preload;

import app.filecache.CacheCleaner;

/**
 * Warms the category folder lists (videos, audio, images, documents, APKs, archives) at start:
 * each loads its cache and rescans on its own thread, so the category pages open on a ready list.
 * Without storage permission the scans do nothing.
 */
public final class PreloadManager {

    private PreloadManager() {
    }

    public static void init() {
        CacheCleaner.getVideoCategory().requestScan(true);
        CacheCleaner.getAudioCategory().requestScan(true);
        CacheCleaner.getImageCategory().requestScan(true);
        CacheCleaner.getDocCategory().requestScan(true);
        CacheCleaner.getApkCategory().requestScan(true);
        CacheCleaner.getArchiveCategory().requestScan(true);
    }
}
