/*
 * Shows the APK files found by the shared APK scan as a list or a grid, with multi-select, name
 * filtering, sorting and install-on-click. onViewCreated registers this fragment as a scan
 * listener and starts a scan. onResult turns each result's media entries into FileItems off the
 * main path, sorts them and hands them to setDataAndRefresh, which fills the active adapter.
 * Selection runs through enterSelection and clearSelection, which keep the adapter mode, the
 * parent ApkFragment, the hosting SortedActivity and the SelectIntervalHelper bar in step.
 * EventBus events for copy, move, delete, rename, backup and hidden-file changes either edit the
 * lists in place by path or trigger a fresh scan.
 */
package fragment

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import androidx.appcompat.view.ActionMode as ActionBarHandle
import app.adapter.AppShortcutAdapter
import app.adapter.CheckBoxAdapter
import app.adapter.ImageListAdapter
import app.adapter.ItemViewHolder
import analytics2.Analytics
import analytics2.NewUserFlow
import analytics2.ViewConfig
import decoration.GridItemDecoration
import decoration.ListItemDecoration
import event.BackupEvent
import event.ExitEvent
import event.FileHiddenEvent
import event.ListRefreshEvent
import event.RefreshEvent
import app.filecache.CacheCleaner
import app.filecache.CacheListener
import files.fileexplorer.filemanager.R
import filemanger.manager.iostudio.manager.SortedActivity
import app.util.FileUtil
import listener.BackPressHandler
import listener.FileChangeListener
import app.model.FileItem as BaseFile
import app.model.LocalFile
import app.media2.IntervalListener
import app.media2.SelectIntervalHelper
import app.storage.FileItem
import app.storage.Tracklist
import apkthumb.ApkThumbnailModel
import app.util.ApkInstaller
import app.util.CommonUtils
import app.util.DateUtils
import app.util.DimenUtils
import app.util.PrefStore
import app.util.RatingHelper
import app.util.SortHelper
import app.dialog.EmptyStateObserver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import java.util.ArrayList
import java.util.Locale
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

/**
 * Hosts the APK list for the surrounding screen: it answers FileListHost queries from the current
 * selection, receives scan results as a CacheListener and takes back presses while selecting.
 */
class ApkListFragment : ScopedListFragment(), FileListHost, FileChangeListener, BackPressHandler, CacheListener {


    /**
     * List-mode adapter, created on first need by createAdapter and reused when the view type
     * switches back.
     */
    private var listAdapter: ApkAdapter? = null
    /**
     * Unfiltered source list that filterByName searches and afterTextChanged restores; it stays
     * null until setFilesList is called, and canRestore reports whether it is set.
     */
    private var allFiles: MutableList<FileItem>? = null
    /**
     * The adapter in use, which is gridAdapter or listAdapter depending on viewType; most methods
     * read items and selection from it.
     */
    private var adapter: ImageListAdapter<FileItem>? = null
    /**
     * Created in onViewCreated; ApkAdapter.onClick uses it to install an APK and onActivityResult
     * forwards results to it.
     */
    var fileOpener: ApkInstaller? = null
        private set
    /**
     * Handle returned by the selection bar; a data reload finishes it, and onActionModeDestroyed
     * clears it.
     */
    private var actionMode: ActionBarHandle? = null
    private var selectionBar: SelectIntervalHelper? = null
    /**
     * 0 selects the grid (AppShortcutAdapter with GridLayoutManager); any other value selects the
     * linear ApkAdapter list.
     */
    private var viewType = 1
    private var scroller: EmptyStateObserver? = null

    /**
     * Search text of the hosting SortedActivity, or null under any other host.
     */
    private val activityQuery: String?
        get() = if (activity is SortedActivity) {
            (activity as SortedActivity).getSearchText()
        } else null

    /**
     * Only records that a resort is wanted; the sort itself runs on the next onResume.
     */
    @Subscribe
    fun onSortApp(bus: ListRefreshEvent) {
        if (bus.type == ListRefreshEvent.SortType.APP) {
            sortPending = true
        }
    }

