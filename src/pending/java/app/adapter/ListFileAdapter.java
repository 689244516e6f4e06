/*
 * Binds the host's MediaItem list into rows of a single layout. Video, audio and image items get a
 * Glide thumbnail in a second image view, which replaces the default icon only once loading
 * succeeds. Video and audio rows also show an overlay group with a size label. That label is
 * computed off the main thread with MediaStoreHelper.getDuration, cached on the model through
 * setLabel, and written back only if the row still shows that model. In the light theme, a
 * successful video or audio load marks the model and reapplies its activated state and background.
 * The checkbox, click and long-click handlers feed the host's selection list.
 */
package app.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import app.model.UriDocumentFile;
import app.storage.MediaItem;
import app.util.CommonUtils;
import app.util.DimenUtils;
import app.util.FileUtil;
import app.util.MediaStoreHelper;
import app.util.ThemeManager;

import apkthumb.ApkThumbnailModel;
import audiomodel.ApkIconModel;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.bumptech.glide.signature.ObjectKey;

import files.fileexplorer.filemanager.R;

import filemanger.manager.iostudio.manager.MyApplication;

import fragment.UsbExploreFragment;

import videomodel.AppIconModel;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;

public class ListFileAdapter extends AbstractFileAdapter {

    public ListFileAdapter(UsbExploreFragment host) {
        super(host);
    }

    /**
     * Sets the precomputed size text on both the model and the live view.
     *
     * @param model the item to update with the formatted label.
     * @param size  raw value passed to {@link CommonUtils#formatDuration(long)}.
     * @param tv    text view showing the size, updated only when the host is alive.
     */
    private void applySizeText(MediaItem model, long size, TextView tv) {
        // Runs on the main thread, posted by loadSizeAsync; storing the label lets later binds of
        // this model skip the background load.
        model.setLabel(CommonUtils.formatDuration(size));
        // Only the view update depends on the host still being alive and the view still showing
        // this model; the model keeps the label either way.
        if (host.isAlive() && tv.getTag(R.id.kl) == model)
            tv.setText(CommonUtils.formatDuration(size));
    }

    /**
     * Loads the duration for the model and schedules the label update on the main thread.
     *
     * @param model the item to read and update.
     * @param tv    text view receiving the final size label.
     */
    private void loadSizeAsync(MediaItem model, TextView tv) {
        // Runs on a background thread, because bindItemState schedules it through runOnBackground,
        // so the duration read stays off the UI thread and the view is touched only inside the
        // posted callback.
        long size = MediaStoreHelper.getDuration(model.getName());
        MyApplication.requireApp().runOnMainThread(() -> applySizeText(model, size, tv));
    }

    /**
     * Shows the row's overlay group, updates its activated state and background
     * when the dark theme is off, and resolves the displayed size text.
     *
     * @param v             root view of the row.
     * @param model         item being bound.
     * @param viewHolder         holder supplying view accessors.
     */
    private void bindItemState(View v, MediaItem model, ItemViewHolder viewHolder) {

        // The model is stored on the label under the label's own id, so applySizeText can detect a
        // row that was recycled to another item before the async result arrived.
        TextView size = viewHolder.getView(R.id.kl);
        size.setTag(R.id.kl, model);
        Group bottomBar = viewHolder.getView(R.id.km);
        // The overlay is made visible here even though onBindViewHolder hid it first, so calling
        // this method is what shows the overlay for video and audio rows.
        bottomBar.setVisibility(View.VISIBLE);

        // In the dark theme neither the activated state nor the background is touched, so a
        // recycled row keeps what was set before. In the light theme a marked model gets activated
        // false and background g5; an unmarked one gets activated true and no background.
        if (!ThemeManager.isDarkTheme()) {
            viewHolder.findImageView(R.id.kn).setActivated(!model.isMarked());
            size.setActivated(!model.isMarked());

            if (model.isMarked())
                v.setBackgroundResource(R.drawable.g5);
            else
                v.setBackground(null);
        }

        // A null label starts a background load on every bind until the result is cached. If
        // several binds happen before it arrives, each one schedules its own load; after that,
        // binds take the else branch.
        if (model.getLabel() == null)
            MyApplication.requireApp().runOnBackground(() -> loadSizeAsync(model, size));
        else
            size.setText(model.getLabel());
    }


