/*
 * Binds the rows of a LAN folder listing. Each row gets a selection checkbox, a folder or
 * file-type icon, and, for image names, a Glide thumbnail laid over that icon. A tap toggles
 * selection in selection mode, navigates into an item whose isChecked is true, or otherwise hands
 * the file to openItem. A long press starts selection mode on that item. Checkbox changes update
 * the inherited selectedItems and report the count to the fragment. ThumbnailLoadListener swaps
 * the icon and thumbnail visibility once Glide either succeeds or fails.
 */
package app.listing;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import app.adapter.ItemViewHolder;

import app.util.CommonUtils;
import app.util.DimenUtils;
import app.util.FileUtil;
import app.util.ThemeManager;

import analytics2.Analytics;

import com.bumptech.glide.load.DataSource;

import filesystem.FileNode;

import files.fileexplorer.filemanager.R;

import lan.LanExploreFragment;

import kotlin.Lazy;
import kotlin.LazyKt;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.signature.ObjectKey;

import com.bumptech.glide.request.target.Target;

import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.ArrayList;
import java.util.List;

public final class LocalFileAdapter extends BaseFileAdapter {

    // Corner radius of the thumbnails, computed on first use.
    private final Lazy thumbSize = LazyKt.lazy(() ->
            computeThumbSize()
    );

    public LocalFileAdapter(LanExploreFragment fragment) {
        super(fragment);
    }

    /**
     * Unboxes the lazy value. It is computed on the first bind of an image row and reused
     * afterwards.
     */
    private final int getThumbSize() {
        return ((Number) this.thumbSize.getValue()).intValue();
    }

