/*
 * Renders each entry of a file list into a grid cell, chooses a Glide thumbnail request or a
 * static icon from FileUtil type checks, and routes clicks, long clicks and checkbox changes back
 * to the owning FileExploreFragment. A full bind has an empty payload list and redraws the whole
 * cell. A bind with payload 101, sent after selection changes, refreshes only the checkbox and the
 * R.id.my selected flag. The click handlers depend on tags written during the bind: the item on
 * the root view, the checkbox under R.id.zu and the bound position under R.id.t2. Selection lives
 * in the fragment's currentAdapterItems list. Media durations are read on Dispatchers.IO and
 * cached in each item's label, so later binds can skip the query.
 */
package app.adapter

import analytics2.Analytics
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import apkthumb.ApkThumbnailModel
import audiomodel.ApkIconModel
import app.storage.MediaItem as FileData
import com.bumptech.glide.Glide
import app.db.FavoriteDb
import app.db.PinToTopStore
import filemanger.manager.iostudio.manager.MyApplication
import files.fileexplorer.filemanager.R
import fragment.FileExploreFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.bumptech.glide.load.resource.bitmap.CenterCrop as ThumbnailTransition
import app.util.CommonUtils
import app.util.DimenUtils
import app.util.FileUtil
import app.util.MediaStoreHelper
import app.util.ThemeManager
import videomodel.AppIconModel
import java.io.File
import java.util.ArrayList
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.bumptech.glide.signature.ObjectKey
import com.bumptech.glide.load.DataSource

/**
 * Grid variant of FileExploreAdapter that acts as its own click, long-click and checked-change
 * listener, so every callback below relies on the view tags set in onBindViewHolder.
 */
