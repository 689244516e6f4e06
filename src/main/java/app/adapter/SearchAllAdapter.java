/*
 * Shows search results as a list of MediaItem rows and turns taps on them into opening, selecting
 * or picking files. There are three row kinds. An entry with an empty name is a footer row that
 * only carries an action button. An entry flagged by isHidden is drawn with the folder icon and a
 * child count. Any other entry is drawn as a file with a type-specific thumbnail. While binding,
 * the adapter stores data in view tags: the MediaItem on the row root, the row position under
 * R.id.oo, and the CheckBox under the checkbox id. The click, long-click and checked-change
 * handlers read those tags back. Selection lives in the inherited selectedItems list, and each
 * change to it is reported to the fragment through updateSelectionCount.
 */
package app.adapter;

import android.content.Intent;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import analytics2.Analytics;
import analytics2.NewUserFlow;

import apkthumb.ApkThumbnailModel;

import app.archive.ArchiveEntry;
import app.model.FileItem;
import app.model.LocalFile;
import app.model.UriDocumentFile;
import app.storage.MediaItem;
import app.util.AppSettings;
import app.util.CommonUtils;
import app.util.DateUtils;
import app.util.DimenUtils;
import app.util.FileOpener;
import app.util.FileUtil;
import app.util.IntentLauncher;
import app.util.RatingHelper;
import app.util.ThemeManager;

import audiomodel.ApkIconModel;


import fragment.SearchFragment;

import filemanger.manager.iostudio.manager.ChoosePathActivity;
import filemanger.manager.iostudio.manager.FileExploreActivity;
import filemanger.manager.iostudio.manager.func.doc.DocViewActivity;

import files.fileexplorer.filemanager.R;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import app.dialog.ZipHelper;

import videomodel.AppIconModel;

import app.cache.ImageCache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;

/**
 * One adapter instance is the click, long-click and checked-change listener for every row, so each
 * handler tells its source apart by view id and tag type.
 */
public final class SearchAllAdapter extends BaseListAdapter<MediaItem> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, View.OnLongClickListener {
    public static final Companion Companion = new Companion(null);
    private final SearchFragment fragment;
    private ActionListener listener;
    /**
     * Built on first use and then reused, so the same span instance is set on every highlighted
     * title.
     */
    private final Lazy<ForegroundColorSpan> highlightSpan;

    public SearchAllAdapter(SearchFragment fragment) {
        this.fragment = fragment;
        this.highlightSpan = LazyKt.lazy(() -> createHighlightSpan());
    }

    private final boolean contains(MediaItem entry) {
        return indexOfItem(entry) >= 0;
    }

    /**
     * Returns the position in selectedItems, or -1 for null or no match. An equals lookup runs
     * first. If that misses, entries are compared by getName and the first match wins. For
     * example, a different instance with the same name at index 2 gives 2.
     */
    private final int indexOfItem(MediaItem entry) {
        if (entry == null) {
            return -1;
        }
        int indexOf = this.selectedItems.indexOf(entry);
        if (indexOf < 0) {
            // Fall back to matching by path when the instance differs
            int index = 0;
            for (MediaItem result : this.selectedItems) {
                if (Intrinsics.areEqual(entry.getName(), result.getName())) {
                    return index;
                }
                index++;
            }
        }
        return indexOf;
    }

    private final ForegroundColorSpan getHighlightSpan() {
        ForegroundColorSpan invoke = this.highlightSpan.getValue();

        return invoke;
    }

