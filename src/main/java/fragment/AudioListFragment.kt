/*
 * Shows the audio files of one folder, or a search result, in a grid or list, and lets the user
 * select, open, filter and refresh them. `dataList` holds the full loaded set; the adapter's own
 * item list is what is shown, so it may be a filtered copy. Data comes from a media scan of
 * `mediaPath` in `initViews`, from the parent `AudioFragment` via `loadDataByFolderInfo`, or from
 * saved state. Each source is sorted by `sortListByFolder` and then pushed into the adapter
 * through `setDataAndRefresh`. Selection mode ties the adapter's selected set, the action mode,
 * the parent pager and the activity together, and EventBus file events drive refreshes and
 * in-place list edits.
 */
package fragment

import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.adapter.AudioGridAdapter
import app.adapter.CheckBoxAdapter
import app.adapter.ImageListAdapter
import app.adapter.ItemViewHolder
import analytics2.Analytics
import analytics2.NewUserFlow
import analytics2.ViewConfig
import app.storage.FileItem as CompatFile
import listener.BackPressHandler
import listener.FileChangeListener
import format2.CommonUtils
import audiomodel.ApkIconModel
import app.db.SortRuleStore
import decoration.GridSpacingDecoration
import decoration.ListItemDecoration as LinearSpacingDecoration
import event.ExitEvent
import event.FileHiddenEvent
import event.ListRefreshEvent
import event.RefreshEvent
import filemanger.manager.iostudio.manager.MyApplication
import filemanger.manager.iostudio.manager.SortedActivity
import files.fileexplorer.filemanager.R
import app.filecache.CacheCleaner
import app.model.FileItem
import app.model.LocalFile as LocalFileItem
import app.media2.IntervalListener
import app.media2.SelectIntervalHelper
import app.util.DateUtils
import app.util.DimenUtils
import fragment.FileItemDefaults
import app.util.FileOpener
import app.util.MediaStoreHelper
import app.util.PrefStore
import app.util.RatingHelper
import app.util.SortHelper
import app.dialog.EmptyStateObserver
import app.dialog.RecyclerViewHelper
import java.io.File
import java.io.Serializable
import java.util.Collections
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.signature.ObjectKey

/**
 * Registers itself with the activity and EventBus in `initViews` and drops those registrations in
 * `onDestroyView`.
 */
@Suppress("unused")
class AudioListFragment : ScopedListFragment(), BackPressHandler, FileListHost, FileChangeListener {

    /**
     * Points at whichever of `gridAdapter` or `listAdapter` is current. `createAdapter` picks it
     * from the stored view type.
     */
    private var adapter: ImageListAdapter<CompatFile>? = null
    /**
     * Both adapters are cached, so switching the view type back and forth reuses the same
     * instance.
     */
    private var gridAdapter: AudioGridAdapter? = null
    private var listAdapter: AudioAdapter? = null
    private var actionMode: androidx.appcompat.view.ActionMode? = null
    private var emptyStateObserver: EmptyStateObserver? = null
    private var actionModeHelper: SelectIntervalHelper? = null
    /**
     * False until the first `onResume`. That first call only re-sorts restored data; later calls
     * may trigger a refresh.
     */
    private var hasResumed = false
    /**
     * The unfiltered list as loaded. Filtering copies from it into the adapter, so clearing the
     * filter can restore it.
     */
    private var dataList: List<CompatFile>? = null
    private var mediaPath: String? = null
    private var viewType = 0
    private var folderPath: String? = null
    private var filterText: String? = null
    /**
     * Set by an audio `ListRefreshEvent` and consumed on the next resume, which re-sorts without
     * rescanning.
     */
    private var sortPending = false
    /**
     * Set on resume when the folder changed after the last load; it makes that resume do a full
     * `refresh`.
     */
    private var refreshPending2 = false
    /**
     * Time of the last load in milliseconds. `onResume` compares it with the folder's
     * `lastModified`.
     */
    private var lastRefreshTime2 = 0L

