/*
 * Renders audio files as grid cells with a checkbox, title, duration text and artwork. A full bind
 * (no payloads) starts a Glide artwork load and a duration lookup: the load's listener swaps
 * placeholder and thumbnail and flags the item's metadata, and bindDuration reads a cached
 * duration or fetches one on IO and applies it on Main. Selection lives in the inherited
 * selectedItems and is matched by path. Checkbox changes trigger partial rebinds with payload 101
 * that skip image and duration work. Clicks open the file with the whole list as a playlist, or
 * toggle the checkbox in selection mode; long presses enter selection mode and start drag
 * selection.
 */
package app.adapter

import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import androidx.constraintlayout.widget.Group
import analytics2.Analytics
import analytics2.NewUserFlow
import audiomodel.ApkIconModel
import app.storage.FileItem as CompatFile
import fragment.AudioListFragment
import app.util.CommonUtils
import app.util.DimenUtils
import app.util.FileOpener
import app.util.MediaStoreHelper
import app.util.RatingHelper
import app.util.ThemeManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import files.fileexplorer.filemanager.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.bumptech.glide.load.resource.bitmap.CenterCrop

/**
 * Adapter for displaying audio files in a grid layout.
 *
 * Extends [SelectableAdapter] to provide audio-specific item rendering.
 * Uses async coroutine loading for duration metadata and [ApkIconModel] for thumbnails.
 */
class AudioGridAdapter(private val fragment: AudioListFragment) : SelectableAdapter<CompatFile>() {

    /**
     * Tries equality first, then path comparison, so a different instance of the same file still
     * counts as selected; a null item is never checked.
     */
    override fun isChecked(item: CompatFile?): Boolean {
        if (item == null) return false
        if (selectedItems.contains(item)) return true
        for (selectedItem in selectedItems) {
            if (TextUtils.equals(selectedItem.path, item.path)) return true
        }
        return false
    }

    /**
     * Returns null — audio items have no subtitle.
     */
    override fun getTitle(itemData: CompatFile): String? {
        return null
    }

    /**
     * No-op — thumbnail is handled via the glide with [ApkIconModel] in [onBindViewHolder].
     */
    override fun loadThumbnail(view: ImageView?, itemData: CompatFile) {
    }

    /**
     * Binds an audio item to the view holder, loading artwork via glide and duration via coroutine.
     */
    override fun onBindViewHolder(holder: ItemViewHolder, position: Int, payloads: MutableList<Any>) {
        val item = getItem(position)
        // The position stored under key -12564 lets the async duration callback and onLongClick
        // tell which position this recycled holder currently shows.
        holder.rootView.setTag(-12564, position)
        val titleTv = holder.findTextView(R.id.t2)
        titleTv.text = item!!.name
        val cb = holder.getView(R.id.zu) as CheckBox
        if (isSelectionMode) {
            cb.visibility = android.view.View.VISIBLE
            // The listener is detached before setting isChecked so restoring the state does not
            // fire onCheckedChanged and change selectedItems; it is reattached afterwards.
            cb.setOnCheckedChangeListener(null)
            // onCheckedChanged reads the item back from this tag.
            cb.tag = item
            cb.isChecked = isChecked(item)
            cb.setOnCheckedChangeListener(this)
        } else {
            cb.setOnCheckedChangeListener(null)
            cb.visibility = android.view.View.GONE
        }

        // Selection highlight
        val selectBg = holder.getView<View>(R.id.my)
        // This runs before the payload check, so the partial rebinds from onCheckedChanged still
        // refresh the highlight.
        selectBg.isSelected = isChecked(item)

        // Any payload, such as 101 from onCheckedChanged, means only selection changed, so artwork
        // and duration are not reloaded.
        if (payloads.isNotEmpty()) {
            return
        } else {
            val placeholder = holder.findImageView(R.id.`is`)
            placeholder.visibility = android.view.View.INVISIBLE
            val thumb = holder.findImageView(R.id.`it`)
            placeholder.visibility = android.view.View.VISIBLE
            thumb.visibility = android.view.View.VISIBLE
            placeholder.setImageResource(R.drawable.iz)
            if (CommonUtils.isHiddenFile(item.name)) {
                placeholder.alpha = 0.5f
                thumb.alpha = 0.5f
            } else {
                placeholder.alpha = 1.0f
                thumb.alpha = 1.0f
            }
            val group = holder.getView(R.id.km) as Group
            // The Group sets the visibility of these three views together.
            group.setReferencedIds(intArrayOf(R.id.ko, R.id.kl, R.id.kn))
            group.visibility = android.view.View.VISIBLE
            holder.findImageView(R.id.kn).setImageResource(R.drawable.j0)
            bindDuration(holder, position)
            val radius = DimenUtils.dpToPx(4.0f)
            // GranularRoundedCorners takes top-left, top-right, bottom-right and bottom-left
            // radii, so only the top corners are rounded, 4dp each. The listener returns false, so
            // Glide still sets the result into thumb.
            Glide.with(fragment)
                .load(ApkIconModel(item.file.path))
                .addListener(GlideLoadListener(placeholder, thumb, item, this, holder))
                .transform(CenterCrop(), GranularRoundedCorners(radius.toFloat(), radius.toFloat(), 0.0f, 0.0f))
                .transition(DrawableTransitionOptions.withCrossFade(requestOptions))
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(thumb)
            // onClick and onLongClick read the item from the R.id.t2 tag and the checkbox from the
            // checkbox tag.
            holder.rootView.setTag(R.id.t2, item)
            holder.rootView.setTag(files.fileexplorer.filemanager.R.id.checkbox, cb)
            holder.rootView.setOnClickListener(this)
            holder.rootView.setOnLongClickListener(this)
        }
    }