    /**
     * The first matching check picks the handler, in this order: directory, video, apk, audio,
     * image, archive, then text with the editor enabled, otherwise a generic open. The view
     * argument matters only for archives, where it tells the row's archive button apart from the
     * row itself.
     */
    private final void openItem(FileItem archive, View view) {
        if (archive.isDirectory()) {
            Analytics.trackEvent("SearchAllPage", "FolderOpenClick");
            // A scoped-storage document Uri is converted to a file path before it is passed to the
            // explorer as the "path" extra.
            boolean isScoped = FileUtil.isScopedStorageUri(archive.getAbsolutePath2());
            String path = archive.getAbsolutePath2();
            String dir = isScoped ? FileUtil.getPathFromDocumentUri(path) : path;
            fragment.startActivity(new Intent(fragment.getActivity(), FileExploreActivity.class).putExtra("path", dir));
        } else {
            NewUserFlow.trackNewUserFlow("Operate/Open");

            if (FileUtil.isVideo(archive.getAbsolutePath2())) {
                ArrayList<FileItem> files = new ArrayList<>();
                files.add(archive);
                FileOpener.openFileAtIndex(files, 0, fragment.getActivity());
            } else if (FileUtil.isApk(archive.getAbsolutePath2())) {
                fragment.getViewModel().installApk(archive.getAbsolutePath2());
            } else if (FileUtil.isAudio(archive.getAbsolutePath2())) {
                FileOpener.openMediaItem(new app.storage.FileItem(archive), fragment.getActivity());
            } else if (FileUtil.isImage(archive.getAbsolutePath2())) {
                // index stays 0 if the tapped path matches no collected image.
                int index = 0;
                ArrayList<app.storage.FileItem> images = new ArrayList<>();

                // Collects every image entry in the adapter so the viewer can page through them.
                // For example, with items [a.jpg, b.txt, c.png] and a tap on c.png, images becomes
                // [a, c] and index becomes 1.
                for (MediaItem mediaItem : getItems()) {
                    if (FileUtil.isImage(mediaItem.getName())) {
                        MediaItem item = mediaItem;
                        String path2 = item.getName();
                        FileItem result = StringsKt.startsWith(path2, "content://", false) ? new UriDocumentFile(item.getName()) : new LocalFile(item.getName());
                        app.storage.FileItem imageItem = new app.storage.FileItem(result);
                        // The entry's getSize value is stored as the cached last-modified time of
                        // the image item.
                        imageItem.setCachedLastModified(item.getSize());
                        images.add(imageItem);
                    }
                }
                Iterator<app.storage.FileItem> it = images.iterator();
                while (it.hasNext()) {
                    app.storage.FileItem image = it.next();
                    if (Intrinsics.areEqual(image.getPath(), archive.getAbsolutePath2())) {
                        index = images.indexOf(image);
                        break;
                    }
                }
                // The cache is reset and refilled before openImage so the viewer reads this
                // search's image list.
                ImageCache.clear();
                ImageCache.setImages(images);
                FileOpener.openImage(archive, fragment.getActivity(), index);
            } else if (FileUtil.isArchive(archive.getAbsolutePath2())) {
                // A tap on the row's archive button (R.id.wt) with zip enabled goes straight to
                // the path chooser. The early return here, and the one after the open-method
                // dialog, skip the FileOpenClick event and the rating counter at the end.
                if (view.getId() == R.id.wt && AppSettings.isUseZip()) {
                    ZipHelper zipHelper = fragment.getPathSelector();
                    if (zipHelper != null) {
                        NewUserFlow.trackNewUserFlow("Operate/Open/success");
                        launchChoosePath(zipHelper, archive);
                    }
                    return;
                } else if (ZipHelper.showOpenMethodDialogIfNeeded(fragment.getContext())) {
                    return;
                } else {
                    // Compressed files go to the path chooser when the zip viewer is not preferred
                    // and zip is enabled. They go to the in-app explorer at the archive path when
                    // the viewer is preferred and enabled. Otherwise they are opened externally,
                    // with the last argument true only for archives that are not compressed.
                    if (FileUtil.isCompressedFile(archive.getAbsolutePath2()) && !AppSettings.isOpenWithZipViewer() && AppSettings.isUseZip()) {
                        ZipHelper zipHelper2 = fragment.getPathSelector();
                        if (zipHelper2 != null) {
                            NewUserFlow.trackNewUserFlow("Operate/Open/success");
                            launchChoosePath(zipHelper2, archive);
                        }
                    } else if (FileUtil.isCompressedFile(archive.getAbsolutePath2()) && AppSettings.isOpenWithZipViewer() && AppSettings.isUseZipViewer()) {
                        Intent intent = new Intent("files.fileexplorer.filemanager.action.file_explore");
                        intent.putExtra("path", ArchiveEntry.factory.buildArchivePath(archive, null, null));
                        fragment.startActivity(intent);
                    } else {
                        FileOpener.openFile(archive, FileUtil.getMimeType(archive.getAbsolutePath2()), fragment.getActivity(), (!FileUtil.isCompressedFile(archive.getAbsolutePath2())));
                    }
                }
            } else if (FileUtil.isApk(archive.getAbsolutePath2())) {
                fragment.getViewModel().installApk(archive.getAbsolutePath2());
            } else if (FileUtil.isTextFile(archive.getAbsolutePath2()) && AppSettings.isUseEditor()) {
                Intent intent2 = new Intent(fragment.getContext(), DocViewActivity.class);
                intent2.putExtra("file", archive);
                fragment.startActivity(intent2);
            } else {
                FileOpener.openFile(archive, null, fragment.getActivity());
            }
            // Reached only by file paths that do not return early.
            Analytics.trackEvent("SearchAllPage", "FileOpenClick");
            RatingHelper.increaseRateAttempts();
        }
    }

