/*
 * Binds the rows of a file-explorer list, drawing folders and files differently and keeping each
 * row's checkbox in step with the fragment's selection list. onBindViewHolder fills a row and
 * stores the item, the checkbox and the position as view tags, and the click, long-click and
 * checked-change handlers read those tags back to toggle selection, navigate or open a file. The
 * selected items live in fragment.currentAdapterItems, which every selection change edits before
 * notifying rows with payload 101. A bind with payload 101 only refreshes checkbox and
 * mode-dependent visibility, and payload 102 also refreshes the sub-item count.
 */
package app.adapter

import analytics2.Analytics
import analytics2.ViewConfig
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import apkthumb.ApkThumbnailModel
import audiomodel.ApkIconModel
import app.db.FavoriteDb
import app.db.PinToTopStore
import com.bumptech.glide.load.resource.bitmap.CenterCrop as ThumbnailTransition
import app.storage.MediaItem as FileData
import app.util.DateUtils
import app.util.DimenUtils
import app.util.CommonUtils as FileNameUtil
import app.util.FileUtil
import app.util.PrefStore
import app.util.ThemeManager
import videomodel.AppIconModel
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.bumptech.glide.signature.ObjectKey
import filemanger.manager.iostudio.manager.MyApplication
import files.fileexplorer.filemanager.R
import format2.CommonUtils
import fragment.FileExploreFragment
import filemanger.manager.iostudio.manager.FileExploreActivity
import java.io.File
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.FitCenter

class FileListAdapter(fragment: FileExploreFragment?) : FileExploreAdapter(fragment!!) {

    /**
     * Read on every call, so a changed preference takes effect the next time a holder is created.
     * Download mode has its own key, and both keys fall back to ViewConfig's viewIconSize.
     */
    private val iconSize: Int
        private get() = PrefStore.getInt2(
            if (fragment.isDownloadMode) "view_icon_size_download" else "view_icon_size",
            ViewConfig.instance.viewIconSize
        )

    /**
     * Matches by name rather than identity, and removes only the first match. Breaking right after
     * removeAt keeps the index from running past the shrunken list. An item with no match leaves
     * the list unchanged.
     */
    private fun removeSelected(fileData: FileData) {
        val dataList = fragment.currentAdapterItems!!
        val count = dataList.size
        var i = 0
        while (i < count) {
            if (TextUtils.equals(dataList[i].name, fileData.name)) {
                dataList.removeAt(i)
                break
            }
            i++
        }
    }

