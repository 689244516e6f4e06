/*
 * Bottom action bar for the favorites screen, with an unfavorite button and a properties button
 * that act on the file nodes currently selected in the hosting SortedActivity. The fragment
 * registers as the activity's index listener while its view exists, and it enables both buttons
 * only when the reported index is above zero. Unfavoriting copies the selection and deletes it
 * from FavoriteDb on a background thread. It then returns to the main thread to hide the progress
 * dialog, show a toast and post a FavoriteRemovedEvent so other screens can refresh.
 */
package fragment;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import analytics2.Analytics;
import analytics2.NewUserFlow;

import app.db.FavoriteDb;
import app.dialog.DelayedProgressDialog;
import app.model.LocalFile;
import app.res.IndexListener;
import app.storage.FileNode;
import app.util.DlgUtils;

import event.FavoriteRemovedEvent;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.SortedActivity;

import files.fileexplorer.filemanager.R;

import format2.ToastUtils2;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class FavoritesFragment extends ToolbarFragment implements View.OnClickListener, IndexListener {

    private View unfavoriteButton;
    private View propertiesButton;

    /**
     * Created in initViews only when a context is available, so every use checks for null.
     */
    private DelayedProgressDialog progressDialog;

    private void unfavoriteSelected() {
        FragmentActivity activity = getActivity();
        List<FileNode> nodes = null;
        if (activity instanceof SortedActivity) {
            nodes = ((SortedActivity) activity).getFileNodes();
        }
        // A missing or empty selection does nothing; otherwise the dialog is requested before the
        // background work starts.
        if (nodes != null && nodes.size() > 0) {
            if (progressDialog != null) progressDialog.scheduleShow();
            // The copy keeps the background task independent of later changes to the activity's
            // list.
            List<FileNode> notifyNodes = new ArrayList<>(nodes);
            MyApplication.requireApp().runOnBackground(() -> removeFavorites(notifyNodes));
        }
    }

    private void onUnfavoriteDone() {
        if (progressDialog != null) progressDialog.hideWhenReady();
        ToastUtils2.show(R.string.hd);
        postUpdateEvent();
    }

    private void removeFavorites(List<FileNode> nodes) {
        FavoriteDb.getInstance().deleteItems(nodes);
        // The database call runs off the main thread, so the completion step that touches UI is
        // posted back to it.
        MyApplication.requireApp().runOnMainThread(this::onUnfavoriteDone);
    }

    private void showProperties() {
        NewUserFlow.trackNewUserFlow("Operate/Properties");
        FragmentActivity activity = getActivity();
        List<FileNode> nodes = null;
        if (activity instanceof SortedActivity) {
            nodes = ((SortedActivity) activity).getFileNodes();
        }
        if (nodes != null && nodes.size() > 0) {
            // One node opens the single-property dialog built from the node's name; several nodes
            // open the combined dialog.
            if (nodes.size() == 1) {
                DlgUtils.showSingleProperty(getContext(), new LocalFile(nodes.get(0).getName()), "Myfavorites", false);
            } else {
                List<LocalFile> files = new ArrayList<>();
                for (FileNode n : nodes) {
                    files.add(new LocalFile(n.getName()));
                }
                DlgUtils.showMultiProperties(getContext(), files);
            }
        }
    }

    private void postUpdateEvent() {
        EventBus.getDefault().post(new FavoriteRemovedEvent());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering stops calls to onIndexChanged, which would otherwise touch buttons
        // belonging to the destroyed view.
        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity) {
            ((SortedActivity) activity).removeIndexListener(this);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.cu;
    }

    @Override
    public void onIndexChanged(int index) {
        // For example, index 0 disables both buttons and dims them to half alpha, while any
        // positive index restores them.
        unfavoriteButton.setEnabled(index > 0);
        unfavoriteButton.setAlpha(index > 0 ? 1f : 0.5f);
        propertiesButton.setEnabled(index > 0);
        propertiesButton.setAlpha(index > 0 ? 1f : 0.5f);
    }

    @Override
    protected void initViews(View view) {
        unfavoriteButton = view.findViewById(R.id.xz);
        unfavoriteButton.setOnClickListener(this);

        propertiesButton = view.findViewById(R.id.wp);
        propertiesButton.setOnClickListener(this);

        // The buttons start disabled and then take the activity's current getSortType value once
        // the listener is registered.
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

            case R.id.xz:
                Analytics.trackEvent("Myfavorite", "Unfavorite");
                unfavoriteSelected();
                break;

            case R.id.wp:
                Analytics.trackEvent("Myfavorite", "Properties");
                showProperties();
                break;
        }
    }

}
