/*
 * Deletes file items on a background thread and reports progress to one DeleteListener on the main
 * thread. startDelete hands the list to deleteItems, which announces the start and deletes each
 * item, with a fallback for local files. Each success is reported as it happens. Then either
 * finishDelete runs (media scan plus onDeleteSucceeded) when nothing failed, or onDeleteFinished
 * gets the split lists and a code. canDeleteAll makes the same delete attempts synchronously and
 * returns only a yes or no.
 */
package fragment;

import com.blankj.utilcode.util.FileUtils;

import app.util.FileUtil;
import app.util.MediaScanUtils;
import app.util.RatingHelper;
import app.util.FileOps;

import analytics2.Analytics;
import analytics2.NewUserFlow;

import filemanger.manager.iostudio.manager.MyApplication;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import app.model.CloudFile;
import app.model.FileItem;
import app.model.LocalFile;
import app.model.NetworkFile;

public class DeleteOperation {

    /**
     * Read when each posted callback runs, not when the delete starts; while null, results are
     * dropped.
     */
    private DeleteListener listener;
    /**
     * In the shown code this flag only gates the rating-attempt count in finishDelete; the media
     * scan runs either way.
     */
    private boolean refreshMedia = true;

    private void deleteItems(List<FileItem> items) {
        NewUserFlow.trackNewUserFlow("Operate/delete");
        Analytics.trackEvent("DeleteRate", "DeleteStart");
        // Works on a copy, so the caller's list can change while the background loop runs.
        List<FileItem> selected = new ArrayList<>(items);
        notifyPreDelete(selected);

        List<FileItem> deleted = new ArrayList<>();
        List<FileItem> failed = new ArrayList<>();
        // A SecurityException from any single item is enough to report code -2 for the whole run
        // instead of 0.
        boolean accessFail = false;
        for (FileItem item : selected) {
            boolean isLocalFile = item instanceof LocalFile;
            // Local files try e_2.a first and fall back to FileOps. Other items only get their
            // own delete().
            boolean c = isLocalFile ? FileUtils.delete(item.toJavaFile()) : item.delete();
            if (!c) {
                if (isLocalFile) {
                    try {
                        c = FileOps.deleteFile(item.toJavaFile());
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (e instanceof SecurityException) {
                            accessFail = true;
                        }
                    }
                }
            }
            if (!c) {
                failed.add(item);
            } else {
                notifyItemRemoved(item);
                deleted.add(item);
            }
        }

        // Example: three items with one failing through a SecurityException give two deleted, one
        // failed and code -2. The same failure from another exception gives code 0 and a
        // DeleteFailed event.
        if (failed.isEmpty()) {
            finishDelete(selected);
        } else if (accessFail) {
            notifyDeleteResult(deleted, failed, -2);
        } else {
            Analytics.trackEvent("DeleteRate", "DeleteFailed");
            notifyDeleteResult(deleted, failed, 0);
        }

    }

    private void notifyItemRemoved(final FileItem item) {
        MyApplication.requireApp().runOnMainThread(() -> notifyItemDeleted(item));
    }

    private void notifyPreDelete(final List<FileItem> items) {
        MyApplication.requireApp().runOnMainThread(() -> notifyDeleteStart(items));
    }

    private void finishDelete(List<FileItem> items) {
        NewUserFlow.trackNewUserFlow("Operate/delete/success");
        if (refreshMedia) {
            RatingHelper.increaseRateAttempts();
        }
        // Only the first item decides the scan: if it is a cloud or network item or lies under
        // safeFolderDir, no item is scanned.
        if (items != null && items.size() > 0 && !(items.get(0) instanceof CloudFile) && !(items.get(0) instanceof NetworkFile) && !items.get(0).getAbsolutePath2().startsWith(FileUtil.safeFolderDir)) {
            // One extra slot holds the first item's parent, so deleting /a/x and /a/y scans /a/x,
            // /a/y and /a.
            String[] temp = new String[items.size() + 1];
            int i = 0;
            for (; i < items.size(); i++) {
                temp[i] = items.get(i).getAbsolutePath2();
            }
            temp[i] = items.get(0).getParent();
            MediaScanUtils.scanFiles(temp);
        }
        MyApplication.requireApp().runOnMainThread(() -> notifyDeleteSucceeded(items));
    }

    public void startDelete(List<FileItem> items,Void s) {
        MyApplication.requireApp().runOnBackground(() -> deleteItems(items));
    }

    /**
     * This really deletes each item, on the caller's thread and with no listener calls. It keeps
     * going past failures and returns true only when every item was deleted. Exceptions from
     * FileOps are not caught here.
     */
    public boolean canDeleteAll(List<FileItem> items) throws FileNotFoundException {
        boolean c = false;
        for (FileItem item : items) {
            boolean isLocalFile = item instanceof LocalFile;
            boolean canDelete = isLocalFile ? FileUtils.delete(item.toJavaFile()) : item.delete();
            if (!canDelete) {
                if (isLocalFile) {
                    canDelete = FileOps.deleteFile(item.toJavaFile());
                }
            }
            if (!canDelete) {
                c = true;
            }
        }
        return !c;
    }

    private void notifyDeleteDone(List<FileItem> deleted, List<FileItem> failed, int code) {
        if (listener != null) {
            listener.onDeleteFinished(deleted, failed, code);
        }
    }

    private void notifyDeleteStart(List<FileItem> items) {
        if (listener != null) {
            listener.onDeleteStart(items);
        }
    }

    private void notifyItemDeleted(FileItem item) {
        if (listener != null) {
            listener.onItemDeleted(item);
        }
    }

    private void notifyDeleteSucceeded(List<FileItem> items) {
        if (listener != null) {
            listener.onDeleteSucceeded(items);
        }
    }

    /**
     * Ends the new-user flow on the background thread, before the result is posted.
     */
    private void notifyDeleteResult(List<FileItem> deleted, List<FileItem> failed, int code) {
        NewUserFlow.markNewFlowEnd();
        MyApplication.requireApp().runOnMainThread(() -> notifyDeleteDone(deleted, failed, code));
    }

    public void setListener(DeleteListener listener) {
        this.listener = listener;
    }

    public void setRefreshMedia(boolean refreshMedia) {
        this.refreshMedia = refreshMedia;
    }


}
