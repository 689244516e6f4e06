/*
 * Shows recently changed files as a pull-to-refresh list grouped by time, with a selection mode
 * and shortcuts into other screens. RecentFileScanner supplies the cached tracks, and loadData
 * reads them on a background dispatcher. groupByDate buckets them by time and merges tracks of the
 * same file type and directory, and buildItems flattens the result into adapter rows. Scanner
 * callbacks, EventBus events and menu actions all lead back to loadData or finishActionMode. The
 * fields actionMode, dragSelectHelper and popupMenu hold per-session state that the callbacks
 * below create and clear.
 */
package fragment

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.TextUtilsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.adapter.NewFilesAdapter
import com.blankj.utilcode.util.FileUtils
import app.util.ApkInstaller
import app.util.CommonUtils
import app.util.DimenUtils
import app.util.DlgUtils
import app.util.FileTypeUtils
import app.util.ThemeManager
import analytics2.Analytics
import files.fileexplorer.filemanager.R
import filemanger.manager.iostudio.manager.FileExploreActivity
import filemanger.manager.iostudio.manager.MainActivity
import filemanger.manager.iostudio.manager.MyApplication
import filemanger.manager.iostudio.manager.SortedActivity
import app.storage.AudioTrack
import app.storage.BaseEntity
import app.storage.CopyOperation
import app.storage.DeleteOperation
import app.storage.FileRecord
import app.storage.HomeFooterData
import app.storage.KeyValueEntry
import app.storage.ListResult
import event.ExitEvent
import event.RefreshEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.appcompat.view.ActionMode as ActionBarHandle
import app.model.FileItem
import app.model.LocalFile
import app.binding.MainContentBinding2
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.dialog.RecyclerViewHelper
import app.dialog.ZipHelper
import app.media2.IntervalListener
import app.media2.SelectIntervalHelper
import app.filecache.RecentFileScanner
import java.util.Collections

