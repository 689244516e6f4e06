/*
 * Binds a flat list of FileItem rows for a LargeFileFragment, showing name, path, size and a
 * thumbnail or icon that depends on the file type, and handles taps, long presses and checkbox
 * changes. Each row carries its data in view tags. The root view holds the item in its plain tag,
 * its position under R.id.name and its checkbox under R.id.checkbox, and the checkbox holds the
 * item, so the handlers get everything from the clicked view. Outside selection mode a tap goes to
 * openFile, which picks an opener by file type and settings. In selection mode taps and long
 * presses toggle the checkbox, whose listener updates the selection and reports the new count to
 * the host.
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

import analytics2.Analytics;
import analytics2.NewUserFlow;

import app.archive.ArchiveEntry;
import app.dialog.ZipHelper;
import app.model.FileItem;
import app.util.AppSettings;
import app.util.DimenUtils;
import app.util.FileOpener;
import app.util.FileUtil;
import app.util.IntentLauncher;
import app.util.RatingHelper;

import apkthumb.ApkThumbnailModel;
import audiomodel.ApkIconModel;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.blankj.utilcode.util.FileUtils;
import com.bumptech.glide.Glide;
import files.fileexplorer.filemanager.R;
import filemanger.manager.iostudio.manager.ChoosePathActivity;
import filemanger.manager.iostudio.manager.SortedActivity;
import filemanger.manager.iostudio.manager.func.doc.DocViewActivity;
import format2.CommonUtils;
import fragment.LargeFileFragment;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import videomodel.AppIconModel;
import app.cache.ImageCache;

import java.util.ArrayList;
import java.util.List;

/**
 * The one instance is the checked-change, click and long-click listener for every bound row, so
 * each handler works out which view fired from the type of that view's tag.
 */
