/*
 * Runs a file-name search inside the search screen's activity and shows the hits in a RecyclerView
 * driven by SearchAllAdapter. startSearch clears the list and runs searchInBackground on an IO
 * job. That job either walks the disks or one root folder, or does a name lookup through
 * MediaStoreHelper. It streams partial batches through notifyPart and then replaces the list with
 * the full result. Selection state lives in the adapter's selected list and is shared by the
 * action mode, drag-select and range-select paths. EventBus events for deletes, renames, moves,
 * hidden files and removed media keep the list current, either in place or by setting needsRefresh
 * so onResume searches again.
 */
package fragment

import androidx.appcompat.view.ActionMode as ActionBarHandle
import app.adapter.SearchAllAdapter
import analytics2.Analytics
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.blankj.utilcode.util.FileUtils
import app.binding.FileBrowserBinding
import app.db.HideDb
import app.dialog.EmptyStateObserver
import app.dialog.ZipHelper as PathSelector
import event.ExternalMediaRemovedEvent
import event.FileHiddenEvent
import event.RefreshEvent
import filemanger.manager.iostudio.manager.FileExploreActivity
import filemanger.manager.iostudio.manager.SearchActivity
import files.fileexplorer.filemanager.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.model.FileItem
import app.model.LocalFile
import app.model.UriDocumentFile
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.media2.IntervalListener
import app.media2.SelectIntervalHelper
import app.storage.MediaItem
import app.util.ApkInstaller
import app.util.AppSettings
import app.util.FileUtil
import app.util.MediaStoreHelper
import app.util.FileOps
import app.util.StorageUtils
import app.util.ThemeManager
import java.io.File

class SearchFragment : ScopedToolbarFragment(), PathSelector.PasswordListener, FileListHost {

    /**
     * Non-null only between onCreateView and onDestroyView; the binding getter throws outside that
     * window, so late callbacks must use _binding?.
     */
    private var _binding: FileBrowserBinding? = null

    private val binding: FileBrowserBinding get() = _binding!!

    /**
     * Holds both the displayed MediaItem list (data) and the selection (selected); every selection
     * helper below reads and writes these lists directly.
     */
    private val adapter by lazy { createViewModel() }

    val viewModel by lazy { createSelectionViewModel() }

    private var actionMode: ActionBarHandle? = null

    private var selectionHelper: SelectIntervalHelper? = null

    /**
     * Set through setInAllFilesMode before the view is created; it decides whether the scroll
     * shadow listener is attached and whether onResume skips the scope analytics event.
     */
    private var inAllFilesMode: Boolean = false

    /**
     * Set by RENAME, MOVE and COPY refresh events; onResume consumes it by closing the action mode
     * and searching again.
     */
    private var needsRefresh: Boolean = false

    private var fastScroller: EmptyStateObserver? = null

    private var pathSelector: PathSelector? = null

    /**
     * The IO job of the search in progress; startSearch cancels it before launching a new one, and
     * the walk loops poll isActive so they stop early.
     */
    private var searchJob: Job? = null

    private var scrollListener: ScrollShadowListener? = null

    private var searchRoot: String? = null

    private var searchQuery: String? = null

    /**
     * Makes the SearchScope analytics event fire at most once per fragment instance.
     */
    private var scopeLogged: Boolean = false

    /**
     * Records whether the last background search walked every volume, so refreshes repeat the same
     * kind of search instead of falling back to the index lookup.
     */
    private var searchingAllDisks: Boolean = false

    private fun createViewModel() : SearchAllAdapter = SearchAllAdapter(this)

    /** The views of d1 under the names this fragment uses. */
    private val FileBrowserBinding.refresh get() = swipeRefreshLayout

    private val FileBrowserBinding.overlay get() = childView

    private val FileBrowserBinding.frame get() = frameLayout

    private val FileBrowserBinding.selectView get() = dragSelectView

    private fun createSelectionViewModel() : ApkInstaller = ApkInstaller(this)

    private fun showCommonFragment() = (activity as? SearchActivity)?.showCommonFragment()

    private fun hideAppBar() {

        (activity as? SearchActivity)?.hideAppBar()
    }

    private fun showAppBar() {

        (activity as? SearchActivity)?.showAppBar()
    }

    // 显示Fragment UI
    override fun getLayoutId() = R.layout.d1