class NewFilesFragment : BaseFileFragment(), RecentFileScanner.Listener, ZipHelper.PasswordListener,
    FileListHost {
    /**
     * Null until initViews binds the inflated view, so every use goes through a safe call.
     */
    private var binding: MainContentBinding2? = null
    private var adapter: NewFilesAdapter? = null
    /**
     * Built on first call to lazyHelper(), then reused for the life of the fragment.
     */
    private val lazyHelper by lazy {
        ApkInstaller(this)
    }
    private var popupMenu: ZipHelper? = null
    private var actionMode: ActionBarHandle? = null
    /**
     * Set after the first loadData pass, so an empty cache triggers a scan only once; a later
     * empty result closes the activity instead.
     */
    private var hasLoaded = false
    private var dragSelectHelper: SelectIntervalHelper? = null

    /**
     * 获取选中的文件项
     */
    override fun getSelectedItems(): List<FileItem>? = adapter?.selected?.map { LocalFile(it.path) }

    /**
     * Returns a file only when exactly one row is selected; zero or several selections give null.
     */
    override fun getFirstItem(): FileItem? {
            val selected = adapter?.selected
            return if (selected != null && selected.size == 1) LocalFile(selected[0].path) else null
        }

    override fun getItems(): List<FileItem>? = getFileItemsFromAdapter()

    /**
     * 从Adapter中获取选中的项并转换为FileItem列表
     */
    private fun getFileItemsFromAdapter(): List<FileItem>? {
        // Null when no adapter exists yet; an empty selection gives an empty list rather than
        // null.
        val currentAdapter = adapter ?: return null
        val selectedItems = currentAdapter.selected
        val fileItems = ArrayList<FileItem>()
        for (item in selectedItems) {
            fileItems.add(LocalFile(item.path))
        }
        return fileItems
    }

    override fun getTitle2(): String? = FileItemDefaults.getDefaultPath(this)

    override fun getSelectionCount(): Int {
        return FileItemDefaults.getDefaultCount(this)
    }

    override fun canRestore(): Boolean {
        return FileItemDefaults.isDefaultHidden(this)
    }

    override fun getLayoutId(): Int {
        return R.layout.ct
    }

    override fun initViews(view: View?) {
        setTitle(DlgUtils.instance.getStringRes(R.string.na))
        EventBus.getDefault().register(this)
        // A null view leaves binding null, and every later view access then silently does nothing.
        binding = if (view != null) MainContentBinding2.bind(view) else null
        adapter = NewFilesAdapter(this)
        // The adapter starts with an empty mutable list that loadData later clears and refills in
        // place.
        adapter!!.items = ArrayList()
        val scrollListener = ScrollShadowListener(binding?.iconImage)
        val binding = binding
        binding?.refreshLayout?.setColorSchemeColors(
            ThemeManager.getThemeColor(
                R.attr.ix
            )
        )
        binding?.refreshLayout?.setProgressBackgroundColorSchemeColor(
            ThemeManager.getThemeColor(
                R.attr.gs
            )
        )
        // A swipe only re-reads the scanner cache through loadData(false); it does not start a new
        // scan.
        binding?.refreshLayout?.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener { this.loadData(false) })
        val recyclerView = binding?.selectView
        if (recyclerView != null) {
            recyclerView.addOnScrollListener(scrollListener)
            recyclerView.setLayoutManager(
                LinearLayoutManager(
                    recyclerView.context,
                    RecyclerView.VERTICAL,
                    false
                )
            )
            recyclerView.setAdapter(adapter)
            RecyclerViewHelper.setup(recyclerView)
        }
        // Headers are added before loadData, and the scanner listener is registered last, so a
        // scan finishing early still finds the adapter ready.
        addHeaderViews()
        loadData()
        RecentFileScanner.addListener(this)
    }

    /**
     * 添加标题头部视图
     */
    private fun addHeaderViews() {
        // Clearing first keeps repeated calls from stacking duplicate headers.
        binding?.rowTwo?.removeAllViews()
        val headerViews = this.headerViews
        for (headerView in headerViews) {
            binding?.rowTwo?.addView(
                headerView,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
        }
    }

    /**
     * 创建头部视图列表
     */
    private val headerViews: MutableList<View?>
        get() {
            // Each read of this property inflates fresh views, so callers must add the result only
            // once.
            val headerViews: MutableList<View?> = ArrayList()
            val iconView = ImageView(activity)
            iconView.scaleType = ImageView.ScaleType.CENTER
            iconView.setImageResource(R.drawable.kt)

            val typedValue = TypedValue()
            activity?.theme?.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)
            // A resourceId of 0 means the theme did not resolve the attribute, so the default
            // background is kept.
            if (typedValue.resourceId != 0) {
                iconView.setBackgroundResource(typedValue.resourceId)
            }
            iconView.setOnClickListener {
                openMainActivity(it)
            }

            val padding = DimenUtils.dpToPx(getContext(), 15f)
            // A value of 1 is a right-to-left layout direction, so the 15 dp padding goes on the
            // right edge; otherwise it goes on the left.
            if (TextUtilsCompat.getLayoutDirectionFromLocale(MyApplication.helper.instance.locale) == 1) {
                iconView.setPadding(0, 0, padding, 0)
            } else {
                iconView.setPadding(padding, 0, 0, 0)
            }
            headerViews.add(iconView)

            val filesView = createHeaderView(DlgUtils.instance.getStringRes(R.string.na))
            headerViews.add(filesView)

            val viewHeaders = headerViews as List<View?>
            // 高亮最后一个标题
            if (headerViews.size > 0) {
                val lastView = viewHeaders.get(headerViews.size - 1)
                val textView = lastView?.findViewById<TextView?>(R.id.t2)
                textView?.setTextColor(ThemeManager.getThemeColor(R.attr.ht))
            }

            return headerViews
        }

    private fun openMainActivity(view: View) {
        val context: Context? = activity
        if (context != null) {
            val intent: Intent = Intent(context, MainActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * 创建头部视图
     */
    private fun createHeaderView(title: String?): View {
        val headerView = LayoutInflater.from(activity).inflate(R.layout.hv, null, false)

        val textView = headerView.findViewById<View>(R.id.t2) as TextView
        textView.setText(title)

        val shadow = headerView.findViewById<View>(files.fileexplorer.filemanager.R.id.icon)
        // This marker view is forced visible on every header built here.
        shadow.setVisibility(View.VISIBLE)

        return headerView
    }

    /**
     * 构建日期分组数据
     */
    private fun loadData(minimumDelay: Boolean = false): Job {
        // Shows the spinner, builds rows off the main thread, then swaps the adapter contents on
        // the coroutine's own context. When a scan was just started, the spinner stays on and the
        // scanner callback calls loadData again.
        return launch {
            binding?.refreshLayout?.isRefreshing = true
            // Read only when minimumDelay is true, so the later non-null assertion is reached only
            // when this value was set.
            val startTime: Long? = if (minimumDelay) System.currentTimeMillis() else null
            val allItems = ArrayList<BaseEntity>()
            var scanStarted = false
            withContext(Dispatchers.Default) {
                val cacheList = RecentFileScanner.getRecentFiles()
                // An empty cache on the first pass starts a scan instead of showing an empty page.
                if (cacheList.isEmpty() && !hasLoaded) {
                    RecentFileScanner.scan(true)
                    scanStarted = true
                    return@withContext
                }
                val dateList = groupByDate(cacheList.toList())
                if (dateList != null) {
                    buildItems(allItems, dateList)
                    // The footer is the last row; a non-empty list therefore holds at least one
                    // header, one content row and this footer.
                    allItems.add(HomeFooterData())
                }
            }
            // Set even when a scan was just started, so the scanner's follow-up call will not scan
            // again.
            hasLoaded = true
            // 已开始扫描，等待扫描回调后再刷新
            if (scanStarted) {
                return@launch
            }

            // Only the footer or nothing means there is no recent file, and the hosting activity
            // is closed.
            if (allItems.size <= 1) {
                activity?.finish()
                return@launch
            }

            adapter?.items?.clear()
            adapter?.items?.addAll(allItems)
            adapter?.notifyDataSetChanged()
            // Keeps the spinner visible for roughly half a second: if loading took 200 ms, it
            // waits 501 - 200 = 301 ms more.
            if (minimumDelay) {
                val elapsed = System.currentTimeMillis() - startTime!!
                if (elapsed < 500) {
                    delay(501 - elapsed)
                }
            }
            binding?.refreshLayout?.isRefreshing = false
        }
    }

    /**
     * 按日期分组排序
     */
    private fun groupByDate(cacheList: List<AudioTrack?>?): ArrayList<KeyValueEntry<Long?, MutableList<KeyValueEntry<Int?, MutableList<AudioTrack>>>>>? {
        if (cacheList == null) {
            return null
        }

        // Maps a bucket key to its tracks; the key depends on how far each track's time lies from
        // now.
        val groupMap = HashMap<Long, ArrayList<AudioTrack>>()
        val fileList = ArrayList(cacheList)

        // 按日期分组
        for (audioTrack in fileList) {
            if (audioTrack == null) {
                continue
            }
            // Tracks from other days use this key, so a whole past day shares one bucket.
            val originalDateKey = CommonUtils.nextDayStart(audioTrack.duration)
            if (CommonUtils.isSameDay(
                    audioTrack.duration,
                    System.currentTimeMillis()
                )
            ) {
                // Integer division gives 0 for any gap below one hour. For example, 45 minutes is
                // 2,700,000 ms, which becomes 750 and then 0, so the track is keyed by minute. A
                // gap of 90 minutes gives 1, so the track is keyed by hour.
                if ((System.currentTimeMillis() - audioTrack.duration) / 3600 / 1000 == 0L) {
                    val hourDateKey = CommonUtils.floorToMinute(audioTrack.duration)
                    groupMap.getOrPut(hourDateKey) { ArrayList() }.add(audioTrack)
                } else {
                    val todayDateKey = CommonUtils.floorToHour(audioTrack.duration)
                    groupMap.getOrPut(todayDateKey) { ArrayList() }.add(audioTrack)
                }
            } else {
                groupMap.getOrPut(originalDateKey) { ArrayList() }.add(audioTrack)
            }
        }

        // 对日期进行降序排序
        val sortedEntries = ArrayList(groupMap.entries)
        // Buckets are sorted with the latest key first, which fixes the top-to-bottom order of
        // sections.
        compareEntriesByKey(sortedEntries)

        // 转换为最终结果结构
        val result = ArrayList<KeyValueEntry<Long?, MutableList<KeyValueEntry<Int?, MutableList<AudioTrack>>>>>()

        for (dateEntry in sortedEntries) {
            val dateKey = dateEntry.key
            val audioTracks = dateEntry.value

            if (audioTracks.isEmpty()) {
                continue
            }

            // Within a bucket, tracks are sorted oldest first; buildItems later reverses each
            // group so rows read newest first.
            audioTracks.sortWith(compareByTime())

            // 同一天内按时间排序后，按类型和目录合并
            val fileTypeResultList = ArrayList<KeyValueEntry<Int?, MutableList<AudioTrack>>>()
            val size = audioTracks.size

            // A single track skips the pairwise search and forms its own group.
            if (size == 1) {
                // 只有一个元素，直接创建
                val singleMedia = ArrayList(audioTracks)
                val entry = KeyValueEntry<Int?, MutableList<AudioTrack>>()
                entry.setEntry(FileTypeUtils.getFileTypeCode(singleMedia[0].path), singleMedia)
                fileTypeResultList.add(entry)
            } else {
                // 多个元素，需要分组
                val processed = HashSet<Int?>()

                // Greedy grouping: each track not yet taken starts a group and takes every later
                // track with the same file type and the same FileUtils.getDirName(path). Groups keep the order of
                // their first track, and a day of n tracks costs up to n² comparisons.
                for (i in 0..<size) {
                    if (processed.contains(i)) {
                        continue
                    }

                    // 创建新组，加入当前元素
                    val currentGroup = ArrayList<AudioTrack>()
                    val current = audioTracks.get(i)
                    currentGroup.add(current)
                    processed.add(i)

                    // 查找同类文件
                    for (j in i + 1..<audioTracks.size) {
                        if (processed.contains(j)) {
                            continue
                        }

                        val target = audioTracks.get(j)
                        if (FileTypeUtils.isSameFileType(current.path, target.path)
                            && FileUtils.getDirName(current.path) == FileUtils.getDirName(target.path)
                        ) {
                            currentGroup.add(target)
                            processed.add(j)
                        }
                    }

                    // 创建文件类型项
                    val entry = KeyValueEntry<Int?, MutableList<AudioTrack>>()
                    // The group's type code comes from its first track; every member matched that
                    // track's type and directory.
                    entry.setEntry(FileTypeUtils.getFileTypeCode(current.path), currentGroup)
                    fileTypeResultList.add(entry)
                }
            }

            // Each result pairs a bucket key with its merged type groups, in the bucket order set
            // above.
            val resultItem = KeyValueEntry<Long?, MutableList<KeyValueEntry<Int?, MutableList<AudioTrack>>>>()
            resultItem.setEntry(dateKey, fileTypeResultList)
            result.add(resultItem)
        }

        return result
    }

    /**
     * Map条目按Key降序排序
     */
    private fun compareEntriesByKey(entries: ArrayList<MutableMap.MutableEntry<Long, ArrayList<AudioTrack>>>) {
        // reverseOrder flips the ascending comparator below, so larger keys sort first. Null
        // entries compare as smaller before the flip.
        Collections.sort(entries, Collections.reverseOrder(Comparator { o1: MutableMap.MutableEntry<Long, ArrayList<AudioTrack>>?, o2: MutableMap.MutableEntry<Long, ArrayList<AudioTrack>>? ->
            if (o1 == null) {
                return@Comparator -1
            } else if (o2 == null) {
                return@Comparator 1
            } else if (o1 === o2) {
                return@Comparator 0
            } else if (o1.key < o2.key) {
                return@Comparator -1
            } else {
                return@Comparator if (o1.key > o2.key) 1 else 0
            }
        }))
    }

    private fun compareByTime(): Comparator<AudioTrack?> {
        // Orders tracks by ascending time value. A null counts as smaller, and the same instance
        // counts as equal.
        return Comparator { o1: AudioTrack?, o2: AudioTrack? ->
            if (o1 == null) {
                return@Comparator -1
            } else if (o2 == null) {
                return@Comparator 1
            } else if (o1 === o2) {
                return@Comparator 0
            } else if (o1.duration < o2.duration) {
                return@Comparator -1
            } else {
                return@Comparator if (o1.duration > o2.duration) 1 else 0
            }
        }
    }

    /**
     * 构建项目列表
     */
    private fun buildItems(
        allItems: MutableList<BaseEntity>,
        dateGroups: ArrayList<KeyValueEntry<Long?, MutableList<KeyValueEntry<Int?, MutableList<AudioTrack>>>>>?
    ) {
        if (dateGroups == null) {
            return
        }

        // Buckets arrive latest first, and their rows are appended in that order.
        for (dateGroup in dateGroups) {
            val dateTimestamp = dateGroup.key
            val fileTypeGroups = dateGroup.value

            // 从后往前遍历文件类型组
            for (i in fileTypeGroups!!.indices.reversed()) {
                val fileTypeGroup = fileTypeGroups.get(i)
                val fileTypeCode = fileTypeGroup.key
                val group = fileTypeGroup.value
                // The group is reversed in place, so its newest track is at index 0 and names the
                // folder.
                Collections.reverse(group)
                val folderName = FileUtils.getDirName(group!!.get(0).path)

                // Each header row carries the folder, the number of tracks in the group and the
                // bucket key.
                val item = FileRecord(folderName, group.size, dateTimestamp!!)
                // Every group is non-empty and adds at least one row after its header, so only the
                // first header sees a list size of 0 or 1. That header is the only one marked
                // selected.
                item.selected = allItems.size <= 1
                allItems.add(item)

                // 根据文件类型添加相应的项，最多5个
                when (fileTypeCode) {
                    1 -> {
                        // subList caps the shown rows at five. The header count still reports the
                        // whole group; for example, eight tracks give a count of 8 and five rows.
                        val limitedGroup = if (group.size > 5) group.subList(0, 5) else group
                        for (audioTrack in limitedGroup) {
                            allItems.add(CopyOperation(audioTrack))
                        }
                    }

                    3 -> {
                        // This type code adds one row holding the whole group instead of one row
                        // per track.
                        allItems.add(ListResult(group))
                    }

                    else -> {
                        val limitedGroup = if (group.size > 5) group.subList(0, 5) else group
                        for (audioTrack in limitedGroup) {
                            allItems.add(DeleteOperation(audioTrack))
                        }
                    }
                }
            }
        }
    }

    /**
     * 初始化ActionMode
     */
    fun initActionMode() {
        // A mode that is already active is reused; the helper and the mode are rebuilt only after
        // onActionModeDestroyed clears them.
        if (actionMode != null) {
            return
        }
        val activity = this.activity
        if (activity is AppCompatActivity) {
            this.dragSelectHelper = SelectIntervalHelper(activity, object : IntervalListener {
                /**
                 * 判断区间是否可选
                 */
                override fun isIntervalSelectable(): Boolean = adapter?.isSelectionContiguous() ?: false

                override fun onActionModeCreated() {
                    // Pull-to-refresh is turned off during selection, so the list cannot be
                    // rebuilt under the user's selection.
                    binding?.refreshLayout?.setEnabled(false)
                }

                override fun onIntervalSelected() {
                    adapter?.selectShiftRange()
                }

                override fun onCancelClicked() {
                    adapter?.toggleSelectAll()
                }

                override fun onActionModeDestroyed() {
                    // Clears both fields so the next initActionMode call can start a fresh mode,
                    // and turns refresh back on.
                    adapter?.exitSelectMode()
                    actionMode = null
                    dragSelectHelper = null
                    binding?.refreshLayout?.setEnabled(true)
                }
            })
            // dragSelectHelper was assigned just above, so the assertion holds here.
            actionMode = dragSelectHelper!!.startSelectMode()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the registrations in initViews, so the bus and the scanner stop calling into
        // a destroyed view.
        EventBus.getDefault().unregister(this)
        RecentFileScanner.removeListener(this)
    }

    /**
     * 关闭ActionMode
     */
    fun finishActionMode() {
        if (actionMode != null) {
            actionMode!!.finish()
        }
        // Cleared even when there was no mode, so the next initActionMode always starts over.
        actionMode = null
    }

    fun lazyHelper(): ApkInstaller {
        return lazyHelper
    }

    fun popupMenu(): ZipHelper {
        // Created on demand with this fragment as its password listener; onPasswordResult drops it
        // so the next call builds a new one.
        if (popupMenu == null) {
            popupMenu = ZipHelper(this, this)
        }
        return popupMenu!!
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.ru -> {
                Analytics.trackEvent("NewFilesPage", "More")
            }

            R.id.xh -> {
                Analytics.trackEvent("NewFilesPage", "More_Refresh")
                // Unlike a swipe, this starts a new scan; the rows update when
                // onRecentFilesChanged fires.
                binding?.refreshLayout?.setRefreshing(true)
                RecentFileScanner.scan(false)
            }

            R.id.zu -> {
                Analytics.trackEvent("NewFilesPage", "More_Select")
                // Selection starts with no row chosen, so the title shows a count of 0.
                adapter?.enterSelectMode(null)
                resetSortedTitle()
                updateTitle(0)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Shows the selection count in the action mode title and passes the same count to a
     * SortedActivity host. It also lets the drag helper refresh its items.
     */
    fun updateTitle(selectedCount: Int) {
        if (actionMode != null) {
            actionMode!!.setTitle(getString(R.string.n, selectedCount))
        }
        val activity = this.activity
        if (activity is SortedActivity) {
            activity.setSortType(selectedCount)
        }
        if (dragSelectHelper != null) {
            dragSelectHelper!!.setItemsEnabled()
        }
    }

    fun resetSortedTitle() {
        val activity = this.activity
        if (activity is SortedActivity) {
            activity.openCommonFragmentWithType("NewFiles", false)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        val sub = menu.findItem(R.id.zf)
        if (sub != null) {
            sub.isVisible = false
        }
        val search = menu.findItem(R.id.a0x)
        if (search != null) {
            search.isVisible = false
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first removes items added by the host, so only this fragment's menu is shown.
        menu.clear()
        inflater.inflate(R.menu.l, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onResume() {
        super.onResume()
        Analytics.trackPageView("NewFilesPage")
    }

    /**
     * Ends selection, then asks a SortedActivity host to remove the fragment and returns its
     * answer; any other host gets false.
     */
    override fun isAllSelected(): Boolean {
        finishActionMode()
        val activity = this.activity
        if (activity is SortedActivity) {
            return activity.removeCommonFragment()
        }
        return false
    }

    override fun onPasswordResult(result: String) {
        // Navigation happens only while the fragment is alive, but the helper below is reset in
        // either case.
        if (this.isAlive) {
            finishActionMode()
            isAllSelected()
            val activity = this.activity
            if (activity == null) {
                return
            }
            val i = Intent(activity, FileExploreActivity::class.java)
            // The result string is passed on as the "path" extra for FileExploreActivity.
            i.putExtra("path", result)
            activity.startActivity(i)
        }
        if (popupMenu != null) {
            popupMenu!!.reset()
        }
        popupMenu = null
    }

    override fun onRecentFilesChanged(success: Boolean, cacheList: ArrayList<AudioTrack>) {
        // A failed scan passes true, so the spinner stays up for the minimum time before the
        // cached rows are shown.
        loadData(!success)
    }

    override fun replaceItem(oldItem: FileItem, newItem: FileItem) {
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (adapter != null) {
            // Forwards configuration changes so the adapter can adapt its rows.
            adapter!!.applyConfiguration(newConfig)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onExitBus(event: ExitEvent) {
        finishActionMode()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefreshBus(event: RefreshEvent) {
        when (event.action) {
            // Each of these file changes ends selection mode; other actions are ignored here.
            RefreshEvent.EventAction.DELETE, RefreshEvent.EventAction.RENAME, RefreshEvent.EventAction.BATCH_RENAME, RefreshEvent.EventAction.COPY, RefreshEvent.EventAction.MOVE -> finishActionMode()
            else -> {}
        }
    }
}
