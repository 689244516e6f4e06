/*
 * Shows a list of absolute path strings for HiddenListFragment2 and lets the user open, select or
 * drag-select them. Binding wraps each path in a LocalFile to choose a name, a static icon or
 * Glide thumbnail by file type, or a missing-file message, and tags the row with the path, its
 * position and its CheckBox. Selection is kept in the host's selected-items collection, and the
 * host decides whether selection mode is active. Row taps toggle a CheckBox, open a folder in
 * FileExploreActivity, or go through openFile, which chooses an installer, media player, image
 * viewer, archive flow, document viewer or generic opener by file type.
 */
package app.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.blankj.utilcode.util.ToastUtils;

import analytics2.Analytics;
import analytics2.NewUserFlow;

import apkthumb.ApkThumbnailModel;

import app.archive.ArchiveEntry;
import app.dialog.ZipHelper;
import app.model.LocalFile;
import app.storage.FileItem;
import app.util.AppSettings;
import app.util.CommonUtils;
import app.util.DimenUtils;
import app.util.FileOpener;
import app.util.FileUtil;
import app.util.IntentLauncher;
import app.util.RatingHelper;
import app.util.ThemeManager;

import audiomodel.ApkIconModel;

import files.fileexplorer.filemanager.R;

import filemanger.manager.iostudio.manager.ChoosePathActivity;
import filemanger.manager.iostudio.manager.FileExploreActivity;
import filemanger.manager.iostudio.manager.func.doc.DocViewActivity;

import fragment.HiddenListFragment2;

import java.util.ArrayList;
import java.util.List;

import videomodel.AppIconModel;

import app.cache.ImageCache;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;

public class HiddenListAdapter extends BaseListAdapter<String> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, View.OnLongClickListener {

    /**
     * Owns the selection collection, selection mode and the helpers used to open files.
     */
    private final HiddenListFragment2 host;

    public HiddenListAdapter(HiddenListFragment2 hiddenListFragment) {
        this.host = hiddenListFragment;
    }