    // 控件初始化
    override fun initViews(view: View) {

    }

    // 创建ActionMode
    private fun createActionMode() {

        // Guard against stacking a second action mode; actionMode is cleared again only in
        // onActionModeDestroyed.
        if (actionMode != null) return

        if (activity is AppCompatActivity) {

            val helper = SelectIntervalHelper(activity as AppCompatActivity, object : IntervalListener {
                // Toggles select-all rather than cancelling, then pushes the new count to the
                // title, bottom bar and menu.
                override fun onCancelClicked() {
                    adapter.toggleSelectAll()

                    // 更新选中数量
                    val count = adapter.selected.size

                    updateSelectionCount(count)
                }

                override fun onIntervalSelected() {
                    // 开始选中
                    selectRange()
                }

                // Pull-to-refresh stays off while selecting; onActionModeDestroyed turns it back
                // on.
                override fun onActionModeCreated() {
                    // ActionMode 创建完毕

                    // 禁用下拉刷新
                    binding.refresh.isEnabled = false
                }

                // Clearing selection also removes the "common" fragment and shows the app bar
                // again, after which both handles are dropped so createActionMode can build a
                // fresh one.
                override fun onActionModeDestroyed() {
                    // 销毁 ActionMode
                    clearSelection()

                    actionMode = null

                    selectionHelper = null

                    binding.refresh.isEnabled = true
                }

                override fun isIntervalSelectable(): Boolean {
                    return isContinuousSelection()
                }
            })

            selectionHelper = helper

            this.actionMode = helper.startSelectMode()
        }
    }

    // 选中的元素之间是否存在间隔
    private fun isContinuousSelection() : Boolean {

        // Returns true when the selected rows have a gap: positions are sorted and any neighbour
        // that differs by more than one counts. Example: rows 2, 3, 5 give true because 5 is not 3
        // + 1, while 2, 3, 4 give false. Fewer than two rows also give false.
        val items = adapter.data ?: return false

        // 选中FileItem 在 原始数据中的位置
        val positions = adapter.selected.map { items.indexOf(it) }.sorted().filter { it >= 0 }

        if (positions.size < 2) return false

        // 两两对比, 当前位置 必须等于 后一个位置 -1
        for (i in 1 until positions.size) {

            if (positions[i] != positions[i - 1] + 1) return true
        }

        return false
    }

    // 在受限目录中查找匹配的文件
    private suspend fun findInAndroidData(owned: String, list: ArrayList<FileItem>) = launch(currentCoroutineContext() + Dispatchers.IO) {

        val all = FileOps.searchFiles(owned, searchQuery) {

            filterAndroidData(it)
        }

        // Keeps every hit unless the activity is in files-only mode, where only files pass; the
        // lock is needed because the walking loop appends to the same list at the same time.
        all?.filter {

            (isFilesOnlyMode() && it.isFile()) || !isFilesOnlyMode()
        }?.let { synchronized(list) { list.addAll(it) } }
    }

    // MediaItem.name holds the path (or URI) and MediaItem.path the display name, as SearchAllAdapter reads them.
    private fun FileItem.toSearchItem() = if (isDirectory()) MediaItem(length(), lastModified(), absolutePath2, name, true, -1)
    else MediaItem(length(), lastModified(), absolutePath2, name, false)

    // 分次更新数据
    fun notifyPart(list: List<FileItem>, replace: Boolean = false) {

        // The mapping happens on the calling (IO) thread; only the adapter mutation is posted to
        // Main.
        val items = list.map { it.toSearchItem() }

        launch(Dispatchers.Main) {

            val old = adapter.data

            // Replace, or a list not yet set, rebuilds the whole list. Otherwise items are
            // appended and only the new range is announced. Example: 5 rows plus 3 new gives
            // notifyItemRangeInserted(5, 3). An empty old list falls back to a full refresh.
            if (old == null || replace) {

                adapter.setItems(items)

                adapter.notifyDataSetChanged()
            }
            else {

                val formerSize = old.size

                old.addAll(items)

                if (formerSize == 0) adapter.notifyDataSetChanged()

                else adapter.notifyItemRangeInserted(formerSize, items.size)
            }
        }
    }

    /**
     * Prefix match on the stored path, so every result under a removed volume's path is dropped.
     */
    private fun MediaItem.matchExternalPath(event: ExternalMediaRemovedEvent) = name.startsWith(event.path)

