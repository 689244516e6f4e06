/*
 * Binds a mixed list in which Long values act as date headers, and the FileItem entries after each
 * header, up to the next Long, are that date's images. Images show as list rows or grid cells
 * depending on the host's layout. A header's checkbox selects or clears every image under its
 * date, and each image has its own checkbox; both write to the host's selected list, matching
 * items by equals or by path. Checkbox changes rebind rows with payload 101, and the payload bind
 * returns before loading images, so only the selection visuals refresh. A tap opens the viewer
 * over all images in the list; a long press starts selection or toggles the pressed image.
 */
package app.adapter;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import analytics2.Analytics;
import analytics2.NewUserFlow;

import app.storage.FileItem;
import app.util.CommonUtils;
import app.util.DateUtils;
import app.util.DimenUtils;
import app.util.FileOpener;
import app.util.RatingHelper;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import files.fileexplorer.filemanager.R;
import fragment.ImageListFragment;
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import app.cache.ImageCache;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.bumptech.glide.load.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Image rows register this instance as their listener. Handlers tell a header checkbox from an
 * image checkbox by the type of its tag: Long or FileItem.
 */
public class ImageAdapter extends BaseListAdapter<Object> implements CompoundButton.OnCheckedChangeListener,
        View.OnClickListener, View.OnLongClickListener {

    /**
     * Used only by the grid thumbnail load, so the thumbnail fades in over the fallback image.
     */
    protected DrawableCrossFadeFactory requestOptions = new DrawableCrossFadeFactory.Builder()
            .setCrossFadeEnabled(true)
            .build();
    /**
     * Owns the selected-items list, the layout choice and the start of selection. The adapter
     * reads and changes host.getSelectedItems2() directly.
     */
    private final ImageListFragment host;

    public ImageAdapter(ImageListFragment host) {
        this.host = host;
    }

    // Items that follow a date header up to the next header belong to that date.
    private void selectByDate(long time, boolean checked) {
        // The scan starts at the front, sets found at the header equal to time and stops at the
        // next header, so only that date's run changes. Checking skips images that are already
        // selected; unchecking removes by path. For [L1, a, b, L2, c] and time L1, a and b are
        // added and the loop breaks at L2. If the selected list is null, nothing changes.
        boolean found = false;
        for (Object obj : getItems()) {
            if (obj instanceof Long) {
                if (found) {
                    break;
                }
                if (time == ((Long) obj).longValue()) {
                    found = true;
                }
            } else if (found && obj instanceof FileItem) {
                FileItem fileItem = (FileItem) obj;
                List<FileItem> items = host.getSelectedItems2();
                if (items != null) {
                    if (checked) {
                        if (!isSelected(fileItem)) {
                            items.add(fileItem);
                        }
                    } else {
                        removeByPath(fileItem);
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the header for time exists and every image after it, up to the next
     * header or the end of the list, is selected. A missing header gives false. For example, [L1,
     * a, b, L2] with a selected and b not gives false at L2.
     */
    private boolean isDateSelected(long time) {
        int i = 0;
        boolean found = false;
        boolean allSelected = true;
        while (true) {
            if (i >= getItems().size()) {
                return false;
            }
            Object obj = getItem(i);
            if (obj instanceof Long) {
                if (found) {
                    return allSelected;
                }
                if (time == ((Long) obj).longValue()) {
                    found = true;
                }
            } else {
                if (found) {
                    if (obj instanceof FileItem) {
                        if (!isSelected((FileItem) obj)) {
                            allSelected = false;
                        }
                        // When the date's run reaches the end of the list, the result must be
                        // returned here, because the loop's end-of-list exit returns false.
                        if (i == getItems().size() - 1) {
                            return allSelected;
                        }
                    }
                }
            }
            i++;
        }
    }

    /**
     * Removes only the first selected entry whose getPath() matches, so a different FileItem
     * object for the same file is still removed. With no match the list is unchanged.
     */
    private void removeByPath(FileItem data) {
        List<FileItem> items = host.getSelectedItems2();
        for (int i2 = 0; i2 < items.size(); i2++) {
            if (TextUtils.equals(items.get(i2).getPath(), data.getPath())) {
                items.remove(i2);
                return;
            }
        }
    }


    /**
     * Checks equals-based membership first, then falls back to comparing getPath(), so a separate
     * object for the same path counts as selected.
     */
    protected boolean isSelected(FileItem data) {
        List<FileItem> items = host.getSelectedItems2();
        if (items.contains(data)) {
            return true;
        }

        for (FileItem item : items) {
            if (TextUtils.equals(item.getPath(), data.getPath())) {
                return true;
            }
        }

        return false;
    }


    /**
     * RecyclerView calls the payload overload, which this class overrides below and which does all
     * the binding, so this overload is not reached through it.
     */
    @Override
    public void onBindViewHolder(ItemViewHolder holder,int position) {
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position, List<Object> payloads) {
        // onLongClick reads this position and passes it to host.setSpanCountFor.
        holder.getRootView().setTag(R.id.position, position);

        final Object item = getItem(position);

        // View type 1 means the item is a Long header; every other row is cast to FileItem below.
        if (getItemViewType(position) == 1) {
            TextView textView = holder.findTextView(R.id.time);
            Long dateItem = (Long) item;
            textView.setText(DateUtils.formatTimestamp(dateItem));

            // The header checkbox state is recomputed from isDateSelected on each bind. Its
            // listener is detached while setting it so the restore does not select or clear the
            // whole date.
            CheckBox cb = (CheckBox) holder.getView(R.id.checkbox);
            cb.setVisibility(isSelectionMode() ? View.VISIBLE : View.GONE);
            cb.setTag(item);
            cb.setOnCheckedChangeListener(null);
            boolean checked = isDateSelected(dateItem);
            cb.setChecked(checked);
            cb.setOnCheckedChangeListener(this);

        } else {

            // Outside selection mode the listener is removed and the box hidden. Its old tag
            // stays, but no listener is attached while it is hidden.
            CheckBox checkBox = (CheckBox) holder.getView(R.id.image_checkbox);
            if (isSelectionMode()) {
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setTag(item);
                checkBox.setChecked(isSelected((FileItem) item));
                checkBox.setOnCheckedChangeListener(this);
            } else {
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setVisibility(View.GONE);
            }
            holder.getRootView().setTag(R.id.checkbox, checkBox);

            // In grid layout the cover border's selected state shows the selection; list rows show
            // only the checkbox.
            if (!host.isListLayout()) {
                View borderView = holder.getView(R.id.rl_cover_select);
                if (borderView != null) {
                    borderView.setSelected(isSelected((FileItem) item));
                }
            }

            // A non-empty payload, such as the 101 sent by onCheckedChanged, means only the
            // selection changed. Returning here keeps the loaded thumbnail and skips a new Glide
            // load.
            if (!payloads.isEmpty()) {
                return;
            }

            final ImageView image = holder.findImageView(R.id.iv);
            FileItem fileItem = (FileItem) item;

            // Items whose name has a hidden path segment are drawn at half opacity. Any other item
            // is reset to full opacity, because the view may be a recycled one.
            if (CommonUtils.hasHiddenPathSegment(fileItem.getName())) {
                image.setAlpha(0.5f);
            } else {
                image.setAlpha(1f);
            }

            // The last-modified time is the cache signature, so a file edited at the same path
            // gets a new cache key instead of a stale thumbnail. sizeMultiplier 0.8 loads at 80%
            // of the target size.
            if (host.isListLayout()) {
                Glide.with(host)
                        .load(fileItem.file.getAbsolutePath2())
                        .signature(new ObjectKey(fileItem.getLastModified()))
                        .placeholder(R.drawable.db)
                        .error(R.drawable.db)
                        .transform(new CenterCrop(), new RoundedCorners(DimenUtils.toPx(4.0f)))
                        .skipMemoryCache(false)
                        .sizeMultiplier(0.8f)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(image);
            } else {
                // In the grid, iv shows a fixed fallback image while the thumbnail loads into a
                // separate view. The listener then shows one of the two and hides the other.
                image.setVisibility(View.GONE);

                final ImageView thumb = holder.findImageView(R.id.thumbnail);
                TextView tv = holder.findTextView(R.id.position);
                if (tv != null) {
                    tv.setText(fileItem.getName());
                }

                image.setVisibility(View.VISIBLE);
                image.setImageResource(R.drawable.iq);
                if (thumb != null) {
                    thumb.setVisibility(View.VISIBLE);
                    final float px4 = DimenUtils.toPx(4.0f);
                    Glide.with(host)
                            .load(fileItem.getPath())
                            .transition(DrawableTransitionOptions.withCrossFade(requestOptions))
                            .listener(new RequestListener<Drawable>() {
                                // On failure the fallback stays visible and the thumbnail view is
                                // hidden. Returning false lets Glide carry on with its normal
                                // failure handling.
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    image.setVisibility(View.VISIBLE);
                                    thumb.setVisibility(View.GONE);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model,
                                                               Target<Drawable> target, DataSource dataSource,
                                                               boolean isFirstResource) {
                                    // On success the fallback is hidden. Returning false lets
                                    // Glide still put the drawable into the thumbnail, rounded
                                    // only on its top two corners by 4dp.
                                    image.setVisibility(View.GONE);
                                    thumb.setVisibility(View.VISIBLE);
                                    return false;
                                }
                            })
                            .transform(new CenterCrop(), new GranularRoundedCorners(px4, px4, 0f, 0f))
                            .skipMemoryCache(false)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(thumb);
                }

            }

            // onClick and onLongClick read the item from this keyed tag. Header rows get no click
            // listeners here.
            holder.getRootView().setTag(R.id.iv, item);
            holder.getRootView().setOnClickListener(this);
            holder.getRootView().setOnLongClickListener(this);
        }

    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Headers use one layout. Images use a list or grid layout depending on the host's layout
        // at the time the holder is created.
        if (viewType == 1) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.dj, parent, false));
        }

        if (host.isListLayout()) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.di, parent, false));
        }

        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.dc, parent, false));
    }

    /**
     * If the host is no longer alive, returns at once, without clearing or calling super.
     * Otherwise it cancels any Glide load into iv so a late result cannot land on the reused row.
     */
    @Override
    public void onViewRecycled(ItemViewHolder holder) {
        if (!host.isAlive()) {
            return;
        }

        ImageView imageView = holder.getRootView().findViewById(R.id.iv);
        if (imageView != null) {
            Glide.with(host).clear(imageView);
        }
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemViewType(int position) {
        // Long entries are headers (type 1); every other entry uses the base type.
        if (getItem(position) instanceof Long) {
            return 1;
        }
        return super.getItemViewType(position);
    }

    @Override
    public void onCheckedChanged(CompoundButton check, boolean isChecked) {

        // For an image, it adds or removes by path, then rebinds with payload 101: every row in
        // list layout, or only that row in the grid. Any other tag is taken as a Long header. The
        // whole date is selected or cleared and every row is refreshed, so the images and the
        // header boxes all update. The host title then gets the selected count.
        Object object = check.getTag();
        if (object instanceof FileItem) {
            FileItem fileItem = (FileItem) check.getTag();
            if (isChecked) {
                host.getSelectedItems2().add(fileItem);
            } else {
                removeByPath(fileItem);
            }
            if (host.isListLayout()) {
                notifyItemRangeChanged(0, getItemCount(), 101);
            } else {
                notifyItemChanged(getItems().indexOf(fileItem), 101);
            }
        } else {
            Analytics.trackEvent("ImageShortcutManage", "SelectbyDate");
            Long date = (Long) object;
            selectByDate(date, isChecked);
            notifyItemRangeChanged(0, getItemCount(), 101);
        }
        host.updateTitleCount(host.getSelectedItems2().size(), null);
    }

    @Override
    public void onClick(View view) {
        // In selection mode a tap only toggles the row's checkbox, and its listener does the
        // selection work. Otherwise ImageCache is cleared and filled with every FileItem in the
        // list, headers skipped, and the viewer opens at the tapped image's index in that
        // header-free list. For example, [L1, a, L2, b, c] tapped on c gives [a, b, c] and index
        // 2.
        if (isSelectionMode()) {
            Object obj = view.getTag(R.id.checkbox);
            if (obj instanceof CheckBox) {
                ((CheckBox) obj).toggle();
            }
        } else {
            NewUserFlow.trackNewUserFlow("Operate/Open");

            FileItem item = (FileItem) view.getTag(R.id.iv);
            final ArrayList<FileItem> lst = new ArrayList<FileItem>();
            for (Object on : getItems()) {
                if (on instanceof FileItem) {
                    lst.add((FileItem) on);
                }
            }
            ImageCache.clear();
            ImageCache.put(lst);
            int index = lst.indexOf(item);
            FileOpener.openImage(item.file, host.getActivity(),index);
            Analytics.trackEvent("ImageShortcutManage", "OpenClick");
            RatingHelper.increaseRateAttempts();
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // A long press outside selection mode adds the item through the host. In selection mode it
        // toggles the item's checkbox. Any position tag is then passed to host.setSpanCountFor.
        // The method always returns true, so the press is consumed.
        Object object = view.getTag(R.id.iv);
        if (object instanceof FileItem) {
            if (!isSelectionMode()) {
                host.addSelectedItem((FileItem) object);
                Analytics.trackEvent("ImageShortcutManage", "Longpress");
            } else {
                //直接选择
                Object obj = view.getTag(R.id.checkbox);
                if (obj instanceof CheckBox) {
                    ((CheckBox) obj).toggle();
                }
            }
        }

        object = view.getTag(R.id.position);
        if (object instanceof Integer) {
            int pos = Integer.parseInt(object.toString());
            host.setSpanCountFor(pos);
        }

        return true;
    }

}