class FileGridAdapter(fragment: FileExploreFragment) : FileExploreAdapter(fragment) {
    /**
     * Selection state is redrawn on every bind, including payload binds. Everything inside the
     * list.isEmpty() block runs only on a full bind.
     */
    override fun onBindViewHolder(holder: ItemViewHolder, position: Int, list: List<Any>) {

        val item = getItem(position) ?: return

        val checkBox = holder.getView(R.id.zu) as CheckBox

        // onCheckedChanged reads the item back from this tag, so it must be set before the
        // listener is attached.
        checkBox.tag = item

        // && binds tighter than ||. The box shows for a non-hidden item in pick mode, or for any
        // item in multi-select mode outside pick mode. In pick mode a hidden item therefore never
        // gets a checkbox.
        if (fragment?.isPickMode == true && !item.isHidden || fragment?.isMultiSelectMode == true && !fragment?.isPickMode!!) {
            checkBox.visibility = View.VISIBLE
            // Detaching the listener before setting isChecked keeps the programmatic change from
            // reaching onCheckedChanged. Otherwise it would add or remove the item again and send
            // another notify.
            checkBox.setOnCheckedChangeListener(null)
            checkBox.isChecked = containsFile(item)
            checkBox.setOnCheckedChangeListener(this)
        } else {
            checkBox.visibility = View.GONE
            // A recycled holder may still carry the listener from an earlier visible bind, so it
            // is removed here as well.
            checkBox.setOnCheckedChangeListener(null)
        }

        // onClick and onLongClick only receive the root view, so the root keeps a reference to the
        // checkbox in order to toggle it.
        holder.rootView.setTag(R.id.zu, checkBox)

        holder.getView<View>(R.id.my).isSelected = containsFile(item)

        // Payload binds only refresh the selection state
        if (list.isEmpty()) {

            // Referenced ids are set on each full bind, so the group controls exactly these three
            // views before it is hidden. showDuration may make it visible again.
            val groupDuration =
                holder.getView(R.id.km) as Group

            groupDuration.setReferencedIds(
                intArrayOf(
                    R.id.ko,
                    R.id.kl,
                    R.id.kn,
                )
            )

            groupDuration.visibility = View.GONE

            showDuration(holder, position)

            // Both badges start hidden because a recycled holder may still show them from an
            // earlier item. Only the isHidden branch below turns them back on.
            holder.getView<View>(R.id.a4z)
                .visibility = View.GONE

            holder.getView<View>(R.id.d8)
                .visibility = View.GONE

            val ivPlay =
                holder.getView(R.id.it) as ImageView

            val iconView =
                holder.getView(R.id.`is`) as ImageView

            // Default state: the static icon is visible and the Glide target is hidden. The
            // request listeners swap these two views when a thumbnail arrives or fails.
            ivPlay.visibility = View.GONE
            iconView.visibility = View.VISIBLE

            // Items whose path has a hidden segment are drawn at half opacity. This applies both
            // to the type icon and to the folder drawable.
            if (CommonUtils.hasHiddenPathSegment(item.path)) {
                iconView.alpha = 0.5f
            } else {
                iconView.alpha = 1f
            }

            if (!item.isHidden) {

                // A 4dp corner radius converted to pixels. For example, on a density of 2.75 this
                // gives about 11px.
                val radius = DimenUtils
                    .dpToPx(fragment?.requireContext(), 4f)

                // Enabling cross-fade fades out the previous drawable while the new one fades in,
                // instead of drawing over it.
                val requestOptions = DrawableCrossFadeFactory.Builder()
                    .setCrossFadeEnabled(true)
                    .build()

                // The first matching check wins, so the order decides the branch. A name matching
                // no check falls through to the static icon in the else branch.
                when {

                    FileUtil.isVideo(item.name) -> {

                        // iconView shows a static fallback resource while the Glide request fills
                        // ivPlay.
                        ivPlay.visibility = View.VISIBLE

                        iconView.setImageResource(R.drawable.l4)

                        // Using the size as the signature adds it to the cache key, so a file
                        // whose size changes gets a fresh thumbnail. A content change that keeps
                        // the same size reuses the cached one. Only the two top corners are
                        // rounded.
                        Glide.with(fragment!!)
                            .load(AppIconModel(item.name))
                            .transform(
                                CenterCrop(),
                                GranularRoundedCorners(radius.toFloat(), radius.toFloat(), 0f, 0f)
                            )
                            .signature(ObjectKey(item.size))
                            .transition(DrawableTransitionOptions.withCrossFade(requestOptions))
                            .addListener(object : RequestListener<Drawable> {

                                override fun onLoadFailed(
                                    e: GlideException?,
                                    model: Any?,
                                    target: Target<Drawable>,
                                    isFirstResource: Boolean
                                ): Boolean {

                                    // On failure the fallback icon comes back and the empty target
                                    // is hidden. Returning false lets Glide continue its normal
                                    // handling of the target.
                                    iconView.visibility = View.VISIBLE
                                    ivPlay.visibility = View.GONE

                                    return false
                                }

                                override fun onResourceReady(
                                    resource: Drawable,
                                    model: Any,
                                    target: Target<Drawable>?,
                                    dataSource: DataSource,
                                    isFirstResource: Boolean
                                ): Boolean {

                                    // INVISIBLE instead of GONE keeps the icon's space in the
                                    // layout while the thumbnail covers it.
                                    iconView.visibility = View.INVISIBLE
                                    ivPlay.visibility = View.VISIBLE

                                    // In light theme a successful load sets isMarked on the shared
                                    // item, and refreshRow then restyles the duration row. The
                                    // flag stays on the model, so later rebinds of this item keep
                                    // the marked style.
                                    if (!ThemeManager.isDarkTheme()) {

                                        item.isMarked = true

                                        refreshRow(
                                            holder.getView(R.id.ko),
                                            item,
                                            holder
                                        )
                                    }

                                    return false
                                }
                            })
                            .skipMemoryCache(false)
                            .diskCacheStrategy(
                                DiskCacheStrategy.ALL
                            )
                            .into(ivPlay)
                    }

                    FileUtil.isAudio(item.name) -> {

                        ivPlay.visibility = View.VISIBLE

                        // Same flow as the video branch, but it uses ApkIconModel and another
                        // fallback resource. Success also marks the item in light theme.
                        iconView.setImageResource(R.drawable.iz)

                        Glide.with(fragment!!)
                            .load(ApkIconModel(item.name))
                            .signature(ObjectKey(item.size))
                            .transform(
                                CenterCrop(),
                                GranularRoundedCorners(radius.toFloat(), radius.toFloat(), 0f, 0f)
                            )
                            .transition(DrawableTransitionOptions.withCrossFade(requestOptions))
                            .addListener(object : RequestListener<Drawable> {

                                override fun onLoadFailed(
                                    e: GlideException?,
                                    model: Any?,
                                    target: Target<Drawable>,
                                    isFirstResource: Boolean
                                ): Boolean {

                                    iconView.visibility = View.VISIBLE
                                    ivPlay.visibility = View.GONE

                                    return false
                                }

                                override fun onResourceReady(
                                    resource: Drawable,
                                    model: Any,
                                    target: Target<Drawable>?,
                                    dataSource: DataSource,
                                    isFirstResource: Boolean
                                ): Boolean {

                                    iconView.visibility = View.INVISIBLE
                                    ivPlay.visibility = View.VISIBLE

                                    if (!ThemeManager.isDarkTheme()) {

                                        item.isMarked = true

                                        refreshRow(
                                            holder.getView(R.id.ko),
                                            item,
                                            holder
                                        )
                                    }

                                    return false
                                }
                            })
                            .skipMemoryCache(false)
                            .diskCacheStrategy(
                                DiskCacheStrategy.ALL
                            )
                            .into(ivPlay)
                    }

                    // Images pass the name string straight to Glide as the model. Unlike video and
                    // audio, success does not mark the item or refresh the row.
                    FileUtil.isImage(item.name) -> {

                        ivPlay.visibility = View.VISIBLE

                        iconView.setImageResource(R.drawable.iq)

                        Glide.with(fragment!!)
                            .load(item.name)
                            .signature(ObjectKey(item.size))
                            .transform(
                                CenterCrop(),
                                GranularRoundedCorners(radius.toFloat(), radius.toFloat(), 0f, 0f)
                            )
                            .transition(DrawableTransitionOptions.withCrossFade(requestOptions))
                            .addListener(object : RequestListener<Drawable> {

                                override fun onLoadFailed(
                                    e: GlideException?,
                                    model: Any?,
                                    target: Target<Drawable>,
                                    isFirstResource: Boolean
                                ): Boolean {

                                    iconView.visibility = View.VISIBLE
                                    ivPlay.visibility = View.GONE

                                    return false
                                }

                                override fun onResourceReady(
                                    resource: Drawable,
                                    model: Any,
                                    target: Target<Drawable>?,
                                    dataSource: DataSource,
                                    isFirstResource: Boolean
                                ): Boolean {

                                    iconView.visibility = View.INVISIBLE
                                    ivPlay.visibility = View.VISIBLE

                                    return false
                                }
                            })
                            .skipMemoryCache(false)
                            .diskCacheStrategy(
                                DiskCacheStrategy.ALL
                            )
                            .into(ivPlay)
                    }

                    // This branch loads into iconView with a placeholder and rounds all four
                    // corners. ivPlay stays GONE, so the listeners used above are not needed.
                    FileUtil.isApk(item.name) -> {

                        Glide.with(fragment!!)
                            .load(ApkThumbnailModel(item.name))
                            .placeholder(R.drawable.hb)
                            .signature(ObjectKey(item.size))
                            .transform(
                                CenterCrop(),
                                RoundedCorners(radius)
                            )
                            .transition(DrawableTransitionOptions.withCrossFade(requestOptions))
                            .skipMemoryCache(false)
                            .diskCacheStrategy(
                                DiskCacheStrategy.ALL
                            )
                            .into(iconView)
                    }

                    else -> {

                        // Items that match no media or package check get a static icon looked up
                        // from the name.
                        iconView.setImageResource(
                            FileUtil.getFileIconRes(item.name)
                        )
                    }
                }

            } else {

                // Items with isHidden set get the theme's folder drawable and can show the pin and
                // R.id.d8 badges instead of a thumbnail.
                iconView.setImageDrawable(
                    ThemeManager.getFolderIcon()
                )

                if (
                    PinToTopStore.getInstance()
                        .isPinned(item.name)
                ) {

                    holder.getView<View>(R.id.a4z)
                        .visibility = View.VISIBLE
                }

                // A value of -1 means no resource is registered for this name. In that case the
                // storage label lookup is tried.
                val iconResId =
                    FileExploreAdapter.getFolderIconResource(item.name)

                if (iconResId != -1) {

                    holder.getView<View>(R.id.d8)
                        .visibility = View.VISIBLE

                    holder.findImageView(R.id.d8)
                        .setImageResource(iconResId)

                } else {

                    val apkPath =
                        FileExploreAdapter.getStorageLabel(item.name)

                    // When the label is empty, R.id.d8 stays GONE from the reset above.
                    if (!TextUtils.isEmpty(apkPath)) {

                        holder.getView<View>(R.id.d8)
                            .visibility = View.VISIBLE

                        // If the ApkThumbnailModel load fails, the error request tries an image
                        // named "<label>.png" in the app cache directory. That fallback is
                        // center-cropped through the ThumbnailTransition alias.
                        Glide.with(fragment!!)
                            .load(ApkThumbnailModel(apkPath))
                            .transform(
                                FitCenter(),
                                RoundedCorners(
                                    DimenUtils.dpToPx(
                                        MyApplication.getInstance(),
                                        4f
                                    )
                                )
                            )
                            .error(
                                Glide.with(fragment!!)
                                    .load(
                                        File(
                                            FileUtil.getAppCacheDir(),
                                            "$apkPath.png"
                                        )
                                    )
                                    .transform(ThumbnailTransition())
                            )
                            .skipMemoryCache(false)
                            .into(
                                holder.findImageView(R.id.d8)
                            )
                    }
                }
            }

            holder.findTextView(R.id.t2)
                .text = item.path

            // The 0 passed in is the default returned when nothing is cached, so only a positive
            // time shows the R.id.lo badge.
            val favorTime =
                FavoriteDb.getInstance()
                    .findCachedFavorTime(item.name, 0)

            if (favorTime > 0L) {

                holder.getView<View>(R.id.lo)
                    .visibility = View.VISIBLE

            } else {

                holder.getView<View>(R.id.lo)
                    .visibility = View.GONE
            }

            // The position tag lets showDuration detect a holder rebound during its IO query, and
            // onLongClick reads it as the drag-select start index. It holds the position from the
            // latest full bind, not a live adapter position.
            holder.rootView.tag = item
            holder.rootView.setTag(R.id.t2, position)

            holder.rootView.setOnLongClickListener(this)
            holder.rootView.setOnClickListener(this)
        }
    }