    /**
     * If metadata already exists, its stored value is shown at once. Otherwise the duration is
     * fetched on IO and saved into metadata.size on Main, so later binds take the first branch.
     * The text is set only if the holder's position tag still equals position, and is cleared
     * otherwise, because the holder may have been rebound to another item meanwhile.
     */
    private fun bindDuration(holder: ItemViewHolder, position: Int) {
        val fileItem = getItem(position)
        if (fileItem?.metadata != null) {
            holder.findTextView(R.id.kl).text = CommonUtils.formatDuration(fileItem.getSize())
        } else {
            fragment.launch(Dispatchers.IO) {
                val duration = MediaStoreHelper.getDuration(fileItem!!.path)
                launch(Dispatchers.Main) {
                    if (fileItem.metadata == null) {
                        fileItem.metadata = CompatFile.FileMetadata()
                    }
                    fileItem.metadata!!.size = duration
                    val tag = holder.rootView.getTag(-12564)
                    if (tag is Int && tag == position) {
                        holder.findTextView(R.id.kl).text = CommonUtils.formatDuration(duration)
                    } else {
                        holder.findTextView(R.id.kl).text = ""
                    }
                }
            }
        }
        // This runs synchronously on both paths, before any fetched duration arrives.
        bindSelectionState(holder, fileItem!!)
    }

    /**
     * Removes only the first entry whose path matches; the break stops iteration right after
     * removeAt shifts the indices.
     */
    private fun removeSelected(fileItem: CompatFile) {
        val items = selectedItems
        for (i in 0..<items.size) {
            val selectedItem = items.get(i)
            if (TextUtils.equals(selectedItem.path, fileItem.path)) {
                items.removeAt(i)
                break
            }
        }
    }

    /**
     * Applies only outside the dark theme; in the dark theme these views are left as they are. A
     * non-empty metadata.path counts as having a thumbnail: then the overlay gets background g5,
     * and otherwise the duration text and R.id.kn are marked activated and the overlay background
     * is removed.
     */
    private fun bindSelectionState(holder: ItemViewHolder, item: CompatFile) {
        val durationTv = holder.findTextView(R.id.kl)
        val placeholder = holder.findImageView(R.id.kn)
        val loadingOverlay = holder.getView<View>(R.id.ko)
        if (!ThemeManager.isDarkTheme()) {
            val hasThumbnail = item.metadata != null && !item.metadata!!.path.isNullOrEmpty()
            placeholder.isActivated = !hasThumbnail
            durationTv.isActivated = !hasThumbnail
            if (hasThumbnail) {
                loadingOverlay.setBackgroundResource(R.drawable.g5)
            } else {
                loadingOverlay.setBackground(null)
            }
        }
    }

