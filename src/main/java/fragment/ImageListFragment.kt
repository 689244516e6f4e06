/*
 * Lists image files in a RecyclerView, either as a flat sorted list or grouped by day with a Long
 * day key placed before each group, and manages multi-selection through an action mode, drag
 * selection and range selection. Data comes from a "mediaPath" argument, from the parent
 * ImageFragment's media list, or from saved state; the unfiltered files are kept in dataList and
 * may be narrowed by a name filter. Each set of files goes through prepareList, usually off the
 * main thread, and is then handed to setDataAndRefresh, which swaps it into the adapter and
 * rebuilds the layout when the grouping mode has changed. EventBus events for copy, move, delete,
 * rename, sort and hidden-file changes update or reload that data, and selectedItems holds the
 * chosen FileItems that host actions read through getItems and getSelectedItems. Registration with
 * the host activity and with EventBus happens in initViews and is undone in onDestroyView.
 */
package fragment

import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.appcompat.view.ActionMode as ActionBarHandle
import app.adapter.BaseListAdapter
import app.adapter.FileGridAdapter2
import app.adapter.ImageAdapter
import app.filecache.CacheCleaner
import analytics2.ViewConfig
import app.db.SortRuleStore
import decoration.ListItemDecoration as FolderItemDecoration
import decoration.GridItemDecoration
import decoration.ListItemDecoration
import event.ExitEvent
import event.FileHiddenEvent
import event.ListRefreshEvent
import event.RefreshEvent
import event.RefreshEvent2
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import filemanger.manager.iostudio.manager.MyApplication
import filemanger.manager.iostudio.manager.SortedActivity
import files.fileexplorer.filemanager.R
import app.model.FileItem as BaseFile
import app.model.LocalFile
import listener.BackPressHandler
import listener.FileChangeListener
import app.storage.FileItem
import app.media2.IntervalListener
import app.media2.SelectIntervalHelper
import app.util.CommonUtils
import app.util.DimenUtils
import app.util.MediaStoreHelper
import app.util.PrefStore
import app.util.SortHelper
import app.dialog.EmptyStateObserver
import app.dialog.RecyclerViewHelper
import java.io.File
import java.io.Serializable
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.ThreadMode

/*
Child fragment of ImageFragment or ImageFolderFragment that lists image files.
 */
class ImageListFragment : ScopedListFragment(), BackPressHandler, FileListHost, FileChangeListener {
    // 当前数据列表
    private var dataList: List<FileItem>? = null
    /**
     * Directory whose images are listed; it is also the key for SortRuleStore lookups, which fall
     * back to "/" when it is null.
     */
    private var folderPath: String? = null

    // 选中列表显示
    private var selectedItems: MutableList<FileItem>? = null

    /**
     * Handle returned by startSelectMode, non-null only while the selection action mode is shown;
     * updateTitleCount writes the count into its title only when it is set.
     */
    private var modeController: ActionBarHandle? = null
    private var actionModeHelper: SelectIntervalHelper? = null
    /**
     * Stays false until the first onResume, which only redisplays existing data; later resumes
     * check the folder for changes and run a pending sort.
     */
    private var resumed3: Boolean = false
    /**
     * Created in initViews and detached in onDestroyView.
     */
    private var dragSelectHelper: EmptyStateObserver? = null
    /**
     * The grid and list adapters are cached separately, so switching the view type back and forth
     * reuses the same instance for each type.
     */
    private var gridAdapter: ImageAdapter? = null
    private var linearAdapter: FileGridAdapter2?=null
    private var needsReload = false
    /**
     * Time of the last completed load, compared in onResume with the folder's lastModified to
     * decide whether a reload is needed.
     */
    private var lastLoadTime = 0L
    private var initialPath: String? = null
    /**
     * Points at whichever of gridAdapter or linearAdapter createAdapter last picked; in grouped
     * layout its items mix FileItem entries with Long day keys.
     */
    private var adapter: BaseListAdapter<Any>? = null


    /**
     * Maps the selection to the underlying file objects, in selection order; it returns null only
     * when selectedItems is null.
     */
    private fun getSelectedFiles(): List<BaseFile>? {
        return selectedItems?.map { it.file }
    }

    // 通知 ImageFragment 禁用滑动
    private fun notifyChildFragment() {
        // Only an ImageFragment parent owns the pager; under any other parent this does nothing,
        // so selection gestures there compete with nothing.
        if (parentFragment is ImageFragment) {
            (parentFragment as ImageFragment).disableViewPager()
        }
    }

    // 通知 ImageFragment 启用滑动
    private fun notifyChildFragmentOther(){
        if (parentFragment is ImageFragment) {
            (parentFragment as ImageFragment).enableViewPager()
        }
    }

    private fun setupActionMode() {
        // Without an AppCompatActivity no action mode is started, and modeController stays null.
        val compatActivity = activity as? AppCompatActivity ?: return

        val helper = SelectIntervalHelper(compatActivity, object : IntervalListener {
            override fun onCancelClicked() {
                // The cancel button toggles between selecting every shown file and selecting none.
                syncSelection()
            }

            override fun onIntervalSelected() {
                selectRange()
            }

            override fun onActionModeCreated() {
                // Pull-to-refresh is switched off while selecting, so a swipe cannot reload the
                // list under the selection.
                refreshLayout?.isEnabled = false
            }

            override fun onActionModeDestroyed() {
                // Clears the selection first, then drops both references so later updateTitleCount
                // calls skip the title and helper.
                exitSelectionMode()
                modeController = null
                actionModeHelper = null
                // In search mode (canRestore returns isSearchMode) the refresh layout stays
                // disabled after selection ends.
                if (!canRestore()){
                    refreshLayout?.isEnabled = true
                }

            }

            // The interval action is offered only when at least two selected files have unselected
            // files between them.
            override fun isIntervalSelectable(): Boolean = hasNonContiguousSelection()

        })

        actionModeHelper = helper
        // actionModeHelper is assigned before the mode starts, so callbacks fired during startup
        // already find it.
        modeController = helper.startSelectMode()

    }

