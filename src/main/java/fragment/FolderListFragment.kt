/*
 * Shows audio files grouped into one entry per parent folder, as a grid or a list chosen by the
 * stored "view_type_audio" preference, and opens a folder's tracks in an AudioListFragment when it
 * is clicked. Data reaches the adapter by two paths: loadDataIfNotLoaded groups the fragment's own
 * file items by parent directory, and loadDataByFolderInfo converts the parent AudioFragment's
 * media list. Both paths sort through saveListToPrefs on Dispatchers.Default and hand the result
 * to setDataAndRefresh. Sort events from the bus only set a flag, and the re-sort runs on the next
 * onResume through onDataRefreshed.
 */
package fragment

import android.content.res.Configuration
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import analytics2.ViewConfig
import app.adapter.CategorySelectionAdapter
import app.adapter.ImageListAdapter
import app.db.SortRuleStore
import decoration.GridItemDecoration
import event.ListRefreshEvent
import app.filecache.CacheCleaner
import app.model.LocalFile
import app.storage.FileItem
import app.storage.FolderInfo
import app.storage.Tracklist
import filemanger.manager.iostudio.manager.SortedActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import app.util.PrefStore
import app.util.SortHelper

class FolderListFragment : ScopedFragment<FolderInfo>() {
    /**
     * Stays false until the first onResume, which does the initial load; later resumes only handle
     * pending reloads or sorts.
     */
    private var initialized = false
    /**
     * Cached copy of the "view_type_audio" preference, where 0 selects the grid; createAdapter and
     * createLayoutManager refresh it, and createItemDecoration reads it.
     */
    private var viewType = 0
    private var sortPending = false // 标记是否需要执行排序刷新

    override fun getScreenTitle(): String = "AudioFolderFragment"

    protected override fun createAdapter(): ImageListAdapter<FolderInfo>? {
        viewType = PrefStore.getInt2("view_type_audio", 0)
        // Each adapter is created once and reused, so switching the view type swaps between them
        // rather than rebuilding them.
        if (viewType == 0) {
            if (getSelectionAdapter() == null) {
                setSelectionAdapter(BaseFileListFragment.FileListAdapter(this))
            }
            setAdapter(getSelectionAdapter())
        } else {
            if (getHelper() == null) {
                setHelper(GridSizeProvider(this))
            }
            setAdapter(getHelper())
        }
        return getAdapter()
    }

    /**
     * 创建布局管理器（支持列表和网格）
     */
    override fun createLayoutManager(): RecyclerView.LayoutManager {
        viewType = PrefStore.getInt2("view_type_audio", 0)
        return if (viewType == 0) {
            GridLayoutManager(activity, getSpanCount2(isLandscape()), RecyclerView.VERTICAL, false)
        } else {
            LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        }
    }

    /**
     * 创建 ItemDecoration（仅网格模式）
     */
    override fun createItemDecoration(): RecyclerView.ItemDecoration? {
        // Reads the cached viewType, not the preference, so it follows the last createAdapter or
        // createLayoutManager call; list mode gets no decoration.
        return if (viewType == 0) {
            GridItemDecoration(15, 15, 15, 15, 10)
        } else null
    }

    /**
     * 适配器类：根据配置动态提供图标尺寸
     */
    class GridSizeProvider(fragment: BaseFileListFragment<FolderInfo>) :
        CategorySelectionAdapter(fragment) {
        /**
         * The icon-size preference falls back to 1 in grid mode and to ViewConfig's size
         * otherwise; getSpanCount2 uses the same lookup, so item style and column count stay in
         * step.
         */
        override fun getLayoutStyle(): Int = PrefStore.getInt2(
            "view_icon_size_audio",
            if (PrefStore.getInt2("view_type_audio", 0) == 0) 1 else ViewConfig.instance.viewIconSize
        )
    }

    override fun onItemClick(compatGroup: FolderInfo) {
        val fragment = AudioListFragment().apply {
            setDataList(compatGroup.items)
            setFolderPath(compatGroup.path)
        }
        (activity as? SortedActivity?)?.let {
            popTopFragment()
            it.setTitle(compatGroup.name3)
            it.setSearchMode(false)
            it.pushBackFragment(fragment)
        }
    }