    private fun MediaItem.pathMatches(path: String) = this.name == path

    private fun MediaItem.matchDeletedFile(item: FileItem) = name == item.absolutePath2

    private fun MediaItem.matchFileSelection(item: FileItem) = name == item.absolutePath2

    private fun MediaItem.matchRenamedFile(item: FileItem) = name == item.absolutePath2

    // 点击空布局按钮
    private fun onFastScrollerClick(v: View) {

        // Hides the empty-state content and searches again with isAlreadySet true, so the full
        // disk or folder walk runs instead of the index lookup.
        fastScroller?.setContentVisibility(View.GONE)

        searchQuery?.let { startSearch(it, true) }
    }

    // 拖动选择
    private fun onDragSelect(start: Int, end: Int, isSelected: Boolean) {

        // Adds or removes every row whose index lies in start..end inclusive, skipping rows
        // already selected when adding so the selected list holds no duplicates.
        val itemCount = adapter.data

        itemCount?.forEachIndexed { index, item ->

            if (index in start..end) {

                if (isSelected) {

                    if (!adapter.selected.contains(item)) adapter.selected.add(item)
                }
                else {

                    adapter.selected.remove(item)
                }
            }
        }

        // Count is inclusive of both ends. Example: start 2, end 5 refreshes 4 rows from index 2,
        // with payload 101 for a partial rebind.
        adapter.notifyItemRangeChanged(start, end - start + 1, 101)

        updateSelectionCount(adapter.selected.size)
    }

    // 关闭Fragment
    private fun closeSearchFragment() : Boolean {

        // Returns false when the host is not SearchActivity or no fragment is tagged "common";
        // onBackPressed passes this result on as "handled".
        val activity = activity as? SearchActivity ?: return false

        val fragment = activity.supportFragmentManager.findFragmentByTag("common") ?: return false

        activity.supportFragmentManager.beginTransaction().remove(fragment).commit()

        return true
    }

    private fun selectRange() {

        // Fills the span between the lowest and highest selected row. Example: rows 2 and 6
        // selected add rows 3, 4 and 5; rows already inside are skipped.
        val items = adapter.data ?: return

        val selectedPositions = adapter.selected.map { items.indexOf(it) }.sorted()

        if (selectedPositions.isNullOrEmpty()) return

        val startIndex    = selectedPositions.first()

        val endIndex      = selectedPositions.last()

        // 填充开始位置和结束位置之间所有item
        items.forEachIndexed { index, item ->

            if (index in startIndex..endIndex && !selectedPositions.contains(index)) {

                adapter.selected.add(item)
            }
        }

        // 更新列表
        adapter.notifyItemRangeChanged(0, adapter.itemCount, 101)

        // 更新选中数量
        updateSelectionCount(adapter.selected.size)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // Registered here and unregistered in onDestroyView, so events are received only while a
        // view exists.
        EventBus.getDefault().register(this)

        _binding = FileBrowserBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        // 禁用下拉刷新
        binding.refresh.isEnabled = false

        binding.refresh.setColorSchemeColors(ThemeManager.getThemeColor(R.attr.ix))

        binding.refresh.setProgressBackgroundColorSchemeColor(ThemeManager.getThemeColor(R.attr.gs))

        if (inAllFilesMode) {

            scrollListener = ScrollShadowListener(binding.overlay).also {

                binding.selectView.addOnScrollListener(it)
            }
        }

        // 设置监听 SearchAllAdapter 点击事件
        adapter.setListener(object : SearchAllAdapter.ActionListener {
            override fun onAction() {

                searchQuery?.let { startSearch(it, true) }
            }
        })

        // Clicking the empty-state content reruns the search as a full walk through
        // onFastScrollerClick.
        fastScroller = EmptyStateObserver(binding.frame, true, hasSearchRoot(), adapter).also {

            it.setContentClickListener {

                onFastScrollerClick(it)
            }
        }

        // Tells the adapter whether the activity is picking files only.
        adapter.setSelectionMode(isFilesOnlyMode())

        binding.selectView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        binding.selectView.setOnDragSelectListener { start, end, isSelected ->

            onDragSelect(start, end, isSelected)
        }

        binding.selectView.adapter = adapter
    }