    companion object {
        /**
         * Payload passed with notifyItemRangeChanged so the adapters can rebind only the selection
         * state instead of the whole row.
         */
        private const val PAYLOAD_SELECTION = 101
    }

    // 设置刷新信号
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveRefreshSignal(event: RefreshEvent) {
        when (event.action) {
            RefreshEvent.EventAction.COPY, RefreshEvent.EventAction.MOVE -> {
                // Copy and move can add files anywhere, so the folder is reloaded and the action
                // mode is closed.
                refresh()
                clearModeController()
            }
            RefreshEvent.EventAction.DELETE -> {
                // A delete is applied by filtering the current data rather than rescanning the
                // folder.
                launch {
                    val data = adapter!!.getItems()
                    // dataList is trimmed as well, so a later filter or cache reload does not
                    // bring the deleted files back.
                    dataList = dataList?.let { withoutFiles(it, event.actionFiles!!) }
                    val result = withContext(Dispatchers.Default) {
                        // 1. 过滤数据
                        val filteredData = withoutFiles(data!!.filterIsInstance<FileItem>(), event.actionFiles!!)
                        prepareList(filteredData)
                    }
                    setDataAndRefresh(result)
                }
                // This runs right away, before the launched coroutine finishes, because launch
                // does not wait.
                clearModeController()

            }
            RefreshEvent.EventAction.RENAME -> {
                // A renamed file is replaced in place; matching either the old or the new path
                // finds the entry whether it still holds the old path or already holds the new
                // one.
                val data = adapter!!.getItems() as MutableList<Any>
                val oldFile = event.actionFiles!![0]
                val newFile = event.actionFiles!![1]
                if (newFile.isFile){
                    val index  = data.indexOfFirst { item ->
                        (item as? FileItem)?.path == oldFile.absolutePath2 ||
                                (item as? FileItem)?.path == newFile.absolutePath2
                    }
                    if (index >=0){
                        data[index] = FileItem(newFile)
                        // Only the changed row is rebound, keeping the scroll position and the
                        // other rows as they are.
                        adapter?.notifyItemChanged(index)
                    }
                }else{
                    // A renamed directory can change paths of many entries, so the whole list is
                    // reloaded.
                    refresh()
                }
            }

            RefreshEvent.EventAction.BATCH_RENAME -> {
               refresh()
            }

            RefreshEvent.EventAction.PARTIAL_SUCCESS -> event.actionFiles?.let {
                // Only the files that were actually processed are removed from the list and the
                // selection.
                removeFiles(
                    it
                )
            }

            else -> {}
        }
    }

    @Subscribe
    fun onSortImage(event: ListRefreshEvent) {
        if (event.type == ListRefreshEvent.SortType.IMAGE) {
            // The sort is not run now; onResume runs it once and clears the flag, so several
            // events lead to one sort.
            imageSortPending = true
        }
    }
    private fun hideActivityMenu(){
        val activity =activity
        if (activity is SortedActivity){
            // Removes the activity's shared menu fragment that updateActivityTitle opened for the
            // selection.
            activity.removeCommonFragment()
        }
    }
    /** [items] less the entries whose path is that of one of [files]. */
    private fun withoutFiles(items: List<FileItem>, files: List<BaseFile>) =
        items.filter { item -> files.none { it.absolutePath2 == item.path } }

     /**
      * Drops the given files from the selection (updating the count) and then from a copy of the
      * adapter items and from dataList; for example a selection of a, b, c with files [b] leaves
      * a, c and a title count of 2.
      */
     private fun removeFiles(selectedFiles:List<BaseFile>) {
        val data = adapter!!.getItems()
         var dataCopy: MutableList<FileItem>? =null
            // When the adapter holds nothing, neither the list nor the selection is changed.
            if (!data.isNullOrEmpty()){
                dataCopy = data.filterIsInstance<FileItem>().toMutableList()
        }
        if (dataCopy !=null){
            val removeData = ArrayList<FileItem>()
            if (selectedItems != null){
                for (oldData in selectedItems!!){
                    for (newFile in selectedFiles){
                        if (newFile.absolutePath2 == oldData.path){
                            removeData.add(oldData)
                        }
                    }
                }
            }
            selectedItems!!.removeAll(removeData)
            updateTitleCount(selectedItems!!.size)
            // The same list is reused for the second pass over the displayed items.
            removeData.clear()
             for (oldData in dataCopy){
                for (newFile in selectedFiles){
                    if (newFile.absolutePath2 == oldData.path){
                        removeData.add(oldData)
                    }
                }
            }
            dataCopy.removeAll(removeData)
            dataList = dataList?.let { withoutFiles(it, selectedFiles) }
            val prepareData: List<FileItem> = dataCopy
            // prepareList runs on a background thread; setDataAndRefresh then hands the result to
            // its own coroutine.
            MyApplication.getInstance().runOnBackground {
                setDataAndRefresh(prepareList(prepareData))
            }

        }


    }

    /**
     * The last non-empty search text, or null once the search box is cleared; sortAndGroup reads
     * it before and after its work to drop stale results.
     */
    private var filterText:String? = null

