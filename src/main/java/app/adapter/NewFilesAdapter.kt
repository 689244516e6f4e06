/*
 * Backs a RecyclerView list of recently added files in which each element of items is mapped by
 * its class to a row kind: FileRecord headers, DeleteOperation and CopyOperation single-file rows,
 * ListResult nested grid rows, and footers. A multi-selection of AudioTrack wrappers lives in
 * selected; row check boxes feed onCheckedChanged, which enters select mode on the first tick, and
 * selection changes are redrawn with a payload so rows only re-bind their check state. Clicks on
 * rows go through one shared ItemClickListener that reads the model tagged on the view and opens,
 * plays, installs or browses it. Unknown video durations are read off the main thread, written
 * back into the item, and the row is refreshed with a duration payload.
 */
package app.adapter

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import decoration.GridSpacingDecoration
import app.util.CommonUtils
import app.util.AppSettings
import app.util.DateUtils
import app.util.DimenUtils
import app.util.DlgUtils
import app.util.FileOpener
import app.util.FileUtil
import app.util.MediaStoreHelper
import app.util.RatingHelper
import app.util.ThemeManager
import files.fileexplorer.filemanager.R
import fragment.NewFilesFragment
import analytics2.Analytics
import holder2.BlankItemHolder
import holder2.CheckedDetailHolder
import holder2.DetailItemHolder
import holder2.SpacerItemHolder
import holder2.TextItemHolder
import apkthumb.ApkThumbnailModel
import audiomodel.ApkIconModel
import videomodel.AppIconModel
import adapter.grid.FileGridAdapter
import analytics2.NewUserFlow
import app.archive.ArchiveEntry
import app.dialog.ZipHelper
import app.model.FileItem as BaseFile
import app.model.LocalFile
import app.storage.AudioTrack
import app.storage.CopyOperation
import app.storage.DeleteOperation
import app.storage.FileItem
import app.storage.FileRecord
import app.storage.ListResult
import app.storage.HomeFooterData
import app.storage.BaseEntity
import filemanger.manager.iostudio.manager.FileExploreActivity
import filemanger.manager.iostudio.manager.MyApplication
import filemanger.manager.iostudio.manager.func.doc.DocViewActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import player.PlayerManager
import java.io.File

/**
 * View type codes returned by getItemViewType and matched in onCreateViewHolder and
 * onBindViewHolder; any element of another class gets 0 and falls through to a blank holder.
 */
private const val VIEWTYPE_HEADER = 5
private const val VIEWTYPE_VIDEO = 6
private const val VIEWTYPE_AUDIO = 7
private const val VIEWTYPE_IMAGE_GROUP = 8
private const val VIEWTYPE_FOOTER = 9

/**
 * Payload markers for partial rebinds: any non-empty payload makes the file rows stop after
 * refreshing check state, and only video rows look for PAYLOAD_DURATION_LOADED to also refresh
 * their duration badge.
 */
private const val PAYLOAD_DURATION_LOADED = 6
private const val PAYLOAD_SELECTION_TOGGLED = 101

class NewFilesAdapter(val fragment: NewFilesFragment) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    CompoundButton.OnCheckedChangeListener {
    /**
     * Null means an empty list for getItemCount, but most other methods dereference it with !!, so
     * they must only run after it has been set.
     */
    var items: MutableList<BaseEntity>? = null

    var isSelectMode = false
        private set

    /**
     * add never checks for an existing entry, so lookups elsewhere fall back to comparing paths
     * rather than trusting equality alone.
     */
    val selected: MutableList<AudioTrack> by lazy { newSelectionList() }

