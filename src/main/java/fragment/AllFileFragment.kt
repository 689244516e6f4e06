package fragment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.AllFileAdapter
import app.dialog.ZipHelper
import app.model.FileItem
import app.model.LocalFile
import app.storage.DiskInfo
import app.storage.MediaItem
import app.util.AppSettings
import app.util.ApkInstaller
import app.util.StorageUtils
import duplicate.StorageAnalyst
import event.RefreshEvent
import filemanger.manager.iostudio.manager.func.cleaner.AllFileActivity
import files.fileexplorer.filemanager.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import listener.BackPressHandler
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File

/**
 * One folder of AllFileActivity's storage browser, shown by AllFileAdapter: each row with its size
 * and its share of the folder, largest first. Folder sizes come from StorageAnalyst (built by the
 * storage analysis or the cleaner's scan; a folder it doesn't know is measured here). At "/" the
 * rows are the storage volumes. A long press or a check box starts the selection, which the host
 * shows with its control fragment and its clean button.
 */
class AllFileFragment : BaseFileFragment(), FileListHost, BackPressHandler, StorageAnalyst.Listener,
    ZipHelper.PasswordListener {
    private var path: String = "/"
    private var adapter: AllFileAdapter? = null
    private var recyclerView: RecyclerView? = null
    private var emptyView: View? = null
    private var reloadPending = false

    /** The folder shown; "/" lists the storage volumes. */
    val currentPath: String
        get() = path

    /** The volumes listed at "/". */
    var rootItems: List<DiskInfo>? = null
        private set

    /** Capacity of each volume at "/", by its path. */
    val sizeCache = HashMap<String, Long>()

    /** Sum of the sizes of the rows shown. */
    var childrenSize = 0L
        private set

    val apkOpener: ApkInstaller by lazy { ApkInstaller(this) }
    val menuHelper: ZipHelper? by lazy { ZipHelper(this, this) }

    fun setCurrentPath(path: String?) {
        this.path = if (path.isNullOrEmpty()) "/" else path
        arguments = Bundle().apply { putString("path", this@AllFileFragment.path) }
    }

    @JvmName("currentPathOf")
    fun getCurrentPath(): String? = path

    fun getBrowsingPath(): String = path

    /** Sizes under this folder changed while another folder was on top. */
    fun isReloadPending(): Boolean = reloadPending

    /** Size of the whole folder, as StorageAnalyst measured it. */
    fun getDirSize(): Long = StorageAnalyst.instance.getFolderSize(path)

    override fun getLayoutId(): Int = R.layout.all_file_list

    override fun initViews(view: View) {
        arguments?.getString("path")?.let { path = it }
        view.findViewById<TextView>(R.id.explore_path)?.text = path
        emptyView = view.findViewById(R.id.explore_empty)
        recyclerView = view.findViewById(R.id.explore_list)
        recyclerView?.layoutManager = LinearLayoutManager(context)
        adapter = AllFileAdapter(this)
        recyclerView?.adapter = adapter
        (activity as? AllFileActivity)?.addBackHandler(this)
        StorageAnalyst.instance.addListener(this)
        EventBus.getDefault().register(this)
        refreshData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        (activity as? AllFileActivity)?.removeBackHandler(this)
        StorageAnalyst.instance.removeListener(this)
        EventBus.getDefault().unregister(this)
    }

    fun refreshData() {
        reloadPending = false
        launch {
            val current = path
            val list = withContext(Dispatchers.IO) {
                if (current == "/") loadVolumes() else loadFolder(current)
            }
            if (!isAlive) return@launch
            childrenSize = list.sumOf { it.id }
            adapter?.items = list
            adapter?.notifyDataSetChanged()
            emptyView?.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    private fun loadVolumes(): List<MediaItem> {
        val volumes = StorageUtils.getAllVolumes().filter { !it.isUsb }
        rootItems = volumes
        return volumes.map {
            sizeCache[it.path] = StorageUtils.getTotalSpace(it.path)
            val size = StorageAnalyst.instance.getFolderSize(it.path).takeIf { s -> s > 0 }
                ?: StorageUtils.getUsedSpace(it.path)
            MediaItem(size, 0L, it.path, it.name, true, File(it.path).list()?.size ?: 0)
        }
    }

    private suspend fun loadFolder(folder: String): List<MediaItem> {
        val showHidden = AppSettings.isShowHidden()
        val files = File(folder).listFiles()?.filter { showHidden || !it.name.startsWith(".") } ?: return emptyList()
        // A folder the analysis has not measured yet (none ran, or it was made since) is measured now.
        if (files.isNotEmpty() && StorageAnalyst.instance.getFolderSize(folder) == 0L) {
            quickStorageAnalysis(folder)
        }
        return files.map {
            if (it.isDirectory) {
                val count = it.list()?.count { name -> showHidden || !name.startsWith(".") } ?: 0
                MediaItem(StorageAnalyst.instance.getFolderSize(it.absolutePath), it.lastModified(), it.absolutePath, it.name, true, count)
            } else {
                MediaItem(it.length(), it.lastModified(), it.absolutePath, it.name, false)
            }
        }.sortedByDescending { it.id }
    }

    fun isSelectMode(): Boolean = adapter?.isSelectionMode == true

    /** Starts the selection with the given row (or none). */
    fun startSelection(item: MediaItem?) {
        adapter?.selectItem(item)
        sendSelectionToActivity()
        updateSelectionCount(adapter?.selectedItems?.size ?: 0)
    }

    fun sendSelectionToActivity() {
        (activity as? AllFileActivity)?.onSelectionChanged(getItems())
    }

    /** Shows the control fragment while rows are selected. */
    fun updateSelectionCount(count: Int) {
        val host = activity as? AllFileActivity ?: return
        if (isSelectMode()) host.showCommonFragment(path)
    }

    fun finishActionMode() {
        adapter?.clearSelection()
        sendSelectionToActivity()
    }

    /** Folders open on a tap unless the rows are being selected. */
    fun canOpenDirectory(): Boolean = isAlive && !isSelectMode()

    fun openDirectory(dir: String) {
        (activity as? AllFileActivity)?.openExplorePath(dir)
    }

    fun scrollTo(position: Int) {
        recyclerView?.scrollToPosition(position)
    }

    override fun onBackPressed(): Boolean {
        if (!isSelectMode()) return false
        (activity as? AllFileActivity)?.hideCommonFragment()
        finishActionMode()
        return true
    }

    /** StorageAnalyst measured this folder again (after a delete or a move): reload now if shown. */
    override fun onPathChanged(path: String) {
        if (path != this.path) return
        launch {
            reloadPending = true
            if (isAlive && parentFragmentManager.findFragmentByTag("explore") === this@AllFileFragment) refreshData()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefresh(event: RefreshEvent) {
        finishActionMode()
        refreshData()
    }

    override fun onPasswordResult(pass: String) {
        refreshData()
    }

    override fun canRestore(): Boolean = false

    override fun getFirstItem(): FileItem? = adapter?.selectedItems?.firstOrNull()?.let { LocalFile(it.name) }

    /** The selected rows as files; MediaItem.name holds the path. */
    override fun getItems(): List<FileItem> = adapter?.selectedItems?.map { LocalFile(it.name) } ?: emptyList()

    override fun getSelectionCount(): Int = adapter?.selectedItems?.size ?: 0

    override fun getSelectedItems(): List<FileItem> = getItems()

    override fun getTitle2(): String? = File(path).name

    override fun isAllSelected(): Boolean = adapter?.let { it.itemCount > 0 && it.selectedItems.size == it.itemCount } ?: false

    override fun replaceItem(original: FileItem, replacement: FileItem) {
        refreshData()
    }
}