    override fun afterTextChanged(s: Editable) {
        // An empty search restores the full dataList, re-prepared off the main thread.
        if (TextUtils.isEmpty(s)) {
            filterText = null
            if (dataList == null) {
                return
            }
            // 起线程回复 Adapter 最全数据列表
            launch {
                val prepareData = withContext(Dispatchers.Default){prepareList(dataList!!)}
                setDataAndRefresh(prepareData)
            }
            return
        }
        filterByName(s.toString())
    }
    /**
     * Keeps files whose name contains the text, ignoring case in the default locale, so "IMG"
     * matches "img_01.jpg"; filterText is stored even when there is no data yet so refresh can
     * apply it later.
     */
    private fun filterByName(text: String) {
        filterText =text
        if (dataList == null){
            return;
        }
        val tempList = ArrayList<FileItem>()
        for (info in dataList!!) {
            if (info.name.lowercase(Locale.getDefault()).contains(text.lowercase(Locale.getDefault()))) {
                tempList.add(info)
            }
        }
        var data = tempList
        // Sorting or grouping the matches runs on Dispatchers.Default before the result is shown.
        launch {
            val prepareData = withContext(Dispatchers.Default){prepareList(data)}
            setDataAndRefresh(prepareData)
        }
    }


    override fun getSelectionCount(): Int {
        return 2
    }

    /**
     * Returns the selected files, the same list getSelectedItems gives.
     */
    override fun getItems(): List<BaseFile>? {
        return getSelectedFiles()
    }

    override fun getSelectedItems(): List<BaseFile>? = getSelectedFiles()

    override fun getTitle2(): String? {
        // The title is the directory name of the first file; in search mode or with no data it is
        // null.
        if (!dataList.isNullOrEmpty() && !isSearchMode){
            val firstOne = dataList!![0]
            return com.blankj.utilcode.util.FileUtils.getDirName(firstOne.path)
        }
        return null
    }
    private fun updateActivityTitle() {
        // Opens the activity's shared menu fragment under this fragment's name while selection is
        // active.
        if (activity is SortedActivity) {
            (activity as SortedActivity).openCommonFragment("ImageListFragment")
        }
    }


    /**
     * 组装list懒加载list中要显示的参数
     *
     * @param data list
     * @return List
     */
    private fun prepareList(data: List<FileItem>): List<Any> {
        // In grouped layout the result is the header-and-file list from sortAndGroup, or an empty
        // list when sortAndGroup drops its result; in flat layout the same list is passed through
        // saveSortPreference and returned.
        val listCopy: List<Any>
        if (isListLayout) {
            listCopy = sortAndGroup(data) ?: ArrayList()
        } else {
            saveSortPreference(data)
            listCopy = data
        }
        return listCopy
    }


    /**
     * 更新数据并调用刷新
     *
     * @param data 数据
     */
    private fun setDataAndRefresh(data: List<Any>?) {
        // A null result is ignored and the list keeps what it shows.
        if (data == null) return
        launch {

                // Check if fragment is still valid
                if (!isAlive()) return@launch

                setRefreshing( false)
                // loading holds the grouping mode last applied; when it differs, the adapter,
                // layout manager and decoration are rebuilt, because decoration depends on
                // isListLayout. For example, the first grouped result (loading false, isListLayout
                // true) rebuilds everything, while later grouped results only swap items.
                if (isListLayout != loading) {
                    // The old decoration is removed before the new one is added; otherwise the
                    // spacing of both would stack.
                    if (itemDecoration != null) recyclerView.removeItemDecoration(itemDecoration!!)
                    adapter = createAdapter()
                    recyclerView.setLayoutManager(createLayoutManager())
                    itemDecoration = createItemDecoration()
                    if (itemDecoration != null) recyclerView.addItemDecoration(itemDecoration!!)
                    adapter!!.setItems(data)
                    recyclerView.setAdapter(adapter)
                } else {
                    adapter?.setItems(data)
                    adapter?.notifyDataSetChanged()
                }
                // Recorded after applying, so the next call compares against the mode just shown.
                loading = isListLayout

        }
    }

    /**
     * 重新加载当前数据
     */
    fun refresh(subFragmentCalllback: Boolean = false): Job {
        // The Job is returned so callers can wait for or cancel the reload.
        return launch {
            val fragment = parentFragment
            if (fragment is ImageFragment) {
                updateRefreshing( true,subFragmentCalllback)
                // Under ImageFragment no list is loaded here. The category rescans without its
                // cache and the refreshing indicator is turned on; ImageFragment hands on the result.
                CacheCleaner.getImageCategory().requestScan(false)
                return@launch
            } else if (dataList == null || dataList!!.isEmpty()) {
                return@launch
            }
                updateRefreshing(true, subFragmentCalllback)
                val isFromFolder = fragment is ImageFolderFragment
                val prepareData = withContext(Dispatchers.IO) {
                   // Search results outside ImageFolderFragment are not rescanned; entries whose
                   // files no longer exist are simply dropped.
                   val result: List<FileItem> = if (!isFromFolder && isSearchMode) {
                        val currentList = ArrayList(dataList!!)
                        val iterator = currentList.listIterator()
                        while (iterator.hasNext()) {
                            val path = iterator.next().path
                            if (!File(path).exists()) {
                                iterator.remove()
                            }
                        }
                        currentList
                    } else {
                        // Without a folder path, the parent directory of the first file is
                        // rescanned.
                        val targetPath = folderPath ?: dataList!![0].file.parent
                        val file = File(targetPath)
                        MediaStoreHelper.listImageFiles(file)
                    }
                    // dataList is replaced inside the IO block, and prepareList then works on the
                    // new list.
                    setDataList(result)
                    prepareList(dataList!!)
                }
                setRefreshing(false)
                //根据当前是否存在搜索状态来回复下数据列表
                val filterString = filterText
                // An active search filter is reapplied to the fresh data instead of showing the
                // full list.
                if (isSearchMode && filterString!=null){
                    filterByName(filterString)
                }else {
                    setDataAndRefresh(prepareData)
                }
                // Update timestamp
                lastLoadTime = System.currentTimeMillis()
            }

    }

