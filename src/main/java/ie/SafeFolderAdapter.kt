/*
 * Backs the safe-folder file list of a SafeFileFragment: it binds each MediaItem's detail texts
 * and thumbnail, keeps the checkbox selection, and opens tapped files. Selection state lives in
 * the inherited selectedItems and isSelectionMode, and every change is reported back through
 * fragment.startSelection, updateSelectionUi and startDragSelect. A plain tap outside selection
 * mode sends images, videos and audio to their own screens. Each of these gets a list of every
 * same-type item in the adapter, put into ImageCache, PlaylistHolder or PlayerManager before the
 * screen starts, plus the position of the tapped file. Other file types only show a toast.
 */
package ie

import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import app.adapter.CheckBoxAdapter
import app.adapter.ItemViewHolder
import app.util.DateUtils
import app.util.DimenUtils
import app.util.FileOpener
import app.util.FileUtil
import app.util.PrefStore
import app.util.RatingHelper
import analytics2.Analytics
import analytics2.NewUserFlow
import analytics2.ViewConfig
import format2.CommonUtils
import format2.ToastUtils2
import com.blankj.utilcode.util.FileUtils
import com.bumptech.glide.Glide
import com.torsavia.xplayer.activities.PlayerActivity
import filemanger.manager.iostudio.manager.func.safe.folder.SafeFileFragment
import filemanger.manager.iostudio.manager.func.video.audio.AudioPlayActivity
import filemanger.manager.iostudio.manager.func.video.image.ImageActivity
import files.fileexplorer.filemanager.R
import app.storage.FileItem
import app.storage.MediaItem
import app.model.FileItem as BaseFile
import app.model.LocalFile
import videomodel.AppIconModel
import audiomodel.ApkIconModel
import loader.AudioFetchModel
import playlist.PlaylistHolder
import app.cache.ImageCache
import player.PlayerManager
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.bumptech.glide.signature.ObjectKey

class SafeFolderAdapter(private val fragment: SafeFileFragment) : CheckBoxAdapter<MediaItem>() {

    /**
     * The style comes from a safe-folder preference, falling back to the global icon size in
     * ViewConfig when that key is unset.
     */
    override fun getLayoutStyle(): Int = PrefStore.getInt2("view_icon_size_safe_folder", ViewConfig.instance.viewIconSize)

    /**
     * Because of the name fallback, two distinct items with the same name both show as checked
     * once either is selected.
     */
    override fun isChecked(itemData: MediaItem): Boolean {
        val selected = selectedItems
        // Check with equals first
        if (selected.contains(itemData)) return true
        
        // Fallback: match by name
        for (item in selected) {
            if (TextUtils.equals(item.getName(), itemData.getName())) return true
        }
        return false
    }

    /**
     * Returns the item's path, or null when no item is given.
     */
    fun getItemKey(itemData: MediaItem?): String? {
        return itemData?.getPath()
    }

    override fun getTitle(item: MediaItem?): String? = item?.path

    override fun bindDetails(holder: ItemViewHolder, itemData: MediaItem, position: Int) {
        val size = holder.findTextView(R.id.m2)
        size?.let { it.setText(CommonUtils.formatFileSize(itemData.getId())) }
        
        val timestamp = holder.findTextView(R.id.j7)
        timestamp?.let { it.setText(DateUtils.formatTimestamp(itemData.getSize())) }
    }

