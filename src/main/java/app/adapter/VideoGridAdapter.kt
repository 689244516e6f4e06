/*
 * Binds video files into a grid cell with a title, a selection checkbox, a duration label and a
 * Glide-loaded thumbnail, using the selection list and selection mode from SelectableAdapter.
 * onBindViewHolder stores the position, the item and the checkbox as tags on the root view, and
 * the duration callback, onClick and onLongClick read those tags back. A missing duration is
 * looked up on Dispatchers.IO through the fragment's scope and written to the label on
 * Dispatchers.Main. In light theme, ThumbnailListener sets metadata.path to "true" once a
 * thumbnail loads, and applyOverlayState reads that flag to style the overlay. Checkbox changes
 * edit selectedItems and rebind the cell with payload 101, which refreshes only the selection
 * views.
 */
package app.adapter

import analytics2.Analytics
import analytics2.NewUserFlow
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import androidx.constraintlayout.widget.Group
import app.storage.FileItem
import app.util.CommonUtils
import app.util.DimenUtils
import app.util.FileOpener
import app.util.MediaStoreHelper
import app.util.RatingHelper
import app.util.ThemeManager
import com.bumptech.glide.Glide
import fragment.VideoListFragment
import files.fileexplorer.filemanager.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import videomodel.AppIconModel
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.load.DataSource

class VideoGridAdapter(private val fragment: VideoListFragment) : SelectableAdapter<FileItem>() {

    // --- Overlay state ---

    private fun applyOverlayState(holder: ItemViewHolder, file: FileItem) {
        val durationLabel = holder.findTextView(R.id.kl)
        val playIcon = holder.findImageView(R.id.kn)
        val scrim = holder.getView<View>(R.id.ko)

        // Thumbnail-ready flag, set to "true" once the thumbnail has loaded
        val isThumbReady = file.metadata?.path?.isNotEmpty() == true

        // Both views are activated only while the flag is unset, and the scrim gets its background
        // only after a thumbnail has loaded.
        playIcon.isActivated = !isThumbReady
        durationLabel.isActivated = !isThumbReady
        if (isThumbReady) {
            scrim.setBackgroundResource(R.drawable.g5)
        } else {
            scrim.background = null
        }
    }

    companion object

    /**
     * Paths are compared with TextUtils.equals, so two null paths match. Only the first match is
     * removed, and the early return keeps the loop from indexing past the list after it shrinks,
     * since sz was cached.
     */
    private fun removeFromSelection(file: FileItem) {
        val iter = selectedItems
        val sz = iter.size
        for (i in 0 until sz) {
            if (TextUtils.equals(iter[i].path, file.path)) {
                iter.removeAt(i)
                return
            }
        }
    }

    private fun bindDuration(holder: ItemViewHolder, position: Int) {
        val file = getItem(position) as FileItem?

        if (file?.metadata != null) {
            holder.findTextView(R.id.kl).text = CommonUtils.formatDuration(file.size)
        } else {
            // Look up the duration in the background, then update the label
            fragment.launch(Dispatchers.IO) {
                // Views are only touched inside the inner launch on Dispatchers.Main.
                val dur = MediaStoreHelper.getDuration(file!!.path)
                // Only show it if the holder is still bound to this position
                launch(Dispatchers.Main) {
                    // The metadata is created if it is absent, so the duration is cached on the
                    // item and later binds take the non-null branch without a new lookup.
                    val meta = file.metadata ?: FileItem.FileMetadata().also { file.metadata = it }
                    meta.size = dur
                    val posTag = holder.rootView.getTag(-12564)
                    // If the holder was rebound meanwhile, for example the tag now holds 7 while
                    // this lookup ran for position 3, the label is blanked instead of showing
                    // another item's duration.
                    if (posTag is Int && posTag == position) {
                        holder.findTextView(R.id.kl).text = CommonUtils.formatDuration(dur)
                    } else {
                        holder.findTextView(R.id.kl).text = ""
                    }
                }
            }
        }

        // The overlay is styled only in light theme, and this uses whatever thumbnail flag the
        // item already carries.
        if (!ThemeManager.isDarkTheme()) {
            applyOverlayState(holder, file!!)
        }
    }

    /**
     * Glide calls this listener for the request started in onBindViewHolder. primaryView holds the
     * placeholder and secondaryView receives the loaded image.
     */
    private class ThumbnailListener(
        private val primaryView: ImageView,
        private val secondaryView: ImageView,
        private val file: FileItem,
        private val adapter: VideoGridAdapter,
        private val holder: ItemViewHolder
    ) : RequestListener<Drawable> {
        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable>,
            isFirstResource: Boolean
        ): Boolean {
            // On failure the placeholder stays and the empty target is hidden. Returning false
            // leaves Glide's default failure handling in place.
            primaryView.visibility = View.VISIBLE
            secondaryView.visibility = View.GONE
            return false
        }