    /**
     * A negative count means it is not known yet, so the text is blanked and
     * fragment.startOperation is asked to handle the item. Otherwise a count above 1 uses
     * R.string.h and any other count uses R.string.f, so 5 gives h and both 0 and 1 give f.
     */
    private fun bindCountText(holder: ItemViewHolder, item: FileData) {
        val subFileSize = holder.findTextView(R.id.m2)
        if (item.count < 0) {
            subFileSize.text = ""
            fragment.startOperation(item)
        } else {
            subFileSize.text = fragment.getFormattedString(
                if (item.count > 1) R.string.h else R.string.f, item.count
            )
        }
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // An empty payload list forces the full bind below.
        onBindViewHolder(holder, position, ArrayList())
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int, payloads: List<Any>) {
        val item = getItem(position)
        val checkBox = holder.getView(files.fileexplorer.filemanager.R.id.checkbox) as CheckBox
        // In pick mode only items without isHidden get a checkbox. In multi-select mode outside
        // pick mode every row gets one.
        checkBox.visibility = if (fragment.isPickMode && !item!!.isHidden) {
            View.VISIBLE
        } else if (fragment.isMultiSelectMode && !fragment.isPickMode) {
            View.VISIBLE
        } else {
            View.GONE
        }
        checkBox.tag = item
        // The listener is detached while isChecked is set from the selection, so that binding does
        // not fire onCheckedChanged and change the selection.
        checkBox.setOnCheckedChangeListener(null)
        checkBox.isChecked = containsFile(item!!)
        checkBox.setOnCheckedChangeListener(this)
        holder.getView<View>(R.id.gi)
            .setVisibility(if (!fragment.isMultiSelectMode && !fragment.isChooseMode) View.VISIBLE else View.GONE)
        val layoutClick = holder.getView<View>(R.id.gk)
        // onClick sees a CheckBox tag on this view and toggles it.
        layoutClick.tag = checkBox
        layoutClick.setOnClickListener(if (fragment.isChooseMode) null else this)
        layoutClick.isClickable = !fragment.isChooseMode
        // onClick and onLongClick fetch the checkbox from the root view through this key.
        holder.rootView.setTag(files.fileexplorer.filemanager.R.id.checkbox, checkBox)
        // Any payload stops after the checkbox and visibility refresh above, so payload 101
        // redraws selection state without reloading icons. This relies on the first payload being
        // an Int.
        if (payloads.isNotEmpty()) {
            // payload 102 only refreshes the sub-item count
            if (102 == payloads[0] as Int) {
                bindCountText(holder, item)
            }
            return
        }
        // Holders are reused, so these optional views are hidden first and shown again only by the
        // branches that need them.
        holder.getView<View>(R.id.wt).visibility = View.GONE
        holder.getView<View>(R.id.a4z).visibility = View.GONE
        holder.getView<View>(R.id.d8).visibility = View.GONE
        if (FileNameUtil.hasHiddenPathSegment(item.path)) {
            holder.findImageView(R.id.`is`).alpha = 0.5f
        } else {
            holder.findImageView(R.id.`is`).alpha = 1.0f
        }
        // Items with isHidden set get the folder icon, a possible pinned marker and badge, and a
        // child count instead of a size.
        if (item.isHidden) {
            holder.findImageView(R.id.`is`).setImageDrawable(ThemeManager.getFolderIcon())
            holder.rootView.background = null
            if (PinToTopStore.getInstance().isPinned(item.name)) {
                holder.getView<View>(R.id.a4z).visibility = View.VISIBLE
                holder.rootView.setBackgroundResource(R.drawable.dq)
            }
            val iconPath = item.name
            // A result of -1 means there is no badge resource for this name, so the storage label
            // is tried instead.
            val iconResId: Int = FileExploreAdapter.getFolderIconResource(iconPath)
            if (iconResId != -1) {
                holder.getView<View>(R.id.d8).visibility = View.VISIBLE
                holder.findImageView(R.id.d8)
                    .setImageResource(iconResId)
                DimenUtils.setViewSize(
                    holder.findImageView(
                        R.id.d8
                    ), DimenUtils.dpToPx(20f)
                )
            } else {
                val apkName: String = FileExploreAdapter.getStorageLabel(iconPath)
                if (!TextUtils.isEmpty(apkName)) {
                    holder.getView<View>(R.id.d8).visibility = View.VISIBLE
                    DimenUtils.setViewSize(
                        holder.findImageView(
                            R.id.d8
                        ), DimenUtils.dpToPx(24f)
                    )
                    // The cached PNG named after the label in the app cache dir is shown as a
                    // thumbnail until the full ApkThumbnailModel load finishes.
                    Glide.with(fragment).load(ApkThumbnailModel(apkName))
                        .transform(
                            FitCenter(),
                            RoundedCorners(DimenUtils.dpToPx(MyApplication.context, 4f))
                        )
                        .thumbnail(
                            Glide.with(fragment)
                                .load(File(FileUtil.getAppCacheDir(), "$apkName.png"))
                                .transform(
                                    ThumbnailTransition()
                                )
                        )
                        .skipMemoryCache(false)
                        .into(
                            holder.findImageView(
                                R.id.d8
                            )
                        )
                }
            }
            bindCountText(holder, item)
        } else {
            // The size text comes from item.id, while item.size is used below as the Glide
            // signature and as the date timestamp.
            holder.findTextView(R.id.m2)
                .text = CommonUtils.formatFileSize(item.id)
            val crossFadeFactory: DrawableCrossFadeFactory = DrawableCrossFadeFactory.Builder()
                .setCrossFadeEnabled(true)
                .build()
            // The checks run in order and the first match wins, so a name that fits several types
            // takes the earliest branch. Each Glide load keys its cache on item.size, so a changed
            // value loads a fresh image.
            if (FileUtil.isVideo(item.name)) {
                Glide.with(fragment).load(
                    AppIconModel(item.name)
                )
                    .placeholder(R.drawable.l4)
                    .error(R.drawable.l4)
                    .signature(ObjectKey(item.size))
                    .transform(
                        CenterCrop(),
                        RoundedCorners(DimenUtils.dpToPx(fragment.requireContext(), 4f))
                    )
                    .transition(DrawableTransitionOptions.withCrossFade(crossFadeFactory))
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.findImageView(R.id.`is`))
            } else if (FileUtil.isAudio(item.name)) {
                Glide.with(fragment).load(ApkIconModel(item.name))
                    .placeholder(R.drawable.iz)
                    .signature(ObjectKey(item.size))
                    .transform(
                        CenterCrop(),
                        RoundedCorners(DimenUtils.dpToPx(fragment.requireContext(), 4f))
                    )
                    .transition(DrawableTransitionOptions.withCrossFade(crossFadeFactory))
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.findImageView(R.id.`is`))
            } else if (FileUtil.isImage(item.name)) {
                Glide.with(fragment).load(item.name)
                    .placeholder(R.drawable.iq)
                    .signature(ObjectKey(item.size))
                    .transform(
                        CenterCrop(),
                        RoundedCorners(DimenUtils.dpToPx(fragment.requireContext(), 4f))
                    )
                    .transition(DrawableTransitionOptions.withCrossFade(crossFadeFactory))
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.findImageView(R.id.`is`))
            } else if (FileUtil.isArchive(item.name)) {
                holder.findImageView(R.id.`is`)
                    .setImageResource(R.drawable.hj)
                // The operation icon is offered only for compressed files outside the recycle bin.
                // In multi-select mode it stays hidden.
                if (FileUtil.isCompressedFile(
                        item.name
                    ) && !item.name.startsWith(FileUtil.getRecycleBinDir().absolutePath)
                ) {
                    val operationIcon = holder.findImageView(
                        R.id.wt
                    )
                    operationIcon.setImageResource(R.drawable.n0)
                    if (!fragment.isMultiSelectMode) {
                        operationIcon.visibility = View.VISIBLE
                        // With the item as its tag, a click on this icon reaches onClick's
                        // FileData branch.
                        operationIcon.tag = item
                        operationIcon.setOnClickListener(this)
                    } else {
                        operationIcon.visibility = View.GONE
                    }
                }
            } else if (FileUtil.isApk(item.name)) {
                // FitCenter keeps the whole APK icon visible, while the media branches above crop
                // with CenterCrop.
                Glide.with(fragment).load(ApkThumbnailModel(item.name))
                    .placeholder(R.drawable.hb)
                    .signature(ObjectKey(item.size))
                    .transform(
                        FitCenter(),
                        RoundedCorners(DimenUtils.dpToPx(fragment.requireContext(), 4f))
                    )
                    .transition(DrawableTransitionOptions.withCrossFade(crossFadeFactory))
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.findImageView(R.id.`is`))
            } else {
                holder.findImageView(R.id.`is`)
                    .setImageResource(FileUtil.getFileIconRes(item.name))
            }
        }
        holder.findTextView(R.id.oo)
            .text = item.path
        // A cached favourite time above the default of 0 marks the item as a favourite and shows
        // both markers.
        val favor = FavoriteDb.getInstance().findCachedFavorTime(item.name, 0)
        val isFavorite = favor > 0
        holder.getView<View>(R.id.a18).visibility =
            if (isFavorite) View.VISIBLE else View.GONE
        holder.getView<View>(R.id.lo).visibility =
            if (isFavorite) View.VISIBLE else View.GONE
        val date = holder.findTextView(R.id.j7)
        date.text = DateUtils.formatTimestamp(item.size)
        holder.rootView.tag = item
        // onLongClick reads this position to set the fragment's drag-select start index.
        holder.rootView.setTag(
            R.id.j7,
            position
        )
        holder.rootView.setOnLongClickListener(this)
        holder.rootView.setOnClickListener(this)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        // Layout ev is used for an icon size of 0 and ex for any other value. The viewType
        // argument does not affect the choice.
        return if (iconSize == 0) ItemViewHolder(
            LayoutInflater.from(
                parent.context
            ).inflate(R.layout.ev, parent, false)
        ) else ItemViewHolder(
            LayoutInflater.from(
                parent.context
            ).inflate(R.layout.ex, parent, false)
        )
    }

    override fun onViewRecycled(holder: ItemViewHolder) {
        // When the fragment is no longer alive, neither the Glide clear nor the base recycling
        // runs.
        if (!fragment.isAlive) {
            return
        }
        val view = holder.findImageView(R.id.`is`)
        if (view != null) {
            // Clearing the request stops a late image load from landing in the reused view.
            Glide.with(fragment).clear(view)
        }
        super.onViewRecycled(holder)
    }

    override fun getItemViewType(position: Int): Int {
        val isDirectory = getItem(position)!!.isHidden
        // Items with isHidden get view type 1, and all other items defer to the base type.
        return if (isDirectory) 1 else super.getItemViewType(position)
    }

    override fun onCheckedChanged(
        buttonView: CompoundButton,
        checked: Boolean
    ) {
        val item = buttonView.tag as FileData
        // Checking a box outside multi-select mode first calls selectItem(null). The event is
        // tagged as download, storage file or storage folder management according to the item and
        // the downloads path.
        if (checked && !fragment.isMultiSelectMode) {
            fragment.selectItem(null)
            val event = if (!item.isHidden) {
                if (item.name.startsWith(downloadPath)) "DownloadManage" else "StorageFileManage"
            } else {
                "StorageFolderManage"
            }
            Analytics.trackEvent(event, "CircleClick")
        }
        // The activity's multi-select flag counts only when it is exactly true, so a missing or
        // non-FileExploreActivity host is treated as single selection.
        if (fragment.isPickMode && !fragment.isDocumentsPicker && (fragment.activity as? FileExploreActivity)?.isMultiSelectMode() != true) {
            // Pick mode without the documents picker or ALLOW_MULTIPLE keeps one item: clear the list, add this one,
            // and refresh every row with payload 101 so the other rows uncheck.
            val dataList = fragment.currentAdapterItems!!
            dataList.clear()
            val checkedList = fragment.currentAdapterItems!!
            checkedList.add(item)
            // Payload 101 makes every row rebind only its checkbox, so the earlier choice appears
            // unchecked.
            notifyItemRangeChanged(0, items.size, 101)
            fragment.updateSelectionCount(1, false)
        } else {
            if (checked) {
                val checkedList = fragment.currentAdapterItems!!
                checkedList.add(item)
            } else {
                removeSelected(item)
            }
            // Only the changed row is refreshed here, and the fragment then receives the new list
            // size.
            val position = items.indexOf(item)
            notifyItemChanged(position, 101)
            fragment.notifyActivityList()
            val dataList = fragment.currentAdapterItems!!
            fragment.notifySelectionCount(dataList.size)
            if (fragment.isPickMode) {
                val checkedList = fragment.currentAdapterItems!!
                val count = checkedList.size
                // With nothing picked the title falls back to R.string.d_, and otherwise shows the
                // count, so two picks format R.string.n with 2.
                if (count == 0) {
                    setActionBarTitleFromResource(R.string.d_)
                } else {
                    setActionBarTitle(
                        fragment.getFormattedString(R.string.n, count)
                    )
                }
            }
        }
    }

    override fun onClick(v: View) {
        val tag = v.tag
        if (tag is FileData) {
            // In these modes a tap toggles the row's checkbox, which runs onCheckedChanged,
            // instead of opening or navigating.
            if (fragment.isMultiSelectMode && !fragment.isPickMode ||
                fragment.isPickMode && !tag.isHidden
            ) {
                val checkBox = v.getTag(files.fileexplorer.filemanager.R.id.checkbox)
                if (checkBox is CheckBox) {
                    checkBox.toggle()
                }
            } else if (tag.isHidden) {
                // Entering a folder during pick mode drops the current picks and updates every row
                // before navigating.
                if (fragment.isPickMode) {
                    val dataList = fragment.currentAdapterItems!!
                    dataList.clear()
                    notifyItemRangeChanged(0, items.size, 101)
                    fragment.updateSelectionCount(0, false)
                }
                if (fragment.canNavigate()) {
                    if (tag.name.startsWith("content://")) {
                        fragment.navigateToPath(fragment.currentPath + "/" + tag.path)
                    } else {
                        fragment.navigateToPath(tag.name)
                    }
                }
            } else {
                // intent code 3: clicking a file does not open it
                if (fragment.intentCode == 3) {
                    // Intent code 3 makes a file tap do nothing.
                    return
                }
                openFile(tag, v)
            }
        } else if (tag is CheckBox) {
            // Reached through the click area tagged with its row's checkbox during binding.
            tag.toggle()
        }
    }

    override fun onLongClick(v: View): Boolean {
        // Returning true consumes the long press, so choose and pick modes ignore it without a
        // click following.
        if (fragment.isChooseMode || fragment.isPickMode) {
            return true
        }
        if (!fragment.isMultiSelectMode) {
            val randomItem = v.tag as FileData
            // Outside multi-select mode, a long press hands the item to selectItem and logs the
            // same management category as a checkbox tap, with the action Longpress.
            fragment.selectItem(randomItem)
            val event = if (!randomItem.isHidden) {
                if (randomItem.name.startsWith(downloadPath)) "DownloadManage" else "StorageFileManage"
            } else {
                "StorageFolderManage"
            }
            Analytics.trackEvent(event, "Longpress")
        } else {
            val checkBox = v.getTag(files.fileexplorer.filemanager.R.id.checkbox)
            if (checkBox is CheckBox) {
                checkBox.toggle()
            }
        }
        // The position tag set in onBindViewHolder becomes the drag-select start, so a long press
        // on position 7 sets dragSelectIndex to 7.
        if (v.getTag(R.id.j7) is Int) {
            fragment.dragSelectIndex =
                v.getTag(R.id.j7).toString().toInt()
        }
        return true
    }
}