    /**
     * One instance is shared by every row; it decides what to do from the view's tag, so each bind
     * must set the tag it expects.
     */
    private val clickListener = ItemClickListener(fragment, this)

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    override fun getItemViewType(position: Int): Int {
        val audio = items!![position]

        // Dispatch is by runtime class of the element; the when order matters only if a class
        // matches more than one branch.
        return when (audio) {
            is CopyOperation -> VIEWTYPE_VIDEO
            is DeleteOperation -> VIEWTYPE_AUDIO
            is FileRecord -> VIEWTYPE_HEADER
            is ListResult -> VIEWTYPE_IMAGE_GROUP
            is HomeFooterData -> VIEWTYPE_FOOTER
            else -> 0
        }
    }

    /**
     * Tries equality first, then falls back to comparing path, so a different wrapper object for
     * the same file still counts as selected.
     */
    fun isSelected(fileWrapper: AudioTrack): Boolean {
        if (selected.contains(fileWrapper)) {
            return true
        }
        for (wrapper in selected) {
            if (fileWrapper.path == wrapper.path) {
                return true
            }
        }
        return false
    }

    /**
     * The selection payload makes every row just show its check box and re-read its checked state
     * instead of rebinding fully; a null wrapper enters the mode with nothing selected.
     */
    fun enterSelectMode(wrapper: AudioTrack?) {
        isSelectMode = true
        if (wrapper != null) {
            selected.add(wrapper)
        }
        notifyItemRangeChanged(0, itemCount, PAYLOAD_SELECTION_TOGGLED)
        fragment.initActionMode()
    }

    /**
     * Clears the selection and redraws all rows with the selection payload so check boxes hide
     * again.
     */
    fun exitSelectMode() {
        isSelectMode = false
        selected.clear()
        notifyItemRangeChanged(0, itemCount, PAYLOAD_SELECTION_TOGGLED)
        fragment.isAllSelected()
    }

    /**
     * Compares counts only, not contents: with 5 files and 5 selected it clears, with 3 selected
     * it replaces the selection with all 5.
     */
    fun toggleSelectAll() {
        val allFiles = collectFiles()
        if (selected.size == allFiles.size) {
            selected.clear()
        } else {
            selected.clear()
            selected.addAll(allFiles)
        }
        refreshAudioRange()
        fragment.updateTitle(selected.size)
    }

    /**
     * Fills the gaps between the lowest and highest selected positions, e.g. selected files at
     * positions 2 and 6 cause 3, 4 and 5 to be added. Positions come from indexOf, so they follow
     * AudioTrack equality, and wrappers not found give -1 and are dropped.
     */
    fun selectShiftRange() {
        val allFiles = collectFiles()
        val indices = selected.map { allFiles.indexOf(it) }.filter { it >= 0 }.sorted()
        if (indices.isEmpty()) return
        val minIndex = indices.first()
        val maxIndex = indices.last()
        allFiles.forEachIndexed { index, wrapper ->
            if (index in minIndex..maxIndex && !indices.contains(index)) {
                selected.add(wrapper)
            }
        }
        refreshAudioRange()
        fragment.updateTitle(selected.size)
    }

    /**
     * Returns false for fewer than two found positions; otherwise returns true as soon as two
     * neighbouring sorted positions differ by more than one, e.g. 1, 2, 5 gives true and 3, 4, 5
     * gives false.
     */
    fun isSelectionContiguous(): Boolean {
        val allFiles = collectFiles()
        val indices = selected
            .map { allFiles.indexOf(it) }
            .sorted()
            .filter { it >= 0 }
        if (indices.size < 2) return false
        for (i in 1 until indices.size) {
            if (indices[i] != indices[i - 1] + 1) return true
        }
        return false
    }

    /**
     * Flattens items in list order into the files the selection works on; headers and footers add
     * nothing, and grid rows add all their files, not just the previewed ones.
     */
    private fun collectFiles(): List<AudioTrack> {
        val list = mutableListOf<AudioTrack>()
        items!!.forEach { item ->
            when (item) {
                is CopyOperation -> list.add(item.source)
                is ListResult -> list.addAll(item.items)
                is DeleteOperation -> list.add(item.source)
                else -> {}
            }
        }
        return list
    }