    /**
     * Open a single selected file/media item.
     *
     * @param localFile selected file
     * @param view      view of selected item
     */
    private void openFile(LocalFile localFile, View view) {

        NewUserFlow.trackNewUserFlow("Operate/Open");
        Analytics.trackEvent("Hidelist", "FileOpenClick");

        // A file deleted since binding shows a toast and stops before any opener runs or the
        // rating count rises.
        if (!localFile.exists()) {
            ToastUtils.showShort(R.string.nj);
            return;
        }

        // Type checks run in order APK, video, audio, image, archive, text; the first match wins,
        // so a path matching several types is handled by the earliest.
        if (FileUtil.isApk(localFile.getFilePath())) {
            host.getFilePicker().installApk(localFile.getFilePath());

        } else if (FileUtil.isVideo(localFile.getFilePath())) {
            // The video opener takes a list and an index; a one-element list with index 0 opens
            // just this file.
            ArrayList<app.model.FileItem> videos = new ArrayList<>();
            videos.add(localFile);
            FileOpener.openFileAtIndex(videos, 0, host.getActivity());

        } else if (FileUtil.isAudio(localFile.getFilePath())) {
            // The audio opener gets a one-item playlist plus that same item as the one to start.
            ArrayList<FileItem> audioFiles = new ArrayList<>();
            FileItem audioItem = new FileItem(localFile);
            audioFiles.add(audioItem);
            FileOpener.openMediaWithPlaylist(audioFiles, audioItem, host.getActivity());

        } else if (FileUtil.isImage(localFile.getFilePath())) {
            ArrayList<FileItem> fileItems = new ArrayList<>();
            FileItem fileItem = new FileItem(localFile);
            fileItems.add(fileItem);

            // The shared ImageCache is replaced with only this image before the viewer opens at
            // index 0.
            ImageCache.clear();
            ImageCache.setImages(fileItems);
            FileOpener.openImage(localFile, host.getActivity(), 0);

        } else if (FileUtil.isArchive(localFile.getFilePath())
                && !localFile.getFilePath().startsWith(FileUtil.getRecycleBinDir().getAbsolutePath())) {

            // Archives under the recycle-bin directory skip this branch and reach the text and
            // generic checks instead. A tap on the R.id.wt view with zip use enabled records the
            // path on the host's pending helper and opens ChoosePathActivity with code 4 and the
            // path list, without the open-method dialog.
            if (view.getId() == R.id.wt && AppSettings.isUseZip()) {
                NewUserFlow.trackNewUserFlow("Operate/Open/success");
                host.getPendingHelper().setZipPath(localFile.getFilePath());
                Analytics.trackEvent("OpenFileFormat", com.blankj.utilcode.util.FileUtils.getFileExtension(localFile.getFilePath()));
                ArrayList<String> sList = new ArrayList<>();
                sList.add(localFile.getFilePath());
                host.startActivity(IntentLauncher.createInAppIntent(host.getContext(), ChoosePathActivity.class).putExtra("code", 4).putStringArrayListExtra("list", sList));
                return;
            }

            // Row taps can be stopped here by the open-method dialog; when it returns true nothing
            // is opened.
            if (ZipHelper.showOpenMethodDialogIfNeeded(host.getContext())) {
                return;
            }

            // Compressed files then take one of three routes: the ChoosePathActivity flow when the
            // viewer preference is off and zip use is on, an explore-action intent with an archive
            // path when both viewer settings are on, and FileOpener otherwise.
            if (FileUtil.isCompressedFile(localFile.getFilePath()) && !AppSettings.isOpenWithZipViewer() && AppSettings.isUseZip()) {
                NewUserFlow.trackNewUserFlow("Operate/Open/success");

                host.getPendingHelper().setZipPath(localFile.getFilePath());
                Analytics.trackEvent("OpenFileFormat", com.blankj.utilcode.util.FileUtils.getFileExtension(localFile.getFilePath()));
                ArrayList<String> sList = new ArrayList<>();
                sList.add(localFile.getFilePath());
                host.startActivity(IntentLauncher.createInAppIntent(host.getContext(), ChoosePathActivity.class).putExtra("code", 4).putStringArrayListExtra("list", sList));

            } else if (FileUtil.isCompressedFile(localFile.getFilePath())
                    && AppSettings.isOpenWithZipViewer()
                    && AppSettings.isUseZipViewer()) {
                Intent intent = new Intent("files.fileexplorer.filemanager.action.file_explore");
                intent.putExtra("path", ArchiveEntry.factory.buildArchivePath(localFile, null, null));
                host.startActivity(intent);
            } else {
                FileOpener.openFile(localFile, FileUtil.getMimeType(localFile.getFilePath()), host.getActivity(), !FileUtil.isCompressedFile(localFile.getFilePath()));
            }

        } else if (FileUtil.isTextFile(localFile.getFilePath()) && AppSettings.isUseEditor()) {

            // Text files go to DocViewActivity only when the editor setting is on; otherwise they
            // reach the generic opener with a null MIME type.
            Intent intent = new Intent(host.getContext(), DocViewActivity.class);
            intent.putExtra("file", localFile);
            host.startActivity(intent);

        } else {
            FileOpener.openFile(localFile, null, host.getActivity());
        }

        // Reached by each opening branch except the early returns for a missing file, the R.id.wt
        // archive flow and the open-method dialog.
        RatingHelper.increaseRateAttempts();
    }

    /**
     * Removal and lookup both use the host's collection, so selection matches by path string
     * equality.
     */
    private void removeSelection(String itemName) {
        host.getSelectedItems().remove(itemName);
    }

