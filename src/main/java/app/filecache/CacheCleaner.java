/*
 * Routes file paths to six per-type MediaScanner categories and drives their cache maintenance.
 * addFiles, clearCategories and applyHidden classify paths with FileUtil checks in the fixed order
 * video, audio, image, ebook, APK, archive, so a path matching several tests goes to the first.
 * The categories are single static instances shared by all callers through the getters.
 * applyHidden also records hide changes as PrefStore flags and, when anything was rescanned, asks
 * RecentFileScanner to rescan.
 */
package app.filecache;

import app.storage.TabInfo;
import app.util.FileUtil;
import app.util.PrefStore;

import java.util.Arrays;
import java.util.List;

public class CacheCleaner {
    /**
     * Holder class: the six categories are built when this class is first initialised, on the
     * first getter call, not when CacheCleaner itself loads.
     */
    static class CacheCategories {
        private static final VideoCategory videoCategory = new VideoCategory();
        private static final AudioCategory audioCategory = new AudioCategory();
        private static final ImageCategory imageCategory = new ImageCategory();
        private static final DocCategory docCategory = new DocCategory();
        private static final ApkCategory apkCategory = new ApkCategory();
        private static final ArchiveCategory archiveCategory = new ArchiveCategory();
    }

    /**
     * Queues each path on the category of its first matching test; paths that match none are
     * dropped, and a null list does nothing.
     */
    public static void addFiles(List<String> list) {
        if (list != null) {
            for (String path : list) {
                if (FileUtil.isVideo(path)) {
                    getVideoCategory().addPendingPath(path);
                } else if (FileUtil.isAudio(path)) {
                    getAudioCategory().addPendingPath(path);
                } else if (FileUtil.isImage(path)) {
                    getImageCategory().addPendingPath(path);
                } else if (FileUtil.isEbook(path)) {
                    getDocCategory().addPendingPath(path);
                } else if (FileUtil.isApk(path)) {
                    getApkCategory().addPendingPath(path);
                } else if (FileUtil.isArchive(path)) {
                    getArchiveCategory().addPendingPath(path);
                }
            }
        }
    }

    public static void clearCategories(List<String> list) {
        if (list != null) {
            List<Boolean> b = classifyFlags(list);
            for (int i = 0; i < b.size(); i++) {
                if (i == 0) getVideoCategory().clearCache();
                else if (i == 1) getAudioCategory().clearCache();
                else if (i == 2) getImageCategory().clearCache();
                else if (i == 3) getDocCategory().clearCache();
                else if (i == 4) getApkCategory().clearCache();
                else if (i == 5) getArchiveCategory().clearCache();
            }
        }
    }

    public static void applyHidden(List<String> list, boolean z) {
        List<Boolean> b = classifyFlags(list);
        boolean a = false;
        for (int i = 0; i < b.size(); i++) {
            if (i == 0) {
                markChanged(0, z);
                getVideoCategory().requestScan(false);
                a = true;
            } else if (i == 1) {
                markChanged(1, z);
                getAudioCategory().requestScan(false);
                a = true;
            } else if (i == 2) {
                markChanged(2, z);
                getImageCategory().requestScan(false);
                a = true;
            } else if (i == 3) {
                markChanged(3, z);
                getDocCategory().requestScan(false);
                a = true;
            } else if (i == 4) {
                markChanged(4, z);
                getApkCategory().requestScan(false);
                a = true;
            } else if (i == 5) {
                markChanged(5, z);
                getArchiveCategory().requestScan(false);
                a = true;
            }
        }
        // Any rescanned category also flags the recent list and requests a RecentFileScanner scan,
        // passing true where the per-category scans pass false.
        if (a) {
            PrefStore.putBoolean2("is_hide_db_changed_recent", true);
            RecentFileScanner.INSTANCE.requestScan(true);
        }
    }

    /**
     * Only a true z writes the flag; false leaves any earlier is_hide_db_changed_<i> value as it
     * is. The suffix i matches the category's getStorageId, e.g. 3 for DocCategory.
     */
    private static void markChanged(int i, boolean z) {
        if (z) PrefStore.putBoolean2("is_hide_db_changed_" + i, true);
    }

    /**
     * Returns six flags indexed video 0 to archive 5, the same numbers the categories return from
     * getStorageId; a path passing both isAudio and isArchive sets only index 1.
     */
    private static List<Boolean> classifyFlags(List<String> list) {
        // Arrays.asList gives a fixed-size list: set works, but add or remove would throw
        // UnsupportedOperationException.
        List<Boolean> b = Arrays.asList(
                false, false, false, false, false, false
        );

        for (String path : list) {
            if (FileUtil.isVideo(path)) b.set(0, true);
            else if (FileUtil.isAudio(path)) b.set(1, true);
            else if (FileUtil.isImage(path)) b.set(2, true);
            else if (FileUtil.isEbook(path)) b.set(3, true);
            else if (FileUtil.isApk(path)) b.set(4, true);
            else if (FileUtil.isArchive(path)) b.set(5, true);
        }
        return b;
    }

    /**
     * Rescans by tab id: 1 video, 2 audio, 3 image, 7 docs, 9 archives; any other id triggers
     * nothing, and no case reaches ApkCategory.
     */
    public static void unhideAll() {
        for (TabInfo tabInfo : TabInfo.getTabInfos()) {
            switch (tabInfo.tabId) {
                case 1: getVideoCategory().requestScan(false); break;
                case 2: getAudioCategory().requestScan(false); break;
                case 3: getImageCategory().requestScan(false); break;
                case 7: getDocCategory().requestScan(false); break;
                case 9: getArchiveCategory().requestScan(false); break;
            }
        }
    }

    /**
     * The getters expose the shared holder instances, so every caller works on the same scanner
     * and its cache.
     */
    public static VideoCategory getVideoCategory() {
        return CacheCategories.videoCategory;
    }

    public static AudioCategory getAudioCategory() {
        return CacheCategories.audioCategory;
    }

    public static ImageCategory getImageCategory() {
        return CacheCategories.imageCategory;
    }

    public static DocCategory getDocCategory() {
        return CacheCategories.docCategory;
    }

    public static ApkCategory getApkCategory() {
        return CacheCategories.apkCategory;
    }

    public static ArchiveCategory getArchiveCategory() {
        return CacheCategories.archiveCategory;
    }
}