    /**
     * Triggers a full rebind so grid rows recompute their column count.
     */
    fun applyConfiguration(newConfig: Configuration) {
        refreshAll(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    /**
     * Read at bind time from the fragment's current resources, not from a passed configuration.
     */
    private fun isLandscape(): Boolean {
        val config = fragment.resources.configuration
        return config.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    /**
     * RecyclerView calls the payload overload, which handles both full and partial binds.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Binding is done in the payloads overload.
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        // The casts rely on onCreateViewHolder creating the matching holder class for each view
        // type.
        when (getItemViewType(position)) {
            VIEWTYPE_AUDIO -> bindAudio(holder as DetailItemHolder, items!![position] as DeleteOperation, payloads)
            VIEWTYPE_VIDEO -> bindVideo(holder as CheckedDetailHolder, items!![position] as CopyOperation, payloads)
            VIEWTYPE_HEADER -> bindHeader(holder as TextItemHolder, items!![position] as FileRecord)
            VIEWTYPE_IMAGE_GROUP -> bindImageRow(holder as SpacerItemHolder, items!![position] as ListResult)
            else -> {}
        }
    }

    /**
     * Tags were set to the row's wrapper in bindAudio and bindVideo. A first tick outside select
     * mode switches the mode on with no wrapper, and the branch below then adds or removes this
     * one.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (!isSelectMode) {
            Analytics.trackEvent("NewFileManage", "CircleClick")
            enterSelectMode(null)
        }
        val wrapper = buttonView.tag as AudioTrack
        if (isChecked) {
            selected.add(wrapper)
        } else {
            // Removal is by path, matching how isSelected recognises a selected file.
            deselectFile(wrapper)
        }
        fragment.resetSortedTitle()
        fragment.updateTitle(selected.size)
    }

    /**
     * Footer rows and unknown types inflate the same layout into a BlankItemHolder, which is never
     * bound.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            VIEWTYPE_AUDIO -> DetailItemHolder(inflater.inflate(R.layout.g8, parent, false))
            VIEWTYPE_VIDEO -> CheckedDetailHolder(inflater.inflate(R.layout.ga, parent, false))
            VIEWTYPE_HEADER -> TextItemHolder(inflater.inflate(R.layout.g7, parent, false))
            VIEWTYPE_IMAGE_GROUP -> SpacerItemHolder(inflater.inflate(R.layout.g_, parent, false))
            VIEWTYPE_FOOTER -> BlankItemHolder(inflater.inflate(R.layout.g9, parent, false))
            else -> BlankItemHolder(inflater.inflate(R.layout.g9, parent, false))
        }
    }

    private fun bindAudio(holder: DetailItemHolder, item: DeleteOperation, payloads: MutableList<Any>) {
        holder.checkView.visibility = if (isSelectMode) View.VISIBLE else View.GONE
        holder.checkView.tag = item.source
        // The listener is detached while isChecked is set from the selection, otherwise restoring
        // state on a recycled row would call onCheckedChanged and change the selection.
        holder.checkView.setOnCheckedChangeListener(null)
        holder.checkView.isChecked = isSelected(item.source)
        holder.checkView.setOnCheckedChangeListener(this)
        holder.rowDivider.visibility = if (isSelectMode) View.GONE else View.VISIBLE
        // The menu view is tagged with the check box, so a click reaches the CheckBox branch of
        // ItemClickListener and toggles it, which in turn runs onCheckedChanged.
        holder.menuView.tag = holder.checkView
        holder.menuView.setOnClickListener(clickListener)

        // A payload means only selection state changed, so icons, padding and image loads are left
        // as they are.
        if (payloads.isNotEmpty()) {
            return
        }

        holder.itemView.tag = item
        // Padding is start, top, end, bottom: end is always 6dp, top is 10dp when success2 is set
        // and 5dp otherwise, bottom is 12dp when success is set and 5dp otherwise; with both set
        // the values are 10, 10, 6 and 12dp.
        var leftRight = DimenUtils.dp(10f)
        var top = DimenUtils.dp(6f)
        when {
            item.success2 && item.success -> holder.itemView.setPaddingRelative(leftRight, leftRight, top, top * 2)
            item.success2 -> holder.itemView.setPaddingRelative(leftRight, leftRight, top, leftRight / 2)
            item.success -> holder.itemView.setPaddingRelative(leftRight, leftRight / 2, top, top * 2)
            else -> holder.itemView.setPaddingRelative(leftRight, leftRight / 2, top, leftRight / 2)
        }

        // Holders are recycled, so the static icon is set and the optional thumbnail and extra
        // views are hidden before anything may show them again.
        val placeholder = FileUtil.getFileIconRes(item.source.path)
        holder.iconView.setImageResource(placeholder)
        holder.thumbnailView.visibility = View.GONE
        holder.extraView.visibility = View.GONE

        val filePath = item.source.path
        // Only audio and apk paths get an image model, with audio tested first; other files keep
        // the static icon.
        val model = when {
            FileUtil.isAudio(filePath) -> ApkIconModel(filePath)
            FileUtil.isApk(filePath) -> ApkThumbnailModel(filePath)
            else -> null
        }
        if (model != null) {
            val options = DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()
            // The static icon serves as both placeholder and error image; the listener shows
            // extraView for audio once an image arrives.
            Glide.with(fragment)
                .load(model)
                .placeholder(placeholder)
                .listener(ThumbnailLoadListener(filePath, holder))
                .error(placeholder)
                .transform(CenterCrop(), RoundedCorners(DimenUtils.dp(MyApplication.getApp(), 4f)))
                .transition(DrawableTransitionOptions.withCrossFade(options))
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.iconView)
        }

        // Compressed files show a clickable thumbnail view outside select mode, tagged with the
        // row item so its click takes the DeleteOperation branch of the listener.
        if (FileUtil.isCompressedFile(filePath)) {
            holder.thumbnailView.setImageResource(R.drawable.n0)
            if (!isSelectMode) {
                holder.thumbnailView.visibility = View.VISIBLE
                holder.thumbnailView.tag = item
                holder.thumbnailView.setOnClickListener(clickListener)
            } else {
                holder.thumbnailView.visibility = View.GONE
            }
        }

        holder.titleView.text = item.source.name
        holder.detailView.text =
            FileUtil.formatFileSize(
                item.source.size
            )
        holder.itemView.setOnClickListener(clickListener)
    }

    /**
     * Same check box handling as bindAudio; with a payload only the duration payload goes on to
     * refresh the badge, and the selection payload stops here.
     */
    private fun bindVideo(holder: CheckedDetailHolder, item: CopyOperation, payloads: List<Any>) {
        holder.checkView.visibility = if (isSelectMode) View.VISIBLE else View.GONE
        holder.checkView.tag = item.source
        holder.checkView.setOnCheckedChangeListener(null)
        holder.checkView.isChecked = isSelected(item.source)
        holder.checkView.setOnCheckedChangeListener(this)
        holder.rowView.visibility = if (isSelectMode) View.GONE else View.VISIBLE
        holder.menuView.tag = holder.checkView
        holder.menuView.setOnClickListener(clickListener)

        if (payloads.isNotEmpty()) {
            if (payloads[0] == PAYLOAD_DURATION_LOADED) {
                bindDuration(holder, item)
            }
            return
        }
        // A full bind shows a known duration or starts loading an unknown one.
        bindDuration(holder, item)

        holder.itemView.tag = item

        val options = DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()
        // Video icons are loaded through AppIconModel with a fixed placeholder and rounded,
        // centre-cropped corners.
        Glide.with(fragment)
            .load(AppIconModel(item.source.path))
            .placeholder(R.mipmap.av)
            .transform(CenterCrop(), RoundedCorners(DimenUtils.dp(4f)))
            .transition(DrawableTransitionOptions.withCrossFade(options))
            .skipMemoryCache(false)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(holder.iconView)

        holder.badgeView.text = CommonUtils.formatDuration(item.size)
        holder.titleView.text = item.source.name
        holder.detailView.text =
            FileUtil.formatFileSize(
                item.source.size
            )
        holder.itemView.setOnClickListener(clickListener)
    }

    /**
     * The overflow view is tagged with the FileRecord so a click opens that folder through
     * ItemClickListener.
     */
    private fun bindHeader(holder: TextItemHolder, item: FileRecord) {
        holder.overflowView.tag = item
        holder.overflowView.setOnClickListener(clickListener)

        // item.name is treated as a folder path; the primary shared storage path is shown as a
        // string resource instead of its last segment.
        val root = File(item.name)
        val rootName =
            if ("/storage/emulated/0" == root.absolutePath)
                DlgUtils.getStringRes(R.string.jc)
            else
                root.name
        // The subtitle combines a count phrase, R.string.f when kind is 1 and R.string.h
        // otherwise, both given kind, with the folder name.
        holder.subtitleView.text = MyApplication.getApp().getString(
            R.string.c, MyApplication.getApp().getString(
                if (item.kind == 1)
                    R.string.f
                else
                    R.string.h, item.kind), rootName
        )
        // size is treated as a millisecond timestamp; when it is 0 the title and action view are
        // not touched on this bind.
        if (item.size != 0L) {
            if (item.selected) {
                holder.actionView.visibility = View.GONE
                holder.titleView.setTextColor(ThemeManager.getThemeColor(R.attr.ix))
            } else {
                holder.actionView.visibility = View.VISIBLE
                holder.titleView.setTextColor(ThemeManager.getThemeColor(R.attr.hw))
            }
            // Same-day times become relative: 40 minutes ago gives diff 2400 s, hours 0 and
            // R.string.j with 40; 2.5 hours ago gives hours 2 and R.string.e with 2; a time in the
            // current minute gives R.string.jo.
            if (CommonUtils.isSameDay(item.size, System.currentTimeMillis())) {
                val diff = (System.currentTimeMillis() - item.size) / 1000
                val hours = diff / 3600
                if (hours == 0L) {
                    if (CommonUtils.isSameMinute(item.size, System.currentTimeMillis())) {
                        holder.titleView.setText(R.string.jo)
                    } else {
                        val minutes = diff / 60
                        holder.titleView.text = fragment.getString(if (minutes > 1L) R.string.j else R.string.i, minutes)
                    }
                } else {
                    holder.titleView.text = fragment.getString(if (hours > 1L) R.string.e else R.string.d, hours)
                }
            } else if (CommonUtils.isSameDay(item.size, System.currentTimeMillis() - 24 * 60 * 60 * 1000)) {
                holder.titleView.setText(R.string.w2)
            } else {
                holder.titleView.text = DateUtils.formatTimestamp(item.size)
            }
        }
    }

    /**
     * The row's itemView is itself a RecyclerView; each bind gives it a new grid layout manager
     * and a new FileGridAdapter.
     */
    private fun bindImageRow(holder: SpacerItemHolder, item: ListResult) {
        holder.itemView.tag = item
        val recyclerView = holder.itemView as RecyclerView
        val ctx = fragment.requireContext()

        // 7 columns in landscape, 4 in portrait; the preview holds one row's worth of files.
        val spanCount = if (isLandscape()) 7 else 4
        val layoutManager = GridLayoutManager(ctx, spanCount, GridLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = layoutManager

        val adapter = FileGridAdapter(fragment, this)
        val previewLimit = spanCount
        val previewItems = mutableListOf<AudioTrack>()
        // With 10 files in portrait the first 4 are previewed while the total count stays 10 and
        // all files are passed on.
        item.items.forEachIndexed { index, file ->
            if (index < previewLimit) {
                previewItems.add(file)
            }
        }
        adapter.setPreviewItems(previewItems)
        adapter.setTotalCount(item.items.size)
        adapter.setAllItems(item.items)

        // Each bind adds one GridSpacingDecoration, so the earlier one is removed first to keep
        // spacing from accumulating on a reused row.
        val decorationCount = recyclerView.itemDecorationCount
        for (j in 0 until decorationCount) {
            recyclerView.removeItemDecorationAt(j)
        }
        recyclerView.addItemDecoration(GridSpacingDecoration(ctx, spanCount, 7))
        recyclerView.adapter = adapter
    }

    /**
     * -1 marks an unknown duration. The read runs in GlobalScope, which is not tied to the
     * fragment, so the main-thread step checks fragment.isAlive before writing the result into
     * item.size and notifying the row with the duration payload.
     */
    private fun bindDuration(holder: CheckedDetailHolder, item: CopyOperation) {
        val stored = item.size
        if (stored == -1L) {
            // Duration is not known yet: read it off the main thread, then refresh the row.
            GlobalScope.launch(Dispatchers.IO) {
                val duration = MediaStoreHelper.getDuration(item.source.path)
                withContext(Dispatchers.Main) {
                    if (fragment.isAlive) {
                        item.size = duration
                        notifyItemChanged(items?.indexOf(item) ?: -1, PAYLOAD_DURATION_LOADED)
                    }
                }
            }
        } else {
            holder.badgeView.text = CommonUtils.formatDuration(stored)
        }
    }

    /**
     * Removes only the first entry whose path matches; nothing happens when none does.
     */
    private fun deselectFile(fileWrapper: AudioTrack) {
        var idx = -1
        for (index in selected.indices) {
            val w = selected[index]
            if (w.path == fileWrapper.path) {
                idx = index
                break
            }
        }
        if (idx != -1) {
            selected.removeAt(idx)
        }
    }

    /**
     * Rebinds from the first header to the end without a payload, or from 0 when there is no
     * header; a header at index 1 in 8 items refreshes 7 rows.
     */
    private fun refreshAudioRange() {
        var firstIndex = 0
        for ((index, entry) in items!!.withIndex()) {
            if (entry is FileRecord) {
                firstIndex = items!!.indexOf(entry)
                break
            }
        }
        notifyItemRangeChanged(firstIndex, items!!.size - firstIndex)
    }

    /**
     * Rebinds every row without a payload.
     */
    private fun refreshAll(smoothScroll: Boolean) {
        notifyItemRangeChanged(0, itemCount)
    }

    private fun newSelectionList(): ArrayList<AudioTrack> {
        return ArrayList<AudioTrack>()
    }

    /**
     * Acts on the view's tag: file rows open the file, headers open their folder, and check boxes
     * are toggled.
     */
    class ItemClickListener(private val fragment: NewFilesFragment, private val adapter: NewFilesAdapter) : View.OnClickListener {

        override fun onClick(view: View) {
            val payload = view.tag
            when (payload) {
                is DeleteOperation -> {
                    // The branches are tried in order: audio playback, the zip path picker for the
                    // R.id.wt view, compressed files through the picker or the archive viewer
                    // depending on settings, apk install, text editor, and finally the generic
                    // opener.
                    NewUserFlow.trackNewUserFlow("Operate/Open")
                    val wrapper = payload.source
                    if (FileUtil.isAudio(wrapper.path)) {
                        val audio = FileItem(
                            LocalFile(wrapper.path)
                        )
                        // Playback is stopped and restarted with this single file at index 0
                        // before the media screen opens.
                        PlayerManager.getInstance().stop()
                        PlayerManager.getInstance().play(audio)
                        PlayerManager.getInstance().setIndex(0)
                        FileOpener.openMediaItem(audio, view.context as Activity)
                    } else if (view.id == R.id.wt && AppSettings.isUseZip()) {
                        val menuHelper = fragment.popupMenu()
                        menuHelper.zipPath = wrapper.path
                        FileOpener.openPathPicker(menuHelper, view.context as Activity)
                        RatingHelper.increaseRateAttempts()
                    } else if (FileUtil.isCompressedFile(wrapper.path)
                        && !AppSettings.isOpenWithZipViewer() && AppSettings.isUseZip()
                    ) {
                        // When the open-method dialog is shown the click ends here, skipping the
                        // analytics and rating calls below.
                        if (ZipHelper.showOpenMethodDialogIfNeeded(fragment.requireContext())) {
                            return
                        }
                        val menuHelper = fragment.popupMenu()
                        menuHelper.zipPath = wrapper.path
                        FileOpener.openPathPicker(menuHelper, view.context as Activity)
                    } else if (FileUtil.isCompressedFile(wrapper.path)
                        && AppSettings.isOpenWithZipViewer() && AppSettings.isUseZipViewer()
                    ) {
                        if (ZipHelper.showOpenMethodDialogIfNeeded(fragment.requireContext())) {
                            return
                        }
                        // Opens the file explorer action on a path built for browsing inside the
                        // archive.
                        val intent = Intent("files.fileexplorer.filemanager.action.file_explore")
                        intent.putExtra("path", ArchiveEntry.factory.buildArchivePath(LocalFile(wrapper.path), null, null))
                        fragment.startActivity(intent)
                    } else if (FileUtil.isApk(wrapper.path)) {
                        fragment.lazyHelper().installApk(wrapper.path)
                    } else if (FileUtil.isTextFile(wrapper.path) && AppSettings.isUseEditor()) {
                        val intent = Intent(fragment.requireContext(), DocViewActivity::class.java)
                        intent.putExtra("file", LocalFile(wrapper.path))
                        fragment.startActivity(intent)
                    } else {
                        val file = LocalFile(wrapper.path)
                        FileOpener.openFile(file, null, view.context as Activity)
                    }

                    Analytics.trackEvent("NewFileManage", "OpenClick")
                    Analytics.trackEvent("HomepageClick", "NewFilesClick")
                    RatingHelper.increaseRateAttempts()
                }
                is CopyOperation -> {
                    NewUserFlow.trackNewUserFlow("Operate/Open")
                    // Builds a one-element list and opens it at index 0.
                    val single = ArrayList<AudioTrack>()
                    single.add(payload.source)
                    val items = ArrayList<BaseFile>()
                    for (w in single) {
                        items.add(LocalFile(w.path))
                    }
                    FileOpener.openFileAtIndex(items, 0, view.context as Activity)

                    Analytics.trackEvent("NewFileManage", "OpenClick")
                    Analytics.trackEvent("HomepageClick", "NewFilesClick")
                    RatingHelper.increaseRateAttempts()
                }
                is FileRecord -> {
                    view.context.startActivity(
                        Intent(view.context, FileExploreActivity::class.java)
                            .putExtra("path", payload.name)
                    )

                    Analytics.trackEvent("NewFileManage", "NewFilesFolder")
                    Analytics.trackEvent("HomepageClick", "NewFiles/More")
                    // Leaving for the folder screen ends any active action mode.
                    adapter.fragment.finishActionMode()
                }
                is CheckBox -> {
                    // toggle changes the checked state, which runs onCheckedChanged with the
                    // wrapper tagged on the check box.
                    payload.toggle()
                }
                else -> {}
            }
        }
    }

    /**
     * Only reacts to a successful load; both callbacks return false so Glide still delivers the
     * image or error drawable to the target.
     */
    class ThumbnailLoadListener(private val path: String, private val holder: DetailItemHolder) : RequestListener<Drawable> {

        override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
            return false
        }

        /**
         * For audio files, the extra view is shown once artwork has loaded.
         */
        override fun onResourceReady(resource: Drawable?, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
            if (FileUtil.isAudio(path)) {
                holder.extraView.visibility = View.VISIBLE
            }
            return false
        }
    }
}