    private var sortPending = false

    /**
     * The first resume only sets the flag, so the freshly loaded list is not resorted; later
     * resumes run any pending sort once and then clear the request.
     */
    override fun onResume() {
        super.onResume()
        if (resumed) {
            if (sortPending) {
                sort()
                sortPending = false
            }
        } else {
            resumed = true
        }
    }


    /**
     * Puts the count into the action mode title and passes it to SortedActivity. A null state lets
     * the selection bar decide which items to enable; otherwise the given state is applied.
     */
    fun setSelectionTitle(n: Int, state: Boolean? = null) {
        actionMode?.setTitle(getString(R.string.n, n))
        if (activity is SortedActivity) {
            (activity as SortedActivity).setSortType(n)
        }
        if (state == null) {
            selectionBar?.setItemsEnabled()
        } else {
            selectionBar?.setItemsEnabled(state)
        }
    }

    private fun isLandscape() = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    /**
     * The icon size comes from "view_icon_size_app". Its default is the global icon size unless
     * the view-type preference is 0 (grid), in which case it is 1. For example, portrait with size
     * 0 gives 4 columns and any other size gives 3; landscape gives 7 or 6.
     */
    private fun computeSpanCount(landscape: Boolean = isLandscape()): Int {
        val layoutSize = PrefStore.getInt2(
            "view_icon_size_app",
            if (PrefStore.getInt2("view_type_app", 1) != 0) ViewConfig.instance.viewIconSize else 1
        )
        return if (landscape) {
            if (layoutSize == 0) 7 else 6
        } else {
            if (layoutSize == 0) 4 else 3
        }
    }

    /**
     * Order matters here: the adapter and allFiles must already exist for the EmptyStateObserver.
     * The scan listener is added before the scan is requested so the result reaches onResult.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (activity is SortedActivity) {
            (activity as SortedActivity).setFileChangeListener(this)
            (activity as SortedActivity).addBackPressHandler(this)
        }
        recyclerView.setInViewpager2(true)
        // For each position in the inclusive range start..end, the item is added if not already
        // selected or removed when deselecting. For example, start 2 and end 5 touch 4 items, and
        // notifyItemRangeChanged(2, 4, 101) redraws just them.
        recyclerView.setOnDragSelectListener { start, end, isSelected ->
            adapter?.items?.forEachIndexed { index, item ->
                if (index in start..end) {
                    if (isSelected) {
                        if (!adapter!!.selectedItems!!.contains(item)) {
                            adapter!!.selectedItems!!.add(item)
                        }
                    } else {
                        adapter!!.selectedItems!!.remove(item)
                    }
                }
            }
            adapter?.notifyItemRangeChanged(start, end - start + 1, 101)
            setSelectionTitle(adapter!!.selectedItems!!.size)
        }
        fileOpener = ApkInstaller(this)
        scrollListener.setShadowEnabled(false)
        scrollListener.setShadowVisible(true)
        scroller = EmptyStateObserver(view.findViewById<ViewGroup>(R.id.q7), allFiles != null, true, adapter)
        EventBus.getDefault().register(this)
        // Shows the refresh indicator until the scan reports back through onResult.
        setRefreshing(true)
        CacheCleaner.getApkCategory().addListener(this)
        CacheCleaner.getApkCategory().requestScanInternal(true, true)
    }

    /**
     * Undoes every registration from onViewCreated; dropping the scan listener stops onResult from
     * arriving after the view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (activity is SortedActivity) {
            (activity as SortedActivity).setFileChangeListener(null)
            (activity as SortedActivity).removeBackPressHandler(this)
        }
        CacheCleaner.getApkCategory().removeListener(this)
        recyclerView?.removeOnScrollListener(scrollListener!!)
        scroller?.detach()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Shows the refresh indicator (passing isManual along) and asks for a new scan; the new list
     * comes back through onResult.
     */
    fun reloadFiles(isManual: Boolean = false) {
        updateRefreshing(true, isManual)
        CacheCleaner.getApkCategory().requestScan(false)
    }