    override fun onBindViewHolder(
        holder: ItemViewHolder,
        position: Int
    ) {

        // The empty list forces the full bind path.
        onBindViewHolder(holder, position, ArrayList())
    }

    /**
     * Shows the duration group with a type-specific icon and the item's label. In light theme it
     * also styles the row from isMarked. Two callers use it: the Glide success listeners, and
     * showDuration once a label exists.
     */
    private fun refreshRow(
        viewRoot: View,
        item: FileData,
        holder: ItemViewHolder
    ) {

        val textViewName =
            holder.getView(R.id.kl) as TextView

        val imageView =
            holder.findImageView(R.id.kn)

        (holder.getView(R.id.km) as Group).visibility = View.VISIBLE
        viewRoot.visibility = View.VISIBLE
        textViewName.visibility = View.VISIBLE
        imageView.visibility = View.VISIBLE

        // Only video and audio names set an icon here. Any other name keeps whatever drawable the
        // view already had.
        when {

            FileUtil.isVideo(item.name) -> {

                imageView.setImageResource(R.drawable.l5)
            }

            FileUtil.isAudio(item.name) -> {

                imageView.setImageResource(R.drawable.j0)
            }
        }

        // In dark theme the activated state and background are not touched, so they stay as an
        // earlier bind of this holder left them.
        if (!ThemeManager.isDarkTheme()) {

            // Activated is the inverse of isMarked. A marked item gets the R.drawable.g5
            // background with both views deactivated, and an unmarked one gets no background.
            imageView.isActivated = !item.isMarked
            textViewName.isActivated = !item.isMarked

            if (item.isMarked) {

                viewRoot.setBackgroundResource(R.drawable.g5)

            } else {

                viewRoot.background = null
            }
        }

        textViewName.text = item.label
    }

