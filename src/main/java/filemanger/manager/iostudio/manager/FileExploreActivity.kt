package filemanger.manager.iostudio.manager

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.http.LocalServer
import app.archive.ArchiveEntry
import app.model.FileItem
import app.res.ActionListener
import app.res.BaseActivity
import app.res.IndexListener
import app.storage.UsbStorageInfo
import app.util.FileUtil
import event.ControllerRemoveEvent
import filemanger.manager.iostudio.manager.func.http.LocalHttpService
import files.fileexplorer.filemanager.R
import fragment.CommonControlFragment
import fragment.FileExploreFragment
import fragment.FileListHost
import fragment.FilePickerFragment
import fragment.RecycleBinFragment
import fragment.ZipExploreFragment
import fragment.ZipViewerFragment
import listener.BackPressHandler
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.io.File
import java.util.LinkedList

/**
 * The folder browser. Opened with "path" (a folder), or "data" (a storage volume from the Files
 * tab), and "code" (0 browse, 3 choose a folder, 5 pick files, 6 folders only); the custom action
 * files.fileexplorer.filemanager.action.file_explore carries the same extras. Each folder is a
 * FileExploreFragment on the back stack; the bottom slot holds the control fragment while files
 * are selected, the recycle bin bar, or the picker bar.
 */
class FileExploreActivity : BaseActivity(), FileListHost, FragmentManager.OnBackStackChangedListener {
    private val indexListeners = ArrayList<IndexListener>()
    private val refreshListeners = ArrayList<ActionListener>()