    /**
     * A negative count means it is not known yet, so the text is blanked and the fragment is asked
     * via getSubCount. Otherwise R.string.h is used for counts above 1, and R.string.f for 0 or 1.
     */
    private final void bindCount(ItemViewHolder holder, MediaItem item) {
        TextView countView = holder.findTextView(R.id.m2);
        if (item.getCount() < 0) {
            countView.setText("");
            fragment.getSubCount(item);
        } else {
            countView.setText(fragment.getString(item.getCount() > 1 ? R.string.h : R.string.f, Integer.valueOf(item.getCount())));
        }
    }

    private static final ForegroundColorSpan createHighlightSpan() {
        return new ForegroundColorSpan(ThemeManager.getThemeColor(R.attr.ix));
    }

    /**
     * The helper gets the source path first; then ChoosePathActivity starts with code 4 and a
     * one-element list holding the same path.
     */
    private final void launchChoosePath(ZipHelper composer, FileItem file) {
        composer.setSourcePath(file.getAbsolutePath2());
        ArrayList<String> fileICONS = new ArrayList<>();
        fileICONS.add(file.getAbsolutePath2());

        this.fragment.startActivity(IntentLauncher.createInAppIntent(this.fragment.getActivity(), ChoosePathActivity.class).putExtra("code", 4).putStringArrayListExtra("list", fileICONS));
    }

