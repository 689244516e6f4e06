/*
 * Shows groups of duplicate files as a RecyclerView list of file rows separated by spacer views,
 * lets the user check rows, and opens a file when its row is tapped. Each Transfer decides its row
 * type: resumable ones become file rows and the others become plain coloured spacers. Check
 * changes update the shared selectedItems list, rebind only the checkbox through a payload, and
 * ask the activity to refresh its summary. Tapping a row passes the Transfer's source file to
 * openItem, which picks an installer, player, image viewer, archive handler, text viewer or
 * generic opener from the file type.
 */
package app.adapter;

import kotlin.collections.CollectionsKt;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import analytics2.Analytics;
import analytics2.NewUserFlow;
import app.archive.ArchiveEntry;
import app.cache.ImageCache;
import app.dialog.ZipHelper;
import app.model.LocalFile;
import app.storage.FileItem;
import app.storage.Transfer;
import app.util.AppSettings;
import app.util.DimenUtils;
import app.util.FileOpener;
import app.util.FileUtil;
import app.util.IntentLauncher;
import app.util.RatingHelper;
import app.util.ThemeManager;


import apkthumb.ApkThumbnailModel;
import audiomodel.ApkIconModel;
import videomodel.AppIconModel;

import com.bumptech.glide.Glide;

import filemanger.manager.iostudio.manager.ChoosePathActivity;
import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.func.cleaner.DuplicateActivity;
import filemanger.manager.iostudio.manager.func.doc.DocViewActivity;

import files.fileexplorer.filemanager.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;