    override fun onSelectionModeChanged(withMinDuration: Boolean) {
        // Reloads only when hosted by AudioFragment, and there loadDataIfNotLoaded just requests a
        // fresh audio scan.
        if (parentFragment is AudioFragment) {
            loadDataIfNotLoaded(withMinDuration)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only the grid has a column count that depends on orientation, so list mode needs no
        // update.
        if (viewType == 0) {
            updateLayoutManager(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        }
    }

    /**
     * Sorts a copy of the adapter's list on the background dispatcher, then sets it and redraws in
     * the launch's own context.
     */
    override fun onDataRefreshed() {
        launch {
            // An adapter with no items ends the coroutine before any sorting happens.
            val current = getAdapter()?.getItems()?.let { ArrayList(it) } ?: return@launch
            withContext(Dispatchers.Default) { saveListToPrefs(current) }
            getAdapter()?.setItems(current)
            getAdapter()?.notifyDataSetChanged()
        }
    }

    override fun initViews(view: View) {
        super.initViews(view)
        getDragSelectView()?.setInViewpager2(true)
    }

    @Subscribe
    fun onSortAudio(bus: ListRefreshEvent) {
        // Other sort types are ignored, and the sort itself waits for the next onResume.
        if (bus.type == ListRefreshEvent.SortType.AUDIO) {
            sortPending = true
        }
    }

    /**
     * Swiping the parent pager stays locked while a selection exists; onSelectionCleared unlocks
     * it again.
     */
    override fun onSelectionChanged() {
        (parentFragment as? AudioFragment)?.lockPagerSwipe()
    }

    override fun onSelectionCleared() {
        (parentFragment as? AudioFragment?)?.unlockPagerSwipe()
    }

    /**
     * Restoring is possible only when the fragment holds its own file items.
     */
    override fun canRestore() = getFileItems() != null

    override fun onResume() {
        super.onResume()
        if (initialized) {
            // A pending reload takes priority and ends selection mode; sortPending then stays set
            // and is handled on a later resume.
            if (isPendingReload()) {
                setPendingReload(false)
                exitSelectionMode()
            } else {
                // 仅当数据已加载且有待排序请求时执行
                if (sortPending) {
                    onDataRefreshed()
                    sortPending = false
                }
            }
        } else {
            // The first resume loads only when file items were supplied, and initialized is set
            // either way, so this branch runs once.
            if (getFileItems() != null) {
                loadDataIfNotLoaded(false)
            }
            initialized = true
        }
    }

    private fun loadDataIfNotLoaded(withMinDuration: Boolean): Job = launch {
        // Under AudioFragment the indicator is turned on and a scan is requested, but this
        // coroutine sets no data; only setDataAndRefresh turns the indicator off.
        setRefreshingWithMinDuration(true, withMinDuration)
        if (parentFragment is AudioFragment) {
            CacheCleaner.getAudioCategory().requestScan(false)
            return@launch
        }
        if (getFileItems() == null) {
            return@launch
        }
        val list = withContext(Dispatchers.Default) {
            groupByParent(getFileItems()).also { saveListToPrefs(it!!) }
        }
        // A copy is kept as the original items, so later reordering of the displayed list does not
        // change it.
        setOriginalItems(ArrayList(list!!))
        setDataAndRefresh(list)
    }

    // 将 FileItem 列表按父目录分组
    private fun groupByParent(list: List<FileItem>?): List<FolderInfo>? {
        // Groups appear in the order each parent folder is first met, and each item is matched by
        // a linear scan of the existing groups. For example, files /a/x, /b/y and /a/z give [/a
        // with x and z, /b with y]; a null list gives null and an empty list gives an empty one.
        if (list != null) {
            var firstGroup: FolderInfo?
            val arrayList = ArrayList<FolderInfo>()
            for (item in list) {
                val path = item.file.parent
                // The first item and any unmatched item build a group the same way: one item, its
                // size added, and its last-modified time passed to updateMaxSize.
                if (arrayList.size == 0) {
                    firstGroup = FolderInfo()
                    firstGroup.items = ArrayList<FileItem>().apply {
                        add(item)
                    }
                    firstGroup.addSize(item.getSize())
                    firstGroup.updateMaxSize(item.getLastModified())
                    firstGroup.path = path
                    arrayList.add(firstGroup)
                } else {
                    val iterator = arrayList.iterator()
                    var isContinue = false // 标记是否找到相同的父目录
                    while (iterator.hasNext()) {
                        val tempGroup = iterator.next()
                        if (path == tempGroup.path) {
                            tempGroup.items.add(item)
                            tempGroup.addSize(item.getSize())
                            tempGroup.updateMaxSize(item.getLastModified())
                            isContinue = true
                            break
                        }
                    }
                    if (!isContinue) {
                        val newGroup = FolderInfo()
                        newGroup.items = ArrayList<FileItem?>().apply { add(item) }
                        newGroup.addSize(item.getSize())
                        newGroup.updateMaxSize(item.getLastModified())
                        newGroup.path = path
                        arrayList.add(newGroup)
                    }
                }
            }
            return arrayList
        }
        return null
    }

    // 加载数据并设置刷新
    fun loadDataByFolderInfo(): Job = launch {
        // Does nothing unless the parent is an AudioFragment with a non-null media list.
        val fragment = parentFragment
        if (fragment is AudioFragment) {
            fragment.getMediaList()?.let { arrayListOf ->
                withContext(Dispatchers.Default) {
                    val list = toFolderGroups(arrayListOf)
                    saveListToPrefs(list)
                    // setDataAndRefresh launches in the fragment's own scope, so the adapter is
                    // updated there and not on Dispatchers.Default; unlike loadDataIfNotLoaded, no
                    // original items are stored.
                    setDataAndRefresh(list)
                }
            }
        }
    }

    private fun setDataAndRefresh(list: List<FolderInfo>) {
        // Turns off the refresh indicator that loadDataIfNotLoaded started before the new items
        // are shown.
        launch {
            setRefreshing(false)
            getAdapter()?.setItems(list)
            getAdapter()?.notifyDataSetChanged()
        }
    }

    private fun updateLayoutManager(isLandscape: Boolean) {
        // The decoration is removed, rebuilt from viewType and re-added, so the view never holds
        // two; the span count then follows the given orientation.
        getItemDecoration()?.let { getDragSelectView()?.removeItemDecoration(it) }
        setItemDecoration(createItemDecoration())
        getItemDecoration()?.let { getDragSelectView()?.addItemDecoration(it) }
        (getDragSelectView()?.layoutManager as? GridLayoutManager)?.spanCount =
            getSpanCount2(isLandscape)
    }

    /**
     * 对当前列表重新排序
     */
    private fun saveCurrentList() {
        // Sorts the adapter's list as it stands without notifying the adapter, so nothing is
        // redrawn here.
        getAdapter()?.getItems()?.let { saveListToPrefs(it) }
    }

    /**
     * 按已保存的排序规则（无则使用默认排序）对列表排序
     */
    private fun saveListToPrefs(list: List<FolderInfo>) {
        // 获取排序规则（无则使用默认值）
        val sortRule = SortRuleStore.getInstance().queryRule("/", 2)
        val sortType: Int
        val order: Int
        if (sortRule == null) {
            // 无存储规则，使用默认排序
            sortType = SortHelper.getAudioSort()
            order = SortHelper.getAudioSubSort()
            SortHelper.sortFolders(sortType, order, list)
        } else {
            sortType = sortRule.first
            order = sortRule.second
            SortHelper.sortFolders(sortType, order, list)
        }
    }

    /**
     * 将 Tracklist 转换为 FolderInfo，复制关键属性
     */
    private fun toFolderGroups(arrayList: List<Tracklist>): List<FolderInfo> {
        return arrayList.map { tracklist ->
            FolderInfo().apply {
                // The tracklist title serves as the folder path and, when there is no current
                // item, as a file whose last-modified time is used.
                path = tracklist.title
                updateMaxSize(
                    tracklist.current?.duration ?: LocalFile(tracklist.title).lastModified()
                )
                setSize(tracklist.totalSize)
                items = tracklist.mediaFileList.map { item ->
                    FileItem(LocalFile(item.path)).also { copy ->
                        copy.setCachedLength(item.size)
                        copy.setCachedLastModified(item.duration)
                        // The metadata is created if it is absent, so the following assignment has
                        // an object to write to.
                        if (copy.metadata == null) {
                            copy.metadata = FileItem.FileMetadata()
                        }
                        copy.metadata.size = item.lastModified
                    }
                }
            }
        }
    }

    private fun getSpanCount2(isLandscape: Boolean): Int {
        val count = PrefStore.getInt2("view_icon_size_audio",
            (if (PrefStore.getInt2("view_type_audio", 0) == 0) 1 else ViewConfig.instance.viewIconSize))
        // A stored count of 0 gets one more column: 7 or 4 instead of 6 or 3. In grid mode with no
        // stored size, the default of 1 gives 3 columns in portrait and 6 in landscape.
        return if (isLandscape) {
            if (count == 0) 7 else 6
        } else {
            if (count == 0) 4 else 3
        }
    }

    /**
     * Reads the current resource configuration; onConfigurationChanged passes the new
     * configuration's orientation instead.
     */
    private fun isLandscape() = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

}
