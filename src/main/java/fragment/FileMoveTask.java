/*
 * Restores recycled files to their original paths one at a time. scheduleNext puts processNext on
 * the executor. processNext looks at the current pending item: if its original path is taken it
 * acts by mode or asks the listener, and if the path is free it restores directly. Each move runs
 * on the app background thread, then moveFile advances currentIndex and schedules the next step.
 * The steps form one chain sharing currentIndex, failedItems and successCount, and after the last
 * item the listener gets onFinished with the success count.
 */
package fragment;

import app.util.FileUtils;

import filemanger.manager.iostudio.manager.MyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.recyclebin.RecycleBin;
import app.recyclebin.RecycledFile;

class FileMoveTask {

    /**
     * 0 asks the listener at every conflict; 1, 2 and 3 are answered automatically in processNext.
     */
    private int mode = 0;
    private int currentIndex;
    private FileMoveListener listener;

    /**
     * No member here adds to it; getPendingItems hands out this list itself.
     */
    private List<RecycledFile> pendingItems = new ArrayList<>();
    private List<RecycledFile> failedItems = new ArrayList<>();
    private int successCount;

    /**
     * The chain keeps one step pending at a time, so the pool size does not make moves run in
     * parallel.
     */
    private final ExecutorService executor = Executors
            .newFixedThreadPool(Runtime.getRuntime().availableProcessors());

    private void moveFile(String originalPath, String recyclePath) {
        File recycledDestination = new File(originalPath);
        File recycledFile = new File(recyclePath);
        boolean c = moveRecursively(recycledFile, recycledDestination);
        if (!c) {
            // When a move fails and the recycled file sits directly in an IN_MANAGER_RECYCLE_TAG
            // folder, the recycled root that RecycleBin finds for it is deleted.
            if (recycledFile.getParentFile() != null && "IN_MANAGER_RECYCLE_TAG".equals(recycledFile.getParentFile().getName())) {
                File root = RecycleBin.getInstance().findRecycledRoot(recycledFile);
                com.blankj.utilcode.util.FileUtils.delete(root);
            }
            RecycledFile f = pendingItems.get(currentIndex);
            failedItems.add(f);
        }
        if(c) {
            successCount++;
        }
        currentIndex++;
        scheduleNext();
    }

    private void scheduleMove(String recyclePath, String curPath) {
        MyApplication.requireApp().runOnBackground(() -> moveFile(curPath, recyclePath));
    }

    private void processNext() {
        if (currentIndex < pendingItems.size()) {
            RecycledFile curItem = pendingItems.get(currentIndex);
            File curPath = new File(curItem.getOriginalPath());
            if (curPath.exists()) {
                switch (mode) {
                    case 2:
                        copyCurrent();
                        break;
                    case 1:
                        skipAndNext();
                        break;
                    case 3:
                        skipCurrent();
                        break;
                    // The chain pauses here: nothing is scheduled until the listener calls
                    // skipCurrent, copyCurrent or skipAndNext. It can call setMode first so later
                    // conflicts are answered the same way.
                    default:
                        if (listener != null) {
                            listener.onFileProcessing(this, curPath.getName());
                        }
                        break;
                }
            } else {
                // A free original path is restored with the same call mode 3 uses.
                skipCurrent();
            }
        } else {
            if (listener != null) {
                listener.onFinished(this,successCount);
            }
        }
    }

    public List<RecycledFile> getPendingItems() {
        return pendingItems;
    }

    public List<RecycledFile> getFailedItems() {
        return failedItems;
    }

    /**
     * Moves the current item onto its original path, merging into a directory already there.
     */
    public void skipCurrent() {
        RecycledFile item = pendingItems.get(currentIndex);
        scheduleMove(item.getRecyclePath(), item.getOriginalPath());
    }

    public void copyCurrent() {
        RecycledFile item = pendingItems.get(currentIndex);
        String d = item.getOriginalPath();
        // Restores beside the existing file under a name from createUniqueFile, leaving the
        // existing one untouched.
        File newPath = FileUtils.createUniqueFile(d);
        scheduleMove(item.getRecyclePath(), newPath.getAbsolutePath());
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setListener(FileMoveListener listener) {
        this.listener = listener;
    }

    /**
     * Leaves the current item in the recycle bin; it counts as neither a success nor a failure.
     */
    public void skipAndNext() {
        currentIndex++;
        scheduleNext();
    }

    public void scheduleNext() {
        executor.execute(this::processNext);
    }

    public interface FileMoveListener {
        void onFileProcessing(FileMoveTask aTask, String filename);

        void onFinished(FileMoveTask task,int fileCount);
    }

    // Moves f1 to f2, merging the children of f1 into an existing directory f2.
    private boolean moveRecursively(File f1, File f2) {
        boolean c = false;
        if (f1.exists()) {
            if (f2.exists()) {
                if (!f2.isFile()) {
                    File[] files = f1.listFiles();
                    if (!(files == null || files.length <= 0)) {
                        int length = files.length;
                        for (int i = 0; i < length; i++) {
                            File childFile = files[i];
                            // Each child is merged into the same-named entry inside f2, recursing
                            // through nested directories.
                            moveRecursively(childFile, new File(f2, childFile.getName()));
                        }
                    }
                    return !f1.delete();
                } else {
                    // An existing file at f2 is deleted first so the rename can take its place.
                    c = !f2.delete();
                }
            }
            File parentFile = f2.getParentFile();
            // Missing parent directories of f2 are created before the rename.
            if (parentFile != null && !parentFile.exists()) {
                c = !parentFile.mkdirs();

            }
            if (!c) {
                c = !f1.renameTo(f2);
            }
        } else {
            c = true;
        }
        return c;
    }
}