    override fun onResume() {
        super.onResume()

        // Logs whether this search is scoped to a folder or to all files, skipped when the
        // fragment runs in all-files mode.
        if (!inAllFilesMode && !scopeLogged) {

            Analytics.trackEvent("SearchScope", if (hasSearchRoot()) "SearchCurrentFolder" else "SearchAllFiles")

            scopeLogged = true
        }

        // 更新数据
        if (needsRefresh) {

            needsRefresh = false

            closeActionMode()

            // A full walk is repeated if there is a root or the last search walked all disks;
            // otherwise the index lookup runs again.
            searchQuery?.let { startSearch(it, hasSearchRoot() || searchingAllDisks) }
        }

        pathSelector?.let {

            // Brings the password dialog back after returning to the screen, if the selector has
            // something to submit and its dialog is not already up.
            if (it.canSubmit() && !it.isDialogShowing) it.showPasswordDialog()
        }
    }

    override fun onDestroyView() {

        super.onDestroyView()

        viewModel.detach()

        EventBus.getDefault().unregister(this)

        fastScroller?.detach()

        // Must run before _binding is cleared, because the binding getter throws once it is null.
        scrollListener?.let { binding.selectView.removeOnScrollListener(it) }

        pathSelector?.reset()

        _binding = null
    }

    // 获取子项数量
    fun getSubCount(itemData: MediaItem) = launch {

        val countList = withContext(Dispatchers.IO) {

            val folder =    if (itemData.name.startsWith("content://")) { UriDocumentFile(itemData.name) }

                            else { LocalFile(itemData.name) }

            val children = folder.listFiles()?.toList()

            // 查找子文件数量
            var count = 0

            children?.forEach {

                if (it.name.startsWith(".") && !AppSettings.isShowHidden()) return@forEach

                if (HideDb.getInstance().isPathHidden(it.absolutePath2)) return@forEach

                count++
            }

            count
        }

        // 存储子项数量
        itemData.count = countList

        // The count is written into the shared MediaItem and the row is rebound with payload 102;
        // with no data the update targets row 0.
        val position = adapter.data?.indexOf(itemData) ?: 0

        // 更新item
        adapter.notifyItemChanged(position, 102)
    }

    private fun isHiddenPath(path: String) : Boolean {

        // A path is treated as hidden if it is under the recycle bin, has a dot-name while hidden
        // files are off, or is recorded in HideDb; walk hits that match are never shown.
        val list = FileUtil.getRecycleBinDir().absolutePath

        if (path.startsWith(list)) return true

        val name = FileUtils.getFileName(path)

        if (name.startsWith(".") && !AppSettings.isShowHidden()) return true

        if (HideDb.getInstance().isPathHidden(path)) return true

        return false
    }

    fun allowsMultipleChoice() : Boolean {

        val activity = activity

        return activity is SearchActivity && activity.allowsMultipleChoice()
    }

    /** Picking for another app (SearchActivity's files-only mode); SearchAllAdapter asks. */
    fun isPickMode() : Boolean = isFilesOnlyMode()

    fun isMultiPick() : Boolean = allowsMultipleChoice()

    /**
     * False whenever the fragment is not attached to SearchActivity.
     */
    fun isFilesOnlyMode() : Boolean {

        val activity = activity

        return activity is SearchActivity && activity.isFilesOnlyMode()
    }

    // 重新搜索
    private fun restartSearch() {

        // Without a root this runs the index lookup, not the disk walk.
        searchQuery?.let { startSearch(it, hasSearchRoot()) }
    }

    // 搜索文件
    private fun startSearch(query: String, isAlreadySet: Boolean) = launch {

        // Runs on the fragment's scope: it clears the list, starts a fresh IO job, waits for it,
        // then replaces the list with everything found. The partial batches pushed while it runs
        // are previews only.
        binding.refresh.isRefreshing = true

        if (!adapter.data.isNullOrEmpty()) {

            adapter.data?.clear()

            adapter.notifyDataSetChanged()
        }

        val searchItems = ArrayList<MediaItem>()

        // Cancels a previous search still in flight so two walks never feed the list at once.
        searchJob?.cancel()

        searchJob = launch(Dispatchers.IO) {

            searchInBackground(query, isAlreadySet, searchItems)
        }

        searchJob!!.join()

        // 隐藏下拉刷新
        binding.refresh.setRefreshing(false)

        // 显示结果
        if (!isAlreadySet && searchItems.isNotEmpty()) searchItems.add(MediaItem(""))

        adapter.setItems(searchItems)

        adapter.notifyDataSetChanged()
    }

