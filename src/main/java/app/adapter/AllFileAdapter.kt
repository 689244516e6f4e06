/*
 * Shows a directory's entries as list rows with size, share of the directory, path and favourite
 * markers, and turns taps, long presses and checkbox changes into selection or open calls on the
 * owning fragment. Binding takes one of two paths: when the fragment's current path is "/", each
 * row shows a storage volume through bindRootItem; otherwise the full row is built and Glide loads
 * a thumbnail chosen by file kind. Selection is kept in the inherited selectedItems and compared
 * by the item's name. A checkbox change refreshes its row with payload 101, so only the checkbox
 * part is rebound. Opening runs in a coroutine on the fragment, resolves entries to FileItem
 * objects first and, for media, gathers the same-kind siblings so the viewer can page through
 * them.
 */
package app.adapter

import android.content.Intent
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.ProgressBar
import analytics2.Analytics
import analytics2.NewUserFlow
import app.archive.ArchiveEntry
import app.cache.ImageCache
import audiomodel.ApkIconModel
import app.db.FavoriteDb
import app.dialog.ZipHelper
import apkthumb.ApkThumbnailModel
import app.model.FileItem
import app.model.LocalFile
import app.model.UriDocumentFile
import videomodel.AppIconModel
import app.storage.FileItem as FileEntry
import app.storage.MediaItem
import com.bumptech.glide.load.resource.bitmap.CenterCrop as ThumbnailTransition
import app.util.AppSettings
import app.util.CommonUtils
import app.util.DimenUtils
import app.util.FileOpener
import app.util.FileUtil
import app.util.IntentLauncher
import app.util.RatingHelper
import app.util.ThemeManager
import files.fileexplorer.filemanager.R
import filemanger.manager.iostudio.manager.ChoosePathActivity
import filemanger.manager.iostudio.manager.MyApplication
import filemanger.manager.iostudio.manager.func.doc.DocViewActivity
import fragment.AllFileFragment
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.bumptech.glide.Glide
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import java.io.File
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

/**
 * One instance is the checkbox, click and long-click listener for every bound row, so each handler
 * works out what was hit from the tag stored on the view.
 */
class AllFileAdapter(private val fragment: AllFileFragment) : BaseListAdapter<MediaItem>() , CompoundButton.OnCheckedChangeListener, View.OnLongClickListener, View.OnClickListener{
    fun getFragment(): AllFileFragment {
        return fragment
    }