public final class DuplicateAdapter extends BaseListAdapter<Transfer> implements
        View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    private final DuplicateActivity activity;
    /**
     * Spacer height is 10dp converted to pixels once at construction, and the colour comes from
     * the theme attribute h9.
     */
    private final int dividerHeight;
    private final int dividerColor;

    public DuplicateAdapter(DuplicateActivity activity) {
        super();
        this.activity = activity;
        dividerHeight = DimenUtils.dpToPx(MyApplication.getInstance(), 10f);
        dividerColor = ThemeManager.getThemeColor(R.attr.h9);
    }

    private boolean isSelected(Transfer item) {
        List<Transfer> list = selectedItems;
        return list.contains(item);
    }

    /**
     * The file type is tested in a fixed order: APK, video, audio, image, then archive and text.
     * Every path that opens something bumps the rating counter once, either just before an early
     * return or at the end.
     */
    private void openItem(app.model.FileItem fi) {
        NewUserFlow.trackNewUserFlow("Operate/Open");
        if (FileUtil.isApk(fi.getAbsolutePath())) {
            activity.getApkInstaller().installApk(fi.getAbsolutePath());
        } else if (FileUtil.isVideo(fi.getAbsolutePath())) {
            // Video and audio are opened as one-element lists, so the player starts at index 0
            // with no sibling files.
            FileOpener.openFileAtIndex(CollectionsKt.arrayListOf(new app.model.FileItem[]{fi}), 0, activity);
        } else if (FileUtil.isAudio(fi.getAbsolutePath())) {
            FileItem fileItem = new FileItem(fi);
            FileOpener.openMediaWithPlaylist(CollectionsKt.arrayListOf(new FileItem[]{fileItem}), fileItem, activity);
        } else if (FileUtil.isImage(fi.getAbsolutePath())) {
            FileItem fileItem = new FileItem(fi);
            // The shared image cache is cleared and then filled with only this image before the
            // viewer opens at position 0.
            ImageCache.clear();
            ImageCache.store(CollectionsKt.arrayListOf(new FileItem[]{fileItem}));
            FileOpener.openImage(fi, activity, 0);
        } else {
            if (FileUtil.isArchive(fi.getAbsolutePath())) {
                String input = fi.getAbsolutePath();
                String absolutePath = FileUtil.getRecycleBinDir().getAbsolutePath();
                // archives in the recycle bin are opened like ordinary files
                if (!input.startsWith(absolutePath)) {
                    // When the open-method dialog is shown it takes over the opening, and the
                    // method returns without counting a rating attempt.
                    if (ZipHelper.showOpenMethodDialogIfNeeded(activity)) {
                        return;
                    }
                    // With zip support on and the zip viewer not chosen, compressed files go to
                    // the path chooser. The rating counter is bumped even when obtainZipHelper
                    // returns null and nothing opens.
                    if (FileUtil.isCompressedFile(fi.getAbsolutePath()) && !AppSettings.isOpenWithZipViewer() && AppSettings.isUseZip()) {
                        ZipHelper popup = activity.obtainZipHelper();
                        if (popup != null) {
                            NewUserFlow.trackNewUserFlow("Operate/Open/success");
                            openWithChooser(popup, fi);
                        }
                        RatingHelper.increaseRateAttempts();
                        return;
                    }
                    if (FileUtil.isCompressedFile(fi.getAbsolutePath()) && AppSettings.isOpenWithZipViewer() && AppSettings.isUseZipViewer()) {
                        Intent intent = new Intent("files.fileexplorer.filemanager.action.file_explore");
                        intent.putExtra("path", ArchiveEntry.factory.buildArchivePath(fi, null, null));
                        activity.startActivity(intent);
                        RatingHelper.increaseRateAttempts();
                        return;
                    }
                    // The last flag is false for compressed files and true for any other archive
                    // type.
                    FileOpener.openFile(fi, FileUtil.getMimeType(fi.getAbsolutePath()), activity,
                            !FileUtil.isCompressedFile(fi.getAbsolutePath()));
                    RatingHelper.increaseRateAttempts();
                    return;
                }
            }
            // Reached by non-archive files and by archives inside the recycle bin; text files use
            // the in-app viewer only when the editor setting is on.
            if (FileUtil.isTextFile(fi.getAbsolutePath()) && AppSettings.isUseEditor()) {
                Intent intent = new Intent(activity, DocViewActivity.class);
                intent.putExtra("file", fi);
                activity.startActivity(intent);
            } else {
                FileOpener.openFile(fi, null, activity);
            }
        }
        RatingHelper.increaseRateAttempts();
    }

    /**
     * Each media type gets its own Glide model, placeholder and 4dp rounded corners with a
     * cross-fade. APKs use FitCenter so their icon is not cropped, and anything unmatched gets a
     * static icon chosen from the path.
     */
    private void loadThumbnail(String path, ImageView imageView) {
        DrawableCrossFadeFactory options = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();
        int radiusPx = DimenUtils.dpToPx(MyApplication.getInstance(), 4f);
        if (FileUtil.isVideo(path)) {
            Glide.with(activity).load(new AppIconModel(path)).placeholder(R.drawable.l4).error(R.drawable.l4)
                    .transform(new CenterCrop(), new RoundedCorners(radiusPx)).transition(DrawableTransitionOptions.withCrossFade(options))
                    .skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
            return;
        }
        if (FileUtil.isAudio(path)) {
            // Unlike the other loads, this one sets no error drawable, so a failed load keeps only
            // the placeholder behaviour.
            Glide.with(activity).load(new ApkIconModel(path))
                    .placeholder(R.drawable.iz)
                    .transform(new CenterCrop(),
                            new RoundedCorners(radiusPx))
                    .transition(DrawableTransitionOptions.withCrossFade(options))
                    .skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
            return;
        }
        if (FileUtil.isImage(path)) {
            Glide.with(activity).load(path)
                    .placeholder(R.drawable.iq).transform(new CenterCrop(), new RoundedCorners(radiusPx))
                    .transition(DrawableTransitionOptions.withCrossFade(options)).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
            return;
        }
        if (FileUtil.isApk(path)) {
            Glide.with(activity).load(new ApkThumbnailModel(path))
                    .placeholder(R.drawable.hb).transform(new FitCenter(), new RoundedCorners(radiusPx))
                    .transition(DrawableTransitionOptions.withCrossFade(options)).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
            return;
        }
        imageView.setImageResource(FileUtil.getFileIconRes(path));
    }

    private void openWithChooser(ZipHelper helper, app.model.FileItem fi) {
        // The helper receives the archive path before the chooser starts, and the chooser gets
        // request code 4 and a one-item path list.
        helper.setZipPath(fi.getAbsolutePath());
        Analytics.trackEvent("OpenFileFormat", com.blankj.utilcode.util.FileUtils.getFileExtension(fi.getAbsolutePath()));
        ArrayList<String> list = new ArrayList<>();
        list.add(fi.getAbsolutePath());
        Context context = activity;
        context.startActivity(IntentLauncher.createInAppIntent(context, ChoosePathActivity.class)
                .putExtra("code", 4)
                .putStringArrayListExtra("list", list));
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // binding happens in the payload variant
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder itemViewHolder, final int i, List<Object> payloads) {
        super.onBindViewHolder(itemViewHolder, i, payloads);
        // Only file rows (type 0) are bound; spacer rows keep the colour and height given when
        // they were created.
        if (getItemViewType(i) == 0) {
            final Transfer transfer = getItem(i);
            CheckBox checkBox = (CheckBox) itemViewHolder.getView(files.fileexplorer.filemanager.R.id.checkbox);
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setTag(transfer);
            // The listener is detached while the checked state is set, so binding a recycled row
            // does not fire onCheckedChanged and change the selection.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(isSelected(transfer));
            checkBox.setOnCheckedChangeListener(this);
            // A payload comes from a check change, so only the checkbox is refreshed and the rest
            // of the row is left as it is.
            if (payloads.size() > 0) {
                return;
            }
            boolean isShowLine = false;
            // The bottom line k3 shows only when the next row is also a file. For example, rows
            // [file, file, spacer] show the line on row 0 but not on row 1.
            int index = i + 1;
            if (index < getItemCount()) {
                final int p = index;
                if (getItemViewType(p) == 0) {
                    isShowLine = true;
                }
            }
            itemViewHolder.getView(R.id.k3).setVisibility(isShowLine ? View.VISIBLE : View.GONE);
            // The Transfer's offset is displayed as the file size.
            itemViewHolder.findTextView(R.id.j7).setText(FileUtil.formatFileSize(transfer.getOffset()));
            TextView textView = itemViewHolder.findTextView(R.id.m2);
            LocalFile localFile = transfer.getSource();
            textView.setText(localFile != null ? localFile.getAbsolutePath() : null);
            TextView textView2 = itemViewHolder.findTextView(R.id.oo);
            LocalFile localFile2 = transfer.getSource();
            textView2.setText(localFile2 != null ? localFile2.getName(): null);
            // Style 3 is DateFormat.SHORT for both the date and the time, in the app's locale. A
            // missing source shows the epoch time 0.
            DateFormat dateInstance = DateFormat.getDateTimeInstance(3, 3, MyApplication.getInstance().getLocale());
            LocalFile localFile3 = transfer.getSource();
            String format = dateInstance.format(new Date(localFile3 != null ? localFile3.lastModified() : 0L));
            itemViewHolder.findTextView(R.id.ly).setText(format);
            LocalFile localFile4 = transfer.getSource();
            String path = localFile4 != null ? localFile4.getAbsolutePath() : null;
            if (path == null) {
                path = "";
            }
            ImageView imageView = itemViewHolder.findImageView(R.id.is);
            loadThumbnail(path, imageView);
            // The root view carries the Transfer so onClick can find the file to open.
            itemViewHolder.getRootView().setTag(transfer);
            itemViewHolder.getRootView().setOnClickListener(this);
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.du, parent, false);
            return new ItemViewHolder(v);
        } else {
            View view = new View(activity);
            view.setBackgroundColor(dividerColor);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dividerHeight);
            view.setLayoutParams(layoutParams);
            return new ItemViewHolder(view);
        }
    }

    @Override
    public void onViewRecycled(ItemViewHolder itemViewHolder) {
        // Glide refuses requests for a destroyed activity, so the clear is skipped while the
        // activity is finishing or destroyed, and super is then skipped too.
        if (activity.isDestroyed() || activity.isFinishing()) {
            return;
        }
        ImageView imageView = itemViewHolder.findImageView(R.id.is);
        if (imageView != null) {
            Glide.with(activity).clear(imageView);
        }
        super.onViewRecycled(itemViewHolder);
    }

    @Override
    public int getItemViewType(int index) {
        // Resumable transfers are file rows (0), and every other transfer is a spacer (1).
        return getItem(index).isResumable() ? 0 : 1;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView != null && (buttonView.getTag() != null) && (buttonView.getTag() instanceof Transfer)) {
            Object tag = buttonView.getTag();
            if (tag instanceof Transfer) {
                Transfer transfer = (Transfer) tag;
                if (isChecked) selectedItems.add(transfer);
                else selectedItems.remove(transfer);
                // Passing Boolean.TRUE as a payload makes the bind method refresh only the
                // checkbox of that row.
                notifyItemChanged(getItems().indexOf(transfer),Boolean.TRUE);
                activity.refreshSummary();
            }
        }
    }
    @Override
    public void onClick(View v) {
        Object tag = v != null ? v.getTag() : null;
        if (tag instanceof Transfer) {
            LocalFile source = ((Transfer) tag).getSource();
            // A transfer with no source file does nothing when tapped.
            if (source != null) {
                openItem(source);
            }
        }
    }
}