    override fun getLayoutId(): Int = R.layout.file_explore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHomeButtonEnabled(true)
        supportFragmentManager.addOnBackStackChangedListener(this)
        EventBus.getDefault().register(this)
        serverBound = applicationContext.bindService(Intent(this, LocalHttpService::class.java), serverConnection, BIND_AUTO_CREATE)
        if (savedInstanceState != null) return
        val data = intent.getParcelableExtra<UsbStorageInfo>("data")
        val path = data?.path ?: intent.getStringExtra("path") ?: return finish()
        val fragment = newPageFragment(path)
        supportFragmentManager.beginTransaction().replace(R.id.mi, fragment, "explore").commit()
        val code = getIntentCode()
        val bar: Fragment? = when {
            path == FileUtil.getRecycleBinDir().absolutePath -> RecycleBinFragment()
            code == 3 || code == 5 || code == 6 -> FilePickerFragment().also { it.arguments = intent.extras }
            else -> null
        }
        if (bar != null) supportFragmentManager.beginTransaction().replace(R.id.id, bar, "bar").commit()
        setActionBarTitle(titleOf(path, data))
    }

    /** A page's title: the volume's label at its root, the recycle bin's name, else the folder's name. */
    private fun titleOf(path: String, data: UsbStorageInfo?): String? =
        if (path == data?.path) data.label
        else if (path == FileUtil.getRecycleBinDir().absolutePath) getString(R.string.q_) else File(path).name

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        if (serverBound) applicationContext.unbindService(serverConnection)
        serverBound = false
    }

    private var serverBound = false
    private var cacheServer: LocalServer? = null

    private val serverConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            cacheServer = service as? LocalServer
        }

        override fun onServiceDisconnected(name: ComponentName) {
            cacheServer = null
        }
    }

    /** The local server that streams LAN files to players; null until bound. A stopped server is started. */
    fun getCacheServer(): LocalServer? {
        val server = cacheServer ?: return null
        if (!server.isRunning) startService(Intent(this, LocalHttpService::class.java))
        return server
    }

    private fun newExploreFragment(path: String): FileExploreFragment {
        val fragment = FileExploreFragment()
        fragment.arguments = Bundle().apply {
            putString("path", path)
            putInt("code", getIntentCode())
        }
        return fragment
    }

    fun getIntentCode(): Int = intent.getIntExtra("code", 0)

    fun isPickingMode(): Boolean = getIntentCode() == 5

    /** The picker may return several files. */
    fun isMultiSelectMode(): Boolean = intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)

    /** Pasting and editing are allowed only while browsing. */
    fun shouldHandleBack(): Boolean = getIntentCode() == 0

    private fun currentFragment(): FileExploreFragment? =
        supportFragmentManager.findFragmentById(R.id.mi) as? FileExploreFragment

    /** The folder shown; on an archive page, the archive path it was opened with. */
    fun getCurrentPath(): String? = currentFragment()?.currentPath ?: archivePage()?.arguments?.getString("CompressedPath")

    private fun archivePage(): ZipExploreFragment? = supportFragmentManager.findFragmentById(R.id.mi) as? ZipExploreFragment

    fun findExploreFragment(path: String?): Fragment? =
        currentFragment()?.takeIf { path == null || it.currentPath == path }

    /** Opens a folder on top of the current one; back returns to it. */
    fun replaceWithExplore(path: String) {
        exitSelectMode()
        supportFragmentManager.beginTransaction()
            .replace(R.id.mi, newExploreFragment(path), "explore")
            .addToBackStack(path)
            .commit()
    }

    fun replaceWithFileFragment(path: String) = replaceWithExplore(path)

    fun pushAndShowUsb(item: FileItem) = replaceWithExplore(item.absolutePath2)

    fun getCurrentDir(): String? = getCurrentPath()

    /** Opens a folder by its path: local, document (content://) and LAN paths alike. */
    fun openPath(path: String) = replaceWithExplore(path)

    fun openNetworkPath(path: String) = replaceWithExplore(path)

    fun openItem(item: FileItem) = replaceWithExplore(item.absolutePath2)

    /** An archive path ("archive://...") opens in ZipExploreFragment, any other in FileExploreFragment. */
    private fun newPageFragment(path: String): Fragment =
        if (path.startsWith("archive://")) newArchiveFragment(path) else newExploreFragment(path)

    private fun newArchiveFragment(path: String) = ZipExploreFragment().apply {
        arguments = Bundle().apply { putString("CompressedPath", path) }
        // Its onPrepareOptionsMenu fills the toolbar's menu (select, show hidden, view, sort).
        setHasOptionsMenu(true)
    }

    /** Opens a folder inside an archive on top of the current level; back returns to it. Tagged with its back-stack name, as isTopOfBackStack looks it up. */
    fun openArchivePath(path: String) {
        exitSelectMode()
        supportFragmentManager.beginTransaction()
            .replace(R.id.mi, newArchiveFragment(path), path)
            .addToBackStack(path)
            .commit()
    }

    fun openArchiveFolder(path: String?) {
        if (path != null) openArchivePath(path)
    }

    // The archive pages keep the entry levels read so far here, so a page opened deeper reuses them.
    private var archiveEntryTree: LinkedList<ArrayList<ArchiveEntry>>? = null

    fun setArchiveEntryTree(tree: LinkedList<ArrayList<ArchiveEntry>>?) {
        archiveEntryTree = tree
    }

    fun getArchiveEntryTree(): LinkedList<ArrayList<ArchiveEntry>>? = archiveEntryTree

    // Pages that handle back themselves (an archive page in selection); the newest is asked first.
    private val backPressHandlers = ArrayList<BackPressHandler>()

    fun addBackPressHandler(handler: BackPressHandler) {
        backPressHandlers.add(handler)
    }

    fun removeBackPressHandler(handler: BackPressHandler) {
        backPressHandlers.remove(handler)
    }

    // The selection of an archive page, which the control fragment acts on.
    private var selectedFiles: List<FileItem>? = null

    fun setSelectedFiles(files: List<FileItem>?) {
        selectedFiles = files
    }

    fun setSelectedCount(count: Int) = onSelectionCountChanged(count)

    /** The paths of the archive page's selection, which ZipViewerFragment copies or extracts. */
    fun getCompressedPaths(): List<String>? = archivePage()?.getSelectedPaths()

    /** Closes the archive pages: back to the folder they were opened from, or out if the activity opened on one. */
    fun removeArchiveFragment() {
        val fm = supportFragmentManager
        val first = (0 until fm.backStackEntryCount).firstOrNull { fm.getBackStackEntryAt(it).name?.startsWith("archive://") == true }
        val opened = intent.getParcelableExtra<UsbStorageInfo>("data")?.path ?: intent.getStringExtra("path")
        if (first == 0 && opened?.startsWith("archive://") == true) finish()
        else if (first != null) fm.popBackStack(fm.getBackStackEntryAt(first).id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        else if (fm.findFragmentById(R.id.mi) is ZipExploreFragment) finish()
    }

    fun onSelectionStarted() = showCommonFragment()

    fun onSelectionEnded() {
        selectedFiles = null
        exitSelectMode()
    }

    /** After an archive's password is accepted, the selection ends. */
    fun onAccessResult() = onSelectionEnded()

    override fun onBackStackChanged() {
        val path = getCurrentPath()
        val data = intent.getParcelableExtra<UsbStorageInfo>("data")
        if (path != null) setActionBarTitle(titleOf(path, data))
        refreshListeners.forEach { it.onAction() }
    }

    fun addRefreshListener(listener: ActionListener) {
        refreshListeners.add(listener)
    }

    fun removeRefreshListener(listener: ActionListener) {
        refreshListeners.remove(listener)
    }

    fun addIndexListener(listener: IndexListener) {
        if (listener !in indexListeners) indexListeners.add(listener)
    }

    fun removeIndexListener(listener: IndexListener) {
        indexListeners.remove(listener)
    }

    fun addCountListener(listener: IndexListener) = addIndexListener(listener)

    fun removeCountListener(listener: IndexListener) = removeIndexListener(listener)

    fun registerControlFragment(listener: IndexListener) = addIndexListener(listener)

    fun unregisterControlFragment(listener: IndexListener) = removeIndexListener(listener)

    fun getSelectedCount(): Int = currentFragment()?.getSelectionCount() ?: 0

    fun onSelectionCountChanged(count: Int) {
        indexListeners.toList().forEach { it.onIndexChanged(count) }
    }

    fun showCommonFragment() {
        // The recycle bin and picker bars keep the bottom slot; they act on the selection themselves.
        if (supportFragmentManager.findFragmentByTag("common") != null || supportFragmentManager.findFragmentByTag("bar") != null) return
        val fragment = CommonControlFragment()
        fragment.setControllerType(CommonControlFragment.ControllerType.FILE_EXPLORE)
        // An archive page's selection gets the archive bar: extract, copy out.
        val bar = if (archivePage() != null) ZipViewerFragment() else fragment
        supportFragmentManager.beginTransaction().replace(R.id.id, bar, "common").commitAllowingStateLoss()
    }

    /** Ends the selection and takes the control fragment away. */
    fun exitSelectMode() {
        currentFragment()?.exitSelection()
        val common = supportFragmentManager.findFragmentByTag("common") ?: return
        indexListeners.remove(common as? IndexListener)
        supportFragmentManager.beginTransaction().remove(common).commitAllowingStateLoss()
    }

    @Subscribe
    fun onControlRemove(event: ControllerRemoveEvent) {
        exitSelectMode()
    }

    override fun onBackPressed() {
        if (backPressHandlers.lastOrNull()?.onBackPressed() == true) return
        if (supportFragmentManager.findFragmentByTag("common") != null) {
            exitSelectMode()
            return
        }
        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun canRestore(): Boolean = false

    override fun getFirstItem(): FileItem? = currentFragment()?.getFirstItem()

    override fun getItems(): List<FileItem>? = currentFragment()?.getItems()

    override fun getSelectionCount(): Int = getSelectedCount()

    override fun getSelectedItems(): List<FileItem>? = currentFragment()?.getSelectedItems() ?: selectedFiles

    override fun getTitle2(): String? = currentFragment()?.getTitle2()

    override fun isAllSelected(): Boolean = currentFragment()?.isAllSelected() ?: false

    /** RecycleBinFragment calls this with nulls after a restore: the folder is reloaded. */
    override fun replaceItem(original: FileItem?, replacement: FileItem?) {
        currentFragment()?.reloadFiles()
    }
}