    /**
     * Type checks run in order (video, then audio, then image), so a name matching several types
     * takes the first branch. The ObjectKey signature built from getSize() gives a new cache entry
     * whenever that value changes.
     */
    override fun loadThumbnail(imageView: ImageView?, itemData: MediaItem?) {
        if (itemData == null || imageView == null) return

        val baseOptions = DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()
        // Four density-independent pixels are converted to device pixels for the rounded-corner
        // transform.
        val radius = DimenUtils.dpToPx(4f)

        if (FileUtil.isVideo(itemData.getName())) {
             Glide.with(fragment).load(AppIconModel(itemData.getName()))
                 .placeholder(R.drawable.l4)
                 .error(R.drawable.l4)
                 .signature(ObjectKey(itemData.getSize()))
                 .transform(CenterCrop(), RoundedCorners(radius))
                 .transition(DrawableTransitionOptions.withCrossFade(baseOptions))
                 .skipMemoryCache(false)
                 .diskCacheStrategy(DiskCacheStrategy.ALL)
                 .into(imageView)
        } else if (FileUtil.isAudio(itemData.getName())) {
             Glide.with(fragment).load(ApkIconModel(itemData.getName()))
                 .placeholder(R.drawable.iz)
                 .signature(ObjectKey(itemData.getSize()))
                 .transform(CenterCrop(), RoundedCorners(radius))
                 .transition(DrawableTransitionOptions.withCrossFade(baseOptions))
                 .skipMemoryCache(false)
                 .diskCacheStrategy(DiskCacheStrategy.ALL)
                 .into(imageView)
        } else if (FileUtil.isImage(itemData.getName())) {
             Glide.with(fragment).load(AudioFetchModel(itemData.getName()))
                 .placeholder(R.drawable.iq)
                 .signature(ObjectKey(itemData.getSize()))
                 .transform(CenterCrop(), RoundedCorners(radius))
                 .transition(DrawableTransitionOptions.withCrossFade(baseOptions))
                 .skipMemoryCache(false)
                 .diskCacheStrategy(DiskCacheStrategy.ALL)
                 .into(imageView)
        } else {
             // Files of any other type get a static icon resource chosen from the name, with no
             // Glide request.
             imageView.setImageResource(FileUtil.getFileIconRes(itemData.getName()))
        }
    }

    /**
     * The first check made outside selection mode starts selection with no item before this item
     * is recorded. The row is then refreshed and the fragment gets the new count.
     */
    override fun onCheckedChanged(view: android.widget.CompoundButton?, isChecked: Boolean) {
        if (isChecked && !isSelectionMode) {
            fragment.startSelection(null)
        }
        
        val tag = view?.tag
        // The view's tag must be a MediaItem; a null or other tag throws ClassCastException here.
        val item = tag as MediaItem
        
        if (isChecked) {
            // Add to list
            selectedItems.add(item)
        } else {
            // Unchecking removes by name, not equality, matching the name fallback in isChecked.
            removeItem(item)
        }
        
        val index = getItems().indexOf(item)
        notifyItemChanged(index)
        
        fragment.updateSelectionUi(selectedItems.size)
    }
    
    /**
     * Only the first entry with a matching name is removed. The break right after removeAt keeps
     * the index loop from running over the shrunken list.
     */
    private fun removeItem(item: MediaItem) {
        val list = selectedItems
        // Remove the first selected entry with the same name
        for (i in list.indices) {
            val current = list[i]
            if (TextUtils.equals(current.getName(), item.getName())) {
                list.removeAt(i)
                break
            }
        }
    }

