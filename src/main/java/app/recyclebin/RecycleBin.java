/*
 * Singleton that moves files into a recycle-bin directory by renaming them under a timestamped
 * path, and maps recycled paths back to where they came from. recycleAsync runs moveFilesToRecycle
 * on a background thread and reports its boolean result through RecycleCallback. isRecyclable
 * rejects lists with files outside primary storage, inside the bin, or inside the safe folder.
 * Each successful move triggers a media scan of both the old and new paths.
 */
package app.recyclebin;

import android.media.MediaScannerConnection;

import com.blankj.utilcode.util.FileUtils;

import app.util.FileUtil;
import app.util.StorageUtils;

import filemanger.manager.iostudio.manager.MyApplication;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RecycleBin {

    private final File recycleDir;

    private static final RecycleBin INSTANCE = new RecycleBin();

    private RecycleBin() {
        // Fixed when the class loads; toOriginalPath and findRecycledRoot read the bin directory
        // again through FileUtil instead of using this field.
        recycleDir = FileUtil.getRecycleBinDir();
    }

    public static RecycleBin getInstance() {
        return INSTANCE;
    }

    public interface RecycleCallback {
        void onResult(boolean success);
    }

    /**
     * Runs on the background thread; the callback may be null and is then skipped.
     */
    private void recycleAndCallback(List<File> files, RecycleCallback callback) {
        boolean result = moveFilesToRecycle(files);
        if (callback != null) {
            callback.onResult(result);
        }
    }

    private void scanMedia(String[] paths) {
        MediaScannerConnection.scanFile(MyApplication.requireApp(),
            paths,
            null, null);
    }

    public boolean isRecyclable(List<File> files) {
        if (files == null) {
            return false;
        }
        String path = StorageUtils.getPrimaryStoragePath();
        for (File file : files) {
            // A null primary storage path turns off only this check; the bin and safe-folder
            // checks still apply.
            if(path != null && !file.getAbsolutePath().startsWith(path)) {
                return false;
            }
            if (file.getAbsolutePath().startsWith(recycleDir.getAbsolutePath()) || file.getAbsolutePath().startsWith(FileUtil.safeFolderDir)) {
                return false;
            }
        }
        return true;
    }

    public boolean isRecycleDirEmpty() {
        // list returns null when the directory is missing or unreadable, which counts as empty.
        String[] names = recycleDir.list();
        return names == null || names.length == 0;
    }

    public void recycleAsync(List<File> files, RecycleCallback callback) {
        MyApplication.requireApp().runOnBackground(() -> recycleAndCallback(files, callback));
    }

    public boolean moveFilesToRecycle(List<File> files) {
        // A null list means nothing to move and is reported as success.
        if (files == null) {
            return true;
        }
        // Absolute paths of directories moved earlier in this call.
        Set<String> parents = new HashSet<>();
        for (File file : files) {
            // files inside a directory that was already moved went along with it
            boolean parentChecked = false;
            for (String parentPath : parents) {
                // The "/" suffix keeps "/a/b" from matching a sibling such as "/a/bc".
                if (file.getAbsolutePath().equals(parentPath) || file.getAbsolutePath().startsWith(parentPath + "/")) {
                    parentChecked = true;
                    break;
                }
            }
            if(parentChecked) {
                continue;
            }
            // The parent directory path from FileUtils.getDirName is nested under a millisecond
            // timestamp, with the tag folder before the name: /sdcard/DCIM/a.jpg becomes
            // <bin>/<millis>/sdcard/DCIM/IN_MANAGER_RECYCLE_TAG/a.jpg.
            String dstPath = recycleDir.getAbsolutePath() + "/" + System.currentTimeMillis() + FileUtils.getDirName(file) + "IN_MANAGER_RECYCLE_TAG/" + file.getName();
            File dst = new File(dstPath);
            File parentDir = dst.getParentFile();
            if(parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }
            // Read before the rename, because afterwards nothing exists at the old path.
            boolean isDir = file.isDirectory();
            boolean result = file.exists() && file.renameTo(dst);
            // Stops at the first failure; files moved earlier in the loop stay in the bin.
            if (!result) {
                return false;
            }
            if(isDir) {
                parents.add(file.getAbsolutePath());
            }
            // Both paths are scanned so the media store is updated for the removed location and
            // the new one.
            scanMedia(new String[] {
                    file.getAbsolutePath(),
                    dst.getAbsolutePath()
            });
        }
        return true;
    }

    /**
     * Example: <bin>/<millis>/sdcard/DCIM/IN_MANAGER_RECYCLE_TAG/a.jpg yields /sdcard/DCIM/a.jpg;
     * the regex removes only the first 13-digit segment that starts with 1 or 2.
     */
    public String toOriginalPath(String recyclePath) {
        // strips the recycle dir, the timestamp segment and the tag segment
        String result = recyclePath
                .replace(FileUtil.getRecycleBinDir().getAbsolutePath(), "")
                .replaceFirst("/[1-2]\\d{12}/", "/")
                .replace("/IN_MANAGER_RECYCLE_TAG/", "/");
        return result;
    }

    /**
     * Walks up from the parent to the directory directly inside the bin, such as <bin>/<millis>;
     * it returns null if recycledFile is not under the bin.
     */
    public File findRecycledRoot(File recycledFile) {
        File file = recycledFile.getParentFile();
        while (file != null && !FileUtil.getRecycleBinDir().getAbsolutePath().equals(file.getParent())) {
            file = file.getParentFile();
        }
        return file;
    }
}
