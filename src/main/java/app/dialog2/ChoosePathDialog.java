package app.dialog2;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.archive.ArchiveEntry;
import app.dialog.SizedDialog;
import app.dialog.ZipHelper;
import app.storage.DiskInfo;
import app.util.DimenUtils;
import app.util.StorageUtils;

import event.PathSelectedEvent;

import filemanger.manager.iostudio.manager.ChoosePathActivity;
import filemanger.manager.iostudio.manager.FileExploreActivity;
import filemanger.manager.iostudio.manager.SortedActivity;
import filemanger.manager.iostudio.manager.service.CopyService;

import files.fileexplorer.filemanager.R;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Destination chooser shown by the transparent hosts (ChoosePathActivity, SaveToActivity,
 * PickActivity, SortedActivity). Its mode is the "code" of the callers: 1 copy and 2 move the
 * selected paths (CopyService), 3 choose a folder (PathSelectedEvent, through the explorer's
 * picker bar), 4 extract the archive (through the host's ZipHelper, which asks for the password
 * when the archive needs one), 5 pick files for another app (the explorer in pick mode, result to
 * the host), 6 save shared files to a folder (copy). It starts at the storage volumes; modes 3 and 5
 * open the explorer on the chosen volume, the others browse folders here and confirm the current
 * one. The host closes with the dialog unless the extraction or the explorer carries on for it.
 */
public class ChoosePathDialog extends SizedDialog {

    private final Activity activity;
    private int pickMode;
    private ArrayList<String> selectedPaths;
    private boolean inApp;
    private boolean allowMultiple;
    private String mimeType;
    private String confirmText;
    /** "isNoCutHint": the selection comes from a page where a move is not offered. */
    private boolean noCutHint;
    /** "isCacheZip": the archive lies in the app's download cache, so browsing starts at the volumes. */
    private boolean cacheZip;
    /** "isExtract": the selected paths are entries of an archive, so copying them extracts them. */
    private boolean extract;
    private String fromPage;
    private String pageId;

    /** The folder shown; null shows the storage volumes. */
    private String currentPath;
    private final List<String> entries = new ArrayList<>();
    private List<DiskInfo> volumes;
    private TextView pathView;
    private TextView confirmView;
    private ArrayAdapter<String> adapter;
    private boolean keepHost;

