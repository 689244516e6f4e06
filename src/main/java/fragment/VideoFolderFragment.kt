/*
 * Shows video files grouped by parent folder, as a grid or a list depending on the
 * "view_type_video" preference. Data comes in one of two ways: the flat fileItems list is grouped
 * by parent path on a background dispatcher, or, when the host is VideoFragment, the host's
 * mediaList of Tracklist entries is converted to FolderInfo groups. Both paths sort through
 * sortGroups and then hand the result to setDataAndRefresh. A sort event only sets a flag, and
 * onResume later resorts whatever the adapter holds. Clicking a folder pops this fragment and
 * pushes a VideoListFragment filled with that folder's items.
 */
package fragment

import android.content.res.Configuration
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.CategorySelectionAdapter
import app.adapter.ImageListAdapter
import app.filecache.CacheCleaner
import analytics2.ViewConfig
import app.db.SortRuleStore
import decoration.GridItemDecoration
import event.ListRefreshEvent
import filemanger.manager.iostudio.manager.SortedActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.model.LocalFile
import app.storage.FileItem
import app.storage.FolderInfo
import app.storage.Tracklist
import app.util.PrefStore
import app.util.SortHelper

class VideoFolderFragment : ScopedFragment<FolderInfo>() {

    /**
     * Set at the end of the first onResume; after that, resumes only handle a pending reload or a
     * pending sort.
     */
    private var firstResumeDone = false
    /**
     * Set by onSortVideo for VIDEO events and cleared only after onResume has resorted the items.
     */
    private var sortPending = false
    /**
     * 0 means grid, FileListAdapter and GridItemDecoration; any other value means a linear list
     * with IconSizeAdapter and no decoration.
     */
    private var viewType = 0

    /**
     * isEntering is only passed on to setRefreshingWithMinDuration. Inside VideoFragment this just
     * requests a video category scan and returns without building groups here.
     */
    private fun loadDataIfNotLoaded(isEntering: Boolean = false) = launch {
        setRefreshingWithMinDuration(true, isEntering)

        if (parentFragment is VideoFragment) {
            CacheCleaner.getVideoCategory().requestScan(false)
            return@launch
        }

        if (fileItems == null) return@launch

        // Grouping and sorting run on Dispatchers.Default so the main thread is not blocked on
        // large file lists.
        val folders = withContext(Dispatchers.Default) {
                val folders = fileItems.groupFilesByParent()
                sortGroups(folders)
                folders
            }

         // A separate copy of the sorted groups, so later changes to the adapter's list do not
         // change originalItems.
         originalItems = ArrayList(folders)

        setDataAndRefresh(folders)
    }

    /**
     * 动态更新 GridLayoutManager 的列数和 Item 装饰 (间距)
     */
    private fun updateGridLayout(isLandscape: Boolean) {
        // 1. 移除旧的装饰
        itemDecoration?.let { dragSelectView?.removeItemDecoration(it) }
        
        // 2. 添加新的装饰
        itemDecoration = createItemDecoration()
        itemDecoration?.let { dragSelectView?.addItemDecoration(it) }

        // 3. 更新 LayoutManager 列数
        val lm = dragSelectView?.layoutManager
        if (lm is GridLayoutManager) {
            val spanCount = gridSpanCount(isLandscape)
            lm.spanCount = spanCount
        }
    }

    /**
     * Launches in the fragment's own scope rather than the caller's context, which lets
     * loadDataByFolderInfo call it from inside withContext(Dispatchers.Default).
     */
    private fun setDataAndRefresh(groups: List<FolderInfo>?) {
        launch {
            setRefreshing(false)
            adapter?.items = groups
            adapter?.notifyDataSetChanged()
        }
    }

    // 按根目录 "/" 的排序规则排序，没有规则时使用默认排序
    private fun sortGroups(groups: List<FolderInfo?>?) {
        // Looks up the rule stored for the root path "/"; the pair gives sort and sub-sort.
        // Callers keep using the same list afterwards, so this relies on sortFolders reordering
        // it.
        val rule = SortRuleStore.getInstance().getRule("/", 1)
        if (rule == null) {
            SortHelper.sortFolders(SortHelper.getVideoSort(), SortHelper.getVideoSubSort(), groups)
        } else {
            SortHelper.sortFolders(rule.first, rule.second, groups)
        }
    }