    override fun onClick(v: View?) {
        if (v == null) return
        
        // Handle click on checkbox directly
        if (v.tag is android.widget.CheckBox) {
            (v.tag as android.widget.CheckBox).toggle()
            return
        }

        if (v.tag is MediaItem) {
            val item = v.tag as MediaItem
            if (isSelectionMode) {
                // In selection mode a row tap toggles the checkbox stored in the row's
                // R.id.checkbox tag, the same control a direct tap uses.
                val checkBox = v.getTag(files.fileexplorer.filemanager.R.id.checkbox) as android.widget.CheckBox
                checkBox.toggle()
            } else {
                NewUserFlow.trackNewUserFlow("Operate/Open")
                 Analytics.trackEvent("SafeFolder", FileUtils.getFileExtension(item.getName()))
                 
                 // The item's name is used as the file path for LocalFile and for all path
                 // comparisons below.
                 val file = LocalFile(item.getName())
                 
                 if (FileUtil.isImage(item.getName())) {
                    // Images are gathered in adapter order, each carrying getSize() as its cached
                    // last-modified value, so the viewer can page through them.
                    val items = ArrayList<FileItem>()
                    // Collect all images from current list
                    for (mediaItem in getItems()) {
                        if (FileUtil.isImage(mediaItem.getName())) {
                            val fileItem = FileItem(LocalFile(mediaItem.getName()))
                            fileItem.setCachedLastModified(mediaItem.getSize())
                            items.add(fileItem)
                        }
                    }
                    
                    // Find index of current image
                    var selectIndex = 0
                    for (fileItem in items) {
                        if (fileItem.getPath() == file.getAbsolutePath2()) {
                            selectIndex = items.indexOf(fileItem)
                            break
                        }
                    }
 
                    // The cache is cleared and refilled before the viewer starts, because the
                    // viewer only gets an index into this list.
                    ImageCache.clear()
                    ImageCache.setList(items)
 
                    fragment.setOpenPickUpsDocument(true)
                    // When the fragment has no activity, this returns after the cache is filled
                    // and before the rating counter is increased.
                    val context = fragment.getActivity() ?: return
                    ImageActivity.startViewer(context, selectIndex)

                } else if (FileUtil.isVideo(item.getName())) {
                    // Videos follow the same pattern, except that the index travels as an intent
                    // extra and the files go into PlaylistHolder.
                    val videoFiles = ArrayList<BaseFile>()
                    val allItems = getItems()
                    // Collect all videos
                    for (mediaItem in allItems) {
                        if (FileUtil.isVideo(mediaItem.getName())) {
                             videoFiles.add(LocalFile(mediaItem.getName()))
                        }
                    }
                    
                    // Find index of current video
                     var selectIndex = 0
                    for (i in videoFiles.indices) {
                        if (videoFiles[i].getAbsolutePath2() == file.getAbsolutePath2()) {
                            selectIndex = i
                            break
                        }
                    }
 
                    val intent = Intent(fragment.getActivity(), PlayerActivity::class.java)
                    // The shared playlist is cleared and replaced before startActivity, so
                    // PlayerActivity sees only this folder's videos.
                    PlaylistHolder.getInstance().clear()
                    PlaylistHolder.getInstance().setPlaylist(FileOpener.buildPlaylistFromFiles(videoFiles))
                    intent.putExtra("usk31vfX", selectIndex)
                    fragment.setOpenPickUpsDocument(true)
                    // With no attached activity the intent is built but never started.
                    fragment.getActivity()?.startActivity(intent)

                } else if (FileUtil.isAudio(item.getName())) {
                     // Collect all audios
                     val items = getItems()
                     val allItems = ArrayList<FileItem>()
                    for (mediaItem in items) {
                        if (FileUtil.isAudio(mediaItem.getName())) {
                            allItems.add(FileItem(LocalFile(mediaItem.getName())))
                        }
                     }
                     
                     // Nothing is played or launched unless the tapped file's path is found among
                     // the collected audio items.
                     var selectItem: FileItem? = null
                    for (fileItem in allItems) {
                        if (fileItem.getPath() == file.getAbsolutePath2()) {
                            selectItem = fileItem
                            break
                        }
                    }
 
                    if (selectItem != null) {
                        PlayerManager.getInstance().clear()
                        PlayerManager.getInstance().setPlaylist(allItems)
                        // Adds the item to the playlist if PlayerManager does not already report
                        // it by path.
                        if (!PlayerManager.getInstance().contains(selectItem.getPath())) {
                            PlayerManager.getInstance().add(selectItem)
                        }
                        PlayerManager.getInstance().play(selectItem)
                        fragment.setOpenPickUpsDocument(true)
                        AudioPlayActivity.launch(fragment.getActivity(), selectItem)
                    }
                } else {
                     // Types other than image, video and audio only show a toast.
                     ToastUtils2.show(R.string.hn)
                }
                // Every open attempt outside selection mode reaches this, including the toast case
                // and an audio tap with no match. The image branch's early return is the only way
                // to skip it.
                RatingHelper.increaseRateAttempts()
            }
        }
    }

    /**
     * A long press enters selection mode with this item, or toggles its checkbox when already
     * selecting. A position under R.id.t2 also starts drag selection there.
     */
    override fun onLongClick(v: View?): Boolean {
        // Returns false without a view or tag, leaving the press unhandled.
        if (v == null || v.tag == null) return false
        if (v.tag is MediaItem) {
            val item = v.tag as MediaItem
            if (!isSelectionMode) {
                fragment.startSelection(item)
            } else {
                 val checkBox = v.getTag(files.fileexplorer.filemanager.R.id.checkbox)
                 if (checkBox is android.widget.CheckBox) {
                     checkBox.toggle()
                 }
            }
        }
        
        // Drag selection starts from any Int position tag, whatever the mode and whatever the main
        // tag holds.
        val tag = v.getTag(R.id.t2)
        if (tag is Int) {
            val position = tag as Int
            fragment.startDragSelect(position)
        }
        // The press is consumed whenever v and its tag are non-null, even when the tag is not a
        // MediaItem.
        return true
    }
}