    @Override
    public void onBindViewHolder(ItemViewHolder viewHolder, int position) {
        MediaItem model = getItem(position);
        // Position tag that onLongClick reads back to start drag-select.
        viewHolder.getRootView().setTag(R.id.t2, position);
        viewHolder.getView(R.id.my).setSelected(isSelected(model));

        // These steps reset views that a recycled holder may have changed: the thumbnail view it
        // and the overlay group are hidden and the icon view is shown. The branches below turn
        // them back on as needed.
        viewHolder.getView(R.id.it).setVisibility(View.GONE);

        Group group = viewHolder.getView(R.id.km);
        // The group ties ko, kl and kn together, so one setVisibility call shows or hides all
        // three.
        group.setReferencedIds(new int[]{R.id.ko, R.id.kl, R.id.kn});

        // ko is the view whose background bindItemState sets, not the row root.
        View root = viewHolder.getView(R.id.ko);
        group.setVisibility(View.GONE);

        viewHolder.getView(R.id.is).setVisibility(View.VISIBLE);


        // Alpha is set in both branches because recycled holders would otherwise keep the previous
        // item's transparency.
        if (CommonUtils.hasHiddenPathSegment(model.getPath())) {
            viewHolder.findImageView(R.id.is).setAlpha(0.5f);
        } else {
            viewHolder.findImageView(R.id.is).setAlpha(1f);
        }

        if (model.isHidden())
            viewHolder.findImageView(R.id.is).setImageDrawable(ThemeManager.getFolderIcon());
        else {
            int corner = DimenUtils.dpToPx(host.getActivity(), 4f);
            DrawableCrossFadeFactory glideOptions =
                    new DrawableCrossFadeFactory.Builder()
                            .setCrossFadeEnabled(true)
                            .build();
            // The thumbnail branches hide the icon view, set a type placeholder on it and load
            // into it instead; the listeners swap visibility, with failure bringing the icon back
            // and hiding it, and success keeping it shown.
            if (FileUtil.isVideo(model.getName())) {
                viewHolder.getView(R.id.it).setVisibility(View.VISIBLE);
                viewHolder.getView(R.id.is).setVisibility(View.INVISIBLE);
                viewHolder.findImageView(R.id.is).setImageResource(R.drawable.l4);
                Glide.with(host)
                        .load(new AppIconModel(model.getName()))
                        .addListener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model,
                                                        Target<Drawable> target, boolean isFirstResource) {
                                // Returning false lets Glide continue its normal failure handling
                                // for the target.
                                viewHolder.getView(R.id.is).setVisibility(View.VISIBLE);
                                viewHolder.getView(R.id.it).setVisibility(View.GONE);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object loadModel, Target<Drawable> target,
                                                           DataSource dataSource, boolean isFirstResource) {
                                viewHolder.getView(R.id.is).setVisibility(View.INVISIBLE);
                                viewHolder.getView(R.id.it).setVisibility(View.VISIBLE);
                                // In the light theme a loaded thumbnail marks the model, so
                                // bindItemState turns off activation on kn and kl and gives ko the
                                // g5 background; the mark stays on the model for later binds.
                                if (!ThemeManager.isDarkTheme()) {
                                    model.setMarked(Boolean.TRUE);
                                    bindItemState(root, model, viewHolder);
                                }
                                return false;
                            }
                        })
                        .signature(new ObjectKey(model.getSize()))
                        .transform(new CenterCrop(), new GranularRoundedCorners(corner, corner, 0, 0))
                        .transition(DrawableTransitionOptions.withCrossFade(glideOptions))
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(viewHolder.findImageView(R.id.it));
                ImageView play = viewHolder.findImageView(R.id.kn);
                // Shows the overlay and sets the play icon l5 before bindItemState resolves the
                // size label; the audio branch below relies on bindItemState alone to show the
                // group.
                group.setVisibility(View.VISIBLE);
                play.setImageResource(R.drawable.l5);
                bindItemState(root, model, viewHolder);
            } else if (FileUtil.isAudio(model.getName())) {
                viewHolder.getView(R.id.it).setVisibility(View.VISIBLE);
                viewHolder.getView(R.id.is).setVisibility(View.INVISIBLE);
                viewHolder.findImageView(R.id.is).setImageResource(R.drawable.iz);
                Glide.with(host)
                        .load(new ApkIconModel(model.getName()))
                        .addListener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model,
                                                        Target<Drawable> target, boolean isFirstResource) {
                                viewHolder.getView(R.id.is).setVisibility(View.VISIBLE);
                                viewHolder.getView(R.id.it).setVisibility(View.GONE);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object loadModel, Target<Drawable> target,
                                                           DataSource dataSource, boolean isFirstResource) {
                                viewHolder.getView(R.id.is).setVisibility(View.INVISIBLE);
                                viewHolder.getView(R.id.it).setVisibility(View.VISIBLE);
                                if (!ThemeManager.isDarkTheme()) {
                                    model.setMarked(Boolean.TRUE);
                                    bindItemState(root, model, viewHolder);
                                }
                                return false;
                            }
                        })
                        .signature(new ObjectKey(model.getSize()))
                        .transform(new CenterCrop(), new GranularRoundedCorners(corner, corner, 0, 0))
                        .transition(DrawableTransitionOptions.withCrossFade(glideOptions))
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(viewHolder.findImageView(R.id.it));
                ImageView play = viewHolder.findImageView(R.id.kn);
                play.setImageResource(R.drawable.j0);
                bindItemState(root, model, viewHolder);
            } else if (FileUtil.isImage(model.getName())) {
                // Images get no overlay and no bindItemState call, so the group stays hidden and
                // no duration is read.
                viewHolder.getView(R.id.it).setVisibility(View.VISIBLE);
                viewHolder.getView(R.id.is).setVisibility(View.INVISIBLE);

                viewHolder.findImageView(R.id.is).setImageResource(R.drawable.iq);
                Glide.with(host)
                        .load(model.getName())
                        .addListener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model,
                                                        Target<Drawable> target, boolean isFirstResource) {
                                viewHolder.getView(R.id.is).setVisibility(View.VISIBLE);
                                viewHolder.getView(R.id.it).setVisibility(View.GONE);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                           DataSource dataSource, boolean isFirstResource) {
                                viewHolder.getView(R.id.is).setVisibility(View.INVISIBLE);
                                viewHolder.getView(R.id.it).setVisibility(View.VISIBLE);
                                return false;
                            }
                        }).signature(new ObjectKey(model.getSize()))
                        .transform(new CenterCrop(), new GranularRoundedCorners(corner, corner, 0, 0))
                        .transition(DrawableTransitionOptions.withCrossFade(glideOptions))
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(viewHolder.findImageView(R.id.it));
            } else if (FileUtil.isApk(model.getName())) {
                // APK icons load straight into the icon view without a listener, so the thumbnail
                // view it stays hidden.
                Glide.with(host)
                        .load(new ApkThumbnailModel(model.getName()))
                        .placeholder(R.drawable.hb)
                        .transform(new CenterCrop(), new RoundedCorners(corner))
                        .transition(DrawableTransitionOptions.withCrossFade(glideOptions))
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(viewHolder.findImageView(R.id.is));
            } else {
                viewHolder.findImageView(R.id.is).setImageResource(FileUtil.getFileIconRes(model.getName()));
            }

        }

        CheckBox checkBox = viewHolder.getView(R.id.zu);
        checkBox.setTag(model);
        // In selection mode the listener is attached again only after setChecked; outside that
        // mode it is removed, so a hidden checkbox never changes the selection.
        if (host.isSelectionMode()) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(isSelected(model));
            checkBox.setOnCheckedChangeListener(this);
        } else {
            checkBox.setVisibility(View.GONE);
            checkBox.setOnCheckedChangeListener(null);
        }
        viewHolder.findTextView(R.id.t2).setText(model.getPath());
        viewHolder.getRootView().setTag(model);
        // onClick casts this tag to CheckBox without a type check, so it depends on every bind
        // setting it.
        viewHolder.getRootView().setTag(R.id.zu, checkBox);


        viewHolder.getRootView().setOnLongClickListener(this);
        viewHolder.getRootView().setOnClickListener(this);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.dc, viewGroup, false));
    }

    @Override
    public void onCheckedChanged(CompoundButton checkBox, boolean c) {
        // Checking a box does not start selection mode here, since the box is visible only in that
        // mode. indexOf prevents duplicates: an absent, checked item is added, and a present,
        // unchecked one is removed at its index.
        MediaItem model = ((MediaItem) checkBox.getTag());
        int i1 = host.getSelectedItems4().indexOf(model);
        if (i1 == -1 && c)
            host.getSelectedItems4().add(model);
        else if (i1 != -1 && !c)
            host.getSelectedItems4().remove(i1);
        // getItems().indexOf finds the model's first position in the adapter list, and that row is
        // rebound.
        notifyItemChanged(getItems().indexOf(model));
        host.notifyActivitySelection();
        host.updateSelectionCount(host.getSelectedItems4().size(), null);
    }

    @Override
    public void onClick(View v) {
        Object t = v.getTag();
        if (t instanceof MediaItem) {
            // In selection mode a tap toggles the row's checkbox, and onCheckedChanged then
            // updates the selection.
            if (host.isSelectionMode()) {
                CheckBox check = (CheckBox) v.getTag(R.id.zu);
                check.toggle();
            } else {
                MediaItem model = (MediaItem) t;
                if (model.isHidden()) {
                    // Folder items navigate to a UriDocumentFile built from getName(), with
                    // getPath() as its display name, and only when host.b1() is true.
                    if (host != null && host.b1())
                        host.navigateTo(new UriDocumentFile(model.getName()).setDisplayName(model.getPath()));
                } else {
                    // With intent code 3, taps on non-folder items are ignored; list rows pass no
                    // view to openItem.
                    if (host.getIntentCode() == 3)
                        return;
                    openItem(model, null);
                }
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // In multi-pane mode the long click is consumed without selection or drag-select.
        if (host.isMultiPaneEnabled())
            return true;

        Object t = v.getTag();
        if (t instanceof MediaItem) {
            if (!host.isSelectionMode()) {
                host.startSelection((MediaItem) t);
            } else {
                Object c = v.getTag(R.id.zu);
                if (c instanceof CheckBox) {
                    CheckBox check = (CheckBox) c;
                    check.toggle();
                }
            }
        }

        // Every other long click also starts drag-select from the position stored at bind time.
        t = v.getTag(R.id.t2);

        if (t instanceof Integer)
            host.startDragSelect(Integer.parseInt(t.toString()));
        return true;
    }
}