    /**
     * Existing adapter instances are reused, so switching view type back and forth does not create
     * new ones; adapter is always assigned before the non-null assertion.
     */
    override fun createAdapter(): ImageListAdapter<FolderInfo> {
        viewType = PrefStore.getInt("view_type_video", 0)
        if (viewType == 0) {
            if (mSelectionAdapter == null) {
                mSelectionAdapter = BaseFileListFragment.FileListAdapter(this)
            }
            adapter = mSelectionAdapter
        } else {
            if (helper == null) {
                helper = IconSizeAdapter(this)
            }
            adapter = helper
        }
        return adapter!!
    }

    override fun getScreenTitle(): String {
        return "VideoFolderFragment"
    }

    /**
     * Must agree with viewType as read in createAdapter and createLayoutManager, otherwise a grid
     * would lose its spacing or a list would get grid spacing.
     */
    override fun createItemDecoration(): RecyclerView.ItemDecoration? {
        // Grid Layout: 添加间距装饰
        // LinearLayout: 不需要装饰
        return if (viewType == 0) {
            GridItemDecoration(15, 15, 15, 15, 10)
        } else {
            null
        }
    }

    /**
     * The folder's items are handed over directly, so VideoListFragment does not need to rescan
     * the folder.
     */
    override fun onItemClick(compatGroup: FolderInfo) {
        val fragment = VideoListFragment()
        
        // 直接把已有数据传递给 VideoListFragment
        fragment.setDataList(compatGroup.items)
        
        // 传递路径信息
        fragment.mediaPath = compatGroup.path

        val activity = activity
        // Any other host activity makes the click a no-op and the new fragment is discarded.
        if (activity is SortedActivity) {
            // 弹出当前 FolderFragment，替换为 ListFragment
            popTopFragment()

            // 更新标题
            activity.setTitle(compatGroup.name3)
            // The title comes from the folder's name3 value.
            activity.setSearchMode(false)
            activity.pushBackFragment(fragment)
        }
    }

    /**
     * Reads viewType again so the layout manager matches the adapter chosen from the same
     * preference.
     */
    override fun createLayoutManager(): RecyclerView.LayoutManager {
        viewType = PrefStore.getInt("view_type_video", 0)
        if (viewType == 0) {
            return GridLayoutManager(activity, gridSpanCount(), GridLayoutManager.VERTICAL, false)
        } else {
            return LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        }
    }


    override fun onResume() {
        super.onResume()

        // 检查是否是首次 resume
        if (firstResumeDone) {
            // 检查是否需要重新加载数据 (如设置了 pendingReload)
            if (isPendingReload) {
                // Returns early, so a sortPending flag set in the meantime stays set until a later
                // resume.
                isPendingReload = false
                exitSelectionMode()
                return
            }

            // 排序变化：重新排序并刷新
            if (sortPending) {
                onDataRefreshed()
                sortPending = false
            }
            return
        }

        // 首次 resume：检查是否有数据需要加载
        if (fileItems != null) {
            // firstResumeDone becomes true even when fileItems is null, so no later resume
            // triggers this load.
            loadDataIfNotLoaded()
        }
        
        firstResumeDone = true
    }

    /**
     * Ignored outside VideoFragment; inside it, this ends up only requesting a scan through
     * loadDataIfNotLoaded.
     */
    override fun onSelectionModeChanged(enabled: Boolean) {
        if (parentFragment !is VideoFragment) {
            return
        }
        loadDataIfNotLoaded(enabled)
    }

    override fun initViews(view: View) {
        super.initViews(view)
        dragSelectView?.setInViewpager2(true)
    }