    public ChoosePathDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        setGravity(Gravity.CENTER);
        setHorizontalMargin(DimenUtils.dp2px(activity, 24.0f));
        setOnDismissListener(d -> {
            if (!keepHost && !activity.isFinishing()) {
                activity.finish();
            }
        });
    }

    public int getPickMode() {
        return pickMode;
    }

    public void setPickMode(int pickMode) {
        this.pickMode = pickMode;
    }

    public void setType(int type) {
        setPickMode(type);
    }

    public ArrayList<String> getSelectedPaths() {
        return selectedPaths;
    }

    public void setSelectedPaths(ArrayList<String> selectedPaths) {
        this.selectedPaths = selectedPaths;
    }

    public void setPaths(ArrayList<String> paths) {
        setSelectedPaths(paths);
    }

    public boolean getInApp() {
        return inApp;
    }

    public void setInApp(boolean inApp) {
        this.inApp = inApp;
    }

    public boolean getAllowMultiple() {
        return allowMultiple;
    }

    public void setAllowMultiple(boolean allowMultiple) {
        this.allowMultiple = allowMultiple;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getConfirmText() {
        return confirmText;
    }

    public void setConfirmText(String confirmText) {
        this.confirmText = confirmText;
    }

    public void setCopyMode(boolean noCutHint) {
        this.noCutHint = noCutHint;
    }

    public void setShowPathHint(boolean cacheZip) {
        this.cacheZip = cacheZip;
    }

    public void setLocalOnly(boolean extract) {
        this.extract = extract;
    }

    public void setCurrentPath(String fromPage) {
        setFromPage(fromPage);
    }

    public void setFromPage(String fromPage) {
        this.fromPage = fromPage;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void dismissDialog() {
        keepHost = true;
        if (isShowing()) {
            dismiss();
        }
    }

    @Override
    public void show() {
        if (adapter == null) {
            setContentView(buildView());
            // An archive is extracted next to itself unless it sits in the download cache.
            String first = selectedPaths == null || selectedPaths.isEmpty() ? null : selectedPaths.get(0);
            if (pickMode == 4 && !cacheZip && first != null && first.startsWith("/")) {
                File parent = new File(first).getParentFile();
                if (parent != null && parent.isDirectory()) {
                    currentPath = parent.getAbsolutePath();
                }
            }
            load(currentPath);
        }
        super.show();
    }

    private View buildView() {
        int pad = DimenUtils.dp2px(activity, 16.0f);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad / 2);
        root.setBackgroundColor(0xFFFFFFFF);

        TextView title = new TextView(activity);
        title.setTextSize(18);
        title.setTextColor(0xDE000000);
        title.setText(titleRes());
        root.addView(title);

        pathView = new TextView(activity);
        pathView.setTextColor(0x8A000000);
        pathView.setPadding(0, pad / 4, 0, pad / 4);
        root.addView(pathView);

        ListView listView = new ListView(activity);
        adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, entries);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onEntryClick(position));
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimenUtils.dp2px(activity, 320.0f)));

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setGravity(Gravity.END);
        TextView cancel = button(R.string.cancel);
        cancel.setOnClickListener(v -> dismiss());
        buttons.addView(cancel);
        confirmView = button(confirmRes());
        if (confirmText != null) {
            confirmView.setText(confirmText);
        }
        confirmView.setOnClickListener(v -> onConfirm());
        buttons.addView(confirmView);
        root.addView(buttons);
        return root;
    }

    private TextView button(int text) {
        int pad = DimenUtils.dp2px(activity, 12.0f);
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(0xFF1A73E8);
        view.setPadding(pad, pad, pad, pad);
        return view;
    }

    private int titleRes() {
        switch (pickMode) {
            case 1:
                return R.string.ey;
            case 2:
                return R.string.f2;
            case 4:
                return R.string.choose_extract_to;
            case 5:
                return R.string.item_title_pick_file;
            case 6:
                return R.string.choose_save_to;
            default:
                return R.string.choose_folder;
        }
    }

    private int confirmRes() {
        switch (pickMode) {
            case 1:
                return R.string.ew;
            case 2:
                return R.string.op;
            case 4:
                return R.string.h0;
            case 6:
                return R.string.rr;
            default:
                return R.string.o8;
        }
    }

    /** Lists the volumes (path null) or the folders inside path, sorted by name, hidden ones left out. */
    private void load(String path) {
        currentPath = path;
        entries.clear();
        if (path == null) {
            if (volumes == null) {
                volumes = StorageUtils.getAllVolumes();
                if (volumes == null || volumes.isEmpty()) {
                    DiskInfo primary = new DiskInfo();
                    primary.setPath(Environment.getExternalStorageDirectory().getAbsolutePath());
                    primary.setName(activity.getString(R.string.jc));
                    volumes = new ArrayList<>();
                    volumes.add(primary);
                }
            }
            for (DiskInfo volume : volumes) {
                entries.add(volume.getName() != null ? volume.getName() : volume.getPath());
            }
            pathView.setText("");
        } else {
            entries.add("..");
            File[] folders = new File(path).listFiles(f -> f.isDirectory() && !f.isHidden());
            if (folders != null) {
                Arrays.sort(folders, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
                for (File folder : folders) {
                    entries.add(folder.getName());
                }
            }
            pathView.setText(path);
        }
        // Modes 3 and 5 continue in the explorer; the others confirm a folder shown here.
        boolean canConfirm = path != null && pickMode != 3 && pickMode != 5;
        confirmView.setEnabled(canConfirm);
        confirmView.setVisibility(pickMode == 3 || pickMode == 5 ? View.GONE : View.VISIBLE);
        confirmView.setAlpha(canConfirm ? 1f : 0.5f);
        adapter.notifyDataSetChanged();
    }

    private void onEntryClick(int position) {
        if (currentPath == null) {
            DiskInfo volume = volumes.get(position);
            if (pickMode == 3 || pickMode == 5) {
                openExplorer(volume);
            } else {
                load(volume.getPath());
            }
            return;
        }
        if (position == 0) {
            // Up from a volume's root goes back to the volume list.
            String parent = new File(currentPath).getParent();
            boolean isVolumeRoot = false;
            for (DiskInfo volume : volumes == null ? new ArrayList<DiskInfo>() : volumes) {
                isVolumeRoot |= currentPath.equals(volume.getPath());
            }
            load(isVolumeRoot || parent == null ? null : parent);
            return;
        }
        load(new File(currentPath, entries.get(position)).getAbsolutePath());
    }

    /** Mode 5 returns the picked files to the host (PickActivity reads request 101); mode 3 posts the folder. */
    private void openExplorer(DiskInfo volume) {
        Intent intent = new Intent(activity, FileExploreActivity.class)
                .putExtra("path", volume.getPath())
                .putExtra("code", pickMode);
        if (pickMode == 5) {
            intent.putExtra("choose_confirm_text", confirmText)
                    .putExtra("extra_disk", volume)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
                    .putExtra("mimeType", mimeType);
            keepHost = true;
            activity.startActivityForResult(intent, 101);
        } else {
            activity.startActivity(intent);
        }
        dismiss();
    }

    private void onConfirm() {
        String destination = currentPath;
        if (destination == null) {
            return;
        }
        if (pickMode == 4 || extract) {
            ZipHelper helper = activity instanceof ChoosePathActivity ? ((ChoosePathActivity) activity).getZipHelper()
                    : activity instanceof SortedActivity ? ((SortedActivity) activity).getZipHelper() : null;
            String first = selectedPaths == null || selectedPaths.isEmpty() ? null : selectedPaths.get(0);
            if (helper == null || first == null) {
                dismiss();
                return;
            }
            ArchiveEntry entry = ArchiveEntry.factory.parseArchivePath(first);
            if (entry != null) {
                // Entries of an archive: only those are extracted from it.
                helper.setZipPath(entry.getOrigin().getAbsolutePath2());
                helper.setFilePaths(selectedPaths);
            } else {
                helper.setZipPath(first);
            }
            // ZipHelper keeps the destination in "password"; it extracts, asks for the archive's
            // password when needed and hands the folder to the host's onPasswordResult.
            helper.setPassword(destination);
            keepHost = true;
            dismiss();
            helper.showPasswordDialog();
            return;
        }
        // 1 copy, 2 move, 6 save: CopyService reads "code" 2 as a move and anything else as a copy.
        Intent intent = new Intent(activity, CopyService.class)
                .setAction("com.filemamager.action_copy_start")
                .putExtra("code", pickMode == 2 ? 2 : 1)
                .putExtra("path", destination)
                .putStringArrayListExtra("list", selectedPaths);
        if (Build.VERSION.SDK_INT >= 26) {
            activity.startForegroundService(intent);
        } else {
            activity.startService(intent);
        }
        dismiss();
    }
}
