/*
 * Shows image folders as groups in a list. Under the parent ImageFragment the groups come from its
 * media list through loadDataByFolderInfo; elsewhere they are built by grouping the fragment's own
 * file items by parent directory. Both paths sort the groups off the main thread with sortGroups
 * and give them to the adapter through setDataAndRefresh. The "view_type_image" preference picks
 * the adapter, layout manager and item decoration together, and viewType caches it for the later
 * decoration and rotation steps. Sort requests from the event bus are only flagged here and
 * applied on the next resume.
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

/**
 * Albums page of ImageFragment (and its folder search): images grouped by parent folder, as
 * FolderListFragment does for audio, with the image preferences ("view_type_image",
 * "view_icon_size_image") and the image sort rules (media type 3). A click opens the folder's
 * ImageListFragment.
 */
class ImageFolderFragment : ScopedFragment<FolderInfo>() {
    /**
     * False until the first onResume, which does the initial load; later resumes handle pending
     * reloads and sorts instead.
     */
    private var initialized = false
    /**
     * Copy of "view_type_image" set in createAdapter and createLayoutManager; createItemDecoration
     * and onConfigurationChanged read it, so they see 0 until one of those has run.
     */
    private var viewType = 0
    /**
     * Set by an IMAGE sort event and consumed by onResume.
     */
    private var sortPending = false

    override fun getScreenTitle(): String = "ImageFolderFragment"