    /**
     * Enters selection mode with no item checked.
     */
    fun selectNone() {
        enterSelection(null)
    }


    override fun isAllSelected(): Boolean {
        return false
    }

    fun setFilesList(allFiles: MutableList<FileItem>?) {
        this.allFiles = allFiles
    }

    /**
     * Only the grid depends on orientation, so the list layout is left as it is.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (viewType == 0) {
            updateLayoutForOrientation(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        }
    }

    /**
     * Swaps in a new decoration and recomputes the grid span count for the new orientation.
     */
    private fun updateLayoutForOrientation(isLandscape: Boolean) {
        val idec = itemDecoration
        if (idec != null) recyclerView?.removeItemDecoration(idec)
        itemDecoration = createItemDecoration()
        recyclerView?.addItemDecoration(itemDecoration!!)
        val lm = recyclerView!!.layoutManager
        if (lm is GridLayoutManager) {
            lm.setSpanCount(computeSpanCount(isLandscape))
        }
    }

    /**
     * Acts as a toggle. With 5 items and 3 selected, all 5 become selected; with all 5 selected,
     * the selection empties. The list is cleared before addAll so no item is added twice.
     */
    private fun toggleSelectAll() {
        val allItems = adapter!!.items
        val selected = adapter!!.selectedItems
        if (selected!!.size == allItems!!.size) {
            selected.clear()
        } else {
            selected.clear()
            selected.addAll(allItems)
        }
        adapter?.notifyDataSetChanged()
        setSelectionTitle(selected.size, false)
    }

    // Selects every item lying between the first and the last selected position.
    private fun selectRange() {
        val adapter = adapter ?: return
        val allItems = adapter.items ?: return
        val selected = adapter.selectedItems
        // Maps selected items to positions, drops -1 for items no longer shown, and sorts the
        // rest. For example, if positions 1 and 4 are selected, positions 2 and 3 are added below.
        val contiguous = selected?.map { allItems.indexOf(it) }?.filter { it >= 0 }?.sorted()
        if (contiguous.isNullOrEmpty()) return
        val first = contiguous.first()
        val last = contiguous.last()
        allItems.forEachIndexed { index, item ->
            if (index >= first && index <= last && !contiguous.contains(index)) {
                selected!!.add(item)
            }
        }
        // The whole range is refreshed because the filled positions can lie anywhere between first
        // and last.
        this.adapter!!.notifyItemRangeChanged(0, this.adapter!!.itemCount, 101)
        setSelectionTitle(selected!!.size, false)
    }

    /**
     * Coming from the analyze screen forces the list layout. Each adapter is created once and
     * cached, so switching view type reuses the earlier instance.
     */
    override fun createAdapter(): ImageListAdapter<FileItem> {
        viewType = if (isFromAnalyze) 1 else PrefStore.getInt2("view_type_app", 1)
        if (viewType == 0) {
            if (gridAdapter == null) {
                gridAdapter = AppShortcutAdapter(this)
            }
            adapter = gridAdapter
        } else {
            if (listAdapter == null) {
                listAdapter = ApkAdapter(this)
            }
            adapter = listAdapter
        }
        return adapter!!
    }
    /**
     * Read from the boolean "isFromAnalyze" extra of the hosting activity's intent; false when
     * there is no activity or intent.
     */
    val isFromAnalyze: Boolean
        get() = activity != null && activity!!.intent != null && activity!!
            .intent.getBooleanExtra("isFromAnalyze", false)

    override fun loadData() {
        reloadFiles(false)
    }

    @Subscribe
    fun onBackup(bus: BackupEvent) {
        reloadFiles()
    }

    @Subscribe
    fun onFileHiddenChange(t: FileHiddenEvent?) {
        reloadFiles(false)
    }