    private suspend fun searchInBackground(query: String, isAlreadySet: Boolean, searchItems: ArrayList<MediaItem>) {

        val results = ArrayList<FileItem>()

        // isAlreadySet picks the file-system walk (folder or every volume). Otherwise the name
        // lookup through MediaStoreHelper runs.
        if (isAlreadySet) {

            var sendCount = 0

            val sendItems = ArrayList<FileItem>()

            var lastSendTime = System.currentTimeMillis()

            // 受限目录的查找任务, 结束前统一等待
            val androidDataJobs = lazy { ArrayList<Job>() }

            // 在指定目录中搜索
            if (hasSearchRoot()) {

                // First pass within the root: its batches come back through filterPaths, and the
                // filtered list then replaces the display.
                val paths = MediaStoreHelper.searchFilesInFolder(searchRoot, query) { result ->

                    filterPaths(result)
                }

                // The filter keeps every path unless files-only mode is on, where only files pass;
                // the same test recurs throughout the search.
                val files = paths.filter {

                    val file = LocalFile(it)

                    (isFilesOnlyMode() && file.isFile()) || !isFilesOnlyMode()
                }.map { LocalFile(it) }

                if (files.isNotEmpty()) notifyPart(files, replace = true)

                val root = searchRoot!!

                // 受限目录需要使用SafUtils
                if (FileUtil.isRestrictedAndroidDir(root)) {

                    FileOps.searchFiles(searchRoot, query) { filterFiles(it) }?.also { results.addAll(it) }
                }
                else {

                    for (file in File(root).walk()) {

                        // Returning here skips the final copy into searchItems, so a cancelled
                        // search contributes nothing.
                        if (!currentCoroutineContext().isActive) return

                        if (file.name.contains(query, true) && ((isFilesOnlyMode() && file.isFile) || !isFilesOnlyMode())) {

                            if (isHiddenPath(file.absolutePath)) continue

                            // Every hit goes into results, which forms the final list; the checks
                            // below only decide whether it is also sent as a preview.
                            synchronized(results) { results.add(LocalFile(file)) }

                            // 已经显示过的文件不再发送
                            if (files.any { file.absolutePath == it.absolutePath2 }) continue

                            val now = System.currentTimeMillis()

                            // 距离上次更新超过3000毫秒, 或者当前数量达到20个时更新
                            if (++sendCount < 20 && (now - lastSendTime < 3000 || sendItems.isEmpty())) {

                                sendItems.add(LocalFile(file))
                            }
                            else {

                                // 更新时间
                                lastSendTime = now

                                // 归零
                                sendCount = 0

                                notifyPart(sendItems)

                                sendItems.clear()
                            }
                        }

                        // Restricted directories are searched by a separate child job, joined
                        // below.
                        if (FileUtil.isRestrictedAndroidDir(file.path)) {

                            androidDataJobs.value.add(findInAndroidData(file.path, results))
                        }
                    }
                }
            }

            // 搜索所有磁盘
            else {

                // Recorded so later refreshes also walk every volume.
                setSearchingAllDisks(true)

                // Same per-file rules as the folder walk, applied to each volume's root in turn,
                // without the already-shown check.
                for (disk in StorageUtils.getAllVolumes()) {

                    for (file in File(disk.path).walk()) {

                        if (!currentCoroutineContext().isActive) return

                        if (file.name.contains(query, true) && ((isFilesOnlyMode() && file.isFile) || !isFilesOnlyMode())) {

                            if (isHiddenPath(file.absolutePath)) continue

                            synchronized(results) { results.add(LocalFile(file)) }

                            val now = System.currentTimeMillis()

                            // 距离上次更新超过3000毫秒, 或者当前数量达到20个时更新
                            if (++sendCount < 20 && (now - lastSendTime < 3000 || sendItems.isEmpty())) {

                                sendItems.add(LocalFile(file))
                            }
                            else {

                                // 更新时间
                                lastSendTime = now

                                // 归零
                                sendCount = 0

                                notifyPart(sendItems)

                                sendItems.clear()
                            }
                        }

                        if (FileUtil.isRestrictedAndroidDir(file.path)) {

                            androidDataJobs.value.add(findInAndroidData(file.path, results))
                        }
                    }
                }
            }

            if (androidDataJobs.isInitialized()) {

                androidDataJobs.value.joinAll()
            }
        }

        // 全局搜索
        else {

            // The lookup's batches are previewed through filterFilesByName, and the returned paths
            // pass the files-only test into results.
            setSearchingAllDisks(false)

            MediaStoreHelper.searchFilesByName(query) { paths -> filterFilesByName(paths) }?.forEach { path ->

                val it = File(path)

                if ((isFilesOnlyMode() && it.isFile) || !isFilesOnlyMode()) {

                    results.add( path.let(::LocalFile) )
                }
            }
        }

        // Converts to MediaItem only now, after all walks and child jobs have finished, so
        // searchItems is filled once.
        searchItems.addAll(results.map { it.toSearchItem() })
    }

