package fragment

import app.adapter.StorageCategoryAdapter
import ads.AdManager
import analytics2.Analytics
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import category.AppManagerCategory
import category.CacheFileCategory
import category.DuplicateFileCategory
import category.ExternalStorageCategory
import category.InternalStorageCategory
import category.LargeFileCategory
import category.StorageCategory
import category.StorageCategory.StorageSubItem
import duplicate.DuplicateFileFinder
import duplicate.StorageAnalyst
import event.CleanDoneEvent
import event.CleanEvent
import files.fileexplorer.filemanager.R
import filemanger.manager.iostudio.manager.MyApplication
import filemanger.manager.iostudio.manager.func.cleaner.JunkResultActivity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.storage.AppEntry
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.util.AppListSettings
import app.util.AppUtils
import app.util.FileUtil
import app.util.MediaStoreHelper
import app.util.StorageUtils
import app.util.ThemeManager

/**
 * Each load below finds its row by category type, or by position for storage rows, so it works
 * only after initData has filled the adapter.
 */
class AnalyzeFragment : ScopedToolbarFragment() {

    private var recyclerView: RecyclerView? = null
    private var adapter: StorageCategoryAdapter? = null
    private var itemDecoration: ScrollShadowListener? = null
    private var needReloadFiles: Boolean = false
    private var loadJob: Job? = null
    private var initJob: Job? = null
    private var needRefreshDuplicate: Boolean = false
    private var needReloadAppCache: Boolean = false
    private var cleanSize = 0L
    /**
     * Registered as a property initializer because registerForActivityResult has to be called
     * before the fragment reaches STARTED.
     */
    val cleanLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        ::onCleanResult
    )

    private fun onCleanResult(result: ActivityResult) {
        // Any result other than RESULT_CANCELED opens the result screen, reporting the cleanSize
        // last set by loadAppCacheSize.
        if (result.resultCode == Activity.RESULT_CANCELED) return
        launch {
            val context = activity ?: return@launch
            startActivity(
                Intent(context, JunkResultActivity::class.java)
                    .putExtra("titleId", R.string.cs)
                    .putExtra("cleanSize", cleanSize)
            )
            // CleanDoneEvent is posted only when something was cleaned, 2500 ms after the result
            // screen is started.
            if (cleanSize > 0L) {
                delay(2500)
                EventBus.getDefault().post(CleanDoneEvent())
            }
        }
    }

    private fun initData() {
        initJob = launch {
            val totalDiskInfo =
                withContext(Dispatchers.IO) { StorageUtils.getAllVolumes().filter { !it.isUsb() } }

            val list: MutableList<StorageCategory> = ArrayList()
            list.add(InternalStorageCategory())
            // Adds one ExternalStorageCategory per non-USB volume after the first, so adapter
            // position i matches volume i in loadAllFile. With two volumes: 0 is internal, 1 is
            // external. With none, the range is empty and only the internal row is added.
            for (i in 0 until totalDiskInfo.size - 1) {
                list.add(ExternalStorageCategory())
            }
            list.add(LargeFileCategory())
            list.add(DuplicateFileCategory())
            list.add(AppManagerCategory())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                CacheFileCategory().let { cacheFileCategory ->
                    if (!AppListSettings.hasUsageAccess()) {
                        cacheFileCategory.setExpandable(true)
                        cacheFileCategory.setSubItems(mutableListOf())
                        cacheFileCategory.setSize(-1)
                    }
                    list.add(cacheFileCategory)
                }
            }
            adapter?.setItems(list)
        }
    }

    private fun loadAllFile(): Job = launch {
        var sizes: HashMap<String, Long>? = null
        // Kept in loadJob so loadDuplicateFile can join it. The finder is cleared before the size
        // scan starts.
        loadJob = launch(Dispatchers.IO) {
            DuplicateFileFinder.getInstance().clear2()
            sizes = StorageAnalyst.instance.traverseAllFiles()
        }
        loadJob?.join()
        // Parent sizes are built only if the scan assigned sizes. Otherwise this step is skipped.
        sizes?.let {
            withContext(Dispatchers.IO) {
                StorageAnalyst.instance.buildParentSizes(it)
            }
        }
        val totalDiskInfo = withContext(Dispatchers.IO) {
            StorageUtils.getAllVolumes().filter { !it.isUsb() }
        }
        // Volumes are filtered the same way as in initData, so index i points at that volume's
        // row.
        totalDiskInfo.forEachIndexed { i, vol ->
            launch {
                val moveSubItems = mutableListOf<StorageSubItem>()
                var moveTotalSize = 0L
                withContext(Dispatchers.IO) {
                    val file = File(vol.getPath())
                    moveTotalSize = StorageAnalyst.instance.getFolderSize(vol.getPath())
                    val listFiles = file.listFiles()
                    val fileSize = listFiles?.size ?: 0
                    if (fileSize > 0) {
                        // Sorted largest first by FileSizeComparator. This is skipped for fewer
                        // than two entries.
                        listFiles?.takeIf { it.size > 1 }?.sortWith(FileSizeComparator())
                        listFiles?.let {
                            for (f in it) {
                                if (FileUtil.rootDir == f.absolutePath) continue
                                // Shows at most two entries. The skipped ROOT_DIR entry does not
                                // count toward the two.
                                if (moveSubItems.size >= 2) break
                                val item = StorageSubItem(f.name)
                                item.setIconRes(if (f.isDirectory) ThemeManager.getFolderIconRes() else 0)
                                val size =
                                    if (f.isDirectory) StorageAnalyst.instance.getFolderSize(
                                        f.absolutePath
                                    ) else f.length()
                                item.setSize(size)
                                item.setType(StorageCategory.CategoryType.ALL_FILE)
                                if (f.isDirectory) {
                                    // Directories show an entry-count string in the path slot,
                                    // with one resource for more than one entry and another
                                    // otherwise. If listFiles returns null, no path is set.
                                    f.listFiles()?.size?.let { fileCount ->
                                        item.setPath(
                                            MyApplication.getInstance().getString(
                                                if (fileCount > 1) 2131755015 else 2131755013,
                                                fileCount
                                            )
                                        )
                                    }
                                } else {
                                    item.setPath(f.absolutePath)
                                }
                                // Share of the volume total, e.g. 3 GB of 12 GB gives 0.25. A zero
                                // total makes the double division NaN or Infinity.
                                item.setProgress((item.getSize().toDouble() / moveTotalSize).toFloat())
                                moveSubItems.add(item)
                            }
                        }
                    }
                }
                adapter?.getItems()?.forEachIndexed { index, category ->
                    if (index == i) {
                        category.setSubItems(moveSubItems)
                        category.setSize(moveTotalSize)
                        category.setPath(vol.getPath())
                        adapter?.notifyItemChanged(i)
                        // Set only after a volume row is filled, so onResume reloads files only
                        // after a first load has succeeded.
                        needReloadFiles = true
                        return@launch
                    }
                }
            }
        }
    }

    private fun loadAppCacheSize(): Job = launch {
        val result = withContext(Dispatchers.IO) {
            AppListSettings.getApps().toMutableList()
        }
        var moveTotalSize = 0L
        // Sums up the cache sizes while dropping apps without cache
        result.removeAll {
            moveTotalSize += it.size
            it.size == 0L
        }
        // The comparator sorts ascending, so reversing it and taking two gives the two largest.
        val topTwoCacheApps = result.sortedWith(AppCacheSizeComparator()).reversed().take(2)
        adapter?.getItems()?.forEachIndexed { i, storageCategory ->
            if (storageCategory.getType() == StorageCategory.CategoryType.CACHE_FILE && storageCategory is CacheFileCategory) {
                storageCategory.setSize(moveTotalSize)
                // The value onCleanResult later reports as the cleaned size.
                cleanSize = moveTotalSize
                if (moveTotalSize == 0L) {
                    storageCategory.setExpandable(false)
                    storageCategory.setSubItems(mutableListOf())
                } else {
                    storageCategory.setExpandable(true)
                    val subList = mutableListOf<StorageSubItem>()
                    topTwoCacheApps.forEach { entry ->
                        StorageSubItem(entry.name).apply {
                            setSelected(false)
                            setPath(entry.path)
                            setSize(entry.size)
                            subList.add(this)
                        }
                    }
                    storageCategory.setSubItems(subList)
                    needReloadAppCache = true
                }
                adapter?.notifyItemChanged(i)
                return@launch
            }
        }
    }

    private fun loadAppSize(): Job = launch {
        val result = withContext(Dispatchers.IO) { AppUtils.listUserApps() }
        var moveTotalSize = 0L
        result.forEach {
            moveTotalSize += it.size
        }
        val topTwoApps = result.sortedWith(AppListSizeComparator()).reversed().take(2)
        adapter?.getItems()?.forEachIndexed { i, storageCategory ->
            if (storageCategory.getType() == StorageCategory.CategoryType.APP_MANAGER) {
                // A zero total is overwritten with -1 below, the same size the cache row gets
                // without usage access.
                storageCategory.setSize(moveTotalSize)
                if (moveTotalSize == 0L) {
                    storageCategory.setSubItems(mutableListOf())
                    storageCategory.setSize(-1)
                } else {
                    val subList = mutableListOf<StorageSubItem>()
                    topTwoApps.forEach { entry ->
                        StorageSubItem(entry.name).apply {
                            setSelected(false)
                            setPath(entry.path)
                            setSize(entry.size)
                            subList.add(this)
                        }
                    }
                    storageCategory.setSubItems(subList)
                }
                adapter?.notifyItemChanged(i)
                return@launch
            }
        }
    }

    private fun loadAllData() {
        loadAllFile()
        loadDuplicateFile()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && AppListSettings.hasUsageAccess()) {
            loadAppCacheSize()
        }
        loadAppSize()
    }

    private fun loadDuplicateFile(): Job = launch {
        // Waits for the file scan only if loadJob has already been assigned. A null loadJob means
        // no wait.
        loadJob?.join()
        var moveTotalSize = 0L
        val list = async(Dispatchers.IO) {
            DuplicateFileFinder.getInstance().findDuplicates().apply {
                forEach { group ->
                    group.forEach {
                        // Sums every path in every group, first copies included. Sub-items come
                        // only from the first group.
                        moveTotalSize += File(it).length()
                    }
                }
            }
        }.await()
        adapter?.getItems()?.forEachIndexed { i, storageCategory ->
            if (storageCategory.getType() == StorageCategory.CategoryType.DUPLICATE_FILE) {
                val newList = mutableListOf<StorageSubItem>()
                // With no groups the row gets an empty sub-list, and its size is left as it was.
                if (list.isNotEmpty()) {
                    list[0].forEachIndexed { index, s ->
                        if (index < 2) {
                            File(s).let { f ->
                                val item = StorageSubItem(f.name)
                                item.setPath(s)
                                item.setSize(f.length())
                                newList.add(item)
                            }
                        }
                    }
                    storageCategory.setSize(moveTotalSize)
                }
                storageCategory.setSubItems(newList)
                adapter?.notifyItemChanged(i)
                needRefreshDuplicate = true
                return@launch
            }
        }
    }

    private fun loadLargeFile(): Job = launch {
        // The result goes into the category list, so that list must be in place first.
        initJob?.join()
        var moveTotalSize = 0L
        val list = async(Dispatchers.IO) {
            // A null result leaves the total at 0 and the sub-list empty.
            MediaStoreHelper.findLargeFiles()?.apply {
                forEach {
                    moveTotalSize += it.length()
                }
            }
        }.await()
        adapter?.getItems()?.forEachIndexed { i, storageCategory ->
            if (storageCategory.getType() == StorageCategory.CategoryType.LARGE_FILE) {
                val newList = mutableListOf<StorageSubItem>()
                list?.forEachIndexed { index, b ->
                    if (index < 2) {
                        val item = StorageSubItem(b.getName())
                        item.setPath(b.getAbsolutePath2())
                        item.setSize(b.length())
                        newList.add(item)
                    }
                }
                storageCategory.setSize(moveTotalSize)
                storageCategory.setSubItems(newList)
                adapter?.notifyItemChanged(i)
                return@launch
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.cp
    }

    override fun getTitle(): String {
        return getString(R.string.bc)
    }

    override fun initViews(view: View?) {
        activity?.setTitle(R.string.dk)
        view?.let {
            val appBar = it.findViewById<View>(R.id.mv)
            recyclerView = it.findViewById(R.id.xf)
            val layoutManager = LinearLayoutManager(activity)
            recyclerView?.setLayoutManager(layoutManager)
            // With no item animator, the frequent notifyItemChanged calls redraw rows without
            // change animations.
            recyclerView?.itemAnimator = null
            StorageCategoryAdapter(this).also { stAdapter ->
                adapter = stAdapter
                recyclerView?.setAdapter(stAdapter)
            }
            ScrollShadowListener(appBar).also { listener ->
                itemDecoration = listener
                recyclerView?.addOnScrollListener(listener)
            }
        }
        initData()
        loadAllData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
        itemDecoration?.let { recyclerView?.removeOnScrollListener(it) }
    }

    private fun refreshDuplicateFile(): Job = launch {
        var moveTotalSize = 0L
        val list = async(Dispatchers.IO) {
            // Drops paths that no longer exist, then keeps only groups still holding two or more.
            // A group of three with two deleted leaves one path and is removed.
            DuplicateFileFinder.getInstance().groups?.map {
                it.toMutableList().apply {
                    removeAll { path -> !File(path).exists() }
                }
            }?.filter {
                it.size > 1
            }?.toMutableList().apply {
                // map is used here only for its side effect of adding to moveTotalSize.
                this?.map {
                    it.map { p ->
                        moveTotalSize += File(p).length()
                    }
                }
            }.let {
                mutableListOf<StorageSubItem>().apply {
                    it?.forEachIndexed { i, group ->
                        group.forEachIndexed { index, f ->
                            if (i == 0 && index < 2) {
                                File(f).let { item ->
                                    StorageSubItem(item.name).apply {
                                        setPath(f)
                                        setSize(item.length())
                                        add(this)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }.await()
        adapter?.getItems()?.forEachIndexed { i, storageCategory ->
            if (storageCategory.getType() == StorageCategory.CategoryType.DUPLICATE_FILE) {
                storageCategory.setSize(moveTotalSize)
                storageCategory.setSubItems(list)
                adapter?.notifyItemChanged(i)
                return@launch
            }
        }
    }

    @Subscribe
    fun onEvent(event: CleanEvent) {
        // After a clean, app sizes are reloaded. Cache sizes are reloaded only on R or later with
        // usage access.
        loadAppSize()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && AppListSettings.hasUsageAccess()) {
            loadAppCacheSize()
        }
    }

    override fun onResume() {
        super.onResume()
        Analytics.setPageName("AnalyzePage")
        Analytics.setPageName("AnalyzePage_152")
        // Each flag is set by a finished first load, so these refreshes run only on later resumes.
        if (needReloadFiles) {
            loadAllFile()
        }
        if (needRefreshDuplicate) {
            refreshDuplicateFile()
        }
        if (needReloadAppCache && AppListSettings.hasUsageAccess()) {
            loadAppCacheSize()
        }
        // App sizes are reloaded on every resume. Large files are loaded only here.
        loadAppSize()
        loadLargeFile()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AdManager.getInstance().preload()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Registered per view and unregistered in onDestroyView, so events reach the fragment only
        // while its view exists.
        EventBus.getDefault().register(this)
        return super.onCreateView(inflater, container, savedInstanceState)
    }


    /**
     * o1 and o2 are swapped on purpose, so sorting puts larger entries first. Files of 10 and 5
     * bytes give size1 = 5 and size2 = 10, so the result is negative and the 10-byte file sorts
     * first.
     */
    private class FileSizeComparator : Comparator<File> {
        override fun compare(o1: File, o2: File): Int {
            val size1 =
                if (o2.isDirectory) StorageAnalyst.instance
                    .getFolderSize(o2.absolutePath) else o2.length()
            val size2 =
                if (o1.isDirectory) StorageAnalyst.instance
                    .getFolderSize(o1.absolutePath) else o1.length()
            return compareValues(size1, size2)
        }
    }

    /**
     * Ascending by size. Callers reverse the order to get the largest first.
     */
    private class AppListSizeComparator : Comparator<AppEntry> {
        override fun compare(o1: AppEntry, o2: AppEntry): Int {
            return compareValues(o1.size, o2.size)
        }
    }

    private class AppCacheSizeComparator : Comparator<AppEntry> {
        override fun compare(o1: AppEntry, o2: AppEntry): Int {
            return compareValues(o1.size, o2.size)
        }
    }
}