    /**
     * Removes the first selected entry whose name equals the given item's name, so matching is by
     * name and not by identity. Breaking right after removeAt avoids using shifted indices. A null
     * or empty list does nothing.
     */
    private fun removeSelected(
        mediaItem: FileData
    ) {

        val selectedItems =
            fragment?.currentAdapterItems

        if (selectedItems != null) {

            for (i in 0 until selectedItems.size) {

                val item = selectedItems[i]

                if (
                    TextUtils.equals(
                        item.name,
                        mediaItem.name
                    )
                ) {

                    selectedItems.removeAt(i)
                    break
                }
            }
        }
    }

    /**
     * Chooses how the duration row appears. Names that are neither video nor audio hide it. An
     * empty label starts a background lookup. An existing label is drawn at once through
     * refreshRow.
     */
    private fun showDuration(
        holder: ItemViewHolder,
        position: Int
    ) {

        val item = getItem(position) ?: return

        val groupDuration =
            holder.getView(R.id.km) as Group

        groupDuration.setReferencedIds(
            intArrayOf(
                R.id.ko,
                R.id.kl,
                R.id.kn,
            )
        )

        val viewRoot =
            holder.getView<View>(R.id.ko)

        if (
            !FileUtil.isVideo(item.name) &&
            !FileUtil.isAudio(item.name)
        ) {

            groupDuration.visibility = View.GONE

        } else if (TextUtils.isEmpty(item.label)) {

            // The MediaStoreHelper query runs on Dispatchers.IO. Formatting and all view changes
            // are sent back to Dispatchers.Main inside the same coroutine.
            fragment!!.launch(
                Dispatchers.IO
            ) {

                val duration =
                    MediaStoreHelper.getDuration(item.name)

                launch(
                    Dispatchers.Main
                ) {

                    // The formatted value is cached on the item, so the next bind of this item
                    // takes the direct refreshRow path without a new query. The label is stored
                    // even when the holder check below fails.
                    item.label =
                        CommonUtils.formatDuration(duration.toLong())

                    val tag =
                        holder.rootView.getTag(R.id.t2)

                    // The holder may have been rebound to another position meanwhile
                    if (
                        tag is Int &&
                        tag == position
                    ) {

                        refreshRow(
                            viewRoot,
                            item,
                            holder
                        )

                    } else {

                        groupDuration.visibility = View.GONE
                    }
                }
            }

        } else {

            refreshRow(
                viewRoot,
                item,
                holder
            )
        }
    }

