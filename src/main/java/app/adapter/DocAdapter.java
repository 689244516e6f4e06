/*
 * Binds document files in a checkbox list for the documents fragment and routes taps, long presses
 * and checkbox changes to either selection or opening. Selection lives in the inherited
 * selectedItems list, which every handler here reads or changes, and items are matched there by
 * path as well as by equality. Each check change redraws the affected row and reports the new
 * count to the fragment. A tap opens the file only outside selection mode: text files go to the
 * in-app viewer when the editor setting is on, and everything else goes to the general file
 * opener.
 */
package app.adapter;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import analytics2.Analytics;
import analytics2.NewUserFlow;
import analytics2.ViewConfig;
import app.storage.FileItem;
import app.util.AppSettings;
import app.util.CommonUtils;
import app.util.DateUtils;
import app.util.FileOpener;
import app.util.FileUtil;
import app.util.PrefStore;
import app.util.RatingHelper;

import fragment.DocumentsFragment;

import filemanger.manager.iostudio.manager.func.doc.DocViewActivity;

import files.fileexplorer.filemanager.R;

import java.util.List;

public class DocAdapter extends CheckBoxAdapter<FileItem> {

    private final DocumentsFragment listener;

    public DocAdapter(DocumentsFragment listener) {
        this.listener = listener;
    }

    /**
     * Removes only the first entry whose path matches, so an equal-path item held as a different
     * instance still gets unchecked; a null list is ignored.
     */
    private void removeByPath(FileItem fi) {
        List<FileItem> current = selectedItems;
        if (current == null) return;
        for (int i = 0; i < current.size(); i++) {
            if (TextUtils.equals(current.get(i).getPath(), fi.getPath())) {
                current.remove(i);
                break;
            }
        }
    }

    @Override
    protected int getLayoutStyle() {
        // The stored per-screen icon size wins, and the global view setting is the fallback.
        return PrefStore.getInt2("view_icon_size_doc", ViewConfig.instance.getViewIconSize());
    }

    @Override
    protected boolean isChecked(FileItem item) {
        List<FileItem> current = selectedItems;
        // Equality is tried first and then a path comparison, so a rebuilt FileItem for the same
        // file still shows as checked.
        if (current.contains(item)) return true;
        for (FileItem fi : current) {
            if (TextUtils.equals(fi.getPath(), item.getPath())) return true;
        }
        return false;
    }

    @Override
    protected String getTitle(FileItem item) {
        return item.getName();
    }

    @Override
    protected void bindDetails(ItemViewHolder vh, FileItem item, int position) {
        vh.findTextView(R.id.m2).setText(FileUtil.formatFileSize(item.length()));
        vh.findTextView(R.id.j7).setText(DateUtils.formatTimestamp(item.getLastModified()));
    }

    @Override
    protected void loadThumbnail(ImageView icon, FileItem item) {
        if (icon == null) return;
        icon.setImageResource(FileUtil.getFileIconRes(item.getPath()));
        // Hidden entries are drawn at half opacity. The alpha is always reset to 1 in the other
        // branch because row views are recycled and could otherwise keep a previous row's fade.
        if (CommonUtils.hasHiddenPathSegment(item.getName())) {
            icon.setAlpha(0.5f);
        } else {
            icon.setAlpha(1f);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The first check made outside selection mode tells the fragment through selectItem(null)
        // before the item is added to the selection.
        if (isChecked && !isSelectionMode()) {
            listener.selectItem(null);
            Analytics.trackEvent("DocumentShortcutManage", "CircleClick");
        }
        FileItem fi = (FileItem) buttonView.getTag();
        if (isChecked) selectedItems.add(fi);
        else removeByPath(fi);
        // If the item is not in the current list, indexOf returns -1 and that value is passed on
        // to notifyItemChanged.
        notifyItemChanged(getItems().indexOf(fi));
        listener.updateSelectionCount(selectedItems.size(), null);
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        // A view tagged with its CheckBox simply toggles it, which re-enters onCheckedChanged.
        if (tag instanceof CheckBox) {
            ((CheckBox) tag).toggle();
        } else if (tag instanceof FileItem) {
            if (isSelectionMode()) {
                // In selection mode a row tap toggles the row's checkbox, stored under the
                // checkbox id, instead of opening the file.
                CheckBox cb = (CheckBox) v.getTag(files.fileexplorer.filemanager.R.id.checkbox);
                cb.toggle();
            } else {
                NewUserFlow.trackNewUserFlow("Operate/Open");
                FileItem fi = (FileItem) v.getTag();
                Analytics.trackEvent("DocumentShortcutManage", "OpenClick");
                String path = fi.getPath();
                if (FileUtil.isTextFile(path) && AppSettings.isUseEditor()) {
                    Intent intent = new Intent(listener.getContext(), DocViewActivity.class);
                    intent.putExtra("file", fi.file);
                    listener.startActivity(intent);
                } else {
                    FileOpener.openFile(fi.file, null, listener.getActivity());
                }
                RatingHelper.increaseRateAttempts();
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        Object tag = v.getTag();
        if (tag instanceof FileItem) {
            if (!isSelectionMode()) {
                listener.selectItem((FileItem) tag);
                Analytics.trackEvent("DocumentShortcutManage", "Longpress");
            } else {
                Object sb = v.getTag(files.fileexplorer.filemanager.R.id.checkbox);
                if (sb instanceof CheckBox) {
                    ((CheckBox) sb).toggle();
                }
            }
        }
        // An Integer tagged under t2 makes the list scroll to that position after the long press,
        // whatever branch ran above.
        Object pos = v.getTag(R.id.t2);
        if (pos instanceof Integer) {
            listener.scrollToPosition(Integer.parseInt(pos + ""));
        }
        // Returning true consumes the long press, so no click is delivered after it.
        return true;
    }
}
