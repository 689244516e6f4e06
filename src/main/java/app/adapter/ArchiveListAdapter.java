/*
 * Binds FileItem entries inside an archive-browsing screen for ZipFragment, extending
 * CheckBoxAdapter with archive-specific display and click handling. Binding shows size and
 * modified time, a generic icon dimmed for hidden names, and an R.id.wt image view only for
 * compressed files outside selection mode. Selection lives in the inherited selectedItems list and
 * is matched by path, so a different FileItem instance with the same path still counts as
 * selected. Check changes, taps and long presses route back to the host, which enters selection
 * mode, updates the count, opens nested archives or starts drag selection; other files go to
 * FileOpener.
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

import app.archive.ArchiveEntry;
import app.dialog.ZipHelper;
import app.storage.FileItem;
import app.util.AppSettings;
import app.util.DateUtils;
import app.util.CommonUtils;
import app.util.FileOpener;
import app.util.FileUtil;
import app.util.PrefStore;
import app.util.RatingHelper;

import files.fileexplorer.filemanager.R;

import fragment.ZipFragment;

import java.util.Iterator;
import java.util.List;

public class ArchiveListAdapter extends CheckBoxAdapter<FileItem> {
    /**
     * Fragment that owns selection mode and navigation; the adapter forwards user actions to it
     * rather than handling them itself.
     */
    ZipFragment host;

    public ArchiveListAdapter(ZipFragment zipFragment) {
        this.host = zipFragment;
    }

    /**
     * Matches by path rather than object equality, so unchecking works even when the list holds a
     * different FileItem instance for the same file. Only the first match is removed before
     * returning.
     */
    private void removeItemByPath(FileItem fileItem) {
        List selectedItems = this.selectedItems;
        for (int i = 0; i < selectedItems.size(); i++) {
            if (TextUtils.equals(((FileItem) selectedItems.get(i)).getPath(), fileItem.getPath())) {
                selectedItems.remove(i);
                return;
            }
        }
    }

    @Override
    protected int getLayoutStyle() {
        return PrefStore.getInt2("view_icon_size_zip", ViewConfig.instance.getViewIconSize());
    }

    @Override
    public void onBindViewHolder(ItemViewHolder itemViewHolder, int i, List<Object> list) {
        // Superclass binding runs first; this override only adds handling for the R.id.wt image
        // view.
        super.onBindViewHolder(itemViewHolder, i, list);
        FileItem fileItem = getItem(i);
        ImageView findImageView = itemViewHolder.findImageView(R.id.wt);
        // Hidden up front so a recycled row that earlier showed an archive does not keep the view
        // visible.
        findImageView.setVisibility(View.GONE);
        if (FileUtil.isCompressedFile(fileItem.getPath())) {
            findImageView.setImageResource(R.drawable.n0);
            // In selection mode the image is set but stays hidden, so taps go to the checkbox
            // instead.
            if (!isSelectionMode()) {
                findImageView.setVisibility(View.VISIBLE);
                // The FileItem tag lets onClick recognise this view and take its R.id.wt branch.
                findImageView.setTag(fileItem);
                findImageView.setOnClickListener(this);
            }
        }
    }

    @Override
    protected boolean isChecked(FileItem itemName) {
        List selectedItems = this.selectedItems;
        // Equality is tried first, then a path comparison, so distinct instances with equal paths
        // still show as checked.
        if (selectedItems.contains(itemName)) {
            return true;
        }
        Iterator it = selectedItems.iterator();
        while (it.hasNext()) {
            if (TextUtils.equals(((FileItem) it.next()).getPath(), itemName.getPath())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected String getTitle(FileItem fileItem) {
        return fileItem.getName();
    }

    @Override
    protected void bindDetails(ItemViewHolder holder, FileItem fileItem, int position) {
        holder.findTextView(R.id.m2).setText(app.util.FileUtil.formatFileSize(fileItem.length()));
        holder.findTextView(R.id.j7).setText(DateUtils.formatTimestamp(fileItem.getLastModified()));
    }

    @Override
    protected void loadThumbnail(ImageView iconView, FileItem fileItem) {
        if (iconView == null) {
            return;
        }
        iconView.setImageResource(R.drawable.hj);
        // Hidden-name entries are drawn at half opacity; alpha is reset to 1.0 otherwise because
        // views are recycled.
        if (CommonUtils.hasHiddenPathSegment(fileItem.getName())) {
            iconView.setAlpha(0.5f);
        } else {
            iconView.setAlpha(1.0f);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        // Checking a box while not in selection mode starts selection mode first; unchecking never
        // does.
        if (z && !isSelectionMode()) {
            host.enterSelectionMode(null);
            Analytics.trackEvent("ArchiveShortcutManage", "CircleClick");
        }
        FileItem fileItem = (FileItem) compoundButton.getTag();
        if (z) {
            selectedItems.add(fileItem);
        } else {
            removeItemByPath(fileItem);
        }
        // Rebinds the changed row so its checked state is redrawn, then reports the new total to
        // the host.
        notifyItemChanged(getItems().indexOf(fileItem));
        host.updateSelectionCount(selectedItems.size(), null);
    }

    @Override
    public void onClick(View view) {
        Object tag = view.getTag();
        // A view tagged with a CheckBox only toggles that box; onCheckedChanged then updates the
        // selection.
        if (tag instanceof CheckBox) {
            ((CheckBox) tag).toggle();
            return;
        }
        if (tag instanceof FileItem) {
            FileItem fileItem = (FileItem) view.getTag();
            // The R.id.wt view opens a compressed file in-app whenever zip use is enabled,
            // ignoring the viewer preference; anything else goes to FileOpener, whose last
            // argument is true only for non-compressed files.
            if (view.getId() == R.id.wt) {
                NewUserFlow.trackNewUserFlow("Operate/Open");
                if (FileUtil.isCompressedFile(fileItem.getPath()) && AppSettings.isUseZip()) {
                    host.openNestedFile(fileItem.file.toJavaFile());
                    NewUserFlow.trackNewUserFlow("Operate/Open/success");
                } else {
                    FileOpener.openFile(fileItem.file, FileUtil.getMimeType(fileItem.getPath()), host.getActivity(), !FileUtil.isCompressedFile(fileItem.getPath()));
                }
                Analytics.trackEvent("ArchiveShortcutManage", "ExtractButton");
                RatingHelper.increaseRateAttempts();
                return;
            }
            // In selection mode a row tap toggles the CheckBox stored under the checkbox tag key.
            if (isSelectionMode()) {
                ((CheckBox) view.getTag(files.fileexplorer.filemanager.R.id.checkbox)).toggle();
            } else {
                // When this returns true the tap stops here without opening anything.
                if (ZipHelper.showOpenMethodDialogIfNeeded(host.getContext())) {
                    return;
                }
                NewUserFlow.trackNewUserFlow("Operate/Open");
                // Compressed files take one of three routes: nested in-app browsing when the
                // viewer preference is off and zip use is on, an explore-action intent carrying an
                // archive path when both viewer settings are on, and FileOpener otherwise.
                if (FileUtil.isCompressedFile(fileItem.getPath()) && !AppSettings.isOpenWithZipViewer() && AppSettings.isUseZip()) {
                    host.openNestedFile(fileItem.file.toJavaFile());
                    NewUserFlow.trackNewUserFlow("Operate/Open/success");
                } else if (FileUtil.isCompressedFile(fileItem.getPath()) && AppSettings.isOpenWithZipViewer() && AppSettings.isUseZipViewer()) {
                    Intent intent = new Intent("files.fileexplorer.filemanager.action.file_explore");
                    intent.putExtra("openFromSort", true);
                    intent.putExtra("path", ArchiveEntry.factory.buildArchivePath(fileItem.file, null, null));
                    host.startActivity(intent);
                } else {
                    FileOpener.openFile(fileItem.file, FileUtil.getMimeType(fileItem.getPath()), host.getActivity(), !FileUtil.isCompressedFile(fileItem.getPath()));
                }
                RatingHelper.increaseRateAttempts();
                Analytics.trackEvent("ArchiveShortcutManage", "OpenClick");
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        Object tag = view.getTag();
        if (tag instanceof FileItem) {
            if (!isSelectionMode()) {
                host.enterSelectionMode((FileItem) tag);
                Analytics.trackEvent("ArchiveShortcutManage", "Longpress");
            } else {
                Object tag2 = view.getTag(files.fileexplorer.filemanager.R.id.checkbox);
                if (tag2 instanceof CheckBox) {
                    ((CheckBox) tag2).toggle();
                }
            }
        }
        // Runs regardless of the tag check above: a row carrying its Integer position under
        // R.id.t2 starts drag selection from that position.
        Object obj2 = view.getTag(R.id.t2);
        if (obj2 instanceof Integer) {
            host.startDragSelect(Integer.parseInt(obj2.toString()));
        }
        // Always consumes the long press so no click follows it.
        return true;
    }
}