    private fun filterAndroidData(list: ArrayList<UriDocumentFile>) {

        val finalList = list.filter { (isFilesOnlyMode() && it.isFile()) || !isFilesOnlyMode() }

        // 更新数据
        notifyPart(finalList)
    }

    private fun filterFiles(list: ArrayList<UriDocumentFile>) = notifyPart(list)

    private fun filterFilesByName(paths: ArrayList<String>) {

        val finalList = paths.map { LocalFile(it) }.filter { (isFilesOnlyMode() && it.isFile()) || !isFilesOnlyMode() }

        // 更新数据
        notifyPart(finalList)
    }

    private fun filterPaths(paths: ArrayList<String>) = filterFilesByName(paths)

    override fun onPasswordResult(path: String) {

        // Opens the explorer at the path only while the fragment is alive, then finishes this
        // activity; the selector is reset and dropped either way.
        if (isAlive()) { startActivity(Intent(activity, FileExploreActivity::class.java).also { it.putExtra("path", path) }); activity?.finish() }

        pathSelector?.reset()

        pathSelector = null
    }

    // 更新底部菜单栏选中数量
    fun updateSelectionCount(count: Int) {

        // 更新 ActionMode 标题
        actionMode?.setTitle(getString(R.string.n, count))

        // 更新底部菜单栏图标
        if (activity is SearchActivity) (activity as SearchActivity).notifyAction(count)

        // 更新菜单
        selectionHelper?.setItemsEnabled()
    }

    fun onBackPressed(): Boolean {

        return closeSearchFragment()
    }

    override fun getItems(): List<FileItem> { return adapter.selected.map { if (it.name.startsWith("content://")) { UriDocumentFile(it.name) } else { LocalFile(it.name) } }  }