    protected boolean isSelected(String itemName) {
        return host.getSelectedItems().contains(itemName);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder itemViewHolder, int i) {
        // Delegates with an empty payload list, which makes the three-argument overload do a full
        // bind.
        onBindViewHolder(itemViewHolder, i, new ArrayList());
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder2, int i, List<Object> list) {
        // Position tag read back by onLongClick to start drag selection from this row.
        holder2.getRootView().setTag(R.id.t2, i);
        String absolutePath = getItem(i);
        // A LocalFile is built on each bind to query existence, type and name for the path.
        app.model.FileItem item = new LocalFile(absolutePath);

        CheckBox checkBox = (CheckBox) holder2.getView(files.fileexplorer.filemanager.R.id.checkbox);
        checkBox.setVisibility(host.isInSelectionMode() ? View.VISIBLE : View.GONE);
        checkBox.setTag(absolutePath);
        // The listener is detached while the checked state is restored, so binding does not fire
        // onCheckedChanged and alter the selection.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(isSelected(absolutePath));
        checkBox.setOnCheckedChangeListener(this);
        holder2.getView(R.id.gi).setVisibility(host.isInSelectionMode() ? View.GONE : View.VISIBLE);
        View view = holder2.getView(R.id.gk);
        view.setTag(checkBox);
        view.setOnClickListener(this);

        // Lets row taps and long presses in selection mode find and toggle this row's CheckBox.
        holder2.getRootView().setTag(files.fileexplorer.filemanager.R.id.checkbox, checkBox);

        // A non-empty payload, such as the Boolean.TRUE sent from onCheckedChanged, skips this
        // block, so only checkbox state is refreshed and thumbnails are not reloaded.
        if (list.isEmpty()) {
            holder2.findTextView(R.id.oo).setText(item.getName());
            holder2.findTextView(R.id.m2).setVisibility(View.INVISIBLE);
            holder2.findTextView(R.id.j7).setText(absolutePath);

            if (CommonUtils.hasHiddenPathSegment(item.getName())) {
                holder2.findImageView(R.id.is).setAlpha(0.5f);
            } else {
                holder2.findImageView(R.id.is).setAlpha(1f);
            }

            // Recycled rows must not keep the extract button of an earlier archive row
            holder2.findImageView(R.id.wt).setVisibility(View.GONE);

            DrawableCrossFadeFactory requestOptions;
            // Cancels any pending Glide load on the icon so an older request cannot overwrite the
            // icon of a recycled row.
            Glide.with(host).clear(holder2.findImageView(R.id.is));

            // A missing path replaces the path text with the not-found string and shows a fixed
            // icon.
            if (!item.exists()) {
                holder2.findTextView(R.id.j7).setText(R.string.nj);
                holder2.findImageView(R.id.is).setImageResource(R.drawable.ky);

            } else if (item.isDirectory()) {
                holder2.findImageView(R.id.is).setImageDrawable(ThemeManager.getFolderIcon());

            } else {
                // One cross-fade factory is shared by the Glide requests below; each uses
                // center-crop or fit-center with 4dp rounded corners and caches all variants on
                // disk.
                requestOptions = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();

                if (FileUtil.isVideo(item.getFilePath())) {
                    Glide.with(host).load(new AppIconModel(item.getFilePath())).placeholder(R.drawable.l4).error(R.drawable.l4).transform(new CenterCrop(), new RoundedCorners(DimenUtils.dpToPx(host.getActivity(), 4.0f))).transition(DrawableTransitionOptions.withCrossFade(requestOptions)).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder2.findImageView(R.id.is));

                } else if (FileUtil.isAudio(item.getFilePath())) {
                    Glide.with(host).load(new ApkIconModel(item.getFilePath())).placeholder(R.drawable.iz).transform(new CenterCrop(), new RoundedCorners(DimenUtils.dpToPx(host.getActivity(), 4.0f))).transition(DrawableTransitionOptions.withCrossFade(requestOptions)).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder2.findImageView(R.id.is));

                } else if (FileUtil.isImage(item.getFilePath())) {
                    Glide.with(host).load(item.getFilePath()).placeholder(R.drawable.iq).transform(new CenterCrop(), new RoundedCorners(DimenUtils.dpToPx(host.getActivity(), 4.0f))).transition(DrawableTransitionOptions.withCrossFade(requestOptions)).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder2.findImageView(R.id.is));

                } else if (FileUtil.isArchive(item.getFilePath())) {
                    holder2.findImageView(R.id.is).setImageResource(R.drawable.hj);
                    // The R.id.wt view is offered for compressed files outside the recycle bin; it
                    // stays hidden in selection mode, and its path tag routes taps into openFile's
                    // R.id.wt branch.
                    if (FileUtil.isCompressedFile(item.getFilePath()) && !item.getFilePath().startsWith(FileUtil.getRecycleBinDir().getAbsolutePath())) {
                        ImageView findImageView = holder2.findImageView(R.id.wt);
                        findImageView.setImageResource(R.drawable.n0);
                        if (!host.isInSelectionMode()) {
                            findImageView.setVisibility(View.VISIBLE);
                            findImageView.setTag(absolutePath);
                            findImageView.setOnClickListener(this);
                        } else {
                            findImageView.setVisibility(View.GONE);
                        }
                    }

                } else if (FileUtil.isApk(item.getFilePath())) {
                    Glide.with(host).load(new ApkThumbnailModel(item.getFilePath())).placeholder(R.drawable.hb).transform(new FitCenter(), new RoundedCorners(DimenUtils.dpToPx(host.getActivity(), 4.0f))).transition(DrawableTransitionOptions.withCrossFade(requestOptions)).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder2.findImageView(R.id.is));

                } else {
                    // Other file types get a static icon resource chosen from the item.
                    holder2.findImageView(R.id.is).setImageResource(FileUtil.getIconResForItem(item));
                }

            }

            // Row tag and listeners are set only on full binds, alongside the rest of the block
            // above.
            holder2.getRootView().setTag(absolutePath);
            holder2.getRootView().setOnClickListener(this);
            holder2.getRootView().setOnLongClickListener(this);
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new ItemViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.ev, viewGroup, false));
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        // Checking starts selection mode through the host if needed; unchecking does not.
        if (z && !host.isInSelectionMode()) {
            host.enterSelectionMode(null);
            Analytics.trackEvent("Hidelist", "CircleClick");
        }
        String absolutePath = (String) compoundButton.getTag();
        if (z) {
            host.getSelectedItems().add(absolutePath);
        } else {
            removeSelection(absolutePath);
        }
        // Payload TRUE makes onBindViewHolder skip the full rebind, so only checkbox and
        // visibility state update.
        notifyItemChanged(getItems().indexOf(absolutePath), Boolean.TRUE);
        host.updateSelectionCount(host.getSelectedItems().size(), null);
    }

    @Override
    public void onClick(View view) {
        Object tag = view.getTag();
        if (tag instanceof CheckBox) {
            ((CheckBox) tag).toggle();
        } else {
            // Only String-tagged views, rows and the R.id.wt view, continue past here.
            if (!(tag instanceof String)) {
                return;
            }
            if (host.isInSelectionMode()) {
                Object tag2 = view.getTag(files.fileexplorer.filemanager.R.id.checkbox);
                if (tag2 instanceof CheckBox) {
                    ((CheckBox) tag2).toggle();
                }
            } else {
                String absolutePath = (String) view.getTag();
                LocalFile localFile = new LocalFile(absolutePath);
                // Directories open in FileExploreActivity through the view's context; files go to
                // openFile with the tapped view, whose id decides the archive behaviour.
                if (localFile.isDirectory()) {
                    Analytics.trackEvent("Hidelist", "FolderOpenClick");
                    view.getContext().startActivity(new Intent(view.getContext(), FileExploreActivity.class).putExtra("path", absolutePath));
                } else {
                    openFile(localFile, view);
                }
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        Object tag = view.getTag();
        if (tag instanceof String) {
            if (!host.isInSelectionMode()) {
                host.enterSelectionMode((String) tag);
                Analytics.trackEvent("Hidelist", "Longpress");
            } else {
                Object tag2 = view.getTag(files.fileexplorer.filemanager.R.id.checkbox);
                if (tag2 instanceof CheckBox) {
                    ((CheckBox) tag2).toggle();
                }
            }
        }
        // A row carrying its Integer position under R.id.t2 starts drag selection from that
        // position.
        Object tag2 = view.getTag(R.id.t2);
        if (tag2 instanceof Integer) {
            host.startDragSelect(Integer.parseInt(tag2.toString()));
        }
        // Always consumes the long press so no click follows it.
        return true;
    }
}
