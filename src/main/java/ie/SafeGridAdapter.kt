/*
 * Binds safe-folder media entries into grid cells with a selection checkbox, a Glide thumbnail and
 * a duration label, and routes taps into the image viewer, video player or audio player.
 * onBindViewHolder stores three things: the position under tag R.id.t2, the item as the root
 * view's tag, and the checkbox under R.id.checkbox. onClick, onLongClick and the async duration
 * callback read those tags back. In selection mode, taps toggle the stored checkbox, and its
 * listener, onCheckedChanged, updates selectedItems and reports the count to the fragment. Outside
 * selection mode, a tap gathers same-type siblings and opens them with the tapped entry's index.
 */
package ie

import android.content.Intent
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.Group

import app.adapter.ItemViewHolder
import app.adapter.SelectableAdapter

import app.model.FileItem as BaseFile
import app.model.LocalFile

import app.storage.FileItem
import app.storage.MediaItem

import app.util.DimenUtils
import app.util.CommonUtils
import app.util.FileOpener
import app.util.FileUtil
import app.util.MediaStoreHelper
import app.util.RatingHelper
import app.util.ThemeManager

import analytics2.Analytics
import analytics2.NewUserFlow

import com.blankj.utilcode.util.FileUtils
import com.bumptech.glide.Glide
import com.torsavia.xplayer.activities.PlayerActivity

import filemanger.manager.iostudio.manager.func.safe.folder.SafeFileFragment
import filemanger.manager.iostudio.manager.func.video.audio.AudioPlayActivity
import filemanger.manager.iostudio.manager.func.video.image.ImageActivity

import files.fileexplorer.filemanager.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import videomodel.AppIconModel
import audiomodel.ApkIconModel
import loader.AudioFetchModel
import app.cache.ImageCache
import playlist.PlaylistHolder
import player.PlayerManager
import format2.ToastUtils2
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.bumptech.glide.signature.ObjectKey
import com.bumptech.glide.load.DataSource

/**
 * The fragment is the owner of Glide requests, the launcher of duration coroutines, and the
 * receiver of selection and drag-select calls.
 */
class SafeGridAdapter(private val fragment: SafeFileFragment) : SelectableAdapter<MediaItem>() {

    /**
     * An item counts as checked if it is in selectedItems or shares a name with one, so a separate
     * instance for the same file still shows as selected.
     */
    override fun isChecked(itemData: MediaItem): Boolean {
        if (selectedItems.contains(itemData)) {
            return true
        }

        for (item in selectedItems) {
            if (TextUtils.equals(item.name, itemData.name)) {
                return true
            }
        }
        return false
    }

    override fun getTitle(item: MediaItem?): String? {
        return item?.path
    }

