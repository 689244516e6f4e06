/*
 * Binds file entries from the host UsbExploreFragment into icon-style rows, picking the layout
 * from the stored icon-size preference and the thumbnail source from the file type. Items whose
 * isHidden() is true are shown as folders, with an item count that the host fills in later; other
 * items get Glide thumbnails or static icons. Click, long-click and checkbox events all feed the
 * host's selection list. The checkbox listener is detached while binding so that rebinding never
 * changes the selection. Partial rebinds with payload 102 refresh only the count label.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.UriDocumentFile;
import app.storage.MediaItem;
import app.util.CommonUtils;
import app.util.DateUtils;
import app.util.DimenUtils;
import app.util.FileUtil;
import app.util.PrefStore;
import app.util.ThemeManager;

import analytics2.ViewConfig;

import apkthumb.ApkThumbnailModel;
import audiomodel.ApkIconModel;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.bumptech.glide.signature.ObjectKey;

import files.fileexplorer.filemanager.R;


import fragment.UsbExploreFragment;

import videomodel.AppIconModel;

import java.util.List;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.FitCenter;

public class IconFileAdapter extends AbstractFileAdapter {

    public IconFileAdapter(UsbExploreFragment host) {
        super(host);
    }

    /**
     * Reads view_icon_size through PrefStore, passing the ViewConfig value as the second argument;
     * onCreateViewHolder inflates ev when the result is 0 and ex for any other value.
     */
    private int getViewIconSize() {
        return PrefStore.getInt2("view_icon_size", ViewConfig.instance.getViewIconSize());
    }

    @Override
    public int getItemViewType(int position) {
        // Folder-like items (isHidden() true) get view type 1 and every other item keeps the
        // superclass type; onCreateViewHolder ignores the type, so both use the same layout.
        if (getItem(position).isHidden()) {
            return 1;
        }
        return super.getItemViewType(position);
    }

    /**
     * Returns whether the given file name refers to a compressed file.
     *
     * @param name file name to inspect.
     * @return {@code true} when the name matches a known archive extension.
     */
    private boolean isArchiveName(String name) {
        return FileUtil.isCompressedFile(name);
    }

    /**
     * Refreshes the count label of an item, asking the host to load the count
     * when the cached value is missing.
     */
    private void updateItemCountText(final ItemViewHolder viewHolder, MediaItem model) {
        final TextView textView = viewHolder.findTextView(R.id.m2);
        // A negative count means it is not known yet: the label is blanked so a recycled row shows
        // no stale count, and the host is asked to load details. Example: a count of -1 gives
        // empty text, 1 uses string f, and 5 uses string h formatted with 5.
        if (model.getCount() < 0) {
            textView.setText("");
            host.loadItemDetails(model);
        } else {
            textView.setText(host.getString(model.getCount() > 1 ? R.string.h : R.string.f, model.getCount()));
        }
    }


    @Override
    public void onBindViewHolder(ItemViewHolder viewHolder, int position) {
    }


    @Override
    public void onBindViewHolder(final ItemViewHolder viewHolder, int position, List<Object> payloads) {
        MediaItem model = getItem(position);
        CheckBox checkBox = viewHolder.getView(files.fileexplorer.filemanager.R.id.checkbox);
        checkBox.setVisibility(host.isSelectionMode() ? View.VISIBLE : View.GONE);
        checkBox.setTag(model);
        // Detaching the listener before setChecked keeps the restored state from firing
        // onCheckedChanged, which would add or remove the item from the host's selection and call
        // notifyItemChanged again.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(isSelected(model));
        checkBox.setOnCheckedChangeListener(this);
        viewHolder.getView(R.id.gi).setVisibility(!host.isSelectionMode() && !host.isMultiPaneEnabled() ? View.VISIBLE : View.GONE);
        View clickableView = viewHolder.getView(R.id.gk);
        // The clickable area carries the checkbox as its tag, so the CheckBox branch of onClick
        // toggles it; the root keeps the checkbox under the checkbox id for the selection-mode
        // paths of onClick and onLongClick.
        clickableView.setTag(checkBox);
        clickableView.setOnClickListener(this);
        viewHolder.getRootView().setTag(files.fileexplorer.filemanager.R.id.checkbox, checkBox);
        // Payload rebinds stop once the selection controls are refreshed. The first payload must
        // be an Integer, and only 102 also refreshes the count; the thumbnail, texts and position
        // tag stay as the last full bind left them.
        if (!payloads.isEmpty()) {
            if (102 == (Integer) payloads.get(0))
                updateItemCountText(viewHolder, model);
            return;
        }
        // The position read by onLongClick for drag-select; only full binds write it.
        viewHolder.getRootView().setTag(R.id.oo, position);
        // Alpha is set in both branches because recycled holders would otherwise keep the previous
        // item's transparency.
        if (CommonUtils.hasHiddenPathSegment(model.getPath())) {
            viewHolder.findImageView(R.id.is).setAlpha(0.5f);
        } else {
            viewHolder.findImageView(R.id.is).setAlpha(1f);
        }
        if (model.isHidden()) {
            viewHolder.findImageView(R.id.is).setImageDrawable(ThemeManager.getFolderIcon());
            updateItemCountText(viewHolder, model);
        } else {
            // Non-folder rows show FileUtil.formatFileSize of getId() in the same label that
            // folders use for their count.
            viewHolder.findTextView(R.id.m2).setText(FileUtil.formatFileSize(model.getId()));
            DrawableCrossFadeFactory glideOptions = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();
            // The video, audio and image requests use getSize() as the Glide signature, so a
            // changed value gives a new cache key and a fresh load; only the video request also
            // sets an error drawable.
            if (FileUtil.isVideo(model.getPath())) {
                Glide.with(host).load(new AppIconModel(model.getName()))
                        .placeholder(R.drawable.l4)
                        .error(R.drawable.l4)
                        .signature(new ObjectKey(model.getSize()))
                        .transform(new CenterCrop(), new RoundedCorners(DimenUtils.dpToPx(host.getActivity(), 4f)))
                        .transition(DrawableTransitionOptions.withCrossFade(glideOptions))
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(viewHolder.findImageView(R.id.is));
            } else if (FileUtil.isAudio(model.getPath())) {
                Glide.with(host).load(new ApkIconModel(model.getName()))
                        .placeholder(R.drawable.iz)
                        .signature(new ObjectKey(model.getSize()))
                        .transform(new CenterCrop(), new RoundedCorners(DimenUtils.dpToPx(host.getActivity(), 4f)))
                        .transition(DrawableTransitionOptions.withCrossFade(glideOptions))
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(viewHolder.findImageView(R.id.is));
            } else if (FileUtil.isImage(model.getPath())) {
               Glide.with(host).load(model.getName())
                        .placeholder(R.drawable.iq)
                        .signature(new ObjectKey(model.getSize()))
                        .transform(new CenterCrop(), new RoundedCorners(DimenUtils.dpToPx(host.getActivity(), 4f)))
                        .transition(DrawableTransitionOptions.withCrossFade(glideOptions))
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(viewHolder.findImageView(R.id.is));
            } else if (FileUtil.isArchive(model.getPath())) {
                // Archives get a static icon, and the R.id.wt image gets a click listener with a
                // MediaItem tag that leads to the open path in onClick. Its final visibility is
                // set after this chain, from isArchiveName(getPath()).
                viewHolder.findImageView(R.id.is).setImageResource(R.drawable.hj);
                if (FileUtil.isCompressedFile(model.getName())) {
                    ImageView imageView = viewHolder.findImageView(R.id.wt);
                    imageView.setImageResource(R.drawable.n0);
                    if (!host.isSelectionMode()) {
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setTag(model);
                        imageView.setOnClickListener(this);
                    } else {
                        imageView.setVisibility(View.GONE);
                    }
                }

            } else if (FileUtil.isApk(model.getPath())) {
                // APK icons use FitCenter rather than CenterCrop, so the whole icon stays inside
                // the view, and they set no signature.
                Glide.with(host).load(new ApkThumbnailModel(model.getName()))
                        .placeholder(R.drawable.hb)
                        .transform(new FitCenter(), new RoundedCorners(DimenUtils.dpToPx(host.getActivity(), 4f)))
                        .transition(DrawableTransitionOptions.withCrossFade(glideOptions))
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(viewHolder.findImageView(R.id.is));
            } else {
                viewHolder.findImageView(R.id.is).setImageResource(FileUtil.getFileIconRes(model.getName()));
            }
        }
        // Runs on every full bind, folders included, and overrides any visibility that the archive
        // branch set.
        viewHolder.getView(R.id.wt).setVisibility(isArchiveName(model.getPath()) ? View.VISIBLE : View.GONE);
        viewHolder.findTextView(R.id.oo).setText(model.getPath());
        viewHolder.findTextView(R.id.j7).setText(DateUtils.formatTimestamp(model.getSize()));
        viewHolder.getRootView().setTag(model);
        viewHolder.getRootView().setOnLongClickListener(this);
        viewHolder.getRootView().setOnClickListener(this);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return getViewIconSize() == 0 ?
                new ItemViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.ev, viewGroup, false)) :
                new ItemViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.ex, viewGroup, false));
    }

    @Override
    public void onCheckedChanged(CompoundButton checkBox, boolean c) {
        // Checking a box outside selection mode first starts selection with no initial item.
        if (c && !host.isSelectionMode())
            host.startSelection(null);
        MediaItem model = ((MediaItem) checkBox.getTag());
        // The indexOf lookup prevents duplicates. Checking an item already at index 2 changes
        // nothing, unchecking it removes index 2, and unchecking an absent item does nothing.
        int i1 = host.getSelectedItems4().indexOf(model);
        if (i1 == -1 && c)
            host.getSelectedItems4().add(model);
        else if (i1 != -1 && !c)
            host.getSelectedItems4().remove(i1);
        // The row is rebound to show its new state, then the activity is notified and the count
        // display gets the new selection size.
        notifyItemChanged(getItems().indexOf(model));
        host.notifyActivitySelection();
        host.updateSelectionCount(host.getSelectedItems4().size(), null);
    }


    @Override
    public void onClick(View v) {
        Object t = v.getTag();
        // MediaItem tags come from the row root and the archive badge; a CheckBox tag comes from
        // the gk area.
        if (t instanceof MediaItem) {
            if (host.isSelectionMode()) {
                Object c = v.getTag(files.fileexplorer.filemanager.R.id.checkbox);
                if (c instanceof CheckBox) {
                    CheckBox checkBox = (CheckBox) c;
                    // Toggling fires onCheckedChanged, which updates the selection. This happens
                    // only when the tapped view carries the checkbox under the checkbox id, as the
                    // root does.
                    checkBox.toggle();
                }
            } else {
                MediaItem model = (MediaItem) t;
                if (model.isHidden()) {
                    // Folder items navigate to a UriDocumentFile built from getName(), with
                    // getPath() as its display name, and only when host.b1() is true.
                    if (host != null && host.b1())
                        host.navigateTo(new UriDocumentFile(model.getName()).setDisplayName(model.getPath()));
                } else {
                    // With intent code 3, a tap on a non-folder item does nothing; otherwise
                    // openItem receives the tapped view.
                    if (host.getIntentCode() == 3)
                        return;
                    openItem(model, v);
                }
            }
        } else if (t instanceof CheckBox) {
            CheckBox check = (CheckBox) t;
            check.toggle();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // In multi-pane mode the long click is consumed without starting selection or drag-select.
        if (host.isMultiPaneEnabled())
            return true;
        Object t = v.getTag();
        if (t instanceof MediaItem) {
            if (!host.isSelectionMode()) {
                host.startSelection((MediaItem) t);
            } else {
                Object c = v.getTag(files.fileexplorer.filemanager.R.id.checkbox);
                if (c instanceof CheckBox) {
                    CheckBox checkBox = (CheckBox) c;
                    checkBox.toggle();
                }
            }
        }

        // Every other long click, including one that has just started selection, also begins
        // drag-select from the position stored at the last full bind.
        t = v.getTag(R.id.oo);

        if (t instanceof Integer)
            host.startDragSelect(Integer.parseInt(t.toString()));
        return true;
    }

}