    /**
     * 组装folder路径点击进入的单个目录的文件数据
     */
    fun loadDataByFolderInfo(): Job {
        // Builds FileItems from the parent ImageFragment's media list, storing each media entry's
        // size as cached length and its duration value as cached lastModified, which groupByDate
        // later reads.
        return launch {
            val fragment = parentFragment
            if (fragment !is ImageFragment)return@launch
            val tracklsts = fragment.getMediaList()
            if (tracklsts ==null)return@launch
            withContext(Dispatchers.Default){
                val list = ArrayList<FileItem>()
                for (trackInfo in tracklsts) {
                    for (trackFile in trackInfo.mediaFileList) {
                        val localFile = LocalFile(trackFile.path)
                        val info = FileItem(localFile)
                        info.setCachedLength(trackFile.size)
                        info.setCachedLastModified(trackFile.duration)
                        list.add(info)
                    }
                }
                val prepareData  = prepareList(list)
                // setFolders is handed to the main dispatcher while preparation continues here.
                launch(Dispatchers.Main) {
                    fragment.setFolders(list)
                }
                // Called from the Default context; setDataAndRefresh starts its own coroutine to
                // touch the views.
                setDataAndRefresh(prepareData)
            }

        }
    }

    /**
     * Starts false, so the first grouped result always forces a full adapter and layout rebuild.
     */
    private var loading: Boolean = false


