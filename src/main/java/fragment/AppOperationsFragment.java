/*
 * Bottom action bar for a list of selected apps, offering uninstall, backup, share and app-info
 * actions on whatever the host SortedActivity reports as selected. The fragment registers itself
 * as the host's index listener, so the buttons' enabled state follows the selection count, and it
 * unregisters when its view is destroyed. Uninstall works as a queue: a click copies the selection
 * into selectedApps and launches the first uninstall, and each later onResume launches the next
 * until the queue is empty. Backup hands the selection to BackupService, and both uninstall and
 * backup finish by posting a ListChangedEvent on the EventBus.
 */
package fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;

import app.storage.AppEntry;
import app.util.IntentLauncher;

import analytics2.Analytics;

import app.res.IndexListener;

import filemanger.manager.iostudio.manager.SortedActivity;
import filemanger.manager.iostudio.manager.service.BackupService;

import event.ListChangedEvent;

import files.fileexplorer.filemanager.R;

import com.blankj.utilcode.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class AppOperationsFragment extends ScopedToolbarFragment implements View.OnClickListener, IndexListener {

    private View uninstallButton;
    /**
     * Pending uninstall queue, filled by uninstallSelected and shrunk from the front by
     * uninstallNext; it is null or empty when no uninstall is in progress.
     */
    private ArrayList<AppEntry> selectedApps;
    private View backupButton;
    private View shareButton;
    private View infoButton;
    /**
     * Read once in initViews from the host intent's isFromAnalyze extra. When true, the info and
     * share buttons are hidden, and backup and uninstall clicks are tracked under a different
     * analytics category.
     */
    private boolean fromAnalyze;

    private void startBackup() {
        List<AppEntry> selection = getSelectedApps();
        if (selection != null && !selection.isEmpty()) {
            Intent intent = new Intent(getActivity(), BackupService.class).setAction("com.filemamager.action_backup_start");
            // The selection is copied into a new ArrayList because this extra takes an ArrayList
            // of parcelables; the service receives the apps under the key appList.
            intent.putParcelableArrayListExtra("appList", new ArrayList<>(selection));
            if (getActivity() != null) {
                getActivity().startService(intent);
            }
            // Posted as soon as the service has been asked to start, not when the backup
            // completes.
            notifyListChanged();
        }
    }

    private void uninstallSelected() {
        List<AppEntry> selection = getSelectedApps();
        // With nothing selected, no uninstall starts, but listeners are still told that the list
        // changed.
        if (selection == null || selection.isEmpty()) {
            notifyListChanged();
        } else {
            // Copied so that removing finished entries from the queue leaves the host's own list
            // untouched.
            this.selectedApps = new ArrayList<>(selection);
            uninstallNext();
        }
    }

    private List<AppEntry> getSelectedApps() {
        // Returns null when the host is not a SortedActivity; every caller treats that as having
        // nothing to act on.
        Object host = getActivity();
        if (host instanceof SortedActivity) {
            return ((SortedActivity) host).getAppEntries();
        }
        return null;
    }

    private void notifyListChanged() {
        org.greenrobot.eventbus.EventBus.getDefault().post(new ListChangedEvent());
    }

    private void shareSelectedApps() {
        List<AppEntry> apps = getSelectedApps();
        if (apps == null) {
            return;
        }

        // Each selected app is shared as the file found at its apkPath.
        ArrayList<File> files = new ArrayList<>();
        for (AppEntry entry : apps) {
            files.add(new File(entry.apkPath));
        }
        IntentLauncher.shareFiles(files, getActivity());
    }

    private void showAppInfo() {
        List<AppEntry> apps = getSelectedApps();
        // App details open only when exactly one app is selected, matching the info button, which
        // is enabled only at a count of 1.
        if (apps != null && apps.size() == 1) {
            AppUtils.launchAppDetailsSettings(apps.get(0).packageName);
        }
    }

    // Uninstalls the queued apps one at a time; each return to this screen continues with the next one.
    private void uninstallNext() {
        // onResume calls this on every resume, so a null or empty queue must stay a no-op.
        ArrayList<AppEntry> apps = this.selectedApps;
        if (apps == null || apps.size() <= 0) {
            return;
        }
        // A missing uninstall activity is only logged, so the queue still advances past that app.
        try {
            AppUtils.uninstallApp(this.selectedApps.get(0).packageName);
        } catch (ActivityNotFoundException exception) {
            exception.printStackTrace();
        }
        // The head is removed whether or not the uninstall screen opened. Example: with three
        // queued apps, the click launches the first and leaves two. Each of the next two resumes
        // launches one more, and the call that launches the third empties the queue and posts
        // ListChangedEvent right away, before that last uninstall screen returns.
        this.selectedApps.remove(0);
        if (this.selectedApps.size() == 0) {
            notifyListChanged();
        }
    }

    @Override
    public void onDestroyView() {
        // Drops the index listener added in initViews, so selection changes stop reaching this
        // fragment's buttons after its view is gone.
        super.onDestroyView();
        Object host = getActivity();
        if (host instanceof SortedActivity) {
            ((SortedActivity) host).removeIndexListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        uninstallNext();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.cy;
    }

    @Override
    public void onIndexChanged(int selectedCount) {
        // Uninstall, backup and share need at least one selected app, while info needs exactly
        // one; a disabled button is dimmed to half alpha. For a count of 2, info is disabled at
        // 0.5 and the other three are enabled at full alpha.
        if (this.uninstallButton != null) {
            this.uninstallButton.setEnabled(selectedCount > 0);
        }
        if (this.uninstallButton != null) {
            this.uninstallButton.setAlpha(selectedCount > 0 ? 1f : 0.5f);
        }
        if (this.backupButton != null) {
            this.backupButton.setEnabled(selectedCount > 0);
        }
        if (this.backupButton != null) {
            this.backupButton.setAlpha(selectedCount > 0 ? 1f : 0.5f);
        }
        if (this.infoButton != null) {
            this.infoButton.setEnabled(selectedCount == 1);
        }
        if (this.infoButton != null) {
            this.infoButton.setAlpha(selectedCount == 1 ? 1f : 0.5f);
        }
        if (this.shareButton != null) {
            this.shareButton.setEnabled(selectedCount > 0);
        }
        if (this.shareButton != null) {
            this.shareButton.setAlpha(selectedCount > 0 ? 1f : 0.5f);
        }
    }

    @Override
    protected void initViews(View root) {
        this.uninstallButton = root.findViewById(R.id.a5r);
        View uninstall = this.uninstallButton;
        if (uninstall != null) {
            uninstall.setOnClickListener(this);
        }
        this.infoButton = root.findViewById(R.id.of);
        View info = this.infoButton;
        if (info != null) {
            info.setOnClickListener(this);
        }
        this.shareButton = root.findViewById(R.id.a08);
        View share = this.shareButton;
        if (share != null) {
            share.setOnClickListener(this);
        }
        this.backupButton = root.findViewById(R.id.el);
        View backup = this.backupButton;
        if (backup != null) {
            backup.setOnClickListener(this);
        }
        // Starts with every button disabled until the host reports a selection.
        onIndexChanged(0);
        Activity host = getActivity();
        if (host == null) {
            return;
        }
        if (host instanceof SortedActivity) {
            ((SortedActivity) host).addIndexListener(this);
            SortedActivity sortedActivity = (SortedActivity) getActivity();
            onIndexChanged(sortedActivity.getSortType());
        }
        fromAnalyze = host.getIntent().getBooleanExtra("isFromAnalyze", false);
        // Info and share are hidden, not just disabled, when the screen is opened from the analyze
        // flow.
        if (fromAnalyze) {
            View infoView = infoButton;
            if (infoView != null) {
                infoView.setVisibility(View.GONE);
            }
            View shareView = this.shareButton;
            if (shareView != null) {
                shareView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View target) {
        // Each click records an analytics event before running its action; backup and uninstall
        // use the APPManager category when fromAnalyze is set.
        switch (target.getId()) {
            case R.id.a08:
                Analytics.trackEvent("AppsShortcutManage", "AppShare");
                shareSelectedApps();
                break;
            case R.id.el:
                if (fromAnalyze) {
                    Analytics.trackEvent("APPManager", "Backup");
                } else {
                    Analytics.trackEvent("AppsShortcutManage", "backup");
                }
                startBackup();
                break;
            case R.id.of:
                Analytics.trackEvent("AppsShortcutManage", "Info");
                showAppInfo();
                break;
            case R.id.a5r:
                if (fromAnalyze) {
                    Analytics.trackEvent("APPManager", "Uninstall");
                } else {
                    Analytics.trackEvent("AppsShortcutManage", "Uninstall");
                }
                uninstallSelected();
                break;
        }
    }
}
