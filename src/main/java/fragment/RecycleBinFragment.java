/*
 * Action bar for the recycle bin view, offering properties, restore and permanent delete on the
 * items selected in the host FileExploreActivity. Button state follows the host's selection count
 * through the index listener registered in initViews and removed in onDestroy. Restore builds a
 * FileMoveTask that moves each recycled item back to its original path on a background thread,
 * asks the user on the main thread how to handle each conflict, and on completion shows a toast,
 * rescans media and posts refresh events. Delete confirms in a dialog that shows a live size
 * total, removes the files in the background, then posts a DELETE event and refreshes on the main
 * thread.
 */
package fragment;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.dialog.SizedDialog;
import app.dialog2.FileActionDialog;
import app.dialog2.MultiOptionDialog;
import app.model.FileItem;
import app.recyclebin.RecycleBin;
import app.recyclebin.RecycledFile;
import app.res.IndexListener;
import app.util.DlgUtils;
import app.util.FileUtil;
import app.util.FileUtils;

import analytics2.Analytics;
import analytics2.NewUserFlow;

import format2.CommonUtils;
import format2.ToastUtils2;

import filemanger.manager.iostudio.manager.FileExploreActivity;
import filemanger.manager.iostudio.manager.MyApplication;

import files.fileexplorer.filemanager.R;

import event.RefreshEvent;

import callback.ProgressCallback;

import java.util.ArrayList;
import java.util.List;

public class RecycleBinFragment extends ToolbarFragment implements View.OnClickListener, IndexListener {

    private View propertiesButton;
    private View restoreButton;
    private View deleteButton;

    @Override
    protected int getLayoutId() {
        return R.layout.h4;
    }

    @Override
    public void onIndexChanged(int selectedCount) {
        // Needs initViews to have run first, since the buttons are used without null checks. Every
        // action needs at least one selected item, and disabled buttons are dimmed to half alpha.
        propertiesButton.setEnabled(selectedCount > 0);
        propertiesButton.setAlpha(selectedCount > 0 ? 1f : 0.5f);
        restoreButton.setEnabled(selectedCount > 0);
        restoreButton.setAlpha(selectedCount > 0 ? 1f : 0.5f);
        deleteButton.setEnabled(selectedCount > 0);
        deleteButton.setAlpha(selectedCount > 0 ? 1f : 0.5f);
    }

    @Override
    protected void initViews(View root) {
        propertiesButton = root.findViewById(R.id.wp);
        propertiesButton.setOnClickListener(this);
        restoreButton = root.findViewById(R.id.y9);
        restoreButton.setOnClickListener(this);
        deleteButton = root.findViewById(R.id.jg);
        deleteButton.setOnClickListener(this);

        // The listener is added only for a FileExploreActivity host; onDestroy removes it.
        if (getActivity() instanceof FileExploreActivity) {
            ((FileExploreActivity) getActivity()).addIndexListener(this);
            // Syncs the buttons with any selection made before this fragment attached.
            onIndexChanged(((FileExploreActivity) getActivity()).getSelectedCount());
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.wp) {
            Analytics.trackEvent("RecycleBin", "Properties");
            showProperties();
        } else if (view.getId() == R.id.y9) {
            Analytics.trackEvent("RecycleBin", "Restore");
            restoreSelected();
        } else if (view.getId() == R.id.jg) {
            Analytics.trackEvent("RecycleBin", "Delete");
            confirmDelete();
        }
    }

    private void restoreSelected() {
        List<FileItem> selection = getSelectedItems();
        // With nothing selected, no task is started.
        if (selection == null || selection.isEmpty()) {
            return;
        }

        // The selection list is captured now, and the move runs off the main thread.
        MyApplication.requireApp().runOnBackground(() -> restoreItems(selection));
    }