    override fun onDataRefreshed() {
        launch {
            // Works on a copy of the adapter's list and returns early when there is no adapter or
            // no items; the copy is assigned back only after sorting finishes.
            val current = adapter?.items?.let { ArrayList(it) } ?: return@launch
            withContext(Dispatchers.Default) {
                sortGroups(current)
            }
            adapter?.items = current
            adapter?.notifyDataSetChanged()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only the grid has spans and a decoration to adjust; the linear list needs no change.
        if (viewType == 0) {
            val isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
            updateGridLayout(isLandscape)
        }
    }

    /**
     * 排序刷新事件处理
     */
    @org.greenrobot.eventbus.Subscribe
    fun onSortVideo(bus: ListRefreshEvent) {
        // Only records the request; because onResume checks this flag only after the first resume,
        // a sort that arrives earlier waits for a later resume.
        if (bus.type == ListRefreshEvent.SortType.VIDEO) {
            sortPending = true
        }
    }

    override fun canRestore(): Boolean {
        return fileItems != null
    }

    /**
     * Locks VideoFragment's paging while items are selected, and onSelectionCleared unlocks it.
     */
    override fun onSelectionChanged() {
        (parentFragment as? VideoFragment)?.lockPaging()
    }

    override fun onSelectionCleared() {
        (parentFragment as? VideoFragment)?.unlockPaging()
    }

    private fun isLandscape(): Boolean {
        return resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    /**
     * Example: portrait, view type 0 and no stored icon size gives the default 1, so 3 columns;
     * landscape with icon size 0 gives 7.
     */
    private fun gridSpanCount(landscape: Boolean = isLandscape()): Int {
        // The default icon size is 1 in grid mode, otherwise ViewConfig's viewIconSize;
        // IconSizeAdapter uses the same expression.
        val iconSize = PrefStore.getInt("view_icon_size_video", if (PrefStore.getInt("view_type_video", 0) == 0) 1 else ViewConfig.instance.viewIconSize)
        return if (landscape) {
            if (iconSize == 0) 7 else 6
        } else {
            if (iconSize == 0) 4 else 3
        }
    }

    /** 从 [VideoFragment] 取得 Tracklist 列表并加载 */
    fun loadDataByFolderInfo() = launch  {
        // Does nothing when the host is not VideoFragment or its mediaList is null; conversion and
        // sorting run on Dispatchers.Default.
        val fragment = this@VideoFolderFragment.parentFragment as? VideoFragment
        fragment?.mediaList?.let { folders ->
            withContext(Dispatchers.Default) {
                val groups =  folders.toFolderGroups()
                sortGroups(groups)
                setDataAndRefresh(groups)
            }
        }
    }

    class IconSizeAdapter(fragment: BaseFileListFragment<*>) : CategorySelectionAdapter(fragment) {
        override fun getLayoutStyle(): Int {
            return PrefStore.getInt("view_icon_size_video", if (PrefStore.getInt("view_type_video", 0) == 0) 1 else ViewConfig.instance.viewIconSize)
        }
    }

    private fun List<Tracklist>.toFolderGroups(): List<FolderInfo> =
        this.map { source ->
            FolderInfo().apply {
                path = source.title
                val current = source.current
                // maxSize comes from the current entry's duration when there is one, otherwise
                // from the last-modified time of the file at the title path.
                updateMaxSize(if (current != null) current.duration else LocalFile(source.title).lastModified())
                setSize(source.getTotalSize())
                val files = source.mediaFileList.map { m ->
                    FileItem(LocalFile(m.path)).apply {
                        // The media entry's size, duration and lastModified become the item's
                        // cached length, cached last-modified and metadata size, in that order.
                        this.setCachedLength(m.size)
                        this.setCachedLastModified(m.duration)
                        // Existing metadata is kept; a new FileMetadata is created only when none
                        // is present.
                        if (this.metadata == null) {
                            this.metadata = FileItem.FileMetadata()
                        }
                        this.metadata.size = m.lastModified
                    }
                }
                items = files
            }
        }

    /**
     * Returns null for null input and an empty list for empty input. Groups appear in the order
     * their folder is first seen; for example, /a/1, /b/2, /a/3 gives [/a: 1, 3] and [/b: 2], each
     * with summed lengths.
     */
    private fun List<FileItem>?.groupFilesByParent(): MutableList<FolderInfo>? {
        if (this == null) return null
        val packages = ArrayList<FolderInfo>()
        for (fileItem in this) {
            val parentPath = fileItem.file.parent
            // The first file always starts a group, so nothing needs to be searched yet.
            if (packages.isEmpty()) {
                val fileList = FolderInfo().apply {
                    items = mutableListOf<FileItem?>(fileItem)
                    addSize(fileItem.length())
                    updateMaxSize(fileItem.getLastModified())
                    path = parentPath
                }
                packages.add(fileList)
            } else {
                var inSameDir = false
                // Linear search over the groups found so far, so the cost grows with files times
                // folders.
                for (group in packages) {
                    if (parentPath == group.path) {
                        group.items.add(fileItem)
                        group.addSize(fileItem.length())
                        group.updateMaxSize(fileItem.getLastModified())
                        inSameDir = true
                        break
                    }
                }
                if (!inSameDir) {
                    val fileList = FolderInfo().apply {
                        this.items = mutableListOf<FileItem?>(fileItem)
                        addSize(fileItem.length())
                        updateMaxSize(fileItem.getLastModified())
                        path = parentPath
                    }
                    packages.add(fileList)
                }
            }
        }
        return packages
    }


}