    override fun onCheckedChanged(
        compoundButton: CompoundButton,
        isChecked: Boolean
    ) {

        // The item comes from the tag set during bind. The cast assumes the listener is only
        // attached to checkboxes tagged by onBindViewHolder.
        val mediaItem =
            compoundButton.tag as FileData

        // Outside the documents picker and ALLOW_MULTIPLE, pick mode allows a single selection. The list is cleared
        // and refilled with this item, every row is redrawn with payload 101 to clear other
        // checkmarks, and the count is fixed at 1.
        if (
            fragment?.isPickMode == true &&
            !fragment!!.isDocumentsPicker &&
            (fragment?.activity as? filemanger.manager.iostudio.manager.FileExploreActivity)?.isMultiSelectMode() != true
        ) {

            // After clearing, the list is read again from the fragment and this item is appended,
            // leaving exactly one entry.
            val selectedItems =
                fragment?.currentAdapterItems

            selectedItems!!.clear()

            val newSelectedItems =
                fragment?.currentAdapterItems

            newSelectedItems!!.add(mediaItem)

            // The non-empty payload sends every row through the selection-only part of
            // onBindViewHolder, so thumbnails are not reloaded. For example, with 40 items,
            // positions 0 to 39 are refreshed.
            notifyItemRangeChanged(
                0,
                items.size,
                101
            )

            fragment?.updateSelectionCount(
                1,
                false
            )

        } else {

            // In multi-select, checking appends the item and unchecking removes it by name. Only
            // the changed row is then redrawn with payload 101.
            if (isChecked) {

                val selectedItems =
                    fragment?.currentAdapterItems

                if (selectedItems != null) {

                    selectedItems.add(mediaItem)
                }

            } else {

                removeSelected(mediaItem)
            }

            notifyItemChanged(
                items.indexOf(mediaItem),
                101
            )

            // The count passed on is the current list size, falling back to 0 when the fragment or
            // list is null.
            fragment?.notifyActivityList()

            fragment?.notifySelectionCount(
                fragment?.currentAdapterItems?.size ?: 0
            )
        }
    }