    /**
     * viewType is recomputed here as in createAdapter, so the layout manager and the adapter agree
     * whichever is called first.
     */
    override fun createLayoutManager(): RecyclerView.LayoutManager {
        viewType = if (isFromAnalyze) 1 else PrefStore.getInt2("view_type_app", 1)
        return if (viewType == 0) {
            GridLayoutManager(activity, computeSpanCount(), RecyclerView.VERTICAL, false)
        } else {
            LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        }
    }

    /**
     * The grid gets fixed spacing numbers, while the list converts 15dp to pixels for its spacing.
     */
    override fun createItemDecoration(): RecyclerView.ItemDecoration {
        return if (viewType == 0) {
            val v = 15
            GridItemDecoration(v, v, 25, v, 10)
        } else {
            val v = DimenUtils.dpToPx(15f)
            ListItemDecoration(0, 0, v, 0, v)
        }
    }

    /**
     * Both getItems and getSelectedItems return the files behind the current selection.
     */
    override fun getItems(): List<BaseFile>? = collectSelectedFiles()

    override fun getSelectionCount(): Int = FileItemDefaults.getDefaultCount(this)

    override fun getTitle2(): String? = FileItemDefaults.getDefaultPath(this)

    override fun getSelectedItems(): List<BaseFile>? {
        return collectSelectedFiles()
    }

    /**
     * Returns null for an empty or missing selection rather than indexing into it.
     */
    override fun getFirstItem(): BaseFile? {
        val list = getSelectedItems()
        return if (list.isNullOrEmpty()) null else list[0]
    }

    /**
     * Returns null when no adapter exists yet; otherwise it returns the underlying file of each
     * selected item, in selection order.
     */
    private fun collectSelectedFiles(): List<BaseFile>? {
        val adapter = adapter ?: return null
        return adapter.selectedItems?.map { it.file }
    }

    override fun replaceItem(old: BaseFile, newFile: BaseFile) {
    }

    /**
     * Consumes the back press only to leave selection mode; otherwise it lets the host handle it.
     */
    override fun onBackPressed(): Boolean {
        if (adapter!!.isSelectionMode) {
            clearSelection()
            return true
        }
        return false
    }


    /**
     * Delivered on the main thread because clearSelection updates views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onExitBus(bus: ExitEvent) {
        clearSelection()
    }


    override fun canRestore(): Boolean = hasAllFiles()

    private fun hasAllFiles(): Boolean = allFiles != null

    private var gridAdapter: AppShortcutAdapter? = null

    /**
     * Forwards every result to fileOpener so the install flow can finish.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        fileOpener?.handleActivityResult(requestCode, resultCode, data)
    }

    /**
     * Flattens every result's mediaFileList into FileItems, caching each entry's size as the
     * length and its duration field as the last-modified time, so later reads need no disk access.
     * The list is built and sorted on Dispatchers.Default; the finish flag is not read.
     */
    override fun onResult(finish: Boolean, mediaList: List<Tracklist>) {
        launch {
            withContext(Dispatchers.Default) {
                val allFiles: MutableList<FileItem> = ArrayList()
                for (drAppInfo in mediaList) {
                    allFiles.addAll(drAppInfo.mediaFileList.map { mediaFile ->
                        FileItem(LocalFile(mediaFile.path)).also {
                            it.setCachedLength(mediaFile.size)
                            it.setCachedLastModified(mediaFile.duration)
                        }
                    })
                }
                sortFiles2(allFiles)
                setDataAndRefresh(allFiles)
            }
        }
    }