    protected override fun createAdapter(): ImageListAdapter<FolderInfo>? {
        viewType = PrefStore.getInt2("view_type_image", 0)
        // Type 0 reuses or creates the file list adapter, kept as the selection adapter and shown
        // in a grid; any other type uses a GridSizeProvider, kept as the helper and shown as a
        // linear list.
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

    override fun createLayoutManager(): RecyclerView.LayoutManager {
        viewType = PrefStore.getInt2("view_type_image", 0)
        return if (viewType == 0) {
            GridLayoutManager(activity, getSpanCount2(isLandscape()), RecyclerView.VERTICAL, false)
        } else {
            LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        }
    }

    override fun createItemDecoration(): RecyclerView.ItemDecoration? {
        return if (viewType == 0) GridItemDecoration(15, 15, 15, 15, 10) else null
    }

    class GridSizeProvider(fragment: BaseFileListFragment<FolderInfo>) :
        CategorySelectionAdapter(fragment) {
        /**
         * With no saved icon size, view type 0 defaults to 1 and other types to the app-wide icon
         * size.
         */
        override fun getLayoutStyle(): Int = PrefStore.getInt2(
            "view_icon_size_image",
            if (PrefStore.getInt2("view_type_image", 0) == 0) 1 else ViewConfig.instance.viewIconSize
        )
    }

    override fun onItemClick(compatGroup: FolderInfo) {
        val fragment = ImageListFragment().apply {
            setDataList(compatGroup.items)
            setFolderPath(compatGroup.path)
        }
        (activity as? SortedActivity?)?.let {
            // The current top fragment is popped before the folder's list is pushed, so the folder
            // view takes its place; outside SortedActivity the click does nothing.
            popTopFragment()
            it.setTitle(compatGroup.name3)
            it.pushBackFragment(fragment)
        }
    }

    override fun onSelectionModeChanged(withMinDuration: Boolean) {
        if (parentFragment is ImageFragment) {
            // Under ImageFragment this only turns the refresh indicator on, because
            // loadDataIfNotLoaded returns before loading there.
            loadDataIfNotLoaded(withMinDuration)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (viewType == 0) {
            // The old decoration is removed before the new one is added, so spacing isn't applied
            // twice; the span count then follows the new orientation, e.g. icon size 0 in
            // landscape gives 7 columns.
            getItemDecoration()?.let { getDragSelectView()?.removeItemDecoration(it) }
            setItemDecoration(createItemDecoration())
            getItemDecoration()?.let { getDragSelectView()?.addItemDecoration(it) }
            (getDragSelectView()?.layoutManager as? GridLayoutManager)?.spanCount =
                getSpanCount2(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        }
    }

    override fun onDataRefreshed() {
        launch {
            // The sort works on a copy, so the adapter's displayed list isn't reordered while the
            // background sort runs; nothing happens if the adapter or its items are null.
            val current = getAdapter()?.getItems()?.let { ArrayList(it) } ?: return@launch
            withContext(Dispatchers.Default) { sortGroups(current) }
            getAdapter()?.setItems(current)
            getAdapter()?.notifyDataSetChanged()
        }
    }

    override fun initViews(view: View) {
        super.initViews(view)
        getDragSelectView()?.setInViewpager2(true)
    }

    @Subscribe
    fun onSortImage(bus: ListRefreshEvent) {
        if (bus.type == ListRefreshEvent.SortType.IMAGE) {
            // Only IMAGE sorts are flagged; the re-sort waits for onResume.
            sortPending = true
        }
    }

    /**
     * Locks the parent's pager while items are selected; onSelectionCleared unlocks it.
     */
    override fun onSelectionChanged() {
        (parentFragment as? ImageFragment)?.disableViewPager()
    }

    override fun onSelectionCleared() {
        (parentFragment as? ImageFragment)?.enableViewPager()
    }

    override fun canRestore() = getFileItems() != null

    override fun onResume() {
        super.onResume()
        // A pending reload wins over a pending sort: it only exits selection mode and leaves
        // sortPending set, so the sort runs on a later resume.
        if (initialized) {
            if (isPendingReload()) {
                setPendingReload(false)
                exitSelectionMode()
            } else if (sortPending) {
                onDataRefreshed()
                sortPending = false
            }
        } else {
            // On the first resume, loading happens only when file items were given.
            if (getFileItems() != null) {
                loadDataIfNotLoaded(false)
            }
            initialized = true
        }
    }

    /** Under ImageFragment the groups arrive through loadDataByFolderInfo; a search groups its items. */
    private fun loadDataIfNotLoaded(withMinDuration: Boolean): Job = launch {
        // Under ImageFragment the indicator stays on until setDataAndRefresh turns it off.
        setRefreshingWithMinDuration(true, withMinDuration)
        if (parentFragment is ImageFragment) {
            return@launch
        }
        val items = getFileItems() ?: return@launch
        val list = withContext(Dispatchers.Default) {
            // E.g. /a/1.jpg, /a/2.jpg and /b/3.jpg give two groups, "/a" with two items and "/b"
            // with one; each group adds up its files' sizes and passes their last-modified times
            // to updateMaxSize.
            items.groupBy { it.file.parent }.map { (parent, files) ->
                FolderInfo().apply {
                    this.items = ArrayList<FileItem>(files)
                    files.forEach { addSize(it.getSize()); updateMaxSize(it.getLastModified()) }
                    path = parent
                }
            }.also { sortGroups(it) }
        }
        // A separate copy is kept as the original items, apart from the list handed to the
        // adapter.
        setOriginalItems(ArrayList(list))
        setDataAndRefresh(list)
    }

    fun loadDataByFolderInfo(): Job = launch {
        val fragment = parentFragment
        if (fragment is ImageFragment) {
            // A null media list leaves the adapter as it was.
            fragment.getMediaList()?.let { tracklists ->
                val list = withContext(Dispatchers.Default) { toFolderGroups(tracklists).also { sortGroups(it) } }
                setDataAndRefresh(list)
            }
        }
    }

    private fun setDataAndRefresh(list: List<FolderInfo>) {
        setRefreshing(false)
        getAdapter()?.setItems(list)
        getAdapter()?.notifyDataSetChanged()
    }

    /** Sorts by the rule saved for "/" (media type 3), else by the global image sort. */
    private fun sortGroups(list: List<FolderInfo>) {
        val rule = SortRuleStore.getInstance().queryRule("/", 3)
        if (rule == null) {
            SortHelper.sortFolders(SortHelper.getImageSort(), SortHelper.getImageSubSort(), list)
        } else {
            SortHelper.sortFolders(rule.first, rule.second, list)
        }
    }

    private fun toFolderGroups(tracklists: List<Tracklist>): List<FolderInfo> =
        tracklists.map { tracklist ->
            FolderInfo().apply {
                path = tracklist.title
                // Uses the current item's modified time, or else the modified time of the folder
                // path itself.
                updateMaxSize(tracklist.current?.lastModified ?: LocalFile(tracklist.title).lastModified())
                setSize(tracklist.totalSize)
                // Each item keeps the tracklist's cached size and modified time; a null item list
                // gives an empty group.
                items = tracklist.items.orEmpty().map { item ->
                    FileItem(LocalFile(item.path)).also { copy ->
                        copy.setCachedLength(item.size)
                        copy.setCachedLastModified(item.lastModified)
                    }
                }
            }
        }

    /** Icon size 0 gives 7 columns in landscape and 4 in portrait; any other size 6 and 3. */
    private fun getSpanCount2(isLandscape: Boolean): Int {
        // Same default as GridSizeProvider's layout style.
        val count = PrefStore.getInt2("view_icon_size_image",
            (if (PrefStore.getInt2("view_type_image", 0) == 0) 1 else ViewConfig.instance.viewIconSize))
        return if (isLandscape) {
            if (count == 0) 7 else 6
        } else {
            if (count == 0) 4 else 3
        }
    }

    private fun isLandscape() = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
}