    /**
     * Reads the item from the root view tag. When the cell is in a selection state, the click
     * toggles the stored checkbox, so selection goes through onCheckedChanged and not through
     * separate logic.
     */
    override fun onClick(view: View) {

        val gridItem = view.tag

        if (gridItem is FileData) {

            if (
                fragment?.isMultiSelectMode == true &&
                fragment?.isPickMode == false ||
                fragment?.isPickMode == true &&
                !(gridItem as FileData).isHidden
            ) {

                (view.getTag(R.id.zu) as CheckBox).toggle()

            } else {

                val currentItem = gridItem as FileData

                // Clicking an isHidden item in pick mode first drops any pending selection and
                // resets the count to 0, then navigates if the fragment allows it.
                if (currentItem.isHidden) {

                    if (fragment?.isPickMode == true) {

                        fragment?.currentAdapterItems!!.clear()

                        notifyItemRangeChanged(
                            0,
                            items.size,
                            101
                        )

                        fragment?.updateSelectionCount(
                            0,
                            false
                        )
                    }

                    if (
                        fragment?.canNavigate() == true
                    ) {

                        if (
                            (currentItem as FileData)
                                .name
                                .startsWith("content://")
                        ) {

                            fragment?.navigateToPath(
                                fragment?.currentPath +
                                        "/" +
                                        currentItem.path
                            )

                        } else {

                            fragment?.navigateToPath(
                                currentItem.name
                            )
                        }
                    }

                } else {

                    // When intentCode is 3, clicking a non-hidden item does nothing. Otherwise
                    // openFile handles it.
                    if (
                        fragment?.intentCode == 3
                    ) {

                        return
                    }

                    openFile(currentItem)
                }
            }
        }
    }

    /**
     * Long presses do nothing in choose or pick mode. Outside multi-select they start selection
     * through selectItem and log an analytics event named by whether the item is hidden. Inside
     * multi-select they toggle the checkbox. Returning true consumes the gesture, so Android does
     * not follow it with onClick.
     */
    override fun onLongClick(view: View): Boolean {

        if (
            fragment?.isChooseMode != true &&
            fragment?.isPickMode != true
        ) {

            val item = view.tag

            if (item is FileData) {

                if (
                    !fragment?.isMultiSelectMode!!
                ) {

                    fragment!!
                        .selectItem(item)

                    Analytics.trackEvent(
                        if ((item as FileData).isHidden) {

                            "StorageFolderManage"

                        } else {

                            "StorageFileManage"
                        },
                        "Longpress"
                    )

                } else {

                    val checkBox = view.getTag(R.id.zu)

                    if (checkBox is CheckBox) {

                        checkBox.toggle()
                    }
                }
            }

            // This is recorded on every handled long press, so the fragment's drag selection
            // starts from the position bound into this cell.
            if (
                view.getTag(R.id.t2) is Int
            ) {

                // The tag is already an Int, so the toString and parse round trip returns the same
                // value. For example, tag 7 gives 7.
                fragment?.dragSelectIndex = Integer.parseInt(
                    view.getTag(R.id.t2).toString()
                )
            }
        }

        return true
    }

    override fun onCreateViewHolder(
        viewGroup: ViewGroup,
        viewType: Int
    ): ItemViewHolder {

        // attachToRoot is false because RecyclerView attaches the holder's view itself. The parent
        // is still passed so layout params come from it.
        return ItemViewHolder(
            LayoutInflater.from(
                viewGroup.context
            ).inflate(
                R.layout.dc,
                viewGroup,
                false
            )
        )
    }

    override fun onViewRecycled(holder: ItemViewHolder) {

        // Glide.with is only called while the fragment reports isAlive. When it does not, the
        // method returns early and also skips super.onViewRecycled.
        if (fragment?.isAlive != true) {
            return
        }

        val imageView =
            holder.findImageView(R.id.`is`)

        if (imageView != null) {

            // Clearing both Glide targets cancels pending requests, so a late thumbnail or
            // listener callback does not land on a holder already reused for another item.
            Glide.with(fragment!!).clear(imageView)
        }

        val playView =
            holder.findImageView(R.id.it)

        if (playView != null) {

            Glide.with(fragment!!).clear(playView)
        }

        super.onViewRecycled(holder)
    }

}