    /**
     * RecyclerView calls the three-argument overload below, so all binding happens there.
     */
    @Override
    public void onBindViewHolder(ItemViewHolder holder, int i) {
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position, List<Object> payloads) {
        // onLongClick reads this position back to scroll to the row.
        holder.getRootView().setTag(R.id.oo, Integer.valueOf(position));
        MediaItem searchEntry = getItem(position);
        int itemViewType = getItemViewType(position);
        // Footer rows wire only their action button and skip all selection and file binding.
        if (itemViewType == 2) {
            holder.getView(R.id.a5h).setOnClickListener(this);
            return;
        }
        CheckBox checkbox = (CheckBox) holder.getView(files.fileexplorer.filemanager.R.id.checkbox);
        // In pick mode the box shows only for entries not flagged hidden. Outside pick mode it
        // shows only while selection mode is on.
        checkbox.setVisibility(((this.fragment.isPickMode() && !searchEntry.isHidden()) || (isSelectionMode() && !this.fragment.isPickMode())) ? View.VISIBLE : View.GONE);
        holder.getView(R.id.gi).setVisibility(isSelectionMode() ? View.GONE : View.VISIBLE);
        View checkbox2 = holder.getView(R.id.gk);
        checkbox2.setTag(checkbox);
        checkbox2.setOnClickListener(this);
        checkbox.setTag(searchEntry);
        // The listener is detached before restoring the checked state, so rebinding a recycled row
        // does not fire onCheckedChanged and change selectedItems.
        checkbox.setOnCheckedChangeListener(null);
        checkbox.setChecked(contains(searchEntry));
        checkbox.setOnCheckedChangeListener(this);
        holder.getRootView().setTag(files.fileexplorer.filemanager.R.id.checkbox, checkbox);
        // A partial rebind stops after the checkbox state. Payload 102 also refreshes the count,
        // and any other payload leaves the icon and texts untouched.
        if (!payloads.isEmpty()) {
            Object item = payloads.get(0);
            if ((item instanceof Integer) && 102 == ((Number) item).intValue()) {
                bindCount(holder, searchEntry);
                return;
            }
            return;
        }
        // Rows are recycled, so the archive button is hidden here and shown again only for
        // compressed archives outside selection mode.
        holder.getView(R.id.wt).setVisibility(View.GONE);
        // Entries whose path has a hidden segment get a half-transparent icon.
        if (CommonUtils.hasHiddenPathSegment(searchEntry.getPath())) {
            holder.findImageView(R.id.is).setAlpha(0.5f);
        } else {
            holder.findImageView(R.id.is).setAlpha(1.0f);
        }
        // A pending thumbnail load from the row's earlier item must not land on a fixed icon.
        Glide.with(this.fragment).clear(holder.findImageView(R.id.is));
        if (itemViewType == 1) {
            holder.findImageView(R.id.is).setImageDrawable(ThemeManager.getFolderIcon());
            bindCount(holder, searchEntry);
        } else {
            holder.findTextView(R.id.m2).setText(FileUtil.formatFileSize(searchEntry.getId()));
            // One cross-fade factory is shared by whichever Glide load below runs for this row.
            DrawableCrossFadeFactory build = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();
            if (FileUtil.isVideo(searchEntry.getName())) {
                // The video, audio and image loads use CenterCrop with 4dp rounded corners, and
                // each type has its own placeholder and error drawable.
                Glide.with(this.fragment).load(new AppIconModel(searchEntry.getName())).transform(new CenterCrop(), new RoundedCorners(DimenUtils.dpToPx(4.0F))).transition(DrawableTransitionOptions.withCrossFade(build)).placeholder(R.drawable.l4).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).error(R.drawable.l4).into(holder.findImageView(R.id.is));
            } else if (FileUtil.isAudio(searchEntry.getName())) {
                Glide.with(this.fragment).load(new ApkIconModel(searchEntry.getName())).transform(new CenterCrop(), new RoundedCorners(DimenUtils.dpToPx(4.0F))).transition(DrawableTransitionOptions.withCrossFade(build)).placeholder(R.drawable.iz).error(R.drawable.iz).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.findImageView(R.id.is));
            } else if (FileUtil.isImage(searchEntry.getName())) {
                Glide.with(this.fragment).load(searchEntry.getName()).transform(new CenterCrop(), new RoundedCorners(DimenUtils.dpToPx(4.0F))).transition(DrawableTransitionOptions.withCrossFade(build)).placeholder(R.drawable.iq).error(R.drawable.iq).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.findImageView(R.id.is));
            } else if (FileUtil.isArchive(searchEntry.getName())) {
                // Archives get a fixed icon with no Glide request.
                holder.findImageView(R.id.is).setImageResource(R.drawable.hj);
                if (FileUtil.isCompressedFile(searchEntry.getName())) {
                    ImageView actionButton = holder.findImageView(R.id.wt);
                    actionButton.setImageResource(R.drawable.n0);
                    if (!isSelectionMode()) {
                        actionButton.setVisibility(View.VISIBLE);
                        actionButton.setTag(searchEntry);
                        actionButton.setOnClickListener(this);
                    } else {
                        actionButton.setVisibility(View.GONE);
                    }
                }
            } else if (FileUtil.isApk(searchEntry.getName())) {
                // Apk thumbnails use FitCenter instead of CenterCrop, so the whole image is scaled
                // to fit without cropping.
                Glide.with(this.fragment).load(new ApkThumbnailModel(searchEntry.getName())).transform(new FitCenter(), new RoundedCorners(DimenUtils.dpToPx(4.0F))).transition(DrawableTransitionOptions.withCrossFade(build)).placeholder(R.drawable.hb).error(R.drawable.hb).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.findImageView(R.id.is));
            } else {
                holder.findImageView(R.id.is).setImageResource(FileUtil.getFileIconRes(searchEntry.getName()));
            }
        }
        // The first case-insensitive match of the query in the path is colored. For example,
        // "/sdcard/Photo.jpg" with the query "photo" gets the span over characters 8 to 13. Flag
        // 17 is Spanned.SPAN_INCLUSIVE_EXCLUSIVE.
        SpannableString spannableString = new SpannableString(searchEntry.getPath());
        String searchQuery = this.fragment.getSearchQuery();
        if (searchQuery != null) {
            String name = searchEntry.getPath();
            int indexOf = StringsKt.indexOf(name, searchQuery, 0, true);
            if (indexOf >= 0) {
                spannableString.setSpan(getHighlightSpan(), indexOf, searchQuery.length() + indexOf, 17);
            }
        }
        holder.findTextView(R.id.oo).setText(spannableString);
        holder.findTextView(R.id.j7).setText(DateUtils.formatTimestamp(searchEntry.getSize()));
        // onClick and onLongClick recognize a row tap by this MediaItem tag.
        holder.getRootView().setTag(searchEntry);
        holder.getRootView().setOnLongClickListener(this);
        holder.getRootView().setOnClickListener(this);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // View type 2, the footer, uses its own layout; every other type shares the row layout.
        if (i == 2) {
            return new ItemViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.ea, viewGroup, false));
        }
        return new ItemViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.ev, viewGroup, false));
    }

    /**
     * The current selection is compared with the selectable count by size only. If the sizes
     * differ, every selectable entry gets selected; if they match, the selection is cleared. For
     * example, with 5 selectable entries, 3 selected becomes 5, and 5 selected becomes 0.
     */
    @Override
    public void toggleSelectAll() {
        if (getItems() == null) {
            return;
        }
        List<MediaItem> items = getItems();
        ArrayList<MediaItem> selectable = new ArrayList<>();
        for (MediaItem item : items) {
            // Entries with an empty path are footer rows, not selectable files
            if (!Intrinsics.areEqual(item.getName(), "")) {
                selectable.add(item);
            }
        }
        if (this.selectedItems.size() != selectable.size()) {
            this.selectedItems.clear();
            this.selectedItems.addAll(selectable);
        } else {
            this.selectedItems.clear();
        }
        notifyDataSetChanged();
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int i) {
        MediaItem searchEntry = getItem(i);
        // Type 2 for an empty name, then 1 for hidden entries, else 0; getItemViewType and
        // onBindViewHolder rely on the same values.
        if (Intrinsics.areEqual(searchEntry.getName(), "")) {
            return 2;
        }
        return searchEntry.isHidden() ? 1 : 0;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // The condition holds only when the box becomes checked outside selection mode; in that
        // case selection mode is entered before the entry is recorded below.
        if ((isChecked || !isSelectionMode()) && isChecked && !isSelectionMode()) {
            Analytics.trackEvent("SearchAllPage", "CircleClick");
            this.fragment.enterSelectionMode();
            selectItem(null);
        }
        Object tag = compoundButton.getTag();
        if (tag instanceof MediaItem) {
            // Outside pick mode, or in multi-pick, the box adds or removes only its own entry. In
            // single-pick mode the selection is replaced by this one entry, and all rows are
            // rebound so the other boxes clear.
            if (!this.fragment.isPickMode() || this.fragment.isMultiPick()) {
                int searchEntryIndex = indexOfItem((MediaItem) tag);
                if (searchEntryIndex == -1 && isChecked) {
                    this.selectedItems.add((MediaItem) tag);
                } else if (searchEntryIndex != -1 && !isChecked) {
                    this.selectedItems.remove(searchEntryIndex);
                }
                // The row is found by an equals lookup of the tagged entry in the item list.
                notifyItemChanged(getItems().indexOf(tag));
                this.fragment.updateSelectionCount(this.selectedItems.size());
                return;
            }
            this.selectedItems.clear();
            this.selectedItems.add((MediaItem) tag);
            notifyItemRangeChanged(0, getItems().size());
            this.fragment.updateSelectionCount(this.selectedItems.size());
        }
    }

    @Override
    public void onClick(View view) {
        // The footer action button is handled first. A MediaItem tag means a row root or the
        // archive button. A CheckBox tag means the checkbox container, whose toggle then goes
        // through onCheckedChanged.
        Object tag = view != null ? view.getTag() : null;
        boolean isActionButton = view != null && view.getId() == R.id.a5h;
        if (isActionButton && this.listener != null) {
            ActionListener actionListener = this.listener;
            if (actionListener != null) {
                actionListener.onAction();
                return;
            }
            return;
        }
        if (tag instanceof MediaItem) {
            // Outside pick mode, an entry opens only when selection mode is off. In pick mode,
            // only hidden-flagged entries open. Every other case toggles the row's checkbox
            // instead.
            if ((!isSelectionMode() || this.fragment.isPickMode()) && (!this.fragment.isPickMode() || ((MediaItem) tag).isHidden())) {
                MediaItem item = (MediaItem) tag;
                String path = item.getName();
                openItem(StringsKt.startsWith(path, "content://", false) ? new UriDocumentFile(item.getName()) : new LocalFile(item.getName()), view);
            } else {
                // Only the row root carries the CheckBox tag, so a tap on the archive button in
                // this branch toggles nothing.
                Object checkboxTag = view.getTag(files.fileexplorer.filemanager.R.id.checkbox);
                CheckBox checkBox = checkboxTag instanceof CheckBox ? (CheckBox) checkboxTag : null;
                if (checkBox != null) {
                    checkBox.toggle();
                }
            }
        } else if (tag instanceof CheckBox) {
            CheckBox checkBox2 = (CheckBox) tag;
            checkBox2.toggle();
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Always returns true, which consumes the long press so no ordinary click follows it.
        Object tag = view != null ? view.getTag() : null;
        if (tag instanceof MediaItem) {
            if (!isSelectionMode()) {
                Analytics.trackEvent("SearchAllPage", "Longpress");
                this.fragment.enterSelectionMode();
                selectItem((MediaItem) tag);
            } else {
                Object checkboxTag = view.getTag(files.fileexplorer.filemanager.R.id.checkbox);
                CheckBox checkBox = checkboxTag instanceof CheckBox ? (CheckBox) checkboxTag : null;
                if (checkBox != null) {
                    checkBox.toggle();
                }
            }
            // Scrolls to the position stored during binding, whether the press entered selection
            // mode or toggled a box.
            Object positionTag = view.getTag(R.id.oo);
            if (positionTag instanceof Integer) {
                this.fragment.scrollToSelection(Integer.parseInt(String.valueOf(((Number) positionTag).intValue())));
            }
        }
        // The count is reported even when the view carried no MediaItem tag.
        this.fragment.updateSelectionCount(this.selectedItems.size());
        return true;
    }

    /**
     * Holds only constructors; the second one takes a marker argument and delegates to the private
     * one.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }

    /**
     * Called when the footer row's action button is tapped, and only if a listener was set through
     * setListener.
     */
    public interface ActionListener {
        void onAction();
    }
}