    private void restoreItems(List<FileItem> sourceItems) {
        FileMoveTask task = new FileMoveTask();

        for (FileItem item : sourceItems) {
            RecycledFile recycledFile = new RecycledFile();
            recycledFile.setRecyclePath(item.getAbsolutePath2());
            // Each item is paired with the original location that RecycleBin maps its recycle path
            // to, which is where the move puts it back.
            String orgiPath = RecycleBin.getInstance().toOriginalPath(item.getAbsolutePath2());
            recycledFile.setOriginalPath(orgiPath);
            task.getPendingItems().add(recycledFile);
        }

        task.setListener(new FileMoveTask.FileMoveListener() {
            @Override
            public void onFileProcessing(FileMoveTask source, String sourcePath) {
                // Called from the task's worker for a conflicting path; the dialog has to be shown
                // on the main thread, so it is posted there.
                postConflictDialog(source, sourcePath);
            }

            @Override
            public void onFinished(FileMoveTask task, int failedCount) {
                MyApplication.requireApp().runOnMainThread(() -> notifyFinished(failedCount, task));
            }

            private void notifyFinished(int failedCount, FileMoveTask task) {
                if (failedCount == 0) {
                    ToastUtils2.show(R.string.r4);
                } else {
                    ToastUtils2.show(MyApplication.requireApp().getString(R.string.r2, failedCount));
                }
                // The scan list holds the recycle bin folder first, followed by the original path
                // of every failed item; with two failures it has three paths.
                String[] paths = new String[task.getFailedItems().size() + 1];
                paths[0] = FileUtil.getRecycleBinDir().getAbsolutePath();
                for (int i = 0; i < task.getFailedItems().size(); i++) {
                    paths[i + 1] = ((RecycledFile) task.getFailedItems().get(i)).getOriginalPath();
                }
                MediaScannerConnection.scanFile(MyApplication.requireApp(), paths, null, null);

                // Two refresh events go out: one scoped to the folder found by refreshAfterChange,
                // and one without a path.
                refreshAfterChange();
                RefreshEvent event = new RefreshEvent();
                event.action = RefreshEvent.EventAction.REFRESH;
                org.greenrobot.eventbus.EventBus.getDefault().post(event);
            }
        });
        // Starts the task on its first pending item.
        task.scheduleNext();
    }

    private void postConflictDialog(FileMoveTask task, String currentItem) {
        MyApplication.requireApp().runOnMainThread(() -> showConflictDialog(currentItem, task));
    }

    private void showConflictDialog(String fileName, FileMoveTask task) {
        // If the fragment is no longer alive or has no context, no dialog is shown and no choice
        // is sent back to the task.
        if (!isAlive()) {
            return;
        }
        Context context = getContext();
        if (context == null) {
            return;
        }

        // The dialog's last argument is true only when more than one item is pending.
        FileActionDialog dialog = new FileActionDialog(context, fileName, task.getPendingItems().size() > 1);
        dialog.setTitle(context.getString(R.string.r6));
        // Each button resumes the task on a background thread. When the dialog's toggle is set,
        // the task's mode is first set to 2 for the option choice, 1 for confirm and 3 for
        // dismiss.
        dialog.setListener(new FileActionDialog.ActionListener() {
            @Override
            public void onOptionSelected(boolean toggled) {
                if (toggled) {
                    task.setMode(2);
                }
                MyApplication.requireApp().runOnBackground(task::copyCurrent);
            }

            @Override
            public void onConfirmed(boolean toggled) {
                if (toggled) {
                    task.setMode(1);
                }
                MyApplication.requireApp().runOnBackground(task::skipAndNext);
            }

            @Override
            public void onDismissed(boolean toggled) {
                if (toggled) {
                    task.setMode(3);
                }
                MyApplication.requireApp().runOnBackground(task::skipCurrent);
            }
        });

        DlgUtils.showSafely(dialog);
    }

    private void refreshAfterChange() {
        List<FileItem> selection = getSelectedItems();
        // The refresh target is the parent of the first selected item's parent folder. It uses the
        // selection as it stands when this runs, not as it was when the action started.
        if (selection != null && selection.size() > 0 && selection.get(0).getParentFile() != null) {
            String path = selection.get(0).getParentFile().getParent();
            // Example: for an item at /x/IN_MANAGER_RECYCLE_TAG/a/b, the path is
            // /x/IN_MANAGER_RECYCLE_TAG. Its name matches, so the target becomes the path of
            // getRecycleBinDir.
            boolean inRecycleRoot = "IN_MANAGER_RECYCLE_TAG".equals(com.blankj.utilcode.util.FileUtils.getFileName(path));
            if (inRecycleRoot) {
                path = FileUtil.getRecycleBinDir().getAbsolutePath();
            }
            RefreshEvent event = new RefreshEvent();
            event.action = RefreshEvent.EventAction.REFRESH;
            event.path = path;
            org.greenrobot.eventbus.EventBus.getDefault().post(event);
        }
        // The host's replaceItem is called with two nulls on every run, whether or not an event
        // was posted above.
        if (getActivity() instanceof FileExploreActivity) {
            ((FileExploreActivity) getActivity()).replaceItem(null, null);
        }
    }

    private void confirmDelete() {
        FragmentActivity activity = getActivity();
        // No dialog is built for a missing, finishing or destroyed activity.
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            return;
        }
        List<FileItem> selection = getSelectedItems();
        if (selection == null || selection.isEmpty()) {
            return;
        }

