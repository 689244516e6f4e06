/*
 * Bottom action bar for the hidden-files list, with restore and properties buttons acting on the
 * paths currently selected in the hosting SortedActivity. It registers as the activity's index
 * listener while its view exists and enables both buttons only for an index above zero. Restoring
 * copies the selected paths and calls HideDb.unhideAll on a background thread. Back on the main
 * thread it hides the progress dialog, shows a toast and posts a HiddenRestoreEvent so other
 * screens can refresh.
 */
package fragment;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import analytics2.Analytics;
import analytics2.NewUserFlow;

import app.db.HideDb;
import app.dialog.DelayedProgressDialog;
import app.model.LocalFile;
import app.res.IndexListener;
import app.util.DlgUtils;

import event.HiddenRestoreEvent;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.SortedActivity;

import files.fileexplorer.filemanager.R;

import format2.ToastUtils2;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class HiddenListFragment extends ToolbarFragment implements View.OnClickListener, IndexListener {

    private View restoreButton;
    private View propertiesButton;

    /**
     * Built in initViews only when a context exists, so every use checks for null.
     */
    private DelayedProgressDialog progressDialog;

    private void restoreSelected() {
        FragmentActivity activity = getActivity();
        List<String> paths = null;
        if (activity instanceof SortedActivity) {
            paths = ((SortedActivity) activity).getHiddenPaths();
        }
        // A missing or empty selection does nothing; otherwise the dialog is requested before the
        // background work begins.
        if (paths != null && paths.size() > 0) {
            if (progressDialog != null) progressDialog.scheduleShow();
            // Copying detaches the background task from later changes to the activity's list.
            List<String> notifyPath = new ArrayList<>(paths);
            MyApplication.requireApp().runOnBackground(() -> restoreItems(notifyPath));
        }
    }

    private void onRestoreDone() {
        if (progressDialog != null) progressDialog.hideWhenReady();
        ToastUtils2.show(R.string.ir);
        postUpdateEvent();
    }

    private void restoreItems(List<String> paths) {
        HideDb.getInstance().unhideAll(paths);
        // The database call runs off the main thread, so the completion step that touches UI is
        // posted back to it.
        MyApplication.requireApp().runOnMainThread(this::onRestoreDone);
    }

    private void showProperties() {
        NewUserFlow.trackNewUserFlow("Operate/Properties");
        FragmentActivity activity = getActivity();
        List<String> paths = null;
        if (activity instanceof SortedActivity) {
            paths = ((SortedActivity) activity).getHiddenPaths();
        }
        if (paths != null && paths.size() > 0) {
            // A single path opens the single-property dialog with no source tag and the last flag
            // true; several paths open the combined dialog.
            if (paths.size() == 1) {
                DlgUtils.showSingleProperty(getContext(), new LocalFile(paths.get(0)), null, true);
            } else {
                List<LocalFile> files = new ArrayList<>();
                for (String p : paths) {
                    files.add(new LocalFile(p));
                }
                DlgUtils.showMultiProperties(getContext(), files);
            }
        }
    }

    private void postUpdateEvent() {
        EventBus.getDefault().post(new HiddenRestoreEvent());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering stops calls to onIndexChanged, which touches buttons of the destroyed
        // view.
        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity) {
            ((SortedActivity) activity).removeIndexListener(this);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.cw;
    }

    @Override
    public void onIndexChanged(int index) {
        // For example, index 0 disables both buttons at half alpha, while any positive index
        // re-enables them at full alpha.
        restoreButton.setEnabled(index > 0);
        restoreButton.setAlpha(index > 0 ? 1f : 0.5f);
        propertiesButton.setEnabled(index > 0);
        propertiesButton.setAlpha(index > 0 ? 1f : 0.5f);
    }

    @Override
    protected void initViews(View view) {
        restoreButton = view.findViewById(R.id.y9);
        restoreButton.setOnClickListener(this);

        propertiesButton = view.findViewById(R.id.wp);
        propertiesButton.setOnClickListener(this);

        // The buttons start disabled and then take the activity's getSortType value after
        // registration.
        onIndexChanged(0);
        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity) {
            ((SortedActivity) activity).addIndexListener(this);
            onIndexChanged(((SortedActivity) getActivity()).getSortType());
        }
        if (getContext() != null) {
            progressDialog = new DelayedProgressDialog(getContext());
            progressDialog.setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.y9:
                Analytics.trackEvent("Hidelist", "Restore");
                restoreSelected();
                break;

            case R.id.wp:
                Analytics.trackEvent("Hidelist", "Properties");
                showProperties();
                break;
        }
    }

}
