/*
 * Handles the copy and extract buttons of an archive view hosted in FileExploreActivity. With
 * isUseDirectCopyMove() on, copy queues an extract-copy in TaskQueue. Otherwise copy, like
 * extract, opens ChoosePathActivity with the selected entry paths and a code. Every branch that
 * acts then closes the archive view through refreshFileExplorer. The archive location and paths
 * come from the host activity, so nothing happens under any other activity.
 */
package fragment;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.util.AppSettings;
import app.util.IntentLauncher;

import analytics2.Analytics;

import files.fileexplorer.filemanager.R;

import filemanger.manager.iostudio.manager.ChoosePathActivity;
import filemanger.manager.iostudio.manager.FileExploreActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import event.ExitEvent;
import event.RefreshEvent2;

import task.TaskQueue;

import org.greenrobot.eventbus.EventBus;

import app.archive.ArchiveEntry;

public final class ZipViewerFragment extends ScopedToolbarFragment implements View.OnClickListener{

    @Override
    protected int getLayoutId() {
        return R.layout.co;
    }

    @Override
    protected void initViews(View view) {
        View tvExtract = view.findViewById(R.id.a5u);
        View extractSwitch = view.findViewById(R.id.ii);
        tvExtract.setOnClickListener(this);
        extractSwitch.setOnClickListener(this);
        // With direct copy on, the copy button gets another icon and label to match its different
        // action.
        if (AppSettings.isUseDirectCopyMove()) {
            ((ImageView) view.findViewById(R.id.ih)).setImageResource(R.drawable.hu);
            ((TextView) view.findViewById(R.id.il)).setText(R.string.eq);
        }
    }

    private final void startCopy() {
        // Sets TaskQueue's shared state for an extract-copy. The selected paths are read here,
        // before refreshFileExplorer removes this fragment.
        TaskQueue.setOperation(1);
        TaskQueue.setExtract(true);
        TaskQueue.setTarget(1);
        TaskQueue.setSelectedPaths(getSelectedPaths());
        refreshFileExplorer();
        EventBus eventBus = EventBus.getDefault();
        // RefreshEvent2 is posted after the ExitEvent from refreshFileExplorer.
        eventBus.post(new RefreshEvent2());
    }

    private final void refreshFileExplorer() {
        FragmentActivity activity = this.getActivity();
        // Under any other activity nothing is removed and no ExitEvent is posted.
        if (activity instanceof FileExploreActivity) {
            ((FileExploreActivity)activity).removeArchiveFragment();
            EventBus eventBus = EventBus.getDefault();
            eventBus.post(new ExitEvent());
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ii) {
            Analytics.trackEvent("zipviewerclick", "copy");
            if (AppSettings.isUseDirectCopyMove()) {
                this.startCopy();
            }else{
                this.startExtract(true);
            }
        } else if (id == R.id.a5u) {
            Analytics.trackEvent("zipviewerclick", "Extract");
            this.startExtract(false);
        }
    }

    private final String getCurrentZipPath() {
        FragmentActivity activity = this.getActivity();
        if (activity instanceof FileExploreActivity ) {
            return ((FileExploreActivity)activity).getCurrentPath();
        } else {
            return null;
        }
    }

    private final List<String> getSelectedPaths() {
        FragmentActivity activity = this.getActivity();
        return activity instanceof FileExploreActivity  ? ((FileExploreActivity)activity).getCompressedPaths() : null;
    }

    private final void startExtract(boolean isCopy) {
        String it = this.getCurrentZipPath();
        if (it == null) {
            return;
        } else {
            // A path that does not parse as an archive entry stops here with nothing opened.
            ArchiveEntry entry = ArchiveEntry.factory.parseArchivePath(it);
            if (entry == null) {
                return;
            } else {
                List<String> paths = this.getSelectedPaths();
                Collection list;
                ArrayList pathCopy;
                // The paths are copied into an ArrayList for putStringArrayListExtra, and a null
                // list becomes an empty one.
                if (paths != null) {
                    list = paths;
                    pathCopy = new ArrayList(list);
                } else {
                    pathCopy = new ArrayList();
                }

                ArrayList<String> temp = pathCopy;
                Intent intent = IntentLauncher.createInAppIntent(this.getContext(), ChoosePathActivity.class).putStringArrayListExtra("list", temp);
                // Copy sends code 1 with isExtract; plain extract sends code 4.
                if (isCopy) {
                    intent.putExtra("code", 1);
                    intent.putExtra("isExtract", true);
                } else {
                    intent.putExtra("code", 4);
                }
                this.startActivity(intent);
                // The archive view is closed right after the chooser is launched.
                this.refreshFileExplorer();
            }
        }
    }
}