    override fun replaceItem(oldItem: FileItem, newItem: FileItem) {  }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onExternalMediaRemoved(event: ExternalMediaRemovedEvent) {

        // Returns without notifying when the event has no path or the adapter has no data yet.
        if (event.path == null) return

        // 从当前适配器的数据源中移除路径以 event.path 开头的 MediaItem
        adapter.data?.removeAll { it.matchExternalPath(event) } ?: return

        adapter.notifyDataSetChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFileHidden(event: FileHiddenEvent) {

        if (event.paths == null) return

        val set = ArrayList(event.paths)

        // Exact-path removal, unlike the prefix match used for removed media.
        set.forEach { path -> adapter.data.removeAll { it.pathMatches(path) } }

        adapter.notifyDataSetChanged()
    }

    // 处理刷新事件
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveRefreshEvent(event: RefreshEvent) {

        when (event.action) {

            // Deleted files are removed from both the list and the selection, and the count is
            // refreshed afterward.
            RefreshEvent.EventAction.DELETE -> {

                closeActionMode()

                if (event.actionFiles != null) {

                    val items = ArrayList(event.actionFiles!!)

                    items.forEach {

                        adapter.data.removeAll { media -> media.matchDeletedFile(it) }
                        adapter.selected.removeAll { item -> item.matchFileSelection(it) }
                    }

                    updateSelectionCount(adapter.selected.size)

                    adapter.notifyDataSetChanged()
                }
            }

            RefreshEvent.EventAction.RENAME -> {

                // Expects exactly two files, old then new. The first row with the old path is
                // updated in place: name takes the new path and path takes the new display name,
                // matching toSearchItem. A full search is still queued for the next resume.
                if (event.actionFiles != null && event.actionFiles!!.size == 2) {

                    closeActionMode()

                    val oldItems = adapter.data

                    val oldItem  = event.actionFiles!![0]

                    val newItem  = event.actionFiles!![1]

                    for (i in 0 until oldItems.size) {

                        val searchItem = oldItems[i]

                        // 检查路径是否匹配
                        if (searchItem.name == oldItem.absolutePath2) {

                            // 更新路径
                            searchItem.name = newItem.absolutePath2

                            // 更新名称
                            searchItem.path = newItem.name

                            // 更新时间
                            searchItem.size = newItem.lastModified()

                            // 通知适配器数据已更新
                            adapter.notifyItemChanged(i)

                            break
                        }
                    }

                    needsRefresh = true
                }

                // 也需要重新扫描
                else {

                    needsRefresh = true
                }
            }

            RefreshEvent.EventAction.BATCH_RENAME -> {

                // Batch renames search again at once rather than waiting for onResume.
                closeActionMode()

                searchQuery?.let { startSearch(it, hasSearchRoot() || searchingAllDisks) }
            }

            RefreshEvent.EventAction.MOVE -> {

                // Moves into the folder under safeFolderDir drop the moved rows right away; other
                // moves queue a search for the next resume.
                if (event.extraTag.startsWith(FileUtil.safeFolderDir)) {

                    closeActionMode()

                    if (event.actionFiles != null) {

                        val items = ArrayList(event.actionFiles!!)

                        items.forEach {

                            adapter.data.removeAll { item -> item.matchRenamedFile(it) }
                        }

                        adapter.notifyDataSetChanged()
                    }
                }
                else {

                    needsRefresh = true
                }
            }

            RefreshEvent.EventAction.COPY -> {

                needsRefresh = true
            }
            else -> {}
        }
    }

    fun clearSelection() {

        // Ends selection completely: the adapter's selection is emptied, the "common" fragment is
        // removed and the app bar is shown again.
        adapter.clearSelection()

        closeSearchFragment()

        showAppBar()
    }

    /**
     * Starts the action mode (if none is active) and swaps the app bar for the "common" fragment;
     * clearSelection undoes both.
     */
    fun enterSelectionMode() {

        createActionMode()

        hideAppBar(); showCommonFragment()
    }

    fun closeActionMode() : Boolean {

        // Returns true only when an action mode existed and finish was called on it.
        actionMode?.let { it.finish(); return true } ?: return false
    }

    // 开启拖选
    fun scrollToSelection(position: Int) {

        // Starts drag selection at the given position with selecting set to true; onDragSelect
        // then receives the dragged ranges.
        binding.selectView.startDragSelect(true, position)

        hideAppBar()
    }

    private fun setSearchingAllDisks(b: Boolean) {

        this.searchingAllDisks = b
    }

    override fun getFirstItem(): FileItem? = getItems().firstOrNull()

    override fun canRestore(): Boolean = false

    override fun getSelectionCount(): Int = adapter.selected.size

    override fun getSelectedItems(): List<FileItem> = getItems()

    override fun getTitle2(): String? = null

    /**
     * The itemCount > 0 check keeps an empty list from counting as all selected (0 == 0).
     */
    override fun isAllSelected(): Boolean = adapter.itemCount > 0 && adapter.selected.size == adapter.itemCount

    /** The selector SearchAllAdapter opens archives through. */
    fun getPathSelector(): PathSelector = pathSelected()

    fun getSearchRoot() = searchRoot

    fun getSearchQuery() = searchQuery

    /**
     * True only for a non-null, non-empty root.
     */
    private fun hasSearchRoot() = !TextUtils.isEmpty(searchRoot)

    fun setInAllFilesMode(inAll: Boolean) {

        this.inAllFilesMode = inAll
    }

    // 设置根节点
    fun setSearchRoot(value: String?) {
        searchRoot = value
    }

    fun pathSelected(): PathSelector {
        if (pathSelector == null) {
            // Created lazily with this fragment as both arguments and reused until
            // onPasswordResult drops it; onDestroyView only resets it.
            pathSelector = PathSelector(this, this)
        }
        return pathSelector!!
    }

    // 恢复搜索
    fun setQuery(value: String?) {
        searchQuery = value
        // Posted to the list view so the search starts after the view is laid out; nothing runs
        // when no view exists yet.
        _binding?.selectView?.post {
            restartSearch()
        }
    }

    companion object
}
