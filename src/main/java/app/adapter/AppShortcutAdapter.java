/*
 * Shows APK files as selectable grid cells and keeps their selection in step with the hosting
 * ApkListFragment. SelectableAdapter does the binding and tags each cell's root with the FileItem,
 * its position and its checkbox. The click handlers here read those tags back. Outside selection
 * mode a tap opens the APK for install, and inside it a tap toggles the checkbox. A checkbox
 * change updates selectedItems, refreshes that one cell with a payload and sends the new count to
 * the fragment.
 */
package app.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import analytics2.Analytics;
import analytics2.NewUserFlow;
import app.storage.FileItem;
import app.util.CommonUtils;
import app.util.DimenUtils;
import app.util.RatingHelper;

import fragment.ApkListFragment;

import files.fileexplorer.filemanager.R;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import apkthumb.ApkThumbnailModel;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.Iterator;

public class AppShortcutAdapter extends SelectableAdapter<FileItem> {

    private final ApkListFragment fragment;

    public AppShortcutAdapter(ApkListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected boolean isChecked(FileItem fileItem) {
        // Falls back to comparing paths, so a different FileItem object for the same file, such as
        // one from a reloaded list, still shows as checked.
        if (selectedItems.contains(fileItem)) {
            return true;
        }
        for (FileItem selected : selectedItems) {
            if (TextUtils.equals(selected.getPath(), fileItem.getPath())) {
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
    protected void loadThumbnail(ImageView imageView, FileItem fileItem) {
        if (imageView == null) {
            return;
        }
        // The request is tied to the fragment's lifecycle. It center-crops, then rounds the
        // corners by 4 dp, and shows the APK drawable if loading fails.
        Glide.with(fragment)
                .load(new ApkThumbnailModel(fileItem.getPath()))
                .error(R.drawable.ic_thumb_apk)
                .transition(DrawableTransitionOptions.withCrossFade(getRequestOptions()))
                .transform(new CenterCrop(), new RoundedCorners(
                        DimenUtils.dpToPx(fragment.requireContext(), 4.0f)))
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imageView);
        // The else branch resets alpha because a reused view may still be dimmed from an earlier
        // item.
        if (CommonUtils.hasHiddenPathSegment(fileItem.getName())) {
            imageView.setAlpha(0.5f);
        } else {
            imageView.setAlpha(1f);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        FileItem item = (FileItem) compoundButton.getTag();
        if (checked) {
            selectedItems.add(item);
        } else {
            // When equals finds no match, this removes every entry whose path matches, the same
            // path rule that isChecked uses.
            if (!selectedItems.remove(item)) {
                for (Iterator<FileItem> it = selectedItems.iterator(); it.hasNext(); ) {
                    if (TextUtils.equals(it.next().getPath(), item.getPath())) {
                        it.remove();
                    }
                }
            }
        }
        // The Boolean payload makes SelectableAdapter update only the checkbox and the cover
        // state, skipping the title and the thumbnail reload.
        notifyItemChanged(getItems().indexOf(item), checked);
        fragment.setSelectionTitle(selectedItems.size(), null);
    }

    @Override
    public void onClick(View view) {
        if (isSelectionMode()) {
            // The root view carries its checkbox under this id. Toggling it runs onCheckedChanged,
            // which does the selection bookkeeping.
            CheckBox checkbox = (CheckBox) view.getTag(files.fileexplorer.filemanager.R.id.checkbox);
            checkbox.toggle();
        } else {
            NewUserFlow.trackNewUserFlow("Operate/Open");
            fragment.getFileOpener().installApk(((FileItem) view.getTag()).getPath());
            Analytics.trackEvent("AppsShortcutManage", "ApkOpenClick");
            RatingHelper.increaseRateAttempts();
        }
    }

    @Override
    public boolean onLongClick(View view) {
        Object tag = view.getTag(R.id.item_title);
        Object tag2 = view.getTag();
        // The item_title tag holds the bound position as an Integer. Outside selection mode a long
        // press enters selection with this item; inside it, it toggles the checkbox. Both paths
        // select the position and consume the event.
        if (!isSelectionMode()) {
            if (tag2 instanceof FileItem) {
                fragment.enterSelection((FileItem) tag2);
            }
            if (tag instanceof Integer) {
                fragment.selectItemAt(Integer.parseInt(tag.toString()));
            }
            Analytics.trackEvent("AppsShortcutManage", "Longpress");
            return true;
        }
        Object tag3 = view.getTag(files.fileexplorer.filemanager.R.id.checkbox);
        if (tag3 instanceof CheckBox) {
            ((CheckBox) tag3).toggle();
        }
        if (tag instanceof Integer) {
            fragment.selectItemAt(Integer.parseInt(tag.toString()));
        }
        return true;
    }
}
