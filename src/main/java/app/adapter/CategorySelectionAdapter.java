/*
 * Binds FolderInfo entries for a folder-list fragment and manages their multi-selection. Each bind
 * writes the row's position, folder and CheckBox as view tags, which onClick, onLongClick and
 * onCheckedChanged read back to toggle selection, open a folder or begin drag selection. Selection
 * lives in the inherited selectedItems list, matched by path, and each change is reported to the
 * listener fragment through updateSelectionUi or the selectItem and clearSelection sequences. The
 * listener's concrete class decides which item-count text a row shows.
 */
package app.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import app.storage.FolderInfo;
import app.util.CommonUtils;
import app.util.ThemeManager;

import files.fileexplorer.filemanager.R;

import fragment.FolderListFragment;
import fragment.BaseFileListFragment;
import fragment.ImageFolderFragment;
import fragment.VideoFolderFragment;

import java.util.List;

public class CategorySelectionAdapter extends CheckBoxAdapter<FolderInfo> {
    /**
     * Host fragment; its concrete subclass picks the count text, and it receives the selection and
     * navigation callbacks.
     */
    BaseFileListFragment listener;

    public CategorySelectionAdapter(BaseFileListFragment listener) {
        this.listener = listener;
    }

    /**
     * Removes the first selected folder whose path equals the given one, so the instance itself
     * need not be in the list.
     */
    private void removeItemByKey(FolderInfo folderInfo) {
        for (int i = 0; i < this.selectedItems.size(); i++) {
            if (TextUtils.equals(((FolderInfo) this.selectedItems.get(i)).path, folderInfo.path)) {
                this.selectedItems.remove(i);
                return;
            }
        }
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder2, int i, List<Object> list) {
        // Position tag read back by onLongClick to start drag selection from this row.
        holder2.getRootView().setTag(R.id.t2, i);
        FolderInfo folderInfo = getItem(i);
        // Checked in the order video, FolderListFragment, image; if none matches, the R.id.ip text
        // is left unchanged.
        boolean isVideoFragment = this.listener instanceof VideoFolderFragment;
        boolean isAudioFragment = this.listener instanceof FolderListFragment;
        boolean isImageFragment = this.listener instanceof ImageFolderFragment;
        holder2.findTextView(R.id.t2).setText(getTitle(folderInfo));

        if (isVideoFragment) {
            // A count of 0 or 1 picks the first string resource and larger counts the second, each
            // formatted with the count; for example 1 uses R.string.r and 5 uses R.string.s.
            holder2.findTextView(R.id.ip).setText(this.listener.getString(folderInfo.getItemCount() <= 1 ? R.string.r : R.string.s, new Object[]{Integer.valueOf(folderInfo.getItemCount())}));
        } else if (isAudioFragment) {
            holder2.findTextView(R.id.ip).setText(this.listener.getString(folderInfo.getItemCount() <= 1 ? R.string.o : R.string.p, new Object[]{Integer.valueOf(folderInfo.getItemCount())}));
        } else if (isImageFragment) {
            holder2.findTextView(R.id.ip).setText(this.listener.getString(folderInfo.getItemCount() <= 1 ? R.string.k : R.string.l, new Object[]{Integer.valueOf(folderInfo.getItemCount())}));
        }
        holder2.findImageView(R.id.is).setImageDrawable(ThemeManager.getFolderIcon());
        // Hidden-name folders are drawn at half opacity; alpha is reset otherwise because rows are
        // recycled.
        if (CommonUtils.hasHiddenPathSegment(folderInfo.getName3())) {
            holder2.findImageView(R.id.is).setAlpha(0.5f);
        } else {
            holder2.findImageView(R.id.is).setAlpha(1.0f);
        }
        holder2.getRootView().setTag(folderInfo);
        // The CheckBox is stored under the checkbox key so row taps and long presses in selection
        // mode can toggle it.
        holder2.getRootView().setTag(files.fileexplorer.filemanager.R.id.checkbox, holder2.getView(files.fileexplorer.filemanager.R.id.checkbox));
        holder2.getRootView().setOnClickListener(this);
        holder2.getRootView().setOnLongClickListener(this);
        CheckBox checkBox = (CheckBox) holder2.getView(files.fileexplorer.filemanager.R.id.checkbox);
        checkBox.setVisibility(isSelectionMode() ? 0 : 8);
        checkBox.setTag(folderInfo);
        // The listener is detached while the checked state is restored, so binding does not fire
        // onCheckedChanged and alter the selection.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(isChecked(folderInfo));
        checkBox.setOnCheckedChangeListener(this);
        // R.id.gi is shown only outside selection mode, the reverse of the checkbox visibility.
        holder2.getView(R.id.gi).setVisibility(isSelectionMode() ? 8 : 0);
        View view = holder2.getView(R.id.gk);
        // A tap on R.id.gk reaches onClick's CheckBox branch and toggles the box.
        view.setTag(checkBox);
        view.setOnClickListener(this);
    }


    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Layout style 0 inflates R.layout.cm; any other value inflates R.layout.cn.
        return getLayoutStyle() == 0 ? new ItemViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cm, viewGroup, false)) : new ItemViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cn, viewGroup, false));
    }

    @Override
    protected boolean isChecked(FolderInfo itemName) {
        boolean isContain = selectedItems.contains(itemName);
        if (isContain) {
            return true;
        }
        for (FolderInfo item : selectedItems) {
            if (TextUtils.equals(item.path, itemName.path)) {
                return true;
            }
        }
        return false;
    }


    @Override
    public void selectItem(FolderInfo str) {
        if (str != null) {
            selectedItems.add(str);
        }
        setSelectionMode(true);
        notifyDataSetChanged();
        listener.applyTitle();
        listener.onSelectionChanged();
        listener.setupActionMode();
        listener.updateSelectionUi(selectedItems.size(), Boolean.FALSE);
    }

    @Override
    protected String getTitle(FolderInfo fileItem) {
        return fileItem.getName3();
    }

    @Override
    protected void bindDetails(ItemViewHolder holder, FolderInfo fileItem, int position) {
        // Category fragments don't have extra info display
    }

    @Override
    protected void loadThumbnail(ImageView iconView, FolderInfo fileItem) {
        if (CommonUtils.hasHiddenPathSegment(fileItem.getName3())) {
            iconView.setAlpha(0.5f);
        } else {
            iconView.setAlpha(1.0f);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        // Any check change outside selection mode first enters it through selectItem(null), which
        // adds nothing, before this change is applied.
        if (!isSelectionMode()) {
            selectItem(null);
        }
        FolderInfo file3 = (FolderInfo) compoundButton.getTag();
        if (z) {
            selectedItems.add(file3);
        } else {
            removeItemByKey(file3);
        }
        notifyItemChanged(getItems().indexOf(file3));
        listener.updateSelectionUi(selectedItems.size(), null);
    }

    @Override
    public void onClick(View view) {
        // A CheckBox tag toggles that box; outside selection mode a FolderInfo tag opens the
        // folder; in selection mode the row's stored CheckBox is toggled.
        if (view.getTag() instanceof CheckBox) {
            ((CheckBox) view.getTag()).toggle();
        } else if (!isSelectionMode()) {
            Object tag = view.getTag();
            if (tag instanceof FolderInfo) {
                listener.openFolder((FolderInfo) tag);
            }
        } else {
            ((CheckBox) view.getTag(files.fileexplorer.filemanager.R.id.checkbox)).toggle();
        }
    }

    @Override
    public boolean onLongClick(View view) {
        Object tag = view.getTag();
        if (tag instanceof FolderInfo) {
            if (!isSelectionMode()) {
                selectItem((FolderInfo) tag);
            } else {
                Object tag2 = view.getTag(files.fileexplorer.filemanager.R.id.checkbox);
                if (tag2 instanceof CheckBox) {
                    ((CheckBox) tag2).toggle();
                }
            }
        }
        // A row carrying its Integer position under R.id.t2 starts drag selection from that
        // position; the press is always consumed.
        Object obj2 = view.getTag(R.id.t2);
        if (obj2 instanceof Integer) {
            listener.startSelection(Integer.parseInt(obj2.toString()));
        }
        return true;
    }

    @Override
    public void clearSelection() {
        // Empties the selection, leaves selection mode, rebinds rows, then tells the listener that
        // selection is done and cleared, in that order.
        selectedItems.clear();
        setSelectionMode(false);
        notifyDataSetChanged();
        listener.onSelectionDone();
        listener.onSelectionCleared();
    }

    @Override
    public void toggleSelectAll() {
        List items = getItems();
        // A null item list leaves the selection untouched and sends no update.
        if (items == null) {
            return;
        }
        // When the selected count equals the item count, everything is deselected; otherwise the
        // selection is replaced by all items, so 3 of 5 selected becomes 5.
        if (selectedItems.size() == items.size()) {
            selectedItems.clear();
        } else {
            selectedItems.clear();
            selectedItems.addAll(items);
        }
        notifyDataSetChanged();
        listener.updateSelectionUi(selectedItems.size(), Boolean.FALSE);
    }

    protected int getLayoutStyle() {
        throw new AbstractMethodError();
    }
}