        override fun onResourceReady(
            resource: Drawable,
            model: Any,
            target: Target<Drawable>,
            dataSource: DataSource,
            isFirstResource: Boolean
        ): Boolean {
            // INVISIBLE keeps the placeholder's space in the layout while the loaded image is
            // shown.
            primaryView.visibility = View.INVISIBLE
            secondaryView.visibility = View.VISIBLE

            if (!ThemeManager.isDarkTheme()) {
                val meta = file.metadata ?: FileItem.FileMetadata().also { file.metadata = it }
                meta.path = "true" // Flag: thumbnail loaded
                adapter.applyOverlayState(holder, file)
            }
            return false
        }
    }

    /**
     * The position is stored under tag key -12564 before anything else, so the async duration
     * callback can tell whether this holder still shows the same position.
     */
    override fun onBindViewHolder(holder: ItemViewHolder, position: Int, payloads: MutableList<Any>) {
        val file = getItem(position) as FileItem?
        holder.rootView.setTag(-12564, position)

        val titleLabel = holder.findTextView(R.id.t2)
        titleLabel.text = file!!.name

        val checkBox = holder.getView<View>(R.id.zu) as CheckBox
        if (isSelectionMode) {
            checkBox.visibility = View.VISIBLE
            // The listener is detached before isChecked is set, so restoring the state does not
            // fire onCheckedChanged and alter the selection.
            checkBox.setOnCheckedChangeListener(null)
            // onCheckedChanged reads the item back from this tag.
            checkBox.tag = file
            checkBox.isChecked = isChecked(file)
            checkBox.setOnCheckedChangeListener(this)
        } else {
            checkBox.setOnCheckedChangeListener(null)
            checkBox.visibility = View.GONE
        }

        holder.getView<View>(R.id.my).isSelected = isChecked(file)

        // Any payload, such as 101 from onCheckedChanged, refreshes only the checkbox and the
        // highlight and skips the thumbnail and duration work.
        if (payloads.isNotEmpty()) return

        val thumbView = holder.findImageView(R.id.`is`)
        thumbView.visibility = View.GONE
        val blurredThumb = holder.findImageView(R.id.it)
        thumbView.visibility = View.VISIBLE
        blurredThumb.visibility = View.VISIBLE

        // Items whose name has a hidden path segment are drawn at half opacity.
        if (CommonUtils.hasHiddenPathSegment(file.name)) {
            thumbView.alpha = 0.5f
            blurredThumb.alpha = 0.5f
        } else {
            thumbView.alpha = 1.0f
            blurredThumb.alpha = 1.0f
        }

        // The placeholder shows until ThumbnailListener swaps the visible view.
        thumbView.setImageResource(R.drawable.l4)

        // Show thumbnail overlay group
        val thumbGroup = holder.getView<View>(R.id.km) as Group
        thumbGroup.setReferencedIds(intArrayOf(R.id.ko, R.id.kl, R.id.kn))
        thumbGroup.visibility = View.VISIBLE
        holder.findImageView(R.id.kn).setImageResource(R.drawable.l5)

        bindDuration(holder, position)

        // The 4dp radius is applied only to the top-left and top-right corners, and the bottom
        // corners stay square.
        val cornerRadius = DimenUtils.dpToPx(4.0f).toFloat()
        Glide.with(fragment)
            .load(AppIconModel(file.path))
            .listener(ThumbnailListener(thumbView, blurredThumb, file, this, holder))
            .transform(CenterCrop(), GranularRoundedCorners(cornerRadius, cornerRadius, 0.0f, 0.0f))
            .skipMemoryCache(false)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(blurredThumb)

        // onClick and onLongClick read the item and the checkbox back from these tags.
        holder.rootView.setTag(R.id.t2, file)
        holder.rootView.setTag(files.fileexplorer.filemanager.R.id.checkbox, checkBox)
        holder.rootView.setOnClickListener(this)
        holder.rootView.setOnLongClickListener(this)
    }

    /**
     * contains is tried first, then a path match, so a different FileItem instance with the same
     * path still counts as selected.
     */
    override fun isChecked(fileWrapper: FileItem): Boolean {
        if (selectedItems.contains(fileWrapper)) return true
        for (f in selectedItems) {
            if (TextUtils.equals(f.path, fileWrapper.path)) return true
        }
        return false
    }

    override fun getTitle(itemData: FileItem): String = itemData.name

    override fun loadThumbnail(view: ImageView?, itemData: FileItem) {}

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        val file = buttonView.tag as FileItem
        if (isChecked) {
            selectedItems.add(file)
        } else {
            removeFromSelection(file)
        }
        // Payload 101 makes onBindViewHolder return early, so only this cell's selection views are
        // redrawn.
        notifyItemChanged(items.indexOf(file), 101)
        fragment.updateSelectedCount(selectedItems.size)
    }

    /**
     * In selection mode, toggling the checkbox goes through onCheckedChanged, because that
     * listener is attached only in that mode.
     */
    override fun onClick(v: View) {
        if (isSelectionMode) {
            val tag = v.getTag(files.fileexplorer.filemanager.R.id.checkbox)
            if (tag is CheckBox) tag.toggle()
        } else {
            NewUserFlow.trackNewUserFlow("Operate/Open")
            val item = v.getTag(R.id.t2) ?: return
            val file = item as FileItem
            // The playlist is a copy of the adapter's list, and playback starts at the clicked
            // item's index in it.
            val playlist = ArrayList(items)
            FileOpener.openVideoPlaylistAt(playlist, playlist.indexOf(file), fragment.getHostActivity())
            Analytics.trackEvent("VideoShortcutManage", "OpenClick")
            RatingHelper.increaseRateAttempts()
        }
    }

    /**
     * Returning true consumes the long press, so no click follows it.
     */
    override fun onLongClick(v: View): Boolean {
        if (isSelectionMode) {
            val tag = v.getTag(files.fileexplorer.filemanager.R.id.checkbox)
            if (tag is CheckBox) tag.toggle()
        } else {
            val item = v.getTag(R.id.t2)
            if (item is FileItem) {
                fragment.selectFile(item)
                Analytics.trackEvent("VideoShortcutManage", "Longpress")
            }
        }

        // The bound position from tag -12564 is passed to setColumnCount in both modes.
        val posTag = v.getTag(-12564)
        if (posTag is Int) {
            fragment.setColumnCount(posTag.toString().toInt())
        }
        return true
    }
}