        // The size line lives in a custom view, so loadSizeInfo can fill it in after the dialog is
        // already showing.
        View sizeContainer = LayoutInflater.from(activity).inflate(R.layout.bf, null, false);
        TextView sizeText = sizeContainer.findViewById(R.id.je);

        DlgUtils.showSafely(new MultiOptionDialog(activity).setTitleRes(R.string.f9)
                .setHint(activity.getString(R.string.hp))
                .setMessage(activity.getString(R.string.fc)).setCustomView(sizeContainer)
                .setPositiveNegativeButtons(activity.getString(R.string.f9), activity.getString(R.string.d1))
                .setListener(new MultiOptionDialog.ActionListener() {
            @Override
            public void onPositiveClick(SizedDialog dialog) {
                // Deletion runs off the main thread on the selection captured when the dialog was
                // built.
                MyApplication.requireApp().runOnBackground(() -> deleteFromDisk(selection, dialog));
            }

            private void deleteFromDisk(List origin, SizedDialog dialog) {
                // The loop iterates a copy, while the original list is the one carried by the
                // DELETE event.
                List<FileItem> selection = new ArrayList<>(origin);
                for (FileItem item : selection) {
                    // Each item is deleted through its java.io.File form using the utilcode
                    // helper.
                    com.blankj.utilcode.util.FileUtils.delete(item.toJavaFile());
                }
                MyApplication.requireApp().runOnMainThread(() -> deleteItems(origin, dialog));
            }

            private void deleteItems(List selection, SizedDialog dialog) {
                RefreshEvent event = new RefreshEvent();
                event.action = RefreshEvent.EventAction.DELETE;
                event.actionFiles = selection;
                org.greenrobot.eventbus.EventBus.getDefault().post(event);
                ToastUtils2.show(R.string.ff);
                refreshAfterChange();
                // The parent listener's own positive handling runs last, after the event, the
                // toast and the refresh.
                super.onPositiveClick(dialog);
            }
        }));

        if (!selection.isEmpty()) {
            sizeText.setVisibility(View.VISIBLE);
            // The size count runs in the background and fills in the text as it goes.
            MyApplication.requireApp().runOnBackground(() -> loadSizeInfo(selection, sizeText));
        }
    }

    private void showProperties() {
        NewUserFlow.trackNewUserFlow("Operate/Properties");

        List<FileItem> selection = getSelectedItems();
        if (selection == null || selection.isEmpty()) {
            return;
        }
        // One item gets the single-item properties dialog, and several get the combined one.
        if (selection.size() == 1) {
            DlgUtils.showSingleProperty(getContext(), selection.get(0), null, false);
        } else {
            DlgUtils.showMultiProperties(getContext(), selection);
        }
    }

    private void loadSizeInfo(List selection, TextView sizeText) {
        // Both progress updates and the final result are posted, so the text updates during
        // traversal and ends on the totals.
        FileUtils.traverseFiles(selection, new ProgressCallback<Integer, Integer, Long>() {
            @Override
            public void onProgress(Integer fileCnt, Integer dirCnt, Long totalSize) {
                postSizeText(sizeText, fileCnt, dirCnt, totalSize);
            }

            @Override
            public void onResult(Integer fileCnt, Integer dirCnt, Long totalSize) {
                postSizeText(sizeText, fileCnt, dirCnt, totalSize);
            }
        });
    }

    private void postSizeText(TextView sizeText, Integer fileCnt, Integer dirCnt, Long totalSize) {
        MyApplication.requireApp().runOnMainThread(() -> updateSizeText(sizeText, fileCnt, dirCnt, totalSize));
    }

    private void updateSizeText(TextView sizeText, Integer fileCnt, Integer dirCnt, Long totalSize) {
        // Results can arrive after the fragment is gone, so updates stop once it is no longer
        // alive.
        if (!isAlive()) {
            return;
        }
        sizeText.setText(MyApplication.requireApp().getString(R.string.i5, fileCnt.toString(), dirCnt.toString(), CommonUtils.formatFileSize(totalSize)));
    }

    private List<FileItem> getSelectedItems() {
        // Returns null when the host is not a FileExploreActivity; each caller checks for that
        // before using the list.
        Object host = getActivity();
        if (host instanceof FileExploreActivity) {
            return ((FileExploreActivity) host).getSelectedItems();
        }
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the listener added in initViews.
        if (getActivity() instanceof FileExploreActivity) {
            ((FileExploreActivity) getActivity()).removeIndexListener(this);
        }
    }
}