public class FileAdapter extends BaseListAdapter<FileItem> implements CompoundButton.OnCheckedChangeListener,
        View.OnClickListener, View.OnLongClickListener {

    /**
     * The fragment supplies the item list, the selection state, the APK install helper, and the
     * Activity and Context used to start screens; every open and selection call goes through it.
     */
    private final LargeFileFragment host;
    public FileAdapter(LargeFileFragment host) {
        this.host = host;
    }

    /**
     * Only the first matching branch runs, in this order: APK, video, audio, image, the archive
     * flag view, compressed file with each viewer setting, text file with the editor on, then a
     * generic MIME-type open. For example, a tap on a compressed file's flag icon with zip enabled
     * reaches openFormat even when the zip viewer setting is on, because the flag check comes
     * before the setting-based checks.
     */
    private void openFile(FileItem fileItem, View v) {
        NewUserFlow.trackNewUserFlow("Operate/Open");
        if (FileUtil.isApk(fileItem.getAbsolutePath2())) {
            host.getHelper().installApk(fileItem.getAbsolutePath2());
        } else if (FileUtil.isVideo(fileItem.getAbsolutePath2())) {
            // The video opener takes a list and a start index, so the single file is wrapped as a
            // one-element list and opened at index 0.
            ArrayList<FileItem> list = new ArrayList<>();
            list.add(fileItem);
            FileOpener.openFileAtIndex(list, 0, host.getActivity());
        } else if (FileUtil.isAudio(fileItem.getAbsolutePath2())) {
            // The audio opener needs the app.storage.FileItem type, so the item is converted, and
            // null is passed as the first argument.
            FileOpener.openMediaWithPlaylist(null, new app.storage.FileItem(fileItem), host.getActivity());
        } else if (FileUtil.isImage(fileItem.getAbsolutePath2())) {
            // The image is put into ImageCache as a one-item list before opening, and the index 0
            // passed to openImage points at that single entry.
            ArrayList<app.storage.FileItem> list = new ArrayList<>();
            list.add(new app.storage.FileItem(fileItem));
            ImageCache.put(list);
            FileOpener.openImage(fileItem, host.getActivity(), 0);
        } else if (v.getId() == R.id.zip_open_flag && AppSettings.isUseZip()) {
            NewUserFlow.trackNewUserFlow("Operate/Open/success");
            openFormat(fileItem);
        } else if (FileUtil.isCompressedFile(fileItem.getAbsolutePath2()) && !AppSettings.isOpenWithZipViewer()
                && AppSettings.isUseZip()) {
            // When the helper reports that it showed the open-method dialog, the method returns
            // here, so nothing opens and the rating counter at the end is not increased.
            if (ZipHelper.showOpenMethodDialogIfNeeded(host.getContext())) {
                return;
            }
            NewUserFlow.trackNewUserFlow("Operate/Open/success");
            openFormat(fileItem);
        } else if (FileUtil.isCompressedFile(fileItem.getAbsolutePath2()) && AppSettings.isOpenWithZipViewer()
                && AppSettings.isUseZipViewer()) {
            if (ZipHelper.showOpenMethodDialogIfNeeded(host.getContext())) {
                return;
            }

            // The archive browser is started by action string, and the archive path built from the
            // item with two null arguments goes in the "path" extra.
            Intent intent = new Intent("files.fileexplorer.filemanager.action.file_explore");
            intent.putExtra("path", ArchiveEntry.factory.buildArchivePath(fileItem, null, null));
            host.startActivity(intent);
        } else if (FileUtil.isApk(fileItem.getAbsolutePath2())) {
            host.getHelper().installApk(fileItem.getAbsolutePath2());
        } else if (FileUtil.isTextFile(fileItem.getAbsolutePath2()) && AppSettings.isUseEditor()) {
            // Text files open in DocViewActivity only when the editor setting is on. Otherwise
            // they fall through to the generic MIME-based open.
            Intent intent = new Intent(host.getContext(), DocViewActivity.class);
            intent.putExtra("file", fileItem);
            host.startActivity(intent);
        } else {
            FileOpener.openFile(fileItem, FileUtil.getMimeType(fileItem.getAbsolutePath2()), host.getActivity());
        }
        // Increases the rating-prompt counter after every open that reaches this point. The two
        // dialog returns above skip it.
        RatingHelper.increaseRateAttempts();
    }

    /**
     * Removes only the first entry of the host's item list whose absolute path equals the given
     * item's path. Later duplicates stay, and an item with no match leaves the list unchanged.
     * Matching by path lets a different FileItem object for the same file still be removed.
     */
    private void removeByPath(FileItem data) {
        List<FileItem> items = host.getItems();
        for (int i2 = 0; i2 < items.size(); i2++) {
            if (TextUtils.equals(items.get(i2).getAbsolutePath2(), data.getAbsolutePath2())) {
                items.remove(i2);
                return;
            }
        }
    }

    /**
     * Tries equals-based contains first, then falls back to comparing absolute paths, so a
     * separate FileItem object for the same path still counts as selected. An empty list gives
     * false.
     */
    protected boolean isSelected(FileItem data) {
        List<FileItem> items = host.getItems();
        if (items.contains(data)) {
            return true;
        }

        for (FileItem item : items) {
            if (TextUtils.equals(item.getAbsolutePath2(), data.getAbsolutePath2())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // The position goes under a keyed tag, separate from the plain tag that later holds the
        // item, so onLongClick can pass it to host.selectFrom.
        holder.getRootView().setTag(R.id.name, position);

        FileItem item = getItem(position);
        holder.findTextView(R.id.name).setText(item.getName());
        holder.findTextView(R.id.date).setText(item.getAbsolutePath2());
        holder.findTextView(R.id.size).setText(CommonUtils.formatFileSize(item.length()));
        // Rows are recycled, so the archive flag is hidden first. Only the compressed-file branch
        // below shows it again, which keeps a reused row from showing a flag left over from an
        // earlier archive item.
        holder.getView(R.id.zip_open_flag).setVisibility(View.GONE);


        // A new cross-fade factory is built on each bind and shared by all the Glide branches
        // below, so the loaded thumbnail fades in over the placeholder.
        final DrawableCrossFadeFactory requestOptions = new DrawableCrossFadeFactory.Builder()
                .setCrossFadeEnabled(true)
                .build();

        // A pending thumbnail load from the row's earlier item must not land on a fixed icon.
        Glide.with(host).clear(holder.findImageView(R.id.iv));
        // The first matching type picks the thumbnail source. Video, audio and APK load a model
        // object built from the path, and images load the path directly. All four use center-crop
        // with 4dp rounded corners and cache both the source and the transformed result on disk.
        if (FileUtil.isVideo(item.getAbsolutePath2())) {
            Glide.with(host)
                    .load(new AppIconModel(item.getPath()))
                    .placeholder(R.drawable.l4)
                    .transform(new CenterCrop(), new RoundedCorners(DimenUtils.toPx(host.getActivity(), 4.0f)))
                    .transition(DrawableTransitionOptions.withCrossFade(requestOptions))
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.findImageView(R.id.iv));
        } else if (FileUtil.isAudio(item.getAbsolutePath2())) {
            Glide.with(host)
                    .load(new ApkIconModel(item.getAbsolutePath2()))
                    .placeholder(R.drawable.iz)
                    .transform(new CenterCrop(), new RoundedCorners(DimenUtils.toPx(host.getActivity(), 4.0f)))
                    .transition(DrawableTransitionOptions.withCrossFade(requestOptions))
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.findImageView(R.id.iv));
        } else if (FileUtil.isImage(item.getAbsolutePath2())) {
            Glide.with(host)
                    .load(item.getPath())
                    .placeholder(R.drawable.iq)
                    .transform(new CenterCrop(), new RoundedCorners(DimenUtils.toPx(host.getActivity(), 4.0f)))
                    .transition(DrawableTransitionOptions.withCrossFade(requestOptions))
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.findImageView(R.id.iv));
        } else if (FileUtil.isArchive(item.getAbsolutePath2())) {
            //更改压缩包logo
            holder.findImageView(R.id.iv).setImageResource(R.drawable.hj);
            // Among archives, only compressed files get the open flag. Outside selection mode it
            // is shown, tagged with the item and wired to onClick, which routes it to openFile's
            // flag branch. While selecting it stays hidden.
            if (FileUtil.isCompressedFile(item.getAbsolutePath2())) {
                ImageView imageView = holder.findImageView(R.id.zip_open_flag);
                imageView.setImageResource(R.drawable.n0);
                if (!host.isSelecting()) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setTag(item);
                    imageView.setOnClickListener(this);
                } else {
                    imageView.setVisibility(View.GONE);
                }
            }

        } else if (FileUtil.isApk(item.getAbsolutePath2())) {
            Glide.with(host)
                    .load(new ApkThumbnailModel(item.getAbsolutePath2()))
                    .placeholder(R.drawable.hb)
                    .transform(new CenterCrop(), new RoundedCorners(DimenUtils.toPx(host.getActivity(), 4.0f)))
                    .transition(DrawableTransitionOptions.withCrossFade(requestOptions))
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.findImageView(R.id.iv));
        } else {
            // All other types get a static icon chosen for the item, with no Glide load.
            holder.findImageView(R.id.iv).setImageResource(FileUtil.getIconResForItem(item));
        }


        // The listener is detached before setChecked so that restoring the bound state does not
        // fire onCheckedChanged and change the selection. It is reattached afterwards for user
        // taps.
        CheckBox checkBox = (CheckBox) holder.getView(R.id.checkbox);
        checkBox.setTag(item);
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(isSelected(item));
        checkBox.setOnCheckedChangeListener(this);
        // The checkbox and the item_selected_flag view are always shown in opposite states: the
        // checkbox while selecting, the flag otherwise.
        checkBox.setVisibility(host.isSelecting() ? View.VISIBLE : View.GONE);
        holder.getView(R.id.item_selected_flag).setVisibility(host.isSelecting() ? View.GONE : View.VISIBLE);
        View checkboxWrap = holder.getView(R.id.check_wrap);

        // The wrap's tag is the checkbox itself, so a tap on the wrap takes onClick's CheckBox
        // branch and toggles it.
        checkboxWrap.setTag(checkBox);
        checkboxWrap.setOnClickListener(this);
        // onClick and onLongClick read the item from the root's plain tag and the checkbox from
        // its R.id.checkbox tag.
        holder.getRootView().setTag(item);
        holder.getRootView().setTag(R.id.checkbox, checkBox);
        holder.getRootView().setOnClickListener(this);
        holder.getRootView().setOnLongClickListener(this);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ev, parent, false));
    }

    /**
     * Does something only when the hosting Activity is a SortedActivity whose ZipHelper is not
     * null. Otherwise it returns without opening. It stores the archive path on the helper, logs
     * the file's extension, then starts ChoosePathActivity with code 4 and a one-element path
     * list.
     */
    public void openFormat(FileItem fileItem) {
        ZipHelper zipHelper = null;
        if (this.host.getActivity() instanceof SortedActivity) {
            zipHelper = ((SortedActivity) this.host.getActivity()).getZipHelper();
        }

        if (zipHelper==null){
            return;
        }
        zipHelper.setZipPath(fileItem.getAbsolutePath2());
        Analytics.trackEvent("OpenFileFormat", FileUtils.getFileExtension(fileItem.getAbsolutePath2()));

        ArrayList<String> arrayList = new ArrayList<String>();
        arrayList.add(fileItem.getAbsolutePath2());
        host.startActivity(IntentLauncher.createInAppIntent(host.getContext(), ChoosePathActivity.class).putExtra("code", 4).putStringArrayListExtra("list", arrayList));
    }

    /**
     * Checking a box while not in selection mode first switches the host into selection with no
     * initial item. A checked item is appended to selectedItems. An unchecked one is removed by
     * path from the host's item list. The item's row is then rebound, and the host gets the size
     * of selectedItems.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean check) {
        if (check && !host.isSelecting()) {
            host.startSelection(null);
        }

        FileItem data = (FileItem) compoundButton.getTag();
        if (check) {
            selectedItems.add(data);
        } else {
            removeByPath(data);
        }

        notifyItemChanged(getItems().indexOf(data));
        host.onSelectionChanged(selectedItems.size(), null);
    }

    /**
     * Uses the plain tag to decide what to do. A CheckBox tag comes from the checkbox wrap and
     * only toggles it. A FileItem tag comes from the root view or the archive flag: while
     * selecting it toggles the checkbox stored under R.id.checkbox, otherwise it opens the file.
     * Any other tag is ignored.
     */
    @Override
    public void onClick(View v) {

        Object view = v.getTag();
        if (view instanceof CheckBox) {
            ((CheckBox) view).toggle();
            return;
        }

        if (view instanceof FileItem) {
            FileItem fileItem = (FileItem) view;
            if (host.isSelecting()) {
                Object obj = v.getTag(R.id.checkbox);
                if (obj instanceof CheckBox) {
                    ((CheckBox) obj).toggle();
                }
            } else {
                openFile(fileItem, v);
            }
            return;
        }
    }

    /**
     * A long press on a row starts selection with that item, or toggles its checkbox if selection
     * is already on. Then any position stored under R.id.name is passed to host.selectFrom. The
     * method always returns true, so the press is consumed and no click follows it.
     */
    @Override
    public boolean onLongClick(View view) {

        Object obj = view.getTag();
        if (obj instanceof FileItem) {
            if (!host.isSelecting()) {
                host.startSelection((FileItem) obj);
            } else {
                //直接选择
                Object view1 = view.getTag(R.id.checkbox);
                if (view1 instanceof CheckBox) {
                    ((CheckBox) view1).toggle();
                }
            }
        }

        obj = view.getTag(R.id.name);
        if (obj instanceof Integer) {
            int pos = Integer.parseInt(obj.toString());
            host.selectFrom(pos);
        }

        return true;
    }

}
