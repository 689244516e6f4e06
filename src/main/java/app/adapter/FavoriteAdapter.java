/*
 * Binds favorite entries to list rows and turns taps on those rows into opening files, folders or
 * SortedActivity. Each FileNode's name is used as a file path, and each row shows that name, a
 * size or child count, and an icon or Glide thumbnail chosen by file type. The host fragment owns
 * the selection state: the adapter asks it whether selection mode is on and edits the list from
 * host.getSelectedItems() directly. A checkbox change goes through onCheckedChanged, which updates
 * that list and asks for a payload rebind, so only the checkbox part of the row is refreshed.
 */
package app.adapter;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;

import analytics2.Analytics;
import analytics2.NewUserFlow;

import apkthumb.ApkThumbnailModel;
import app.archive.ArchiveEntry;
import app.cache.ImageCache;
import audiomodel.ApkIconModel;
import app.dialog.ZipHelper;
import app.model.FileItem;
import app.model.LocalFile;
import app.storage.FileNode;
import app.storage.MediaItem;
import videomodel.AppIconModel;
import app.util.AppSettings;
import app.util.CommonUtils;
import app.util.DimenUtils;
import app.util.FileOpener;
import app.util.FileUtil;
import app.util.IntentLauncher;
import app.util.RatingHelper;
import app.util.ThemeManager;

import filemanger.manager.iostudio.manager.ChoosePathActivity;
import filemanger.manager.iostudio.manager.FileExploreActivity;
import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.SortedActivity;
import filemanger.manager.iostudio.manager.func.doc.DocViewActivity;

import files.fileexplorer.filemanager.R;

import fragment.FavoriteFragment;

import java.util.ArrayList;
import java.util.List;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;