    private fun setActivityFragmentTag() { (activity as? SortedActivity)?.openCommonFragment("AudioListFragment") }
    private fun getSelectedFilesInternal(): MutableList<FileItem>? {
        val list = adapter?.selectedItems ?: return null
        return list.map { it.file }.toMutableList()
    }
    /**
     * Selection mode locks the parent pager's swipe; `notifyParentFilesChanged` unlocks it when
     * selection ends.
     */
    private fun notifyParentSelectionChanged() {
        val p = parentFragment as? AudioFragment
        p?.lockPagerSwipe()
    }
    private fun notifyParentFilesChanged() {
        val p = parentFragment as? AudioFragment
        p?.unlockPagerSwipe()
    }
    /**
     * The icon size defaults to 1 in grid view (view type 0), otherwise to the global icon size.
     * For example, grid view with no stored size gives 3 columns in portrait and 6 in landscape;
     * size 0 gives 4 and 7.
     */
    private fun getSpanCount(z: Boolean = isLandscape()): Int {
        val i: Int = PrefStore.getInt("view_icon_size_audio", if (PrefStore.getInt("view_type_audio", 0) == 0) 1 else ViewConfig.instance.viewIconSize)
        return if (z) { if (i == 0) 7 else 6 } else { if (i == 0) 4 else 3 }
    }
    // True when the selected items, in list order, leave gaps between them.
    private fun isSelectionContiguous(): Boolean {
        val adapter = this.adapter ?: return false
        val all = adapter.getItems() ?: return false
        val selected = this.adapter?.selectedItems ?: return false
        // Positions not found in the adapter list (-1) are dropped. Selections at 2, 3 and 5 give
        // the jump 3→5 and return true; 2, 3 and 4 return false.
        val indices = selected.map { all.indexOf(it) }.sorted().filter { it >= 0 }
        // With no selection or a single selected item, this returns false.
        if (indices.size < 2) return false
        for (i in 1 until indices.size) {
            if (indices[i] != indices[i - 1] + 1) return true
        }
        return false
    }
    private fun isLandscape(): Boolean = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    private fun isSearchMode(): Boolean = arguments?.getBoolean("isSearch", false) == true
    /**
     * Copies `dataList` before sorting, so the stored list keeps its order while the adapter gets
     * the sorted copy.
     */
    private fun reloadDataList() {
        val list = ArrayList(dataList ?: emptyList<CompatFile>())
        sortListByFolder(list)
        setDataAndRefresh(list)
        lastRefreshTime2 = System.currentTimeMillis()
    }
    /**
     * `b1` null calls the no-argument `setItemsEnabled`; otherwise the flag is passed on.
     */
    fun updateSelectionCount(i: Int, b1: Boolean? = null) {
        actionMode?.setTitle(getString(R.string.n, i))
        (activity as? SortedActivity)?.setSortType(i)
        if (b1 == null) actionModeHelper?.setItemsEnabled() else actionModeHelper?.setItemsEnabled(b1)
    }
    /**
     * The range is inclusive and given in adapter positions. Dragging from 2 to 5 touches 4 rows,
     * which matches the count passed to `notifyItemRangeChanged`.
     */
    private fun selectRangeDrag(start: Int, end: Int, select: Boolean) {
        val a = adapter
        val items = a?.getItems()
        if (a != null && items != null) {
            for ((i, it) in items.withIndex()) {
                if (i in start..end) {
                    if (select) {
                        // The contains check keeps an item from entering the selection twice while
                        // a drag passes over it again.
                        if (!a.selectedItems.contains(it)) {
                            a.selectedItems.add(it)
                        }
                    } else {
                        a.selectedItems.remove(it)
                    }
                }
            }
        }
        adapter?.notifyItemRangeChanged(start, end - start + 1, 101)
        updateSelectionCount(adapter!!.selectedItems.size)
    }
    private fun clearActivityActions() { (activity as? SortedActivity)?.removeCommonFragment() }
    /**
     * Matches are made by comparing absolute path strings. Matching items are first removed from
     * the selection, so the count is updated, and then from the shown list.
     */
    private fun removeFilesFromList(list: List<FileItem>) {
        val a = adapter!!
        val items = a.getItems() ?: return
        val toRemove = mutableListOf<CompatFile>()
        val selected = a.selectedItems
        if (selected != null) { for (item in selected) { for (path in list) { if (TextUtils.equals(path.getAbsolutePath2(), item.getPath())) toRemove.add(item) } } }
        selected!!.removeAll(toRemove); updateSelectionCount(selected.size)
        toRemove.clear()
        for (item in items) { for (path in list) { if (TextUtils.equals(path.getAbsolutePath2(), item.getPath())) toRemove.add(item) } }
        items.removeAll(toRemove)
        adapter?.notifyDataSetChanged()
    }
    private fun updateGridSpanCount(z: Boolean) {
        val old = itemDecoration; if (old != null) recyclerView.removeItemDecoration(old)
        itemDecoration = createItemDecoration(); itemDecoration?.let { recyclerView.addItemDecoration(it) }
        val lm = recyclerView.layoutManager; if (lm is GridLayoutManager) lm.spanCount = getSpanCount(z)
    }
    /**
     * Acts as a toggle: if every item is selected it clears the selection, otherwise it selects
     * all items.
     */
    private fun toggleSelectAll() {
        val items = adapter!!.getItems()
        val selected = adapter!!.selectedItems
        if (items == null) return
        if (selected.size == items.size) {
            selected.clear()
            adapter?.let { it.notifyItemRangeChanged(0, it.itemCount, 101) }
        } else {
            selected.clear(); selected.addAll(items)
            adapter?.let { it.notifyItemRangeChanged(0, it.itemCount, 101) }
        }
        updateSelectionCount(selected.size, false)
    }
    /**
     * Fills the gaps between the lowest and highest selected positions. For example, selections at
     * 1 and 4 add rows 2 and 3, giving four selected items.
     */
    private fun selectRangeFromSelection() {
        val a = adapter ?: return
        val items = a.getItems() ?: return
        val selected = a.selectedItems ?: return
        val indices = selected.map { items.indexOf(it) }.filter { it >= 0 }
        if (indices.isEmpty()) return
        val start = Collections.min(indices); val end = Collections.max(indices)
        for ((i, item) in items.withIndex()) { if (i in start..end) { if (!indices.contains(i)) selected.add(item) } }
        a.notifyItemRangeChanged(0, a.itemCount, 101)
        updateSelectionCount(selected.size, false)
    }
    /**
     * If the adapter has no list yet, `g` is handed over directly; otherwise the existing list is
     * refilled, so the adapter keeps the same list object.
     */
    private fun setDataAndRefresh(g: List<CompatFile>?) {
        launch { setRefreshing(false); val items = adapter!!.getItems(); if (items == null) adapter!!.setItems(g) else { items.clear(); items.addAll(g!!) }; adapter?.notifyDataSetChanged() }
    }
    private fun sortCurrentItems() {
        val a = adapter
        if (a != null) sortListByFolder(a.getItems())
    }
    /**
     * Looks up a sort rule for the current folder, using "/" when no folder is set, with the key
     * type 2. Without a stored rule it falls back to the audio sort preferences. No result is
     * returned, so the list passed in is the one that gets ordered.
     */
    private fun sortListByFolder(list: List<CompatFile>?) {
        val path = folderPath ?: "/"
        val pair = SortRuleStore.getInstance().getRule(path, 2)
        if (pair != null) SortHelper.sortZipFiles(pair.first, pair.second, list) else SortHelper.sortZipFiles(SortHelper.getAudioSort(), SortHelper.getAudioSubSort(), list)
    }
    /**
     * The match is a case-insensitive substring test in the default locale. Only the adapter's
     * list is replaced; `dataList` stays complete, and `filterText` is kept so a refresh can apply
     * the filter again.
     */
    private fun filterByName(y0: String) {
        filterText = y0
        val list = dataList ?: return
        val filtered = ArrayList(list).filter { it.getName().lowercase(Locale.getDefault()).contains(y0.lowercase(Locale.getDefault())) }
        val items = adapter!!.getItems() ?: return
        items.clear()
        items.addAll(filtered)
        adapter?.notifyDataSetChanged()
    }
    /**
     * Back only leaves selection mode when it is active; otherwise it returns false so the
     * activity handles it.
     */
    override fun onBackPressed(): Boolean { if (adapter!!.isSelectionMode) { exitSelectionMode(); return true }; return false }
    /**
     * Undoes what `initViews` registered: the back handler, the file-change listener, the EventBus
     * subscription and the empty-state observer.
     */
    override fun onDestroyView() { super.onDestroyView(); val a = activity; if (a is SortedActivity) { a.removeBackPressHandler(this); a.setFileChangeListener(null) }; EventBus.getDefault().unregister(this); emptyStateObserver?.detach() }
    override fun getFirstItem(): FileItem? { val a = adapter ?: return null; val s = a.selectedItems; return if (s.isNullOrEmpty()) null else s[0].file }
    /**
     * The callback maps the helper's buttons onto select-all toggling and range filling.
     * Pull-to-refresh is disabled while the mode is up and re-enabled afterward only outside
     * search mode.
     */
    fun startActionMode() {
        val activity = activity
        if (activity is AppCompatActivity) {
            val callback = object : IntervalListener {
                override fun onCancelClicked() { toggleSelectAll() }
                override fun onIntervalSelected() { selectRangeFromSelection() }
                override fun onActionModeCreated() { refreshLayout?.isEnabled = false }
                override fun onActionModeDestroyed() { exitSelectionMode(); actionMode = null; actionModeHelper = null; if (!canRestore()) refreshLayout?.isEnabled = true }
                override fun isIntervalSelectable(): Boolean = isSelectionContiguous()
            }
            actionModeHelper = SelectIntervalHelper(activity, callback)
            actionMode = actionModeHelper!!.startSelectMode()
        }
    }
    override fun getItems(): List<FileItem> = getSelectedFilesInternal()!!
    /**
     * Turns on selection mode, optionally preselecting `g`, redraws every row for the checkbox
     * state, then starts the action mode and shows the count.
     */
    fun enterSelectionMode(g: CompatFile?) {
        val a = adapter ?: return; a.setSelectionMode(true); if (g != null) a.selectedItems?.add(g)
        adapter?.let { it.notifyItemRangeChanged(0, it.itemCount, 101) }
        setActivityFragmentTag(); notifyParentSelectionChanged(); startActionMode()
        updateSelectionCount(adapter!!.selectedItems.size, false)
    }
    /**
     * Clears the selection and redraws all rows. It also releases the activity's common-fragment
     * link and unlocks the parent pager.
     */
    fun exitSelectionMode() { adapter?.setSelectionMode(false); adapter?.selectedItems?.clear(); adapter?.let { it.notifyItemRangeChanged(0, it.itemCount, 101) }; clearActivityActions(); notifyParentFilesChanged() }
    /**
     * Reads the stored view type on every call, so `changeViewType` only needs the preference
     * changed before calling it.
     */
    override fun createAdapter(): ImageListAdapter<CompatFile> {
        viewType = PrefStore.getInt("view_type_audio", 0)
        adapter = if (viewType == 0) { if (gridAdapter == null) gridAdapter = AudioGridAdapter(this); gridAdapter } else { if (listAdapter == null) listAdapter = AudioAdapter(this); listAdapter }
        return adapter!!
    }
    override fun getSelectedItems(): List<FileItem>? { return getSelectedFilesInternal() }
    fun getDataListItems(): List<CompatFile>? = dataList
    fun getFolderPath(): String? = folderPath
    /**
     * Once data is loaded, that menu item is hidden.
     */
    override fun onPrepareOptionsMenu(menu: Menu) { super.onPrepareOptionsMenu(menu); val item = menu.findItem(R.id.a6w); if (item != null && dataList != null) item.isVisible = false }
    /**
     * On later resumes, the folder of the first item is checked against `lastRefreshTime2`. A
     * newer modification time forces a rescan; otherwise a pending sort request only re-sorts.
     * Search results are not checked this way.
     */
    override fun onResume() {
        super.onResume()
        if (hasResumed) {
            if (dataList != null && !isSearchMode() && dataList!!.isNotEmpty()) { if (dataList!![0].file.getParentFile().lastModified() > lastRefreshTime2) refreshPending2 = true }
            if (refreshPending2) { refresh(false); refreshPending2 = false } else if (sortPending) { reloadAsync(); sortPending = false }
        } else {
            // This is the first resume with restored data, so it re-sorts the data off the main
            // thread.
            if (dataList != null) MyApplication.getApp().runOnBackground { reloadDataList() }
            hasResumed = true
        }
    }
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only non-empty lists under 500 items go into the bundle, which keeps large results out
        // of the saved state.
        val list = dataList; if (list != null && list.isNotEmpty() && list.size < 500) outState.putSerializable("key_data_list", list as Serializable)
        if (activity is SortedActivity) outState.putString("key_current_title", activity?.title.toString())
    }
    /**
     * Runs only when the parent is an `AudioFragment`, and builds items from its media folders on
     * the default dispatcher.
     */
    fun loadDataByFolderInfo(): Job {
        return launch {
            val p = parentFragment
            if (p is AudioFragment) {
                val folders = p.getMediaList() ?: return@launch
                withContext(Dispatchers.Default) {
                    val list = ArrayList<CompatFile>()
                    for (folder in folders) {
                        // FileMetadata is created when absent before the track duration (kept under lastModified) is stored on
                        // it.
                        list.addAll(folder.mediaFileList.map { track ->
                            CompatFile(LocalFileItem(track.getPath())).apply { setCachedLength(track.getSize()); if (metadata == null) metadata = CompatFile.FileMetadata(); metadata.name = track.getName(); metadata.size = track.getLastModified() }
                        })
                    }
                    // The list is sorted once and then shared: it goes to the parent on the main
                    // thread and into this adapter through `setDataAndRefresh`.
                    sortListByFolder(list)
                    launch(Dispatchers.Main) { p.setFolderList(list) }
                    setDataAndRefresh(list)
                }
            }
        }
    }
    @Suppress("UNCHECKED_CAST")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Restores the list and title saved by `onSaveInstanceState`, and sets this fragment as
        // the activity's back target.
        if (savedInstanceState != null) {
            dataList = savedInstanceState.getSerializable("key_data_list") as List<CompatFile>?
            val title = savedInstanceState.getString("key_current_title")
            val a = activity
            if (!TextUtils.isEmpty(title) && a is SortedActivity) { a.setTitle(title); a.setBackFragment(this) }
        }
    }
    override fun getSelectionCount(): Int = 4
    /**
     * `g` is only forwarded to `updateRefreshing`.
     */
    fun refresh(g: Boolean = false): Job {
        return launch {
            val p = parentFragment
            if (p is AudioFragment) {
                updateRefreshing(true, g)
                // Under AudioFragment this path does not reload any data. It shows the refreshing
                // indicator and has the audio category rescan; AudioFragment hands on the result.
                CacheCleaner.getAudioCategory().requestScan(false)
                return@launch
            }
            // Outside `AudioFragment`, a refresh needs an existing non-empty list, because the
            // folder to rescan may come from its first item.
            if (getDataListItems() == null) return@launch
            if (getDataListItems()!!.isEmpty()) return@launch
            updateRefreshing(true, g)
            val fromFolder = p is FolderListFragment
            withContext(Dispatchers.IO) {
                val list: List<CompatFile>?
                if (!fromFolder && isSearchMode()) {
                    val existing = ArrayList(getDataListItems()!!)
                    val it = existing.listIterator()
                    while (it.hasNext()) { if (!File(it.next().getPath()).exists()) it.remove() }
                    list = existing
                } else {
                    var s = getFolderPath()
                    // Without an explicit folder, the parent directory of the first loaded item is
                    // rescanned.
                    if (s == null) s = getDataListItems()!![0].file.getParent()
                    list = MediaStoreHelper.listAudioFiles(File(s))
                }
                setDataList(list)
                sortListByFolder(getDataListItems())
            }
            setRefreshing(false)
            val text = filterText
            // In search mode with an active filter, the filter is applied again to the new list
            // instead of showing everything.
            if (isSearchMode() && text != null) filterByName(text) else setDataAndRefresh(getDataListItems())
            lastRefreshTime2 = System.currentTimeMillis()
        }
    }
    fun onFilesDeleted(files: List<FileItem>) {}
    /**
     * An empty query restores the full `dataList` into the adapter; any other text filters it.
     */
    override fun afterTextChanged(s: Editable) {
        if (TextUtils.isEmpty(s)) {
            filterText = null
            val items = adapter!!.getItems()
            if (items == null) adapter!!.setItems(dataList) else { items.clear(); items.addAll(dataList!!) }
            adapter?.notifyDataSetChanged()
            return
        }
        filterByName(s.toString())
    }
    override fun beforeTextChanged(s: CharSequence, i: Int, i1: Int, i2: Int) {}
    fun beginSelection() { enterSelectionMode(null) }
    override fun initViews(view: View) {
        super.initViews(view)
        val a = activity as? SortedActivity; a?.addBackPressHandler(this); a?.setFileChangeListener(this)
        // The empty-state observer is given the adapter so it can follow its contents.
        emptyStateObserver = EmptyStateObserver(view.findViewById<ViewGroup>(R.id.q7), dataList != null && isSearchMode(), true, adapter)
        EventBus.getDefault().register(this); scrollListener.setShadowEnabled(false); scrollListener.setShadowVisible(true)
        recyclerView.setInViewpager2(true)
        recyclerView.setOnDragSelectListener { s, e, b -> selectRangeDrag(s, e, b) }
        val bundle = arguments
        if (bundle != null) {
            // `mediaPath` also becomes the sort folder. The scan runs on IO and the result is
            // shown on the main thread.
            val path = bundle.getString("mediaPath")
            mediaPath = path
            folderPath = path
            if (path != null) {
                launch(Dispatchers.IO) {
                    setDataList(MediaStoreHelper.listAudioFiles(File(path)))
                    val list = getDataListItems() ?: return@launch
                    sortListByFolder(list)
                    launch(Dispatchers.Main) { setRefreshing(false); setDataAndRefresh(getDataListItems()); lastRefreshTime2 = System.currentTimeMillis() }
                }
            }
        }
        // Restored folder data asks the other audio lists to re-sort through EventBus.
        if (dataList != null && !isSearchMode()) EventBus.getDefault().post(ListRefreshEvent(ListRefreshEvent.SortType.AUDIO))
        setRefreshing(true)
    }
    fun setDataList(p: List<CompatFile>?) { dataList = p }
    override fun isAllSelected(): Boolean { exitSelectionMode(); clearActivityActions(); return false }
    /**
     * Grid view uses fixed spacing values; list view uses 15 dp of padding converted to pixels.
     */
    override fun createItemDecoration(): RecyclerView.ItemDecoration? {
        return if (viewType == 0) GridSpacingDecoration(15, 15, 25, 15, 10) else { val px = DimenUtils.dpToPx(15.0f); LinearSpacingDecoration(0, 0, px, 0, px) }
    }
    fun setFolderPath(path: String?) { folderPath = path }
    override fun createLayoutManager(): RecyclerView.LayoutManager {
        viewType = PrefStore.getInt("view_type_audio", 0)
        // The literal 1 is the vertical orientation in both layout managers.
        return if (viewType == 0) GridLayoutManager(activity, getSpanCount(), 1, false) else LinearLayoutManager(activity, 1, false)
    }
    /**
     * Re-sorts the current adapter list in place on a background thread, then redraws on the main
     * thread without rescanning.
     */
    fun reloadAsync() {
        setRefreshing(true)
        MyApplication.getApp().runOnBackground {
            sortCurrentItems()
            MyApplication.getApp().runOnMainThread { setRefreshing(false); adapter?.notifyDataSetChanged() }
        }
    }
    override fun loadData() { refresh(false) }
    /**
     * Outside search mode, the title is the directory name of the first item's path.
     */
    override fun getTitle2(): String? {
        val list = dataList
        if (list != null && list.isNotEmpty() && !isSearchMode()) return com.blankj.utilcode.util.FileUtils.getDirName(list[0].getPath())
        return null
    }
    /**
     * Only grid view depends on orientation, so only grid view rebuilds its decoration and span
     * count.
     */
    override fun onConfigurationChanged(newConfig: Configuration) { super.onConfigurationChanged(newConfig); if (viewType == 0) updateGridSpanCount(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) }
    @Subscribe(threadMode = ThreadMode.MAIN) fun onExitBus(bus: ExitEvent) { exitSelectionMode() }
    /**
     * This subscriber has no thread mode, so it runs on the posting thread; `refresh` then does
     * its work inside a launched coroutine.
     */
    @Subscribe fun onFileHiddenChange(t: FileHiddenEvent) { refresh(false) }
    @Subscribe(threadMode = ThreadMode.MAIN) fun onReceiveRefreshEvent(bus: RefreshEvent) { if (bus.action == RefreshEvent.EventAction.DELETE) { val items = bus.actionFiles; if (items != null) onFilesDeleted(items) } }
    /**
     * This and `onReceiveRefreshEvent` both subscribe to `RefreshEvent`, so both run for each
     * post.
     */
    @Subscribe(threadMode = ThreadMode.MAIN) fun onReceiveRefreshSignal(bus: RefreshEvent) {
        val list = bus.actionFiles?.let { ArrayList(it) } ?: ArrayList()
        when (bus.action) {
            RefreshEvent.EventAction.BATCH_RENAME -> refresh(false)
            // A rename with at least two files is read as source then target. If the target
            // exists, the first row matching either path gets the new item and is redrawn alone.
            // Otherwise the whole list is rescanned.
            RefreshEvent.EventAction.RENAME -> {
                if (list.size <= 1) { refresh(false) } else {
                    val items = adapter!!.getItems()
                    val src = list[0]; val dst = list[1]
                    if (dst.exists()) { for (i in items.indices) { if (items[i].getPath() == src.getFilePath() || items[i].getPath() == dst.getFilePath()) { items[i] = CompatFile(dst); adapter?.notifyItemChanged(i); return } } } else refresh(false)
                }
            }
            // After a move or copy, the list is rescanned and selection mode ends.
            RefreshEvent.EventAction.MOVE, RefreshEvent.EventAction.COPY -> { refresh(false); actionMode?.finish(); exitSelectionMode() }
            RefreshEvent.EventAction.DELETE -> {
                if (dataList != null) {
                    val items = adapter!!.getItems()
                    // Deleted paths are removed from the shown list right away. The following
                    // `refresh` then rescans from disk.
                    if (list.isNotEmpty()) { val it = items.iterator(); while (it.hasNext()) { val item = it.next(); for (src in list) { if (item.getPath() == src.getFilePath()) it.remove() } }; adapter?.notifyDataSetChanged() }
                }
                refresh(false); actionMode?.finish(); exitSelectionMode()
            }
            // On partial success, only the listed files are removed from the selection and the
            // list; there is no rescan.
            RefreshEvent.EventAction.PARTIAL_SUCCESS -> { val b1 = bus.actionFiles; if (b1 != null) removeFilesFromList(b1) }
            else -> {}
        }
    }
    @Subscribe fun onSortAudio(bus: ListRefreshEvent) { if (bus.type == ListRefreshEvent.SortType.AUDIO) sortPending = true }
    override fun onTextChanged(s: CharSequence, i: Int, i1: Int, i2: Int) {}
    /**
     * The shown items are kept across the adapter swap, so switching the layout keeps the current
     * filter result.
     */
    fun changeViewType() {
        val rv = recyclerView ?: return
        itemDecoration?.let { rv.removeItemDecoration(it) }
        val tempItemList = adapter!!.getItems()
        createAdapter(); rv.layoutManager = createLayoutManager()
        itemDecoration = createItemDecoration(); itemDecoration?.let { rv.addItemDecoration(it) }; adapter!!.setItems(tempItemList); rv.setAdapter(adapter); RecyclerViewHelper.setupScrollBar(rv)
    }
    /**
     * Search mode counts as restorable, and `onActionModeDestroyed` then leaves pull-to-refresh
     * disabled.
     */
    override fun canRestore(): Boolean { return isSearchMode() }
    override fun replaceItem(old: FileItem, newFile: FileItem) {}
    fun startDragSelect(i: Int) { recyclerView.startDragSelect(true, i); notifyParentSelectionChanged() }

    inner class AudioAdapter(private val fragment: AudioListFragment) : CheckBoxAdapter<CompatFile>() {
        override fun getLayoutStyle(): Int = PrefStore.getInt("view_icon_size_audio", if (PrefStore.getInt("view_type_audio", 0) == 0) 1 else ViewConfig.instance.viewIconSize)
        /**
         * Checks by equality first, then by path, so a new object for the same file still shows as
         * selected.
         */
        override fun isChecked(itemData: CompatFile): Boolean {
            val d1 = selectedItems
            if (d1.contains(itemData)) return true
            for (g in d1) { if (TextUtils.equals(g.getPath(), itemData.getPath())) return true }
            return false
        }
        override fun getTitle(itemData: CompatFile): String = itemData.getName()
        override fun bindDetails(holder: ItemViewHolder, itemData: CompatFile, i: Int) {
            holder.findTextView(R.id.m2).text = CommonUtils.formatFileSize(itemData.length())
            holder.findTextView(R.id.j7).text = DateUtils.formatTimestamp(itemData.getLastModified())
        }
        override fun loadThumbnail(view: ImageView?, itemData: CompatFile) {
            if (view == null) return
            // The signature is the file's modification time, so a changed file gets a new cache
            // key instead of a stale cached image.
            Glide.with(fragment).load(ApkIconModel(itemData.getPath())).placeholder(R.drawable.iz).error(R.drawable.iz)
                .signature(ObjectKey(itemData.getLastModified())).transform(CenterCrop(), RoundedCorners(DimenUtils.dpToPx(4.0f)))
                .transition(DrawableTransitionOptions.withCrossFade(requestOptions)).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).into(view)
            // Items whose name has a hidden path segment are drawn at half opacity.
            if (app.util.CommonUtils.hasHiddenPathSegment(itemData.getName())) view.setAlpha(0.5f) else view.setAlpha(1.0f)
        }
        override fun onCheckedChanged(buttonView: CompoundButton, z: Boolean) {
            val g = buttonView.tag as CompatFile
            // Checking a box outside selection mode first enters it with nothing preselected; the
            // box's own item is then added on the next line.
            if (z && !isSelectionMode) fragment.enterSelectionMode(null)
            if (z) selectedItems.add(g) else selectedItems.remove(g)
            // The position is looked up in the shown list, and the checked flag is passed as the
            // change payload.
            notifyItemChanged(getItems().indexOf(g), z); fragment.updateSelectionCount(selectedItems.size)
        }
        override fun onClick(v: View) {
            val tag = v.tag
            if (tag is CompatFile) {
                // In selection mode a tap toggles the row's checkbox, which then goes through
                // `onCheckedChanged`. Otherwise the file is opened with the whole shown list as
                // the playlist.
                if (isSelectionMode) {
                    (v.getTag(files.fileexplorer.filemanager.R.id.checkbox) as CheckBox).toggle()
                } else {
                    NewUserFlow.trackNewUserFlow("Operate/Open"); FileOpener.openMediaWithPlaylist(getItems(), tag, fragment.activity)
                    Analytics.trackEvent("AudioShortcutManage", "OpenClick"); RatingHelper.increaseRateAttempts()
                }
            } else if (tag is CheckBox) tag.toggle()
        }
        override fun onLongClick(v: View): Boolean {
            val index = v.getTag(R.id.t2); val tag = v.tag
            // The first long press enters selection mode with this item and starts drag selection
            // from its position, consuming the event. Once in selection mode, it toggles the
            // checkbox, starts drag selection and returns false.
            if (!isSelectionMode) { if (tag is CompatFile) fragment.enterSelectionMode(tag); if (index is Int) fragment.startDragSelect(index); Analytics.logEvent("AudioShortcutManage", "Longpress"); return true }
            (v.getTag(files.fileexplorer.filemanager.R.id.checkbox) as? CheckBox)?.toggle(); if (index is Int) fragment.startDragSelect(index); return false
        }
    }
}
