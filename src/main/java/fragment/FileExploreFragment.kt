package fragment

import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.FileExploreAdapter
import app.adapter.FileGridAdapter
import app.adapter.FileListAdapter
import app.db.PinToTopStore
import app.dialog.ZipHelper
import app.model.FileItem
import app.model.LocalFile
import app.storage.MediaItem
import app.util.ApkInstaller
import app.util.PrefStore
import app.util.SortHelper
import event.RefreshEvent
import filemanger.manager.iostudio.manager.FileExploreActivity
import files.fileexplorer.filemanager.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File

/**
 * One folder of the browser hosted by FileExploreActivity. Arguments: "path" (the folder) and
 * "code" (the host's request code: 3 choose a folder, 5 pick files, 6 folders only). The listing is
 * built by loadFromPathCoroutine and shown by FileListAdapter, or FileGridAdapter when the saved
 * view type is 1. A long press starts the selection, which the host shows with its control
 * fragment.
 */
class FileExploreFragment : BaseFileFragment(), FileListHost, ZipHelper.PasswordListener {
    var currentPath: String? = null
        private set
    var intentCode = 0
        private set
    var adapter: FileExploreAdapter? = null
        private set
    var dragSelectIndex = -1
    private var recyclerView: RecyclerView? = null
    private var emptyView: View? = null

    val menuHelper: ZipHelper by lazy { ZipHelper(this, this) }
    val activityResultHandler: ApkInstaller by lazy { ApkInstaller(this) }

    /** Picking files for another app (code 5). */
    val isPickMode: Boolean
        get() = intentCode == 5

    /** Choosing a folder (code 3 and 6): files can't be selected. */
    val isChooseMode: Boolean
        get() = intentCode == 3 || intentCode == 6

    /** The picker was asked for a document (ACTION_OPEN_DOCUMENT). */
    val isDocumentsPicker: Boolean
        get() = isPickMode && activity?.intent?.action == Intent.ACTION_OPEN_DOCUMENT

    /** The downloads folder keeps its own sort rule and view size. */
    val isDownloadMode: Boolean
        get() = currentPath == Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath

    /** The rows show check boxes. */
    val isMultiSelectMode: Boolean
        get() = adapter?.isSelectionMode == true

    /** The selected rows. */
    val currentAdapterItems: MutableList<MediaItem>?
        get() = adapter?.selectedItems

    /** Sort and sub-sort used when the folder has no rule of its own. */
    val sortDefaults: IntArray
        get() = if (isDownloadMode) {
            intArrayOf(SortHelper.INSTANCE.fileDownloadSort, SortHelper.INSTANCE.fileDownloadSubSort)
        } else {
            intArrayOf(SortHelper.INSTANCE.fileSort, SortHelper.getFileSubSort())
        }

    // Some callers read these as calls, others as properties; both forms give the same values.
    @JvmName("currentPathOf")
    fun getCurrentPath(): String? = currentPath

    @JvmName("intentCodeOf")
    fun getIntentCode(): Int = intentCode

    @JvmName("currentAdapterItemsOf")
    fun getCurrentAdapterItems(): MutableList<MediaItem>? = currentAdapterItems

    @JvmName("dragSelectIndexTo")
    fun setDragSelectIndex(index: Int) {
        dragSelectIndex = index
    }

    override fun getLayoutId(): Int = R.layout.file_explore_list

