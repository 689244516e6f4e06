/*
 * Adapter for a list of installed-app entries that shows each APK's icon and title, launches the
 * app on tap, and tracks a multi-selection. Selection state lives in the inherited selectedItems
 * list. Entries are matched by equality and also by path, so a different instance with the same
 * path still counts as checked. Selection changes and long presses are reported back to the owning
 * AppListFragment, whose lifecycle also bounds the thumbnail loads.
 */
package fragment;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import app.adapter.SelectableAdapter;
import app.storage.AppEntry;
import app.util.DimenUtils;

import analytics2.Analytics;

import com.blankj.utilcode.util.AppUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import files.fileexplorer.filemanager.R;

import apkthumb.ApkThumbnailModel;

public class AppShortcutAdapter extends SelectableAdapter<AppEntry> {

    private final AppListFragment listener;

    public AppShortcutAdapter(AppListFragment listener) {
        this.listener = listener;
    }

    /**
     * Removes only the first selected entry with the same path, and does nothing if none matches.
     */
    private void removeItem(AppEntry itemInfo) {
        for (int i = 0;i < selectedItems.size();i++) {
            if (selectedItems.get(i).getPath().equals(itemInfo.getPath())) {
                selectedItems.remove(i);
                return;
            }
        }
    }

    @Override
    protected boolean isChecked(AppEntry info) {
        // Equality is tried first; the path scan then covers entries that share a path without
        // being equal.
        if (!selectedItems.contains(info)) {
            for (int i = 0;i < selectedItems.size();i++) {
                if (selectedItems.get(i).getPath().equals(info.getPath())) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    protected String getTitle(AppEntry info) {
        return info.label;
    }

    @Override
    protected void loadThumbnail(ImageView image, AppEntry info) {
        // Binding to the fragment ties the request to its lifecycle. The icon is read from the APK
        // file, center-cropped with 4dp rounded corners, and disk-cached in both source and
        // transformed forms.
        Glide.with(listener)
                .load(new ApkThumbnailModel(info.getPath()))
                .placeholder(R.drawable.hb)
                .transform(new CenterCrop(), new RoundedCorners(DimenUtils.dpToPx(image.getContext(), 4.0f)))
                .transition(DrawableTransitionOptions.withCrossFade(getRequestOptions()))
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(image);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        AppEntry info = (AppEntry) buttonView.getTag();
        if (isChecked) {
            selectedItems.add(info);
        } else {
            removeItem(info);
        }
        // The boolean is passed as a payload, so only that row gets a partial rebind.
        notifyItemChanged(getItems().indexOf(info), isChecked);
        // The listener receives the new selection count after every check or uncheck.
        listener.onItemRemoved(selectedItems.size());
    }

    @Override
    public void onClick(View view) {
        // In selection mode a tap toggles the row's checkbox instead of opening the app, so the
        // selection still changes through the checkbox.
        if (isSelectionMode()) {
            CheckBox checkBox = (CheckBox) view.getTag(files.fileexplorer.filemanager.R.id.checkbox);
            checkBox.toggle();
        } else {
            AppEntry app = (AppEntry) view.getTag();
            AppUtils.launchApp(app.packageName);
            Analytics.trackEvent("AppsShortcutManage", "AppOpenClick");
        }
    }

    @Override
    public boolean onLongClick(View view) {
        Object tag = view.getTag();
        if (tag instanceof AppEntry) {
            if (!isSelectionMode()) {
                listener.onDataChanged((AppEntry) tag);
                Analytics.trackEvent("AppsShortcutManage", "Longpress");
            }else {
                Object checkboxObj = view.getTag(files.fileexplorer.filemanager.R.id.checkbox);
                if (checkboxObj instanceof CheckBox) {
                    CheckBox checkBox = (CheckBox) checkboxObj;
                    checkBox.toggle();
                }
            }
        }
        // Whatever the entry tag held, a position stored under the t2 tag is forwarded to the
        // listener, and the press is always consumed.
        Object tag2 = view.getTag(R.id.t2);
        if (tag2 instanceof Integer) {
            this.listener.onItemSelected(Integer.parseInt(tag2.toString()));
        }
        return true;
    }


}