    /**
     * If allFiles is already set and a search query is active, the new list becomes the source and
     * the query is applied again. Otherwise the adapter's items are replaced in place, or set when
     * absent. Any open selection mode is then finished, because the old selection may refer to
     * removed items.
     */
    private fun setDataAndRefresh(allFiles: MutableList<FileItem>): Job {
        return launch {
            setRefreshing(false)
            if (hasAllFiles() && !TextUtils.isEmpty(activityQuery)) {
                setFilesList(allFiles)
                filterByName(activityQuery)
            } else {
                val items = adapter!!.items
                if (items == null) {
                    adapter?.setItems(allFiles)
                } else {
                    items.clear()
                    items.addAll(allFiles)
                }
                adapter?.notifyDataSetChanged()
            }
            actionMode?.finish()
        }
    }

    private var resumed = false

    /**
     * The analyze entry uses fixed sort and sub-sort values; otherwise the app sort preferences
     * apply.
     */
    private fun sortFiles2(items: List<FileItem>) {
        SortHelper.sortZipFiles(if (isFromAnalyze) 3 else SortHelper.getAppSort(), if (isFromAnalyze) 4 else SortHelper.getAppSubSort(), items)
    }

    /**
     * Sorts a copy of the shown items on Dispatchers.Default with the refresh indicator up, then
     * gives the sorted copy to the adapter. It returns at once when the adapter has no items.
     */
    fun sort(): Job {
        return launch {
            val itemsList = adapter!!.items ?: return@launch
            val unsortedItems: MutableList<FileItem> = ArrayList(itemsList)
            setRefreshing(true)
            withContext(Dispatchers.Default) {
                sortFiles2(unsortedItems)
            }
            setRefreshing(false)
            adapter?.setItems(unsortedItems)
            adapter?.notifyDataSetChanged()
        }
    }

    // Rebuilds layout manager, adapter and decoration after the view type preference changed.
    fun refreshViewType() {
        // The items are captured before the adapter is swapped so the same content moves into the
        // new adapter.
        if (recyclerView == null) return
        val idec = itemDecoration
        if (idec != null) recyclerView?.removeItemDecoration(idec)
        val items = adapter!!.items
        // The decoration is created after createAdapter because createItemDecoration reads the
        // viewType that createAdapter sets.
        viewType = PrefStore.getInt2("view_type_app", 1)
        recyclerView?.layoutManager = createLayoutManager()
        adapter = createAdapter()
        itemDecoration = createItemDecoration()
        recyclerView?.addItemDecoration(itemDecoration!!)
        adapter?.setItems(items)
        recyclerView?.adapter = adapter
    }

    /**
     * Starts a drag selection at the position and locks input in the parent ApkFragment.
     */
    fun selectItemAt(position: Int) {
        recyclerView?.startDragSelect(true, position)
        refreshParent()
    }

    /**
     * Never null: an empty list is returned when there is no adapter or no items.
     */
    val allItems: List<FileItem>
        get() = if (adapter == null || adapter!!.items == null) ArrayList() else adapter!!.items!!

    /**
     * Does nothing unless the host is an AppCompatActivity. The bar's cancel button toggles
     * select-all, its interval button fills gaps, and the interval button is offered only when
     * isContiguousSelection finds gaps.
     */
    private fun initSelectionBar() {
        if (activity is AppCompatActivity) {
            val bar = SelectIntervalHelper(activity as AppCompatActivity, object : IntervalListener {
                    override fun onCancelClicked() {
                        toggleSelectAll()
                    }

                    override fun onIntervalSelected() {
                        selectRange()
                    }

                    override fun isIntervalSelectable(): Boolean {
                        return isContiguousSelection
                    }

                    // Pull-to-refresh is turned off while selecting so a reload cannot replace
                    // items under the selection.
                    override fun onActionModeCreated() {
                        refreshLayout?.isEnabled = false
                    }

                    // Clears the selection and drops both handles, so the next enterSelection
                    // builds a new bar. Pull-to-refresh comes back only when allFiles is unset.
                    override fun onActionModeDestroyed() {
                        clearSelection()
                        this@ApkListFragment.actionMode = null
                        this@ApkListFragment.selectionBar = null
                        if (!canRestore()) {
                            refreshLayout?.isEnabled = true
                        }
                    }
                })
            selectionBar = bar
            actionMode = bar.startSelectMode()
        }
    }