    /**
     * With a payload, only the checkbox, the selection mark and, for action 103, the duration are
     * refreshed. An empty payload list also reloads the thumbnail. The root tag and click
     * listeners are set only on the full path, because the partial path returns early.
     */
    override fun onBindViewHolder(holder: ItemViewHolder, position: Int, payloads: MutableList<Any>) {
        val item = getItem(position) as MediaItem
        // onClick, onLongClick and the duration callback read this position to detect whether the
        // holder was recycled.
        holder.rootView.setTag(R.id.t2, position)
        holder.findTextView(R.id.t2).text = item.path
        val checkbox = holder.getView(R.id.zu) as CheckBox
        // onCheckedChanged reads this tag to find which item was toggled.
        checkbox.tag = item

        //判断是否需要显示操作按钮
        if (isSelectionMode) {
            checkbox.visibility = View.VISIBLE
            // The listener is detached before isChecked is restored, so rebinding a recycled row
            // does not fire onCheckedChanged and change selectedItems.
            checkbox.setOnCheckedChangeListener(null)
            checkbox.tag = item
            checkbox.isChecked = isChecked(item)
            checkbox.setOnCheckedChangeListener(this)
        } else {
            checkbox.setOnCheckedChangeListener(null)
            checkbox.visibility = View.GONE
        }

        // Kept on the root view so click and long-click handlers can toggle the checkbox directly.
        holder.rootView.setTag(files.fileexplorer.filemanager.R.id.checkbox, checkbox)

        val markBg = holder.getView<View>(R.id.my)
        // The mark follows selection even when the checkbox is hidden outside selection mode.
        markBg.isSelected = isChecked(item)
        // Example: onCheckedChanged notifies with payload 101, which is not 103. Only the checkbox
        // and mark above are refreshed, and the thumbnail is not reloaded.
        if (payloads.isNotEmpty()) {
            val action: Int = payloads[0] as Int
            // 局部刷新：只更新时长
            if (103 == action) {
                bindItemDuration(holder, position)
            }
            return
        } else {
            bindItemDuration(holder, position)
            val preview = holder.findImageView(R.id.`is`)
            val icon = holder.findImageView(R.id.it)
            // Resets a recycled cell to its placeholder state; each branch below adjusts
            // visibility for its type.
            preview.visibility = View.VISIBLE
            icon.visibility = View.GONE

            // With cross-fade enabled, the placeholder fades out while the loaded thumbnail fades
            // in.
            val options = DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()
            // The radius is 4dp in pixels. GranularRoundedCorners takes top-left, top-right,
            // bottom-right and bottom-left, so only the top corners are rounded.
            val radius = DimenUtils.dpToPx(4F)
            if (FileUtil.isVideo(item.name)) {
                icon.visibility = View.VISIBLE
                // The type placeholder stays in the preview until Glide reports success.
                preview.setImageResource(R.drawable.l4)
                val radiusF = radius.toFloat()
                // The model is built from the item's name. The signature keys the cache on
                // item.size, so a different size value bypasses the cached thumbnail.
                Glide.with(fragment).load(AppIconModel(item.name))
                    .transform(CenterCrop(), GranularRoundedCorners(radiusF, radiusF, 0f, 0f))
                    .signature(ObjectKey(item.size))
                    .transition(DrawableTransitionOptions.withCrossFade(options))
                    .addListener(object : RequestListener<Drawable> {
                        // Restores the placeholder. Returning false lets Glide still apply its own
                        // failure handling to the target.
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>,
                            isFirstResource: Boolean
                        ): Boolean {
                            preview.visibility = View.VISIBLE
                            icon.visibility = View.GONE
                            return false
                        }

                        override fun onResourceReady(
                            resource: Drawable,
                            model: Any,
                            target: Target<Drawable>?,
                            dataSource: DataSource,
                            isFirstResource: Boolean
                        ): Boolean {
                            // INVISIBLE keeps the preview's layout space while the thumbnail is
                            // shown.
                            preview.visibility = View.INVISIBLE
                            icon.visibility = View.VISIBLE
                            // In light theme the item is flagged as marked, and the label is
                            // rebound with the marked background. The flag stays on the item, so
                            // later binds keep that style.
                            if (!ThemeManager.isDarkTheme()) {
                                item.isMarked = true
                                bindItemContent(holder.getView(R.id.ko), item, holder)
                            }
                            return false
                        }
                    })
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(icon)
            } else if (FileUtil.isAudio(item.name)) {
                icon.visibility = View.VISIBLE
                preview.setImageResource(R.drawable.iz)
                val radiusF = radius.toFloat()
                // Follows the same flow as the video branch, with its own model and placeholder.
                Glide.with(fragment).load(ApkIconModel(item.name))
                    .signature(ObjectKey(item.size))
                    .transform(CenterCrop(), GranularRoundedCorners(radiusF, radiusF, 0f, 0f))
                    .transition(DrawableTransitionOptions.withCrossFade(options))
                    .addListener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>,
                            isFirstResource: Boolean
                        ): Boolean {
                            preview.visibility = View.VISIBLE
                            icon.visibility = View.GONE
                            return false
                        }

                        override fun onResourceReady(
                            resource: Drawable,
                            model: Any,
                            target: Target<Drawable>?,
                            dataSource: DataSource,
                            isFirstResource: Boolean
                        ): Boolean {
                            preview.visibility = View.INVISIBLE
                            icon.visibility = View.VISIBLE
                            if (!ThemeManager.isDarkTheme()) {
                                item.isMarked = true
                                bindItemContent(holder.getView(R.id.ko), item, holder)
                            }
                            return false
                        }
                    })
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(icon)
            } else if (FileUtil.isImage(item.name)) {
                icon.visibility = View.VISIBLE
                preview.setImageResource(R.drawable.iq)
                val radiusF = radius.toFloat()
                // Unlike the video and audio branches, success here does not rebind the label,
                // because bindItemDuration hides the label group for non-media files.
                Glide.with(fragment).load(AudioFetchModel(item.name))
                    .signature(ObjectKey(item.size))
                    .transform(CenterCrop(), GranularRoundedCorners(radiusF, radiusF, 0f, 0f))
                    .transition(DrawableTransitionOptions.withCrossFade(options))
                    .addListener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>,
                            isFirstResource: Boolean
                        ): Boolean {
                            preview.visibility = View.VISIBLE
                            icon.visibility = View.GONE
                            return false
                        }

                        override fun onResourceReady(
                            resource: Drawable,
                            model: Any,
                            target: Target<Drawable>?,
                            dataSource: DataSource,
                            isFirstResource: Boolean
                        ): Boolean {
                            preview.visibility = View.INVISIBLE
                            icon.visibility = View.VISIBLE
                            return false
                        }
                    })
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(icon)
            } else {
                // Clearing cancels any pending request on a recycled icon, so an earlier item's
                // thumbnail cannot land here. The icon stays GONE from the reset above.
                Glide.with(fragment).clear(icon)
                preview.setImageResource(FileUtil.getFileIconRes(item.name))
            }
        }
        // onClick and onLongClick read the item from this tag.
        holder.rootView.tag = item
        holder.rootView.setOnClickListener(this)
        holder.rootView.setOnLongClickListener(this)
    }

    override fun loadThumbnail(icon: ImageView?, item: MediaItem?) {
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        val tag = buttonView?.tag
        if (tag == null || tag !is MediaItem) {
            return
        }
        if (isChecked) {
            selectedItems.add(tag)
        } else {
            // Matches by equality or by name, mirroring isChecked, so a separate instance of the
            // same file is also unselected.
            selectedItems.removeAll { it == tag || TextUtils.equals(it.name, tag.name) }
        }

        // Payload 101 takes the partial-bind path, refreshing only the checkbox and mark for that
        // row.
        notifyItemChanged(getItems().indexOf(tag), 101)
        fragment.updateSelectionUi(selectedItems.size)
    }

    override fun onClick(v: View?) {
        if (v == null) {
            return
        }
        if (isSelectionMode) {
            val tag = v.getTag(files.fileexplorer.filemanager.R.id.checkbox);
            // Toggling the stored checkbox fires onCheckedChanged through the listener set during
            // bind, which updates selectedItems and the count.
            if (tag is CheckBox) {
                tag.toggle()
            }
        } else {
            // Views without the position tag were not bound here and are ignored.
            val position = v.getTag(R.id.t2) ?: return
            if (v.tag is MediaItem) {
                NewUserFlow.trackNewUserFlow("Operate/Open")
                val item = v.tag as MediaItem
                Analytics.trackEvent("SafeFolder", FileUtils.getFileExtension(item.name))

                // Used to find the tapped entry inside the sibling list by absolutePath2.
                val originIcon = LocalFile(item!!.name)
                if (FileUtil.isImage(item.name)) {
                    val imagePaths = ArrayList<FileItem>()
                    var index = 0
                    for (k in getItems()) {
                        if (FileUtil.isImage(k.name)) {
                            val fileItem = FileItem(LocalFile(k.name))
                            // item.size is passed as the cached last-modified value.
                            fileItem.setCachedLastModified(k.size)
                            imagePaths.add((fileItem))
                        }
                    }

                    // Example: with items a.jpg, b.mp4 and c.jpg, tapping c.jpg builds the list
                    // [a.jpg, c.jpg] and gives index 1. If there is no match, index stays 0.
                    for (fileItem in imagePaths) {
                        if (fileItem.path == originIcon.absolutePath2) {
                            index = imagePaths.indexOf(fileItem)
                            break
                        }
                    }
                    // The shared image list is replaced before the viewer starts, so the index
                    // refers to positions in imagePaths.
                    ImageCache.clear()
                    ImageCache.setImages(imagePaths)
                    fragment.setOpenPickUpsDocument(true)
                    // If the fragment is detached, this returns before the viewer opens and also
                    // skips the rating increment below.
                    val fragmentActivity = fragment.activity ?: return
                    ImageActivity.startViewer(fragmentActivity, index)
                } else if (FileUtil.isVideo(item.name)) {
                    val paths: MutableList<BaseFile> = ArrayList()
                    var index = 0
                    for (k in getItems()) {
                        if (FileUtil.isVideo(k.name)) {
                            paths.add(LocalFile(k.name))
                        }
                    }

                    // The run label lets return@foreach leave forEachIndexed at the first match,
                    // acting as a break.
                    run foreach@ {
                        paths.forEachIndexed { i: Int, fileItem: BaseFile ->
                            if (fileItem.absolutePath2 == originIcon.absolutePath2) {
                                index = i;
                                return@foreach
                            }
                        }
                    }

                    val intent = Intent(fragment.activity, PlayerActivity::class.java)
                    // The shared playlist is replaced with the video siblings, and the index of
                    // the tapped one is passed as an extra.
                    PlaylistHolder.getInstance().clear()
                    PlaylistHolder.getInstance().addAll(FileOpener.buildPlaylistFromFiles(paths));
                    intent.putExtra("usk31vfX", index)
                    fragment.setOpenPickUpsDocument(true)
                    fragment.activity?.startActivity(intent)
                } else if (FileUtil.isAudio(item.name)) {
                    val collection = getItems()
                    val paths: MutableList<FileItem> = ArrayList()
                    var currentFileItem: FileItem? = null
                    for (k in collection) {
                        if(FileUtil.isAudio(k.name)) {
                            val item = FileItem(LocalFile(k.name))
                            // Only the first entry whose path matches is kept as the current
                            // track.
                            if (currentFileItem == null && item.path == originIcon!!.absolutePath2) {
                                currentFileItem = item
                            }
                            paths.add(item)
                        }
                    }
                    // If the tapped file was not found among the audio siblings, nothing is
                    // opened.
                    if (currentFileItem != null) {
                        PlayerManager.getInstance().clear()
                        PlayerManager.getInstance().addAll(paths)
                        if (!PlayerManager.getInstance().contains(currentFileItem.path)) {
                            PlayerManager.getInstance().add(currentFileItem)
                        }
                        PlayerManager.getInstance().setCurrent(currentFileItem)
                        fragment.setOpenPickUpsDocument(true)
                        AudioPlayActivity.start(fragment.activity, currentFileItem)
                    }
                } else {
                    // Files that are not image, video or audio only get a toast.
                    ToastUtils2.show(R.string.hn)
                }

                // Runs after every branch that reaches it, including the toast.
                RatingHelper.increaseRateAttempts()

            }
        }
    }

    /**
     * Returns true to consume the long press, so no click follows. Outside selection mode, it
     * starts selection with this item. In both modes, it starts drag-select from this position.
     * Without the position tag it returns false.
     */
    override fun onLongClick(v: View?): Boolean {
        if (v != null) {
            val position = v.getTag(R.id.t2)
            if (position == null) {
                return false
            }

            val tag = v.tag
            if (!isSelectionMode) {
                if (tag is MediaItem) {
                    fragment.startSelection(tag)
                }
                if (position is Int) {
                    // The round trip through toString yields the same Int value.
                    fragment.startDragSelect(position.toString().toInt())
                }
                return true
            } else {
                // In selection mode a long press toggles the row like a tap, via onCheckedChanged.
                val cb = v.getTag(files.fileexplorer.filemanager.R.id.checkbox);
                if (cb is CheckBox) {
                    cb.toggle()
                }

                if (position is Int) {
                    fragment.startDragSelect(position.toString().toInt())
                }
                return true
            }
        }
        return false
    }

    /**
     * The first parameter is the duration view (R.id.ko), not a holder. It receives the marked
     * background in light theme.
     */
    private fun bindItemContent(holder: View?, item: MediaItem, itemViewHolder: ItemViewHolder) {
        val label = itemViewHolder.getView(R.id.kl) as TextView
        val imageLable = itemViewHolder.findImageView(R.id.kn)
        val group = itemViewHolder.getView(R.id.km) as Group
        // Grouping the three views lets one visibility change show or hide them together.
        group.referencedIds = intArrayOf(R.id.ko, R.id.kl, R.id.kn);
        group.visibility = View.VISIBLE
        // Other file types keep whatever label image was set earlier.
        if (FileUtil.isVideo(item.name)) {
            imageLable.setImageResource(R.drawable.l5)
        } else if (FileUtil.isAudio(item.name)) {
            imageLable.setImageResource(R.drawable.j0)
        }
        if (!ThemeManager.isDarkTheme()) {
            // Activated is the inverse of isMarked, so marked items use the non-activated style.
            imageLable.isActivated = !item.isMarked
            label.isActivated = !item.isMarked
            if (item.isMarked) {
                holder?.setBackgroundResource(R.drawable.g5)
            } else {
                holder?.background = null
            }
        }
        label.text = item.label
    }

    private fun bindItemDuration(holder: ItemViewHolder, position: Int) {
        val item = getItem(position) as MediaItem
        val group = holder.getView(R.id.km) as Group
        group.referencedIds = intArrayOf(R.id.ko, R.id.kl, R.id.kn);
        val duration = holder.getView<View>(R.id.ko)
        if (FileUtil.isVideo(item.name) || FileUtil.isAudio(item.name)) {
            // An empty label means the duration has not been computed yet. Once fetched, it is
            // cached on the item, so later binds skip the IO call.
            if (TextUtils.isEmpty(item.label)) {
                // 在 IO 线程读取时长，回到主线程时确认条目未被复用再显示
                fragment.launch(Dispatchers.IO) {
                    val trackDuration = MediaStoreHelper.getDuration(item.name)
                    withContext(Dispatchers.Main) {
                        item.label = CommonUtils.formatDuration(trackDuration)
                        val index = holder.rootView.getTag(R.id.t2)
                        // If the holder now shows another position, the group is hidden rather
                        // than showing this item's duration, unless the new item already shows its
                        // cached one, and the new item's own bind fills it.
                        if (index is Int && index == position) {
                            bindItemContent(duration, item, holder)
                        } else if (TextUtils.isEmpty((holder.rootView.tag as? MediaItem)?.label)) {
                            group.visibility = View.GONE
                        }
                    }
                }
            } else {
                // A cached label is shown immediately, with no coroutine.
                bindItemContent(duration, item, holder)
            }
        } else {
            // Files without a duration hide the whole label group.
            group.visibility = View.GONE
        }
    }
}