    /**
     * Ticking a box while select mode is off first starts selection with no initial item, so a
     * tick can enter select mode. Unticking removes every selected entry with the same name, not
     * just this instance. The row is then refreshed with payload 101, and the fragment receives
     * the new selection and count.
     */
    override fun onCheckedChanged(compoundButton: CompoundButton?, z: Boolean) {
        val mediaItem = compoundButton?.tag as MediaItem
        if (z && !this.fragment.isSelectMode()) {
            this.fragment.startSelection(null)
            Analytics.trackEvent("AllFiles", "CircleClick")
        }
        if (z) {
            selectedItems.add(mediaItem)
        } else {
            removeSelected(mediaItem)
        }
        notifyItemChanged(items.indexOf(mediaItem), 101)
        this.fragment.sendSelectionToActivity()
        this.fragment.updateSelectionCount(selectedItems.size)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ItemViewHolder {
        // list item layout
        return ItemViewHolder(LayoutInflater.from(viewGroup.context).inflate(2131427490, viewGroup, false))
    }

    /**
     * Returns early when the fragment's isAlive reports false. Otherwise it clears the icon's
     * Glide request, so a recycled row can't show a late thumbnail from its previous item.
     */
    override fun onViewRecycled(itemViewHolder: ItemViewHolder) {
        if (!this.fragment.isAlive()) {
            return
        }
        val imgIcon: ImageView? = itemViewHolder.findImageView(R.id.`is`)
        if (imgIcon != null) {
            Glide.with(this.fragment).clear(imgIcon)
        }

        super.onViewRecycled(itemViewHolder)
    }

    /**
     * An empty payload list means a full bind in the overload below.
     */
    override fun onBindViewHolder(itemViewHolder: ItemViewHolder, i: Int) {
        onBindViewHolder(itemViewHolder, i, ArrayList())
    }

    override fun onBindViewHolder(itemViewHolder: ItemViewHolder, i: Int, list: List<Any?>) {
        // The position is stored under the m2 tag so onLongClick can scroll back to this row.
        itemViewHolder.rootView.setTag(R.id.m2, i)
        val item = getItem(i)
        // In the root listing, rows are volumes and skip all checkbox and thumbnail handling.
        if ("/" == this.fragment.currentPath) {
            bindRootItem(itemViewHolder, item)
            return
        }
        val checkBox = itemViewHolder.getView(files.fileexplorer.filemanager.R.id.checkbox) as CheckBox
        checkBox.visibility = if (this.fragment.isSelectMode()) View.VISIBLE else View.GONE
        checkBox.tag = item
        // The listener is removed before the checked state is restored, so rebinding a recycled
        // box doesn't fire onCheckedChanged and change the selection.
        checkBox.setOnCheckedChangeListener(null as CompoundButton.OnCheckedChangeListener?)
        checkBox.isChecked = isSelected(item)
        checkBox.setOnCheckedChangeListener(this)
        itemViewHolder.getView<View>(R.id.gi).visibility = if (this.fragment.isSelectMode()) View.GONE else View.VISIBLE
        val view = itemViewHolder.getView<View>(R.id.gk)
        view.tag = checkBox
        view.setOnClickListener(this)
        // The row keeps its checkbox under a keyed tag so that, in select mode, a tap or long
        // press on the row can toggle it.
        itemViewHolder.rootView.setTag(files.fileexplorer.filemanager.R.id.checkbox, checkBox)
        // A non-empty payload, such as 101 from onCheckedChanged, needs only the checkbox and
        // visibility updates above, so the text, image and bar work below is skipped.
        if (list.isNotEmpty()) {
            return
        }
        // The d8 badge is reset to hidden on every full bind because rows are recycled. Only the
        // folder branch below may show it again.
        itemViewHolder.getView<View>(R.id.d8).visibility = View.GONE
        // The item's id serves as its byte size for the size text and for both percentage bars.
        val size = item.id
        itemViewHolder.findTextView(R.id.m2).text = FileUtil.formatFileSize(size)
        // Paths with a hidden segment get a half-transparent icon. The else branch restores full
        // opacity for recycled rows.
        if (CommonUtils.hasHiddenPathSegment(item.path)) {
            itemViewHolder.findImageView(R.id.`is`).alpha = 0.5f
        } else {
            itemViewHolder.findImageView(R.id.`is`).alpha = 1.0f
        }
        // isHidden() picks the folder branch here (folder icon, optional badge and child count),
        // and onClick uses the same check to route to openDirectory.
        if (item.isHidden()) {
            itemViewHolder.findImageView(R.id.`is`).setImageDrawable(ThemeManager.getFolderIcon())
            // A known icon resource wins, and -1 means there is none. The code then tries a
            // storage label, whose badge loads through ApkThumbnailModel, or on error from
            // "<label>.png" in the app cache directory.
            val iconRes = FileExploreAdapter.getFolderIconResource(item.name)
            if (iconRes != -1) {
                itemViewHolder.getView<View>(R.id.d8).visibility = View.VISIBLE
                itemViewHolder.findImageView(R.id.d8).setImageResource(iconRes)
            } else {
                val iconName = FileExploreAdapter.getStorageLabel(item.name)
                if (!TextUtils.isEmpty(iconName)) {
                    itemViewHolder.getView<View>(R.id.d8).visibility = View.VISIBLE
                    Glide.with(this.fragment)
                        .load(ApkThumbnailModel(iconName))
                        .transform(FitCenter(), RoundedCorners(DimenUtils.dpToPx(MyApplication.getInstance(), 4.0f)))
                        .error(Glide.with(this.fragment).load(File(FileUtil.getAppCacheDir(), "$iconName.png")).transform(ThumbnailTransition()))
                        .skipMemoryCache(false).into(itemViewHolder.findImageView(R.id.d8))
                }
            }
            val count = item.count
            // The plural string is used only when count is above 1, so 0 and 1 both use
            // R.string.f.
            itemViewHolder.findTextView(R.id.jw).text = this.fragment.getString(if (count > 1) R.string.h else R.string.f, count)
        } else {
            // Files clear the count text, which a recycled folder row may still hold.
            itemViewHolder.findTextView(R.id.jw).text = ""
            val crossFadeFactory = DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()
            // Checks run in the order video, audio, image, APK, then a static icon by name. Video
            // and audio load wrapper models, images load the path string directly, and APKs use
            // FitCenter so the icon is not cropped.
            if (FileUtil.isVideo(item.name)) {
                Glide.with(this.fragment)
                    .load(AppIconModel(item.name))
                    .placeholder(R.drawable.l4).error(R.drawable.l4)
                    .transform(CenterCrop(), RoundedCorners(DimenUtils.dpToPx(this.fragment.getActivity(), 4.0f)))
                    .transition(DrawableTransitionOptions.withCrossFade(crossFadeFactory)).skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL).into(itemViewHolder.findImageView(R.id.`is`))
            } else if (FileUtil.isAudio(item.name)) {
                Glide.with(this.fragment)
                    .load(ApkIconModel(item.name))
                    .placeholder(R.drawable.iz)
                    .transform(CenterCrop(), RoundedCorners(DimenUtils.dpToPx(this.fragment.getActivity(), 4.0f)))
                    .transition(DrawableTransitionOptions.withCrossFade(crossFadeFactory)).skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL).into(itemViewHolder.findImageView(R.id.`is`))
            } else if (FileUtil.isImage(item.name)) {
                Glide.with(this.fragment)
                    .load(item.name)
                    .placeholder(R.drawable.iq)
                    .transform(CenterCrop(), RoundedCorners(DimenUtils.dpToPx(this.fragment.getActivity(), 4.0f)))
                    .transition(DrawableTransitionOptions.withCrossFade(crossFadeFactory)).skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL).into(itemViewHolder.findImageView(R.id.`is`))
            } else if (FileUtil.isApk(item.name)) {
                Glide.with(this.fragment)
                    .load(ApkThumbnailModel(item.name))
                    .placeholder(R.drawable.hb).transform(FitCenter(), RoundedCorners(DimenUtils.dpToPx(this.fragment.getActivity(), 4.0f)))
                    .transition(DrawableTransitionOptions.withCrossFade(crossFadeFactory)).skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL).into(itemViewHolder.findImageView(R.id.`is`))
            } else {
                itemViewHolder.findImageView(R.id.`is`).setImageResource(FileUtil.getFileIconRes(item.name))
            }
        }
        // This is the share of the whole directory. With size 250 and getDirSize() 1000, size2 is
        // 25.0, the text shows "25.00%" and the bar shows 25. toInt truncates, so 0.9% gives
        // progress 0.
        val size2 = size * 100.0f / this.fragment.getDirSize()
        itemViewHolder.findTextView(R.id.ve).text = String.format("%.2f%%", size2)
        (itemViewHolder.getView(R.id.wj) as ProgressBar).apply { visibility = View.VISIBLE }.setProgress(size2.toInt())
        // The second bar uses the same size against childrenSize instead of the directory size.
        val size3 = size * 100.0f / this.fragment.childrenSize
        (itemViewHolder.getView(R.id.wg) as ProgressBar).apply { visibility = View.VISIBLE }.setProgress(size3.toInt())
        itemViewHolder.findTextView(R.id.oo).text = item.path
        // An entry counts as a favourite when its cached favourite time, looked up by name with 0
        // as the default, is positive. Both markers follow that one flag.
        val findCachedFavorTime = FavoriteDb.getInstance().findCachedFavorTime(item.name, 0) > 0
        itemViewHolder.getView<View>(R.id.a18).visibility = if (findCachedFavorTime) View.VISIBLE else View.GONE
        itemViewHolder.getView<View>(R.id.lo).visibility = if (findCachedFavorTime) View.VISIBLE else View.GONE
        // The plain tag holds the item, and onClick and onLongClick check for a MediaItem there.
        itemViewHolder.rootView.tag = item
        itemViewHolder.rootView.setOnLongClickListener(this)
        itemViewHolder.rootView.setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        val tag = view?.tag
        if (tag is MediaItem) {
            if (fragment.isSelectMode()) {
                val tag2 = view?.getTag(files.fileexplorer.filemanager.R.id.checkbox)
                if (tag2 is CheckBox) {
                    tag2.toggle()
                }
                return
            }
            val mediaItem = tag
            if (mediaItem.isHidden()) {
                if (fragment.canOpenDirectory()) {
                    if (mediaItem.name.startsWith("content://")) {
                        fragment.openDirectory(fragment.currentPath + "/" + mediaItem.path)
                    } else {
                        fragment.openDirectory(mediaItem.name)
                    }
                }
            } else {
                openFile(mediaItem)
            }
        } else if (tag is CheckBox) {
            tag.toggle()
        }
    }

    /**
     * Outside select mode, a long press starts selection with this item. Inside it, the press
     * toggles the row's checkbox. In both cases the list scrolls to the position saved in bind,
     * and returning true consumes the event so no click follows.
     */
    override fun onLongClick(view: View?): Boolean {
        if (!fragment.isSelectMode()) {
            val mediaItem = view?.tag as MediaItem
            fragment.startSelection(mediaItem)
            Analytics.trackEvent("AllFiles", "Longpress")
        } else {
            val tag = view?.getTag(files.fileexplorer.filemanager.R.id.checkbox)
            if (tag is CheckBox) {
                tag.toggle()
            }
        }
        val obj1 = view?.getTag(R.id.m2)
        if (obj1 is Int) {
            fragment.scrollTo(obj1)
        }
        return true
    }

    /**
     * The rootItems entry whose path equals the item's name supplies the label and the icon (SD
     * card or not). The percentage compares the item's id against sizeCache for that path. The gk
     * view is hidden, and only a click listener is set, so volumes can't start selection by long
     * press.
     */
    private fun bindRootItem(viewHolder: ItemViewHolder, mediaItem: MediaItem?) {
        viewHolder.getView<View>(R.id.gk).visibility = View.GONE
        val list = fragment.rootItems
        if (list != null) {
            for (diskInfo in list) {
                if (diskInfo.path == mediaItem?.name) {
                    viewHolder.findTextView(R.id.oo).text = diskInfo.name
                    val count = mediaItem?.count ?: 0
                    viewHolder.findTextView(R.id.jw).text = fragment.getString(if (count > 1) R.string.h else R.string.f, count)
                    val size = mediaItem?.id ?: 0L
                    viewHolder.findTextView(R.id.m2).setText(FileUtil.formatFileSize(size))
                    viewHolder.findImageView(R.id.`is`).setImageResource(if (diskInfo.isSdCard) R.drawable.jn else R.drawable.`is`)
                    val percent = (size * 100.0f / (fragment.sizeCache[diskInfo.path]?: 0L ))
                    viewHolder.findTextView(R.id.ve).setText(String.format("%.2f%%", percent))
                    (viewHolder.getView(R.id.wj) as ProgressBar).setProgress(percent.toInt())
                }
            }
        }
        viewHolder.rootView.setTag(mediaItem)
        viewHolder.rootView.setOnClickListener(this)
    }

    /**
     * The equality check is the fast path. The name scan then also counts an item object that
     * isn't equal to the stored one but shares its name.
     */
    private fun isSelected(mediaItem: MediaItem): Boolean {
        if (selectedItems.contains(mediaItem)) {
            return true
        }
        for (item in selectedItems) {
            if (TextUtils.equals(item?.name, mediaItem.name)) {
                return true
            }
        }
        return false
    }

    /**
     * The work runs in the fragment's coroutine scope because getFileWithPath may switch to the IO
     * dispatcher. The current items are copied first and the siblings are taken from that copy.
     */
    private fun openFile(m: MediaItem) {
        NewUserFlow.trackNewUserFlow("Operate/Open")
        fragment.launch {

            // The tapped entry's absolutePath is compared with each sibling's name to find where
            // the viewer should start.
            val fileItem = getFileWithPath(m)
            Analytics.trackEvent("AllFiles", "OpenFileClick")
            val items = this@AllFileAdapter.items.toMutableList()
            if (FileUtil.isApk(m.name)) {
                fragment.apkOpener.installApk(m.name)
            } else if (FileUtil.isVideo(m.name)) {
                val videos = ArrayList<FileItem>()
                // index counts only videos. For items [a.mp4, b.txt, c.mp4], tapping c.mp4 gives
                // index 1.
                var index = 0
                items.forEach { item ->
                    if (FileUtil.isVideo(item.name)) {
                        if (item.name == fileItem.absolutePath) {
                            index = videos.size
                        }
                        videos.add(getFileWithPath(item))
                    }
                }
                FileOpener.openFileAtIndex(videos, index, fragment.getActivity())
            } else if (FileUtil.isAudio(m.name)) {
                val audios = ArrayList<FileEntry>()
                // If no sibling's name matches the resolved path, target stays null and nothing
                // opens.
                var target: FileEntry? = null
                items.forEach { item ->
                    if (FileUtil.isAudio(item.name)) {
                        val f = getFileWithPath(item)
                        val ff = FileEntry(f)
                        if (item.name == fileItem.absolutePath) {
                            target = ff
                        }
                        audios.add(ff)
                    }
                }
                target?.let { FileOpener.openMediaWithPlaylist(audios, it, fragment.getActivity()) }
            } else if (FileUtil.isImage(m.name)) {
                val images = ArrayList<FileEntry>()
                var pos = 0
                items.forEach { item ->
                    if (FileUtil.isImage(item.name)) {
                        val f = getFileWithPath(item)
                        val ff = FileEntry(f)
                        // Each image entry gets item.size as its cached last-modified value.
                        ff.setCachedLastModified(item.size)
                        if (item.name == fileItem.absolutePath) {
                            pos = images.size
                        }
                        images.add(ff)
                    }
                }
                // The cache is cleared before filling, so the image viewer sees only this
                // directory's images.
                ImageCache.clear()
                ImageCache.put(images)
                FileOpener.openImage(fileItem, fragment.getActivity(), pos)
            } else if (FileUtil.isArchive(fileItem.absolutePath) &&
                !fileItem.absolutePath.startsWith(FileUtil.getRecycleBinDir().absolutePath)
            ) {
                // This branch covers archives outside the recycle bin. When the dialog for
                // choosing how to open them is shown, the coroutine stops here and the rating
                // count is not increased.
                if (ZipHelper.showOpenMethodDialogIfNeeded(fragment.getContext())) {
                    return@launch
                }
                // The settings pick the route: extract through ZipHelper and ChoosePathActivity,
                // browse inside the archive, or hand off to FileOpener. The last FileOpener
                // argument is true only for names that are not compressed files.
                if (FileUtil.isCompressedFile(fileItem.absolutePath) && !AppSettings.isOpenWithZipViewer() && AppSettings.isUseZip()) {
                    fragment.menuHelper?.let {
                        NewUserFlow.trackNewUserFlow("Operate/Open/success")
                        openFileFormat(it, m)
                    }
                } else if (FileUtil.isCompressedFile(fileItem.absolutePath) && AppSettings.isOpenWithZipViewer() && AppSettings.isUseZipViewer()) {
                    val intent = Intent("files.fileexplorer.filemanager.action.file_explore")
                    // The archive path is built from the resolved FileItem with both extra
                    // arguments null.
                    intent.putExtra("path", ArchiveEntry.factory.buildArchivePath(fileItem, null, null))
                    fragment.startActivity(intent)
                } else {
                    FileOpener.openFile(fileItem, FileUtil.getMimeType(m.name), fragment.getActivity(), !FileUtil.isCompressedFile(m.name))
                }
            } else if (FileUtil.isTextFile(fileItem.absolutePath) && AppSettings.isUseEditor()) {
                // Text files open in DocViewActivity only while the editor setting is on.
                // Otherwise they fall through to the generic opener.
                val intent2 = Intent(fragment.getContext(), DocViewActivity::class.java)
                intent2.putExtra("file", fileItem)
                fragment.startActivity(intent2)
            } else {
                FileOpener.openFile(fileItem, null, fragment.getActivity())
            }
            // Every open path that completes bumps the rating attempt counter, including when the
            // audio branch finds no target.
            RatingHelper.increaseRateAttempts()
        }
    }

    private suspend fun getFileWithPath(path: MediaItem): FileItem = if (path.name.startsWith("content://")) {
            withContext(kotlinx.coroutines.Dispatchers.IO) {
                UriDocumentFile(path.name).setDisplayName(path.path)
            }
        } else if (FileUtil.isRestrictedAndroidDir(path.name)) {
            withContext(kotlinx.coroutines.Dispatchers.IO) {
                UriDocumentFile(FileUtil.getDocumentUri(path.name)).setDisplayName(path.path)
            }
        } else {
            LocalFile(path.name)
        }

    private fun removeSelected(mediaItem: MediaItem) {
        // Matching by name removes every selected entry for the same path, even duplicates from
        // separate item instances.
        selectedItems.removeAll { item -> isSamePath(mediaItem, item) }
    }

    private fun isSamePath(mediaItem: MediaItem, mediaItem2: MediaItem): Boolean {
        return mediaItem2.name == mediaItem.name
    }

    /**
     * The archive path is stored on the fragment's ZipHelper before ChoosePathActivity starts. The
     * activity gets code 4 and a one-element list holding that path.
     */
    private fun openFileFormat(zipHelper: ZipHelper, m: MediaItem) {
        zipHelper.zipPath = m.name
        Analytics.trackEvent("OpenFileFormat", com.blankj.utilcode.util.FileUtils.getFileExtension(m.name))
        val arrayList = java.util.ArrayList<String?>()
        arrayList.add(m.name)
        fragment.startActivity(IntentLauncher.createInAppIntent(fragment.getContext(), ChoosePathActivity::class.java).putExtra("code", 4).putStringArrayListExtra("list", arrayList))
    }


}