    /**
     * Reverses enterSelection: it leaves selection mode, redraws with payload false, unlocks the
     * parent and removes the activity's common fragment.
     */
    fun clearSelection() {
        adapter?.setSelectionMode(false)
        adapter?.selectedItems?.clear()
        adapter?.notifyItemRangeChanged(0, adapter!!.itemCount, false)
        refreshParentSelect()
        resetSortedActivity()
    }

    /**
     * The item may be null, so selection mode can start empty. The steps set the mode, add the
     * item, redraw all rows with payload true, lock the parent, open the activity's common
     * fragment and then start the selection bar.
     */
    fun enterSelection(item: FileItem?) {
        adapter ?: return
        adapter?.setSelectionMode(true)
        if (item != null) {
            adapter?.selectedItems?.add(item)
        }
        adapter?.notifyItemRangeChanged(0, adapter!!.itemCount, true)
        refreshParent()
        startSortedActivitySelection()
        initSelectionBar()
        setSelectionTitle(adapter!!.selectedItems!!.size, false)
    }

    private fun startSortedActivitySelection() {
        if (activity is SortedActivity) {
            (activity as SortedActivity).openCommonFragment("ApkListFragment")
        }
    }

    private fun resetSortedActivity() {
        if (activity is SortedActivity) {
            (activity as SortedActivity).removeCommonFragment()
        }
    }

    private fun refreshParent() {
        val parent = parentFragment
        if (parent is ApkFragment) {
            parent.disableUserInput()
        }
    }

    private fun refreshParentSelect() {
        val parent = parentFragment
        if (parent is ApkFragment) {
            parent.enableUserInput()
        }
    }