    override fun initViews(view: View) {
        super.initViews(view)
        val host = activity
        if (host is SortedActivity) {
            host.addBackPressHandler(this)
            host.setFileChangeListener(this)
        }
        // EventBus throws if an object registers twice, so this must be balanced by the unregister
        // in onDestroyView before the view is created again.
        EventBus.getDefault().register(this)
        dragSelectHelper = EmptyStateObserver(
            view.findViewById<ViewGroup?>(R.id.q7),
            dataList != null && isSearchMode,
            true,
            this.adapter
        )
        // Configure scrollListener
        scrollListener.setShadowEnabled(false)
        scrollListener.setShadowVisible(true)
        if (dataList != null && !isSearchMode) {
            // Posted only for restored, non-search data, when dataList is already set before the
            // view exists.
            EventBus.getDefault().post(RefreshEvent2(2))
        }
        // enable drag select in view pager environment
        recyclerView.setInViewpager2(true)
        // 开启拖动选取图片
        recyclerView.setOnDragSelectListener { startPos, endPos, isSelect ->
            onDragSelect(
                startPos,
                endPos,
                isSelect
            )
        }
        val args = arguments
        if (args != null) {
            // The "mediaPath" argument triggers a folder scan on IO; without it, data arrives
            // through refresh or loadDataByFolderInfo.
            initialPath = args.getString("mediaPath")
            folderPath = initialPath
            if (initialPath != null) {
                launch(Dispatchers.IO) {
                    setDataList(MediaStoreHelper.listImageFiles(File(initialPath!!)))
                    // The scan result is checked here because listImageFiles may give null.
                    if (dataList == null) return@launch
                    val prepareData = prepareList(dataList!!)
                    // Showing the result is moved to the main dispatcher, where it runs after this
                    // method has returned.
                    launch(Dispatchers.Main){
                        setRefreshing(false)
                        setDataAndRefresh(prepareData)
                        lastLoadTime = System.currentTimeMillis()
                    }

                }
            }
        }

        // The spinner shows until the first data arrives; the main-dispatched block above cannot
        // run before initViews returns, so it is switched off after this.
        setRefreshing(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A fresh empty selection for each new view.
        selectedItems = ArrayList()
        if (savedInstanceState != null) {
            // Restores the list saved by onSaveInstanceState; it is null when the list was not
            // saved because it had 500 or more items.
            dataList = savedInstanceState.getSerializable("key_data_list") as List<FileItem>?
            val title = savedInstanceState.getString("key_current_title")
            if (!TextUtils.isEmpty(title) && activity is SortedActivity) {
                activity?.title = title
                (activity as SortedActivity).setBackFragment(this)
            }
        }
    }

    /**
     * 进入选择模式并添加选中项：
     * 1. 开启 adapter 的选择模式。
     * 2. 初始化集合（如果未初始化）。
     * 3. 将传入的 item 添加到 selectedItems（如果 item 非 null）。
     * 4. 通知 adapter 局部更新（带 payload 表示 selection 变化），开启 action mode 并更新标题。
     *
     * @param item 要添加到选中集合，或为 null（仅开启选择模式）。
     */
    fun addSelectedItem(item: FileItem?) {
        adapter?.setSelectionMode(true)
        if (selectedItems == null) {
            selectedItems = ArrayList()
        }
        item?.let{selectedItems?.add(it)}
        adapter?.getItems()?.let {
            // Every row is rebound with the selection payload because entering selection mode
            // changes how all of them look.
            adapter!!.notifyItemRangeChanged(
                0, it.size,
                PAYLOAD_SELECTION
            )
        }
        updateActivityTitle()
        notifyChildFragment()
        // A new action mode is started on each call; clearSelection uses this path with no item.
        setupActionMode()
        updateTitleCount(selectedItems!!.size,false)
    }


    /**
     * 拖动选中/取消图片回调
     *
     * @param startPos 拖动开始位置
     * @param endPos   拖动结束位置
     * @param mSelect  是否选中
     */
    private fun onDragSelect(startPos: Int, endPos: Int, mSelect: Boolean) {
        // The selection list only exists after onViewCreated, so drags before that are ignored.
        if (selectedItems == null) return

        // The range is inclusive; on select only FileItem entries are added, skipping day keys,
        // and removing a day key finds nothing.
        adapter?.getItems()?.forEachIndexed { index, item ->
            if (index in startPos..endPos) {
                if (mSelect) {
                    if (item is FileItem && !selectedItems!!.contains(item)) {
                        selectedItems!!.add(item)
                    }
                } else {
                    selectedItems!!.remove(item)
                }
            }
        }

        // 更新 UI
        if (isListLayout) {
            // In grouped layout all rows are rebound; in flat layout only the dragged range, so a
            // drag from 3 to 7 rebinds 5 rows starting at 3.
            adapter?.notifyItemRangeChanged(0, adapter?.itemCount ?: 0, PAYLOAD_SELECTION)
        } else {
            // Otherwise only the dragged range is updated
            adapter?.notifyItemRangeChanged(startPos, endPos - startPos + 1, PAYLOAD_SELECTION)
        }
        // Passing null makes updateTitleCount call setItemsEnabled with no argument.
        updateTitleCount(selectedItems!!.size, null)
    }

    private fun clearModeController(){
        // Dropping the reference afterwards means later count updates no longer write a title.
        modeController?.finish()
        modeController = null
    }
    /**
     * 设置列表中每一列的个数
     *
     * @param counts 个数
     */
    fun setSpanCountFor(counts: Int) {
        // Passes counts straight to startDragSelect, then stops the parent pager.
        recyclerView.startDragSelect(true,counts)
        notifyChildFragment()
    }


    override  fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // 横竖屏变化时重新布局
        updateLayout(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }
    /**
     * Checks the folder's own sort rule (key folderPath or "/", type 3) and falls back to the
     * global image sort; only a value of 2 makes prepareList group files by day. The lookup
     * repeats on every read, including from background threads.
     */
    val isListLayout:Boolean
        /**
         *  判断列表排序是否是按日期显示
         */
        get () {
            val ruleInfo = SortRuleStore.getInstance()
                .queryRule(if (folderPath != null) folderPath!! else "/", 3)
            val sort = if (ruleInfo == null) SortHelper.getImageSort() else ruleInfo.first
            return sort == 2
        }

    private fun updateLayout(landscape:Boolean) {
        // Only the decoration and layout manager change on rotation; the adapter and its items are
        // kept.
        if (itemDecoration != null) recyclerView.removeItemDecoration(itemDecoration!!)
        itemDecoration = createItemDecoration()
        if (itemDecoration != null) recyclerView.addItemDecoration(itemDecoration!!)
        recyclerView.setLayoutManager(createLayoutManager(spanCountFor(landscape)))
    }

    /**
     * Set by onSortImage and consumed in onResume.
     */
    private var imageSortPending = false

    /**
     * 横竖屏切换时调整spanCount
     * @return
     */
    private fun spanCountFor(isLand: Boolean): Int {
        // The default icon size depends on the view type: 1 for type 0, otherwise the size from
        // ViewConfig.
        val type = PrefStore.getInt2(
            "view_type_image",
            0
        )
        val iconSize = PrefStore.getInt2(
            "view_icon_size_image",
            if (type == 0) 1 else ViewConfig.instance.viewIconSize
        )
        // icon大小是可以设置的，所以不能写死spanCount个数
        return when (true) {
            isLand -> if (iconSize == 0) 7 else 6
            else -> if (iconSize == 0) 4 else 3
        }
    }

    private fun isLandscape(): Boolean {
        return resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    override fun onResume() {
        super.onResume()
        // Later resumes reload only when the folder changed after the last load; for example
        // lastLoadTime 1000 and folder lastModified 1500 set needsReload.
        if (resumed3) {
            // Check if folder content changed
            if (dataList != null && !dataList!!.isEmpty() && !isSearchMode) {
                val parentFile = dataList!![0].file.parentFile
                if (parentFile != null) {
                    if (parentFile.lastModified() > lastLoadTime) {
                        needsReload  = true
                    }
                }
            }

            if (needsReload) {
                // refresh returns at once, so the flag is cleared while the reload is still
                // running.
                refresh()
                needsReload  = false
            }

            if (imageSortPending) {
                // The pending sort runs alongside any reload; both end in setDataAndRefresh.
                sort()
                imageSortPending = false
            }
        } else {
            if (dataList != null) {
                // The first resume only re-prepares data already set, for example restored from
                // saved state.
                MyApplication.getInstance().runOnBackground { reloadFromCache() }
            }
            resumed3 = true
        }
    }

    /**
     * Re-prepares the current data and refreshes the list
     */
    private fun reloadFromCache() {
        // Runs on a background thread; prepareList sorts or groups there and setDataAndRefresh
        // moves the update to its coroutine.
        val prepareData = prepareList(dataList!!)
        setDataAndRefresh(prepareData)
        lastLoadTime = System.currentTimeMillis()
    }

    /**
     * 更新标题显示item数量
     *
     * @param count item数量
     */
    fun updateTitleCount(count: Int, enabled: Boolean? = null) {
        // The title is set only while an action mode exists; the activity gets the count in either
        // case.
        if (modeController!=null){
            // 1. Use ActionBarHandle for title
            modeController!!.setTitle(getString(R.string.n, count))
        }

        // 2. 通知 SortedActivity 选中数量
        if (activity is SortedActivity) {
            (activity as SortedActivity).setSortType(count)
        }
        // null keeps the helper's own enabled rule, while true or false forces the item state.
        if (enabled == null){
            actionModeHelper?.setItemsEnabled()
        }else{
            actionModeHelper?.setItemsEnabled(enabled)
        }
    }

    override fun isAllSelected(): Boolean {
        // Ends selection and closes the menu each time, and returns false regardless.
        exitSelectionMode()
        hideActivityMenu()
        return false
    }


    /**
     * 退出选择模式
     */
    fun exitSelectionMode() {
        // 退出 adapter 的选择模式
        adapter?.setSelectionMode(false)
        // 清空已选
        if (selectedItems != null) {
            // The list is cleared rather than replaced, so holders of selectedItems2 see the
            // change.
            selectedItems!!.clear()
        }
        if (adapter != null && adapter!!.getItems() != null) {
            adapter!!.notifyItemRangeChanged(
                0, adapter!!.getItems()!!.size,
                PAYLOAD_SELECTION
            )
        }
        // Lets the parent pager swipe again and removes the activity's selection menu.
        notifyChildFragmentOther()
        hideActivityMenu()
    }
    /**
     * 进入选择模式但不添加选中项
     */
    fun clearSelection() {
        addSelectedItem(null)
    }

    override fun onBackPressed(): Boolean {
        // Back is consumed only to leave selection mode; otherwise it goes on to the host.
        if (adapter != null && adapter!!.isSelectionMode) {
            exitSelectionMode()
            return true
        }
        return false
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (dataList != null && !dataList!!.isEmpty()) {
            // Lists of 500 or more items are not saved, and onViewCreated then leaves dataList
            // null.
            if (dataList!!.size < 500) {
                outState.putSerializable("key_data_list", dataList as Serializable?)
            }
        }
        // The activity title is saved so onViewCreated can restore it and re-attach this fragment
        // as the back target.
        if (activity is SortedActivity) {
            outState.putString("key_current_title", activity?.title.toString())
        }
    }


    /**
     * Builds [day key, files of that day, next day key, ...], newest day first unless the sub-sort
     * is 5, with files in each group ordered by sortFilesByDate; for days D1 < D2 the result is
     * [D2, D2 files, D1, D1 files], reversed group order when the sub-sort is 5.
     */
    private fun sortAndGroup(list: List<FileItem>?): List<Any>? {
        val filter = filterText
        // 按 1. 日期分组
        val groupedMap = groupByDate(list)
        // 按 2. 日期排序组
        val groupedList = ArrayList(groupedMap!!.entries)
        groupedList.sortWith(Comparator { a, b -> compareGroupsDesc(a, b) })
        // 按 3. 对每组内图片按时间排序, 并重新设置回 Map 中
        val ruleInfo = SortRuleStore.getInstance()
            .queryRule(if (folderPath != null) folderPath!! else "/", 3)
        // The sub-sort comes from the folder rule when one exists, otherwise from the global image
        // sub-sort.
        val subSort = if (ruleInfo == null) SortHelper.getImageSubSort() else ruleInfo.second
        if (subSort != null && 5 == subSort) {
            groupedList.reverse()
        }

        // 4. 返回最终结果(包含 groupByDate 和 图片)
        val result: MutableList<Any> = ArrayList<Any>()
        for (entry in groupedList) {
            val date = entry.key
            val groupList = entry.value
            result.add(date)
            SortHelper.sortFilesByDate(
                groupList,
                subSort != null && 4 == subSort
            )
            // 5 按时间升序或降序排列(需要与 group 排列一致)
            result.addAll(groupList)
        }
        // 过滤条件在整理期间变化时丢弃结果
        val currentFilter = filterText
        // If the filter changed to another value during the work, for example from "a" to "ab",
        // the result is stale and null is returned; a cleared filter still keeps it.
        return if (currentFilter == null || currentFilter == filter) result else null
    }


    /**
     * Orders entries by descending key with null entries last; keys 200 and 100 give -1, so 200
     * comes first.
     */
    private fun compareGroupsDesc(a: Map.Entry<Long, List<FileItem>>?, b: Map.Entry<Long, List<FileItem>>?): Int {
        // 日期分组排序函数
        if (a == null) return 1
        if (b == null) return -1
        if (a === b) return 0
        return if (a.key < b.key) {
            1
        } else {
            if (a.key > b.key) -1 else 0
        }
    }

    /**
     * 图片按日期分组生成map类型
     */
    private fun groupByDate(list: List<FileItem>?): MutableMap<Long, MutableList<FileItem>>? {
        if (list == null) {
            return null
        }

        val groupMap: MutableMap<Long, MutableList<FileItem>> = HashMap<Long, MutableList<FileItem>>()
        for (info in list) {
            // Each file's key is CommonUtils.nextDayStart of its lastModified, so files from the
            // same day share one key; HashMap leaves group order to the later sort.
            val day = CommonUtils.nextDayStart(info.lastModified)
            if (groupMap.containsKey(day)) {
                groupMap[day]!!.add(info)
            } else {
                val group: MutableList<FileItem> = ArrayList<FileItem>()
                group.add(info)
                groupMap[day] = group
            }
        }
        return groupMap
    }

    /**
     * 图片排序，非日期排序时
     *
     * @param list 排序前图片列表
     */
    private fun saveSortPreference(list: List<FileItem>?) {
        // 1 根据图片目录查询
        val ruleInfo = SortRuleStore.getInstance()
            .queryRule(folderPath ?: "/", 3)
        //进入判断，如果当前没有设置sort的排序作为当前基准，sort是根据上面目录排序设置继续排序
        if (ruleInfo == null) {
            // Without a folder rule the global sort and sub-sort are used; a rule's pair is
            // converted to Int first.
            SortHelper.sortZipFiles(SortHelper.getImageSort(), SortHelper.getImageSubSort(), list)
        } else {
            SortHelper.sortZipFiles((ruleInfo.first as Number).toInt(), (ruleInfo.second as Number).toInt(), list)
        }
    }
    /**
     * 从 adapter 当前数据中取出图片并重新整理
     */
    private fun collectImageItems(): List<Any> {
        // Works on the files currently shown, dropping day keys, so an active name filter stays
        // applied after re-sorting.
        val currentAdapter = adapter
        val collected: List<FileItem> = currentAdapter?.getItems()?.toList()?.filterIsInstance<FileItem>() ?: return ArrayList()
        return prepareList(collected)

    }


    /**
     * 刷新图片排序 - 生成正确的展示内容
     *
     * @return 有序图片列表
     */
    fun sort(): Job {
       // Shows the spinner, re-prepares the shown files on Dispatchers.Default and displays them.
       return launch {
            setRefreshing(true)
            val prepareData = withContext(Dispatchers.Default){ collectImageItems()}
                setDataAndRefresh(prepareData)
        }
    }


    override fun canRestore(): Boolean {
        // True only in search mode, which keeps pull-to-refresh off after selection ends.
        return isSearchMode
    }
    private val isSearchMode: Boolean
        get() {
            // Reads the "isSearch" argument, false when there are no arguments or no such key.
            val args = arguments
            return args?.getBoolean("isSearch", false) ?: false
        }



    /**
     * 全选/取消全选当前列表中的所有可见项，并同步标题和状态
     */
    private fun syncSelection() {
        // 扫描当前显示的所有 FileItem (兼容列表模式下的日期标题)
        val currentFiles = ArrayList<FileItem>()
        // Day keys are skipped, so the count compared below is files only.
        val curAdapterItems = adapter!!.getItems()
        if (curAdapterItems != null) {
            for (o in curAdapterItems) {
                if (o is FileItem) {
                    currentFiles.add(o)
                }
            }
        }

        // 如果当前选中数量已经等于总数，则执行取消全选
        if (selectedItems != null && selectedItems!!.size == currentFiles.size) {
            selectedItems!!.clear()
        } else {
            // 否则执行全选
            if (selectedItems != null) {
                selectedItems!!.clear()
                // 考虑到 selectedItems 记录的是 FileItem，直接添加过滤出的 FileItem 即可
                selectedItems!!.addAll(currentFiles)
            }
        }

        updateSwitchState()
    }

    /**
     * 更新选择状态，通知适配器刷新并同步标题
     */
    private fun updateSwitchState() {
        // A full rebind, since any number of rows may have changed.
        adapter?.notifyDataSetChanged()
        updateTitleCount(selectedItems!!.size, false)
    }

    /**
     * 按下标范围快速选中图片, 选中最小和最大下标之间的所有图片
     */
    private fun selectRange() {
        // 1. 获取当前显示的数据
        val currentAdapter = adapter ?: return
        val curAdapterItems = currentAdapter.getItems() ?: return

        // 2. 拿到被选中的图片集合的下标值并排序
        var positionList: List<Int>? = null
        if (selectedItems != null) {
            // Positions of selected files in the shown list, sorted, with -1 for files not shown
            // filtered out.
            positionList = selectedItems!!.map { curAdapterItems.indexOf(it) }.sorted().filter { it >= 0 }
        }
        // A range needs at least two selected files.
        if (positionList == null || positionList.size < 2) {
            return
        }

        // 3. 排序后获取最小和最大的 position
        val minPosition = positionList.first()
        val maxPosition = positionList.last()

        // 4. 主动选中最小和最大位置的全部图片
        for (i in curAdapterItems.indices) {
            val o = curAdapterItems[i]
            if (i in minPosition..maxPosition && o is FileItem) {
                if (!positionList.contains(i)) {
                    selectedItems!!.add(o)
                }
            }
        }
        currentAdapter.notifyItemRangeChanged(0, currentAdapter.itemCount, PAYLOAD_SELECTION)

        updateTitleCount(selectedItems!!.size, false)
    }

    /**
     * 判断当前选中的图片集合中是否有非临近 position 的图片
     *
     * @return 2 张或以上图片不是临近 position 时, 返回 true, 否则返回 false
     */
    private fun hasNonContiguousSelection(): Boolean {
        // 1. 获取当前显示的图片的集合
        val currentAdapter = adapter ?: return false
        val curAdapterItems = currentAdapter.getItems() ?: return false

        // 2. 拿到被选中的图片集合的 position 下标集合(排序并去掉不在列表中的)
        var selectedList: List<Int>? = null
        if (selectedItems != null) {
            selectedList = selectedItems!!.map { curAdapterItems.indexOf(it) }.sorted().filter { it >= 0 }
        }

        if (selectedList == null || selectedList.size < 2) {
            return false
        }

        // 3. 遍历判断是否有是非临近 position
        // 相邻两项都不是 GroupHeader 且下标不连续时返回 true
        for (idx in 1 until selectedList.size) {
            if (selectedList[idx] != selectedList[idx - 1] + 1) {
                if (curAdapterItems[selectedList[idx]] !is Long &&
                    curAdapterItems[selectedList[idx] - 1] !is Long
                ) {
                    return true
                }
            }
        }
        return false
    }


    val selectedItems2: MutableList<FileItem>?
        get()
        /**
         * 获取当前选中的图片集合(可能为 空)
         */
        {
            // Returns the live list, not a copy, so changes through it affect the selection.
            return selectedItems
        }

    fun setDataList(dataList: List<FileItem>?) {
        // Plain assignment, also called from IO and background threads during loads.
        this.dataList = dataList;
    }

    fun setFolderPath(path: String?) {
        this.folderPath = path;
    }

    fun getFolderPath(): String? {
        return folderPath
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        // 有数据列表时隐藏该菜单项
        val itemSearch = menu.findItem(R.id.a6w)
        // The menu item is hidden whenever a data list is set.
        if (itemSearch != null && dataList != null) {
            itemSearch.setVisible(false)
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
        val host = activity
        if (host is SortedActivity) {
            // Undoes the registration done in initViews so the activity stops routing back presses
            // and file changes here.
            host.removeBackPressHandler(this)
            host.setFileChangeListener(null)
        }

        // Unregister from EventBus
        EventBus.getDefault().unregister(this)
        if (dragSelectHelper !=null) dragSelectHelper!!.detach()
    }

    /**
     * 按当前显示方式重建适配器、布局和分割线
     */
    fun rebuildList() {
        if (recyclerView == null) return
        if (itemDecoration != null) recyclerView.removeItemDecoration(itemDecoration!!)
        // Items are taken from the old adapter first; createAdapter replaces the adapter field
        // itself, and the items are moved to the new one.
        val items = adapter!!.getItems()
        createAdapter()
        recyclerView.setLayoutManager(createLayoutManager())
        itemDecoration = createItemDecoration()
        if (itemDecoration != null) recyclerView.addItemDecoration(itemDecoration!!)
        adapter!!.setItems(items)
        recyclerView.setAdapter(adapter)
        RecyclerViewHelper.applyTo(recyclerView)
    }

    override fun createItemDecoration(): RecyclerView.ItemDecoration? {
        // viewType here is the value last read by createLayoutManager or createAdapter; grid mode
        // uses different spacing for grouped and flat layouts, and list mode uses 15dp spacing.
        if (viewType == 0) {
            return if (this.isListLayout) {
                FolderItemDecoration(15, 15, 4, 20, 12)
            } else {
                GridItemDecoration(15, 15, 25, 15, 10)
            }
        }else{
            val dp15 = DimenUtils.dpToPx(15f)
            return ListItemDecoration(0, 0, dp15, 0, dp15)
        }
    }

    override fun getFirstItem(): BaseFile? {
        var firstItem: BaseFile?=null
        // Returns the first file in selection order, or null when nothing is selected.
        if (selectedItems!= null && !selectedItems!!.isEmpty()){
            firstItem = selectedItems!![0].file
        }
        return firstItem
    }

    override fun replaceItem(
        old: BaseFile,
        newFile: BaseFile
    ) {
    }

    override fun loadData() {
        // Loading for this fragment is the same as a refresh.
        refresh()
    }

    /**
     * Re-read from "view_type_image" in createLayoutManager and createAdapter; 0 means grid.
     */
    private var viewType: Int = 0
    override fun createLayoutManager(): RecyclerView.LayoutManager {
       return createLayoutManager(null)
    }

    private fun createLayoutManager(span:Int?): RecyclerView.LayoutManager {
        // An explicit span wins; otherwise it is derived from the current orientation.
        val spanCount = span?: spanCountFor(
            isLandscape()
        )
       viewType = PrefStore.getInt2(
            "view_type_image",
            0
        )
        val layoutManager = if ( viewType != 0 ) {
            LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        } else {
              val gridLayoutManager = GridLayoutManager(activity, spanCount,RecyclerView.VERTICAL,false)
                val span = spanCount // Capture spanCount for lambda
                // Day keys span the whole row so each group starts on a new line; with 4 columns a
                // header takes all 4 and each file takes 1.
                gridLayoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        val adapter = this@ImageListFragment.adapter
                        // Positions outside the current items, or no items at all, take one
                        // column.
                        val items = adapter!!.getItems() ?: return 1
                        if (position >= 0 && items.size > position) {
                            val item = items[position]
                            return if (item is Long) span else 1
                        }
                        return 1
                    }
                })
            gridLayoutManager
            }
        return layoutManager
    }
    /**
     * 根据 view_type_image 创建或复用适配器：
     * 0 为网格，其它为列表
     */
    protected override fun createAdapter():BaseListAdapter<Any>{
        // The adapter field is set here as well as returned, so callers may ignore the return
        // value.
        viewType = PrefStore.getInt2("view_type_image", 0)
        adapter = when (viewType) {
            0 -> {
                if (gridAdapter == null) {
                    gridAdapter = ImageAdapter(this)
                }
                gridAdapter
            }

            else -> {
                if (linearAdapter == null) {
                    linearAdapter = FileGridAdapter2(this)
                }
                linearAdapter
            }
        }
        return adapter!!
    }

    fun getDataList(): List<FileItem>? {
        return dataList
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onExitBus(exitSignal: ExitEvent) {
        // Closing the action mode on an exit event drops modeController as well.
        clearModeController()
    }
    @Subscribe
    fun onFileHiddenChange(event: FileHiddenEvent?) {
        // Hidden-file changes reload the list; without a thread mode this is delivered on the
        // posting thread, and refresh launches its own coroutine.
        refresh()
    }
}