    override fun initViews(view: View) {
        intentCode = arguments?.getInt("code", 0) ?: 0
        currentPath = arguments?.getString("path")
        view.findViewById<TextView>(R.id.explore_path)?.text = currentPath
        emptyView = view.findViewById(R.id.explore_empty)
        recyclerView = view.findViewById(R.id.explore_list)
        val grid = PrefStore.getInt(if (isDownloadMode) "view_type_download" else "view_type", 0) == 1
        recyclerView?.layoutManager = if (grid) GridLayoutManager(context, 4) else LinearLayoutManager(context)
        adapter = if (grid) FileGridAdapter(this) else FileListAdapter(this)
        recyclerView?.adapter = adapter
        EventBus.getDefault().register(this)
        reloadFiles()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    fun reloadFiles() {
        launch {
            val list = loadFilesSuspend(currentPath)
            if (!isAlive) return@launch
            adapter?.items = list
            adapter?.notifyDataSetChanged()
            emptyView?.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    suspend fun loadFilesSuspend(path: String?): List<MediaItem> =
        withContext(Dispatchers.IO) { loadFromPathCoroutine(path, this@FileExploreFragment) }

    /**
     * The recycle bin lists the recycled files and folders themselves, folders and files alike: each sits at
     * <bin>/<time>/<original folder>/IN_MANAGER_RECYCLE_TAG/<name>, the path RecycleBin.toOriginalPath reads back.
     */
    fun loadFilesForPath(path: String, results: ArrayList<MediaItem>): List<MediaItem> {
        File(path).walk().onEnter { it.parentFile?.name != "IN_MANAGER_RECYCLE_TAG" }
            .filter { it.parentFile?.name == "IN_MANAGER_RECYCLE_TAG" }.forEach {
            results.add(MediaItem(it.length(), it.lastModified(), it.absolutePath, it.name, it.isDirectory))
        }
        return results
    }

    /** Android/data and Android/obb on API 33+: the package folders this app can still see. */
    fun listPackageDirs(path: String): Array<FileItem>? {
        val names = requireContext().packageManager.getInstalledPackages(0).map { it.packageName }
        return names.map { LocalFile("$path/$it") }.filter { it.exists() }.toTypedArray<FileItem>()
    }

    /** Whether the system files app is too new to grant Android/data through the document UI. */
    fun checkDocumentsUiUpdate(): Boolean = android.os.Build.VERSION.SDK_INT >= 33

    fun showHighDocumentDialog() {
        launch { emptyView?.visibility = View.VISIBLE }
    }

    fun convertToFiles(document: FileItem): Array<FileItem>? = document.listFiles()

    /** Pinned folders go first. */
    fun needsSort(): Boolean = true

    fun sortItemList(list: ArrayList<MediaItem>) {
        val store = PinToTopStore.getInstance()
        store.loadAll()
        list.sortBy { if (store.isPinned(it.name)) 0 else 1 }
    }

    /** Counts the children of a folder row whose count is not known yet. */
    fun startOperation(item: MediaItem) {
        item.count = 0
        launch { subCountCoroutine(item, this@FileExploreFragment) }
    }

    fun countChildrenMatching(path: String): Int {
        // A LAN folder is counted by its server's file system.
        if (app.util.NetworkUtils.isSmbOrFtpPath(path)) {
            val node = app.model.NetworkFile.companion.fromPath(path)?.lanFile ?: return 0
            return runCatching { node.fileSystem.getChildCount(node.name) }.getOrNull() ?: 0
        }
        val showHidden = app.util.AppSettings.isShowHidden()
        return File(path).list()?.count { showHidden || !it.startsWith(".") } ?: 0
    }

    fun getFormattedString(resId: Int, vararg args: Any): String = getString(resId, *args)

    /** Folders open on a tap unless the rows are being selected. */
    fun canNavigate(): Boolean = !isMultiSelectMode

    fun navigateToPath(path: String?) {
        if (path == null) return
        (activity as? FileExploreActivity)?.replaceWithExplore(path)
    }

    /** Starts the selection with the given row (or none). */
    fun selectItem(item: MediaItem?) {
        adapter?.selectItem(item)
        updateSelectionCount(adapter?.selectedItems?.size ?: 0, false)
    }

    fun notifyActivityList() {
        activity?.invalidateOptionsMenu()
    }

    fun notifySelectionCount(count: Int) {
        (activity as? FileExploreActivity)?.onSelectionCountChanged(count)
    }

    /** Shows the control fragment while rows are selected. */
    fun updateSelectionCount(count: Int, animate: Boolean) {
        val host = activity as? FileExploreActivity ?: return
        if (adapter?.isSelectionMode == true && !isPickMode && !isChooseMode) host.showCommonFragment()
        host.onSelectionCountChanged(count)
    }

    fun exitSelection() {
        adapter?.clearSelection()
        notifySelectionCount(0)
    }

    override fun onPasswordResult(pass: String) {
        navigateToPath(pass)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefresh(event: RefreshEvent) {
        exitSelection()
        reloadFiles()
    }

    override fun canRestore(): Boolean = false

    override fun getFirstItem(): FileItem? = items.firstOrNull()

    /** The selected rows as files; MediaItem.name holds the path. */
    override fun getItems(): List<FileItem> = adapter?.selectedItems?.mapNotNull { if (app.util.NetworkUtils.isSmbOrFtpPath(it.name)) app.model.NetworkFile.companion.fromPath(it.name) else LocalFile(it.name) } ?: emptyList()

    override fun getSelectionCount(): Int = adapter?.selectedItems?.size ?: 0

    override fun getSelectedItems(): List<FileItem> = items

    override fun getTitle2(): String? = currentPath?.let { File(it).name }

    override fun isAllSelected(): Boolean = adapter?.let { it.itemCount > 0 && it.selectedItems.size == it.itemCount } ?: false

    override fun replaceItem(original: FileItem, replacement: FileItem) {
        reloadFiles()
    }
}