    /**
     * An empty query restores the unfiltered allFiles; any other text filters it.
     */
    override fun afterTextChanged(s: Editable) {
        if (TextUtils.isEmpty(s)) {
            adapter?.setItems(allFiles)
            adapter?.notifyDataSetChanged()
        } else {
            filterByName(s.toString())
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    /**
     * A case-insensitive substring match on the name, using the default locale; it does nothing
     * while allFiles is null. For example, "Cam" matches "camera.apk". An empty filter keeps every
     * file.
     */
    private fun filterByName(filter: String?) {
        allFiles ?: return
        val list: MutableList<FileItem> = ArrayList()
        for (file in allFiles!!) {
            val name = file.name.lowercase(Locale.getDefault())
            val keyword = filter!!.lowercase(Locale.getDefault())
            if (name.contains(keyword)) {
                list.add(file)
            }
        }
        adapter?.setItems(list)
        adapter?.notifyDataSetChanged()
    }

    // True when the selected positions leave gaps that an interval selection can fill.
    private val isContiguousSelection: Boolean
        get() {
            val adapter = adapter ?: return false
            val allItems = adapter.items ?: return false
            val selected = adapter.selectedItems ?: return false
            // Examples: positions 1, 2 and 3 give false; positions 1 and 3 give true; fewer than
            // two known positions give false.
            val indices = selected.map { item -> allItems.indexOf(item) }
                .sorted()
                .filter { it >= 0 }
            if (indices.size < 2) return false
            for (i in 1 until indices.size) {
                if (indices[i] != indices[i - 1] + 1) return true
            }
            return false
        }


    /**
     * Matches by path in two passes: it first drops matching entries from the selection and
     * updates the title, then removes them from the shown items. allFiles is not changed here.
     */
    private fun removeFiles(appList: List<BaseFile>) {
        val files = adapter!!.items ?: return
        val removeFiles: MutableList<FileItem> = ArrayList()
        val selectList = adapter?.selectedItems ?: return
        for (selected in selectList) {
            for (item in appList) {
                if (TextUtils.equals(item.getPath(), selected.path)) {
                    removeFiles.add(selected)
                }
            }
        }
        selectList.removeAll(removeFiles.toSet())
        setSelectionTitle(selectList.size)
        removeFiles.clear()
        for (file in files) {
            for (item in appList) {
                if (TextUtils.equals(item.getPath(), file.path)) {
                    removeFiles.add(file)
                }
            }
        }
        files.removeAll(removeFiles)
        adapter?.notifyDataSetChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveRefreshEvent(bus: RefreshEvent) {
        // The copy is empty when the event carries no files, so the branches below can index and
        // iterate without null checks.
        val files: ArrayList<BaseFile> = if (bus.actionFiles == null) ArrayList() else ArrayList(bus.actionFiles!!)
        when (bus.action) {
            // Only the shown list and the selection lose the affected files; the source list keeps
            // them.
            RefreshEvent.EventAction.PARTIAL_SUCCESS -> if (bus.actionFiles != null) {
                removeFiles(bus.actionFiles!!)
            }
            RefreshEvent.EventAction.COPY, RefreshEvent.EventAction.MOVE, RefreshEvent.EventAction.DELETE -> {
                // Without a source list there is nothing to edit in place, so a full rescan is
                // done instead.
                if (allFiles == null) {
                    reloadFiles(false)
                    return
                }
                if (files.size == 0) {
                    return
                }
                // Removes from allFiles every item whose path matches any affected file, then
                // shows the result and reapplies the current query; an empty query keeps all
                // items.
                val iterator: MutableIterator<FileItem> = allFiles!!.iterator()
                while (iterator.hasNext()) {
                    val item = iterator.next()
                    val itee = files.iterator()
                    while (itee.hasNext()) {
                        if (itee.next().getPath() == item.path) {
                            iterator.remove()
                        }
                    }
                }
                adapter?.setItems(allFiles)
                adapter?.notifyDataSetChanged()
                filterByName(activityQuery ?: "")
                actionMode?.finish()
            }
            RefreshEvent.EventAction.RENAME -> {
                val itemlist = adapter!!.items
                // A rename carries the old file first and the new file second.
                val oldItem = files[0]
                val newItem = files[1]
                // A result that is not a file with an "apk" extension (case-insensitive) leaves
                // this list, so the list is rebuilt by a rescan.
                if (!newItem.isFile() || !"apk".equals(com.blankj.utilcode.util.FileUtils.getFileExtension(newItem.path), ignoreCase = true)) {
                    reloadFiles(false)
                    return
                }
                // Replaces the first shown item with the old path, and its entry in allFiles when
                // present, then redraws only that row.
                for (i in itemlist!!.indices) {
                    if (itemlist[i].path == oldItem.getPath()) {
                        itemlist[i] = FileItem(newItem)
                        if (allFiles != null) {
                            for (j in allFiles!!.indices) {
                                if (allFiles!![j].path == oldItem.getPath()) {
                                    allFiles!![j] = FileItem(newItem)
                                    break
                                }
                            }
                        }
                        adapter?.notifyItemChanged(i)
                        break
                    }
                }
            }
            RefreshEvent.EventAction.BATCH_RENAME -> reloadFiles(false)
            else -> {}
        }
    }

    /**
     * Row adapter for list mode; it keeps a reference to the fragment to drive selection and
     * installs.
     */
    inner class ApkAdapter(fragment: ApkListFragment) : CheckBoxAdapter<FileItem>() {

        private val owner: ApkListFragment = fragment

        /**
         * Uses the same icon-size preference and default as computeSpanCount.
         */
        override fun getLayoutStyle(): Int {
            return PrefStore.getInt2(
                "view_icon_size_app",
                if (PrefStore.getInt2("view_type_app", 1) != 0) ViewConfig.instance.viewIconSize else 1
            )
        }

        /**
         * Falls back to comparing paths, so an item rebuilt with the same path still shows as
         * checked.
         */
        override fun isChecked(itemData: FileItem): Boolean {
            if (selectedItems.contains(itemData)) {
                return true
            }
            for (item in selectedItems) {
                if (TextUtils.equals(item.path, itemData.path)) {
                    return true
                }
            }
            return false
        }

        override fun getTitle(itemData: FileItem): String {
            return itemData.name
        }

        /**
         * Fills row m2 with the formatted size and row j7 with the formatted last-modified time.
         */
        override fun bindDetails(holder: ItemViewHolder, itemData: FileItem, layoutStyle: Int) {
            holder.findTextView(R.id.m2).text = FileUtil.formatFileSize(itemData.length())
            holder.findTextView(R.id.j7).text = DateUtils.formatTimestamp(itemData.getLastModified())
        }

        /**
         * Loads the APK icon through Glide with a fallback drawable, fitted and rounded. Alpha is
         * set in both branches because recycled views keep the previous row's value.
         */
        override fun loadThumbnail(view: ImageView?, itemData: FileItem) {
            if (view == null) return
            Glide.with(view.context)
                .load(ApkThumbnailModel(itemData.path))
                .error(R.drawable.hb)
                .transition(DrawableTransitionOptions.withCrossFade(requestOptions))
                .transform(FitCenter(), RoundedCorners(DimenUtils.dpToPx(4f)))
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(view)
            if (CommonUtils.isHiddenFile(itemData.name)) {
                view.alpha = 0.5f
            } else {
                view.alpha = 1f
            }
        }


        /**
         * Checking a box outside selection mode enters selection mode first. Unchecking removes
         * the exact item, or failing that any item with the same path, before the row and the
         * title are updated.
         */
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            val file = buttonView.tag as FileItem
            if (isChecked && !isSelectionMode) {
                owner.enterSelection(null)
            }
            if (isChecked) {
                selectedItems.add(file)
            } else {
                if (!selectedItems.remove(file)) {
                    selectedItems.removeAll { TextUtils.equals(it.path, file.path) }
                }
            }
            notifyItemChanged(items!!.indexOf(file), isChecked)
            owner.setSelectionTitle(selectedItems.size)
        }

        /**
         * In selection mode a row tap toggles its checkbox, which then runs onCheckedChanged.
         * Otherwise the tap installs the APK and logs the open.
         */
        override fun onClick(v: View) {
            val obj = v.tag
            if (obj is FileItem) {
                if (isSelectionMode) {
                    val checkBox = v.getTag(files.fileexplorer.filemanager.R.id.checkbox) as CheckBox
                    checkBox.toggle()
                } else {
                    NewUserFlow.trackNewUserFlow("Operate/Open")
                    owner.fileOpener!!.installApk((v.tag as FileItem).path)
                    Analytics.logEvent("AppsShortcutManage", "ApkOpenClick")
                    RatingHelper.increaseRateAttempts()
                }
            } else if (obj is CheckBox) {
                if (owner.isFromAnalyze) {
                    Analytics.logEvent("APPManager", "CircleClick")
                }
                obj.toggle()
            }
        }

        /**
         * The first long press selects the item, starts drag selection from its position and
         * consumes the event. During selection a long press toggles the checkbox, continues the
         * drag and returns false.
         */
        override fun onLongClick(v: View): Boolean {
            val position = v.getTag(R.id.t2)
            val `object` = v.tag
            return if (!isSelectionMode) {
                if (`object` is FileItem) {
                    owner.enterSelection(`object`)
                }
                if (position is Int) {
                    owner.selectItemAt(position)
                }
                if (owner.isFromAnalyze) {
                    Analytics.logEvent("APPManager", "Longpress")
                } else {
                    Analytics.logEvent("AppsShortcutManage", "Longpress")
                }
                true
            } else {
                val checkBox = v.getTag(files.fileexplorer.filemanager.R.id.checkbox)
                if (checkBox is CheckBox) {
                    checkBox.toggle()
                }
                if (position is Int) {
                    owner.selectItemAt(position)
                }
                false
            }
        }

    }
}
