/*
 * Confirm and cancel bar shown when the file browser or the search screen is used to pick
 * something for a caller. Arguments supply a request code, an accepted MIME pattern and optional
 * confirm text. With code 3, confirming posts the browser's current directory as a
 * PathSelectedEvent; with code 5, it returns the selected files as an activity result. For code 5
 * the fragment also listens to the host's selection count, enables confirm only for a valid count,
 * and unregisters in onDestroy. Multi-select mode is read from whichever host activity is present.
 */
package fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.model.FileItem;
import app.res.IndexListener;
import app.util.FileUtil;
import app.util.FileUtils;
import app.util.IntentLauncher;

import event.PathSelectedEvent;

import filemanger.manager.iostudio.manager.FileExploreActivity;
import filemanger.manager.iostudio.manager.SearchActivity;

import files.fileexplorer.filemanager.R;

import format2.ToastUtils2;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class FilePickerFragment extends ToolbarFragment implements View.OnClickListener, IndexListener {

    private View confirmButton;
    private int requestCode;
    private String mimeType;
    private String confirmText;


    /**
     * Requires a non-empty list: the first file's URI seeds the ClipData and the rest are
     * appended. For two files the MIME array has two entries, item 0 goes to the constructor and
     * item 1 is added in the loop.
     */
    private ClipData buildClipData(List<FileItem> list) {
        String[] mimeTypes = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            mimeTypes[i] = FileUtil.getMimeType(list.get(i).getAbsolutePath2());
        }
        ClipData clipData = new ClipData("SelectedFile", mimeTypes,
                new ClipData.Item(IntentLauncher.getFileUri(new File(list.get(0).getAbsolutePath2()))));
        for (int i = 1; i < list.size(); i++) {
            clipData.addItem(new ClipData.Item(IntentLauncher.getFileUri(new File(list.get(i).getAbsolutePath2()))));
        }
        return clipData;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getActivity() instanceof FileExploreActivity) {
            ((FileExploreActivity) getActivity()).removeCountListener(this);
        } else if (getActivity() instanceof SearchActivity) {
            ((SearchActivity) getActivity()).setActionListener(null);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.db;
    }

    @Override
    public void onIndexChanged(int index) {
        if (confirmButton != null) {
            // Single mode accepts exactly one item, while multi mode accepts any positive count.
            // For example, index 3 enables confirm only in multi mode, and index 0 never does.
            confirmButton.setEnabled(index == 1 || (isMultiSelect() && index > 0));
            confirmButton.setAlpha(index == 1 || (isMultiSelect() && index > 0) ? 1f : 0.5f);
        }
    }

    @Override
    protected void initViews(View view) {
        View cancelButton = view.findViewById(R.id.g0);
        cancelButton.setOnClickListener(this);
        confirmButton = view.findViewById(R.id.u9);
        confirmButton.setOnClickListener(this);
        Bundle args = getArguments();
        if (args != null) {
            // Missing arguments leave requestCode at 0, which matches neither 3 nor 5, so confirm
            // just finishes the activity.
            requestCode = args.getInt("code", 0);
            mimeType = args.getString("mimeType");
            confirmText = args.getString("choose_confirm_text");
        }

        // Only code 5 wires up the selection count; other codes never call onIndexChanged, so
        // confirm keeps its layout state.
        if (requestCode == 5) {
            if (!TextUtils.isEmpty(confirmText)) {
                TextView confirmLabel = view.findViewById(R.id.u_);
                if (confirmLabel != null) {
                    confirmLabel.setText(confirmText);
                }
            }
            if (getActivity() instanceof FileExploreActivity) {
                ((FileExploreActivity) getActivity()).addCountListener(this);
            } else if (getActivity() instanceof SearchActivity) {
                ((SearchActivity) getActivity()).setActionListener(this);
            }
            onIndexChanged(0);
        }
    }

    public boolean isMultiSelect() {
        FragmentActivity activity = getActivity();
        if (activity instanceof FileExploreActivity) {
            return ((FileExploreActivity) activity).isMultiSelectMode();
        } else if (activity instanceof SearchActivity) {
            return ((SearchActivity) activity).allowsMultipleChoice();
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.g0) {
            Activity activity = getActivity();
            if (activity != null) {
                // Cancel sets RESULT_CANCELED and then falls through to the finish call at the
                // end.
                activity.setResult(Activity.RESULT_CANCELED);
            }
        } else if (view.getId() == R.id.u9) {
            Activity activity = getActivity();
            if (requestCode == 3 && activity instanceof FileExploreActivity) {
                String dirPath = ((FileExploreActivity) activity).getCurrentPath();
                EventBus.getDefault().post(new PathSelectedEvent(dirPath));
            } else if (requestCode == 5 && (activity instanceof FileExploreActivity
                    || activity instanceof SearchActivity)) {
                List<FileItem> items = activity instanceof FileExploreActivity ? ((FileExploreActivity) activity).getItems() : (List<FileItem>) ((SearchActivity) activity).getItems();
                // A null MIME pattern or an empty selection leaves the picker open with no result.
                if (mimeType == null || items == null || items.isEmpty()) return;

                // Only the first item's type is checked against the requested pattern, even in
                // multi-select.
                FileItem file = items.get(0);
                String fileMime = FileUtil.getMimeType(file.getName());
                if (fileMime == null) {
                    fileMime = "";
                }

                if (FileUtils.matchesWildcard(fileMime, mimeType)
                        || "*/*".equals(mimeType)
                        || ("image/*".equals(mimeType) && fileMime.startsWith("video/"))) {

                    Intent data = new Intent();
                    if (this.isMultiSelect()) {
                        ClipData clip = this.buildClipData(items);
                        data.setClipData(clip);
                    } else {
                        Uri uri = IntentLauncher.getFileUri(new File(file.getAbsolutePath2()));
                        data.setData(uri);
                    }
                    // The receiver gets read access to the returned URIs; the path extra always
                    // carries the first file's path.
                    data.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    data.putExtra("path", file.getAbsolutePath2());
                    activity.setResult(Activity.RESULT_OK, data);
                    activity.finish();
                } else {
                    // On a type mismatch a toast is shown and the picker stays open.
                    ToastUtils2.show(R.string.hr);
                }
                return;
            }
        }
        // Reached by cancel, by code 3 after posting the path, and by any other request code.
        getActivity().finish();
    }

}