    /**
     * After updating selectedItems, the notify with payload 101 makes onBindViewHolder take its
     * short path, and the fragment receives the new count.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        val item = buttonView.tag as CompatFile
        if (isChecked) {
            selectedItems.add(item)
        } else {
            removeSelected(item)
        }
        val index = getItems().indexOf(item)
        notifyItemChanged(index, 101)
        fragment.updateSelectionCount(selectedItems.size)
    }

    /**
     * In selection mode a tap toggles the checkbox, which updates the selection through
     * onCheckedChanged.
     */
    override fun onClick(v: View) {
        if (isSelectionMode) {
            val cbTag = v.getTag(files.fileexplorer.filemanager.R.id.checkbox)
            if (cbTag is CheckBox) {
                cbTag.toggle()
                return
            }
            return
        }
        val tag = v.getTag(R.id.t2)
        if (tag is CompatFile) {
            NewUserFlow.trackNewUserFlow("Operate/Open")
            // The tapped file is opened with the adapter's full item list as its playlist.
            FileOpener.openMediaWithPlaylist(getItems(), tag, fragment.requireActivity())
            Analytics.trackEvent("AudioShortcutManage", "OpenClick")
            RatingHelper.increaseRateAttempts()
        }
    }

    /**
     * Outside selection mode this enters it with the pressed item; inside it, the press toggles
     * the checkbox. In both cases drag selection starts from the stored position. Returning true
     * consumes the long press so no click follows.
     */
    override fun onLongClick(v: View): Boolean {
        if (!isSelectionMode) {
            val tag = v.getTag(R.id.t2)
            if (tag is CompatFile) {
                fragment.enterSelectionMode(tag)
                Analytics.trackEvent("AudioShortcutManage", "Longpress")
            }
        } else {
            val cbTag = v.getTag(files.fileexplorer.filemanager.R.id.checkbox)
            if (cbTag is CheckBox) {
                cbTag.toggle()
            }
        }
        val tag2 = v.getTag(-12564)
        if (tag2 is Int) {
            fragment.startDragSelect(tag2)
        }
        return true
    }

    /**
     * Listener for Glide loading the artwork.
     * Toggles between placeholder and album art visibility, and outside the dark theme
     * marks the item as having a thumbnail and refreshes its selection state.
     */
    private class GlideLoadListener(
        private val placeholderView: ImageView,
        private val thumbnailView: ImageView,
        private val fileItem: CompatFile,
        private val adapter: AudioGridAdapter,
        private val holder: ItemViewHolder
    ) : RequestListener<Drawable> {

        override fun onLoadFailed(
            e: GlideException?,
            model: Any,
            target: Target<Drawable>,
            isFirstResource: Boolean
        ): Boolean {
            // Returning false leaves Glide's default failure handling in place after the
            // placeholder is shown.
            placeholderView.visibility = android.view.View.VISIBLE
            thumbnailView.visibility = android.view.View.GONE
            return false
        }

        override fun onResourceReady(
            resource: Drawable?,
            model: Any,
            target: Target<Drawable>,
            dataSource: DataSource,
            isFirstResource: Boolean
        ): Boolean {
            // Returning false lets Glide set the drawable into the target as usual.
            placeholderView.visibility = android.view.View.INVISIBLE
            thumbnailView.visibility = android.view.View.VISIBLE
            if (!ThemeManager.isDarkTheme()) {
                if (fileItem.metadata == null) {
                    fileItem.metadata = CompatFile.FileMetadata()
                }
                // The literal "true" is only a non-empty marker that bindSelectionState reads as
                // "has thumbnail". It is stored on the item, so later binds of the same item see
                // it.
                fileItem.metadata!!.path = "true"
                adapter.bindSelectionState(holder, fileItem)
            }
            return false
        }
    }
}