    private static final int computeThumbSize() {
        return DimenUtils.dpToPx(4.0f);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position, List<Object> payloads) {
        FileNode item = getItem(position);
        final CheckBox checkBox = (CheckBox) holder.getView(R.id.select_checkbox);
        checkBox.setTag(item);
        // The checkbox shows in selection mode or while cloud explore is open. Its listener is
        // detached during setChecked, so a rebind never edits selectedItems.
        if (isSelectionMode() || getFragment().isCloudExploreOpen()) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(isItemChecked(item));
            checkBox.setOnCheckedChangeListener(this);
        } else {
            checkBox.setVisibility(View.GONE);
            // A hidden checkbox keeps no listener, so it cannot report changes.
            checkBox.setOnCheckedChangeListener(null);
        }
        // The root view keeps the checkbox, so onClick and onLongClick can toggle it.
        holder.getRootView().setTag(R.id.select_checkbox, checkBox);
        holder.getView(R.id.selection_bg).setSelected(isItemChecked(item));
        ImageView ivFileThumbnail = (ImageView) holder.getView(R.id.item_thumbnail);
        ImageView ivFileIcon = (ImageView) holder.getView(R.id.item_icon);
        // Cancels any Glide load still pending on this recycled view, so an earlier item's image
        // cannot land in this row. The row is then reset to icon only.
        Glide.with(getFragment()).clear(ivFileThumbnail);
        ivFileThumbnail.setVisibility(View.GONE);
        ivFileIcon.setVisibility(View.VISIBLE);
        // Names with a hidden path segment draw their icon at half opacity.
        if (CommonUtils.hasHiddenPathSegment(item.getName())) {
            ivFileIcon.setAlpha(0.5f);
        } else {
            ivFileIcon.setAlpha(1.0f);
        }
        // Items whose isChecked is true get the theme folder icon and no thumbnail. All others get
        // an icon chosen from the name.
        if (item.isChecked()) {
            ivFileIcon.setImageDrawable(ThemeManager.getFolderIcon());
        } else {
            int iconRes = FileUtil.getFileIconRes(item.getName());
            if (!FileUtil.isImage(item.getName())) {
                ivFileIcon.setImageResource(iconRes);
            } else {
                // For images the type icon stays underneath as a fallback, and the thumbnail view
                // is shown for the load.
                ivFileThumbnail.setVisibility(View.VISIBLE);
                ivFileIcon.setImageResource(iconRes);
                // Keying the cache on file size makes a size change reload the thumbnail. Only the
                // top two corners are rounded, because the bottom radii are 0.
                RequestBuilder<Drawable> thumbRequest = Glide.with(getFragment())
                        .load(item.getPath())
                        .placeholder(iconRes)
                        .signature(new ObjectKey(item.getSize()))
                        .transform(
                                new CenterCrop(),
                                new GranularRoundedCorners(getThumbSize(), getThumbSize(), 0.0f, 0.0f))
                        .listener(new ThumbnailLoadListener(ivFileIcon, ivFileThumbnail))
                        .transition(DrawableTransitionOptions.withCrossFade(getRequestOptions()))
                        .skipMemoryCache(false);
                thumbRequest.diskCacheStrategy(DiskCacheStrategy.ALL).into(ivFileThumbnail);
            }
        }
        holder.findTextView(R.id.item_name).setText(item.getName());
        holder.getRootView().setTag(item);
        // The position is kept under the name view's id for long presses.
        holder.getRootView().setTag(R.id.item_name, position);
        holder.getRootView().setOnLongClickListener(this);
        holder.getRootView().setOnClickListener(this);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lan_file, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Object obj = buttonView != null ? buttonView.getTag() : null;
        if (obj instanceof FileNode) {
            // The first check outside selection mode starts selection mode and calls selectItem
            // with null before this item is added. The analytics event tells folders from files by
            // isChecked.
            if (isChecked && !isSelectionMode()) {
                getFragment().startSelectionMode();
                selectItem(null);
                if (((FileNode) obj).isChecked()) {
                    Analytics.trackEvent("LocalnetworkFolderManage", "CircleClick");
                } else {
                    Analytics.trackEvent("LocalnetworkFileManage", "CircleClick");
                }
            }
            // As in the server adapter, selectedItems is cast to a raw ArrayList to add the
            // untyped tag.
            if (isChecked) {
                ((ArrayList) this.selectedItems).add(obj);
            } else {
                this.selectedItems.remove(obj);
            }
            // The row is found by equals and rebound with payload 101.
            notifyItemChanged(getItems().indexOf(obj), 101);
            // This is a Kotlin default-argument bridge. Mask 2 marks the trailing argument as
            // omitted, so it takes its default.
            LanExploreFragment.updateSelectionCount$default(getFragment(), this.selectedItems.size(), null, 2, null);
        }
    }

    @Override
    public void onClick(View v) {
        Object obj = v != null ? v.getTag() : null;
        if (obj instanceof FileNode) {
            // In selection mode a tap only toggles the checkbox. The toggle then goes through
            // onCheckedChanged.
            if (isSelectionMode()) {
                Object itemTag = v.getTag(R.id.select_checkbox);
                if (itemTag instanceof CheckBox) {
                    ((CheckBox) itemTag).toggle();
                    return;
                }
                return;
            }
            // Items whose isChecked is true are navigated into, and all others are opened.
            FileNode item = (FileNode) obj;
            if (item.isChecked()) {
                // Navigation is skipped while cloud explore is open or when the fragment cannot
                // navigate.
                if (!(!getFragment().isCloudExploreOpen()) || !getFragment().canNavigate()) {
                    return;
                }
                // For example, current path "/share/docs" and name "photos" give
                // "/share/docs/photos".
                String lastPath = getFragment().getCurrentPath() + "/" + item.getName();
                getFragment().navigateTo(lastPath);
                return;
            }
            Analytics.trackEvent("LocalnetworkFileManage", "OpenClick");
            openItem(item);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // While cloud explore is open, a long press is consumed and does nothing.
        if (getFragment().isCloudExploreOpen()) {
            return true;
        }
        Object obj = v != null ? v.getTag() : null;
        if (obj instanceof FileNode) {
            // Only outside selection mode does a long press start selection, select the item and
            // update the count. In selection mode a long press on a row changes nothing here.
            if (!isSelectionMode()) {
                getFragment().startSelectionMode();
                selectItem((FileNode) obj);
                if (((FileNode) obj).isChecked()) {
                    Analytics.trackEvent("LocalnetworkFolderManage", "Longpress");
                } else {
                    Analytics.trackEvent("LocalnetworkFileManage", "Longpress");
                }
                LanExploreFragment.updateSelectionCount$default(getFragment(), this.selectedItems.size(), null, 2, null);
            }
        } else {
            // A view without a FileNode tag toggles the checkbox it carries, if there is one.
            Object itemTag = v != null ? v.getTag(R.id.select_checkbox) : null;
            if (itemTag instanceof CheckBox) {
                ((CheckBox) itemTag).toggle();
            }
        }
        // The bound position is passed to the fragment's scrollTo.
        if ((v != null ? v.getTag(R.id.item_name) : null) instanceof Integer) {
            getFragment().scrollTo(Integer.parseInt(v.getTag(R.id.item_name).toString()));
        }
        // Always consumes the long press, so no click follows it.
        return true;
    }

    protected boolean isChecked(FileNode item) {
        throw new AbstractMethodError();
    }

    protected String getTitle(FileNode item) {
        throw new AbstractMethodError();
    }

    protected void loadThumbnail(ImageView imageView, FileNode item) {
        throw new AbstractMethodError();
    }

    /**
     * Swaps which of the two views is visible once Glide finishes. The icon becomes INVISIBLE
     * rather than GONE on success, so the row layout keeps its space. Both callbacks return false,
     * so Glide still applies the result or the failure to the target itself.
     */
    public static final class ThumbnailLoadListener implements RequestListener<Drawable> {
        final ImageView iconView;
        final ImageView thumbnailView;

        ThumbnailLoadListener(ImageView iconView, ImageView thumbnailView) {
            this.iconView = iconView;
            this.thumbnailView = thumbnailView;
        }

        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            this.iconView.setVisibility(View.VISIBLE);
            this.thumbnailView.setVisibility(View.GONE);
            return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            this.iconView.setVisibility(View.INVISIBLE);
            this.thumbnailView.setVisibility(View.VISIBLE);
            return false;
        }
    }
}