public class FavoriteAdapter extends BaseListAdapter<FileNode>
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, View.OnLongClickListener {

    /**
     * Owning fragment. It supplies the selected-items list, the selection-mode flag, helper
     * objects and item counts, and it is the Glide lifecycle owner and the launcher for
     * activities.
     */
    private final FavoriteFragment host;
    /**
     * While true, rows show the edit view, hide the circle and drop their click and long-click
     * handlers. setEditMode only stores the flag, so rows change on their next full bind.
     */
    private boolean editMode = false;

    public FavoriteAdapter(FavoriteFragment host) {
        this.host = host;
    }

    /**
     * Checks that the file exists, then picks a handler from the path. The type tests run in order
     * (APK, video, audio, image, archive, text), so a path that matches several tests goes to the
     * first one that matches. The rating counter at the end is skipped by every early return.
     */
    private void openFile(LocalFile file, View view) {
        NewUserFlow.trackNewUserFlow("Operate/Open");
        Analytics.trackEvent("Myfavorite", "FileOpenClick");
        if (!file.exists()) {
            ToastUtils.showShort(R.string.nj);
            return;
        }
        if (FileUtil.isApk(file.getAbsolutePath2())) {
            host.getFileOperationHelper().installApk(file.getAbsolutePath2());
        } else if (FileUtil.isVideo(file.getAbsolutePath2())) {
            // The video opener takes a list and an index, so a one-item list at index 0 opens just
            // this file.
            ArrayList<FileItem> items = new ArrayList<>();
            items.add(file);
            FileOpener.openFileAtIndex(items, 0, host.getActivity());
        } else if (FileUtil.isAudio(file.getAbsolutePath2())) {
            ArrayList<app.storage.FileItem> items = new ArrayList<>();
            app.storage.FileItem audioFile = new app.storage.FileItem(file);
            items.add(audioFile);
            FileOpener.openMediaWithPlaylist(items, audioFile, host.getActivity());
        } else if (FileUtil.isImage(file.getAbsolutePath2())) {
            // Clearing the shared ImageCache before filling it means the viewer sees only this
            // image at index 0, not items left over from an earlier screen.
            ArrayList<app.storage.FileItem> items = new ArrayList<>();
            items.add(new app.storage.FileItem(file));
            ImageCache.clear();
            ImageCache.setItems(items);
            FileOpener.openImage(file, host.getActivity(), 0);
        } else if (FileUtil.isArchive(file.getAbsolutePath2()) && !file.getAbsolutePath2().startsWith(FileUtil.getRecycleBinDir().getAbsolutePath())) {
            // A click on the view that onBindViewHolder binds as openSelection sends the archive
            // straight to ChoosePathActivity with code 4, but only when AppSettings.isUseZip() is
            // on. Any other click goes through the open-method dialog and the settings checks
            // below.
            if (view.getId() == R.id.wt && AppSettings.isUseZip()) {
                NewUserFlow.trackNewUserFlow("Operate/Open/success");
                host.getPickerHelper().recordOpened(file.getAbsolutePath2());
                Analytics.trackEvent("OpenFileFormat", com.blankj.utilcode.util.FileUtils.getFileExtension(file.getAbsolutePath2()));
                ArrayList<String> zipList = new ArrayList<String>();
                zipList.add(file.getAbsolutePath2());
                Intent intent = IntentLauncher.createInAppIntent(host.getContext(), ChoosePathActivity.class).putExtra("code", 4);
                intent.putStringArrayListExtra("list", zipList);
                ((Fragment) host).startActivity(intent);
                return;
            } else {
                // If the dialog is shown, the method returns without opening anything and without
                // counting a rating attempt.
                if (ZipHelper.showOpenMethodDialogIfNeeded(host.getContext())) return;
                // The zip settings choose among three routes: ChoosePathActivity when zip is used
                // without the viewer, the file_explore action with an archive path when the viewer
                // is enabled, and otherwise the system opener. The last flag passed to the opener
                // is false for compressed files.
                if (FileUtil.isCompressedFile(file.getAbsolutePath2()) && !AppSettings.isOpenWithZipViewer() && AppSettings.isUseZip()) {
                    NewUserFlow.trackNewUserFlow("Operate/Open/success");
                    host.getPickerHelper().recordOpened(file.getAbsolutePath2());
                    Analytics.trackEvent("OpenFileFormat", com.blankj.utilcode.util.FileUtils.getFileExtension(file.getAbsolutePath2()));
                    ArrayList<String> zipList = new ArrayList<String>();
                    zipList.add(file.getAbsolutePath2());
                    Intent intent = IntentLauncher.createInAppIntent(host.getContext(), ChoosePathActivity.class).putExtra("code", 4);
                    intent.putStringArrayListExtra("list", zipList);
                    ((Fragment) host).startActivity(intent);
                } else if (FileUtil.isCompressedFile(file.getAbsolutePath2()) && AppSettings.isOpenWithZipViewer() && AppSettings.isUseZipViewer()) {
                    Intent intent = new Intent("files.fileexplorer.filemanager.action.file_explore");
                    intent.putExtra("path", ArchiveEntry.factory.buildArchivePath(file, null, null));
                    host.startActivity(intent);
                } else {
                    FileOpener.openFile(file, FileUtil.getMimeType(file.getAbsolutePath2()), host.getActivity(), !FileUtil.isCompressedFile(file.getAbsolutePath2()));
                }
            }

        } else if (FileUtil.isTextFile(file.getAbsolutePath2()) && AppSettings.isUseEditor()) {
            Intent intent = new Intent(host.getContext(), DocViewActivity.class);
            intent.putExtra("file", file);
            host.startActivity(intent);
        } else {
            FileOpener.openFile(file, null, host.getActivity());
        }
        RatingHelper.increaseRateAttempts();
    }

    /**
     * Compares by getName, that is by path, not by identity, and removes only the first match. A
     * node that is missing from the list leaves it unchanged.
     */
    private void removeSelected(FileNode path) {
        List<FileNode> items = host.getSelectedItems();
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).getName(), path.getName())) {
                items.remove(i);
                break;
            }
        }
    }

    /**
     * First tries the list's contains, which uses equals. If that fails, it returns true when any
     * selected node has the same getSize value as this one.
     */
    protected boolean isSelected(FileNode node) {
        List<FileNode> items = host.getSelectedItems();
        if (items.contains(node)) {
            return true;
        }
        for (FileNode p : items) {
            if (p.getSize() == node.getSize()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder viewHoder, int position) {
        // An empty payload list makes the call below do a full bind.
        onBindViewHolder(viewHoder, position, new ArrayList<Object>());
    }

    @Override
    public void onBindViewHolder(ItemViewHolder viewHolder, int position, List<Object> payloads) {
        // Stores the adapter position so onLongClick can pass it to startDragSelect.
        viewHolder.getRootView().setTag(R.id.t2, position);
        FileNode favoritePath = getItem(position);
        FileItem file = new LocalFile(favoritePath.getName());
        CheckBox checkBox = (CheckBox) viewHolder.getView(files.fileexplorer.filemanager.R.id.checkbox);
        checkBox.setVisibility(host.isSelectionMode() ? View.VISIBLE : View.GONE);
        checkBox.setTag(favoritePath);
        // Detaching the listener before setChecked stops a recycled row from firing
        // onCheckedChanged and adding or removing items during binding.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(isSelected(favoritePath));
        checkBox.setOnCheckedChangeListener(this);

        viewHolder.getView(R.id.gi).setVisibility(host.isSelectionMode() ? View.GONE : View.VISIBLE);
        View circle = viewHolder.getView(R.id.gk);
        // The circle carries the checkbox as its tag, so onClick toggles the box and the change
        // reaches onCheckedChanged.
        circle.setTag(checkBox);
        circle.setOnClickListener(this);
        viewHolder.getRootView().setTag(files.fileexplorer.filemanager.R.id.checkbox, checkBox);
        // Payload binds come from onCheckedChanged (Boolean.TRUE). They stop here, refreshing only
        // the checkbox and the visibility set above and keeping the current text and thumbnail.
        if (!payloads.isEmpty()) return;

        viewHolder.findTextView(R.id.oo).setText(file.getName());
        // Both views are reset for every full bind, because recycled rows may still show them. The
        // archive branch below makes openSelection visible again when it applies.
        viewHolder.findTextView(R.id.m2).setVisibility(View.GONE);
        viewHolder.findImageView(R.id.wt).setVisibility(View.GONE);
        // Names with a hidden path segment get their icon dimmed to half opacity.
        if (CommonUtils.hasHiddenPathSegment(file.getName())) {
            viewHolder.findImageView(R.id.is).setAlpha(0.5f);
        } else {
            viewHolder.findImageView(R.id.is).setAlpha(1f);
        }

        // A pending thumbnail load from the row's earlier item must not land on a fixed icon.
        Glide.with(host).clear(viewHolder.findImageView(R.id.is));
        // A missing favorite still gets an icon, picked from the node's own isDirectory flag,
        // because the file itself can no longer be checked.
        if (!file.exists()) {
            viewHolder.findTextView(R.id.j7).setText(R.string.nj);
            if (favoritePath.isDirectory()) {
                viewHolder.findImageView(R.id.is).setImageDrawable(ThemeManager.getFolderIcon());
            } else {
                viewHolder.findImageView(R.id.is).setImageResource(R.drawable.ky);
            }
        } else if (file.isDirectory()) {
            viewHolder.findImageView(R.id.is).setImageDrawable(ThemeManager.getFolderIcon());
            // The count is looked up by the node's getSize value. Counts above one use R.string.h
            // and any other count uses R.string.f; for example, 3 gives h and 1 or 0 gives f.
            int itemCount = host.getItemCountById(favoritePath.getSize());
            viewHolder.findTextView(R.id.j7).setText(
                    host.getString(
                            itemCount > 1 ? R.string.h : R.string.f,
                            itemCount
                    )
            );
        } else {
            viewHolder.findTextView(R.id.j7).setText(FileUtil.formatFileSize(file.length()));
            // One cross-fade factory is shared by all thumbnail requests in this bind. Video,
            // audio and image loads crop to fill the view, and APK icons use FitCenter so they are
            // not cropped. All of them get 4 dp rounded corners.
            DrawableCrossFadeFactory requestOptions = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();
            if (FileUtil.isVideo(file.getAbsolutePath2())) {
                Glide.with(host).load(new AppIconModel(file.getAbsolutePath2()))
                        .placeholder(R.drawable.l4)
                        .error(R.drawable.l4)
                        .transform(new CenterCrop(), new RoundedCorners(DimenUtils.dpToPx(MyApplication.requireApp(), 4.0f)))
                        .transition(DrawableTransitionOptions.withCrossFade(requestOptions))
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(viewHolder.findImageView(R.id.is));
            } else if (FileUtil.isAudio(file.getAbsolutePath2())) {
                Glide.with(host).load(new ApkIconModel(file.getAbsolutePath2()))
                        .placeholder(R.drawable.iz)
                        .transform(new CenterCrop(), new RoundedCorners(DimenUtils.dpToPx(MyApplication.requireApp(), 4.0f)))
                        .transition(DrawableTransitionOptions.withCrossFade(requestOptions))
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(viewHolder.findImageView(R.id.is));
            } else if (FileUtil.isImage(file.getAbsolutePath2())) {
                Glide.with(host).load(file.getAbsolutePath2())
                        .placeholder(R.drawable.iq)
                        .transform(new CenterCrop(), new RoundedCorners(DimenUtils.dpToPx(MyApplication.requireApp(), 4.0f)))
                        .transition(DrawableTransitionOptions.withCrossFade(requestOptions))
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(viewHolder.findImageView(R.id.is));
            } else if (FileUtil.isArchive(file.getAbsolutePath2())) {
                viewHolder.findImageView(R.id.is).setImageResource(R.drawable.hj);
                // The extra openSelection button is offered only for compressed files outside the
                // recycle bin, and it is hidden in selection mode. Its FileNode tag sends a click
                // on it through onClick into openFile, where its view id selects the
                // direct-extract route.
                if (FileUtil.isCompressedFile(file.getAbsolutePath2()) && !file.getAbsolutePath2().startsWith(FileUtil.getRecycleBinDir().getAbsolutePath())) {
                    ImageView openSelection = viewHolder.findImageView(R.id.wt);
                    openSelection.setImageResource(R.drawable.n0);
                    if (!host.isSelectionMode()) {
                        openSelection.setVisibility(View.VISIBLE);
                        openSelection.setTag(favoritePath);
                        openSelection.setOnClickListener(this);
                    } else {
                        openSelection.setVisibility(View.GONE);
                    }
                }
            } else if (FileUtil.isApk(file.getAbsolutePath2())) {
                Glide.with(host).load(new ApkThumbnailModel(file.getAbsolutePath2()))
                        .placeholder(R.drawable.hb)
                        .transform(new FitCenter(), new RoundedCorners(DimenUtils.dpToPx(MyApplication.requireApp(), 4.0f)))
                        .transition(DrawableTransitionOptions.withCrossFade(requestOptions))
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(viewHolder.findImageView(R.id.is));
            } else {
                viewHolder.findImageView(R.id.is).setImageResource(FileUtil.getIconResForItem(file));
            }
        }
        // The row's plain tag is what onClick and onLongClick check for. A payload bind returns
        // before this line, so the row keeps the tag from its last full bind.
        viewHolder.getRootView().setTag(favoritePath);
        View editview = viewHolder.getView(R.id.kg);
        // Setting the circle to INVISIBLE instead of GONE keeps the row layout steady while the
        // edit view is shown.
        if (editMode) {
            editview.setVisibility(View.VISIBLE);
            circle.setVisibility(View.INVISIBLE);
            viewHolder.getRootView().setOnLongClickListener(null);
            viewHolder.getRootView().setOnClickListener(null);
        } else {
            editview.setVisibility(View.GONE);
            circle.setVisibility(View.VISIBLE);
            viewHolder.getRootView().setOnClickListener(this);
            viewHolder.getRootView().setOnLongClickListener(this);
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new ItemViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.ew, viewGroup, false));
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
        // Checking a box outside selection mode first starts selection mode with no preset item,
        // then adds this item below.
        if (isChecked && !host.isSelectionMode()) {
            Analytics.trackEvent("Myfavorite", "CircleClick");
            host.startSelectionMode(null);
        }
        FileNode fav = (FileNode) view.getTag();
        if (isChecked) {
            host.getSelectedItems().add(fav);
        } else {
            removeSelected(fav);
        }
        // indexOf relies on the tag being the same FileNode held by the adapter. The Boolean.TRUE
        // payload triggers the partial rebind path.
        notifyItemChanged(getItems().indexOf(fav), Boolean.TRUE);
        host.updateSelectionCount(host.getSelectedItems().size(), null);
    }

    @Override
    public void onClick(View view) {
        Object tag = view.getTag();
        // A CheckBox tag comes from the circle. Toggling it goes through onCheckedChanged, not
        // through the open logic.
        if (tag instanceof CheckBox) {
            ((CheckBox) tag).toggle();
        } else if (tag instanceof FileNode) {
            if (host.isSelectionMode()) {
                Object boxObject = view.getTag(files.fileexplorer.filemanager.R.id.checkbox);
                if (boxObject instanceof CheckBox) {
                    ((CheckBox) boxObject).toggle();
                }
            } else {
                FileNode favoritePath = (FileNode) view.getTag();
                // A nonzero level opens SortedActivity with the name as mediaPath and the level as
                // type. A level of zero falls back to folder browsing or to openFile.
                if (favoritePath.getLevel() != 0) {
                    Intent intent = new Intent(view.getContext(), SortedActivity.class);
                    intent.putExtra("mediaPath", favoritePath.getName());
                    intent.putExtra("type", favoritePath.getLevel());
                    view.getContext().startActivity(intent);
                } else if (favoritePath.isDirectory()) {
                    Analytics.trackEvent("Myfavorite", "FolderOpenClick");
                    view.getContext().startActivity(
                            new Intent(view.getContext(), FileExploreActivity.class).putExtra("path", favoritePath.getName()));
                } else {
                    LocalFile file = new LocalFile(favoritePath.getName());
                    openFile(file, view);
                }
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // A long press outside selection mode starts it with this node. Inside selection mode it
        // toggles the row's checkbox.
        Object tag = view.getTag();
        if (tag instanceof FileNode) {
            if (!host.isSelectionMode()) {
                host.startSelectionMode((FileNode) tag);
                Analytics.trackEvent("Myfavorite", "Longpress");
            } else {
                Object boxObject = view.getTag(files.fileexplorer.filemanager.R.id.checkbox);
                if (boxObject instanceof CheckBox) {
                    ((CheckBox) boxObject).toggle();
                }
            }
        }
        // Drag-select starts from the position stored at bind time. This happens on every long
        // press on a bound row, whatever the tag check above decided.
        Object position = view.getTag(R.id.t2);
        if (position instanceof Integer) {
            host.startDragSelect(Integer.parseInt(position.toString()));
        }
        // Returning true consumes the long press, so the row does not also get a click.
        return true;
    }
}
