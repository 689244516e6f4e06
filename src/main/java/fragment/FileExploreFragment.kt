package fragment

import analytics2.Analytics
import analytics2.ViewConfig
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.FileExploreAdapter
import app.adapter.FileGridAdapter
import app.adapter.FileListAdapter
import app.db.PinToTopStore
import app.db.SortRuleStore
import app.dialog.LayoutChoiceDialog
import app.dialog.SizedDialog
import app.dialog.SortOptionsDialog
import app.dialog.ZipHelper
import app.dialog2.MultiOptionDialog
import app.model.FileItem
import app.model.LocalFile
import app.storage.MediaItem
import app.util.ApkInstaller
import app.util.AppSettings
import app.util.CommonUtils
import app.util.DlgUtils
import app.util.PrefStore
import app.util.SortHelper
import event.FileHiddenEvent
import event.RefreshEvent
import event.ViewTypeChangedEvent
import filemanger.manager.iostudio.manager.FileExploreActivity
import filemanger.manager.iostudio.manager.SearchActivity
import format2.ToastUtils2
import files.fileexplorer.filemanager.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File
import java.util.regex.Pattern

/**
 * One folder of the browser hosted by FileExploreActivity. Arguments: "path" (the folder) and
 * "code" (the host's request code: 3 choose a folder, 5 pick files, 6 folders only). The listing is
 * built by loadFromPathCoroutine and shown by FileListAdapter, or FileGridAdapter when the saved
 * view type is 1. A long press starts the selection, which the host shows with its control
 * fragment. The options menu creates folders and files, sorts, switches the view and shows hidden files.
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
    private var moveCopyHelper: FileCreator? = null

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

    /**
     * Sort and sub-sort used when the folder has no rule of its own. A stored -1 means unset and
     * falls back to index 1 and order 4.
     */
    val sortDefaults: IntArray
        get() = if (isDownloadMode) {
            intArrayOf(SortHelper.INSTANCE.fileDownloadSort, SortHelper.INSTANCE.fileDownloadSubSort)
        } else {
            intArrayOf(SortHelper.INSTANCE.fileSort, SortHelper.getFileSubSort())
        }.let { intArrayOf(if (it[0] == -1) 1 else it[0], if (it[1] == -1) 4 else it[1]) }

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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun initViews(view: View) {
        intentCode = arguments?.getInt("code", 0) ?: 0
        currentPath = arguments?.getString("path")
        view.findViewById<TextView>(R.id.explore_path)?.text = currentPath
        emptyView = view.findViewById(R.id.explore_empty)
        recyclerView = view.findViewById(R.id.explore_list)
        setLayoutTypeForView()
        EventBus.getDefault().register(this)
        reloadFiles()
    }

    /** The saved view type: 1 gives a grid, anything else a list. The rows loaded so far stay. */
    private fun setLayoutTypeForView() {
        val grid = PrefStore.getInt(if (isDownloadMode) "view_type_download" else "view_type", 0) == 1
        recyclerView?.layoutManager = if (grid) GridLayoutManager(context, 4) else LinearLayoutManager(context)
        val dataList = adapter?.items
        adapter = if (grid) FileGridAdapter(this) else FileListAdapter(this)
        adapter?.items = dataList
        recyclerView?.adapter = adapter
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.file_explore, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        menu.findItem(R.id.rm)?.isVisible = true
        menu.findItem(R.id.iw)?.isVisible = true
        // Hidden in pick mode.
        menu.findItem(R.id.zu)?.isVisible = !isPickMode
        val hiddenItem = menu.findItem(R.id.a0c)
        hiddenItem?.isVisible = true
        hiddenItem?.isChecked = AppSettings.isShowHidden()
        val viewTypeMenuItem = menu.findItem(R.id.a6w)
        viewTypeMenuItem?.isVisible = true
        viewTypeMenuItem?.setIcon(if (adapter !is FileGridAdapter) R.drawable.mp else R.drawable.mq)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.iw -> showNameDialog(true)
            R.id.rm -> showNameDialog(false)
            R.id.xh -> reloadFiles()
            R.id.zf -> startActivity(Intent(activity, SearchActivity::class.java))
            R.id.zu -> selectItem(null)
            R.id.a0c -> {
                // The check state is flipped by hand. The broadcast also reaches this fragment,
                // which reloads in onFileHiddenChange.
                item.isChecked = !item.isChecked
                AppSettings.setShowHidden(item.isChecked)
                EventBus.getDefault().post(FileHiddenEvent())
            }
            R.id.a0x -> showSortDialog()
            R.id.a6w -> {
                // Marks the view hint as seen before the dialog shows.
                LayoutChoiceDialog.dismissCurrentPopup()
                showViewTypeDialog()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showViewTypeDialog() {
        val activity = activity ?: return
        LayoutChoiceDialog(activity, ViewOptionsCallback(), false)
    }

    /** A new folder (isFolder) or file in the current folder: CreateNewConfirmJob checks the name and creates it. */
    fun showNameDialog(isFolder: Boolean) {
        moveCopyHelper = FileCreator().apply {
            setFileMode(!isFolder)
            setCallback(object : ConflictListener {
                override fun onConflictSkipped(origin: FileItem?, target: FileItem) {
                    reloadFiles()
                    ToastUtils2.show(R.string.i4)
                }

                override fun onConflictResolved(origin: FileItem?, target: FileItem?, errorCode: Int) {
                    ToastUtils2.show(R.string.f1)
                }
            })
        }
        val activity = activity ?: return
        val inflaterView = LayoutInflater.from(activity).inflate(R.layout.hd, null, false)
        val editText = inflaterView.findViewById<EditText>(R.id.y0)
        val hintView = inflaterView.findViewById<TextView>(R.id.le)
        val dialog = MultiOptionDialog(activity).setTitleRes(if (isFolder) R.string.menu_create_folder else R.string.menu_create_file)
            .setCustomView(inflaterView)
            .setPositiveNegativeButtons(DlgUtils.getStringRes(R.string.f0), DlgUtils.getStringRes(R.string.d1))
            .setListener(object : MultiOptionDialog.ActionListener() {
                override fun onPositiveClick(dialog: SizedDialog) {
                    launch { CreateNewConfirmJob(this@FileExploreFragment, editText, hintView, dialog).run() }
                }
            })
        dialog.setOnDismissListener { hideKeyboard(editText, it) }
        DlgUtils.show(dialog)
        editText.requestFocus()
        // Delayed so the dialog window is showing before the keyboard is asked for.
        editText.postDelayed({ showKeyboard(editText) }, 200L)
        val okButton = dialog.getPositiveButton()
        editText.setOnEditorActionListener { v, actionId, event -> onEditorAction(okButton, v, actionId, event) }
        // Stays disabled until there is text; any edit hides the previous error hint.
        okButton?.isEnabled = false
        hintView.visibility = View.GONE
        editText.addTextChangedListener(NameInputWatcher(okButton, hintView))
    }

    /**
     * IME Done clicks OK, so the same validation runs.
     */
    private fun onEditorAction(okButton: TextView?, view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            okButton?.performClick()
            return true
        }
        return false
    }

    private fun hideKeyboard(editText: EditText, dialog: DialogInterface) {
        CommonUtils.setKeyboardVisible(editText, false)
    }

    private fun showKeyboard(editText: EditText) {
        CommonUtils.setKeyboardVisible(editText, true)
    }

    fun getMoveCopyHelper(): FileCreator? = moveCopyHelper

    /**
     * Returns false with the hint hidden for blank or whitespace-only names. Returns false with a
     * message for names holding any of * \ / " : ? < > |. Returns false for a name that already
     * exists in the folder.
     */
    suspend fun checkFileNameEntry(str: String, textView: TextView, currentFolderPath: String?): Boolean {
        // In this Kotlin string "\\\\" reaches the regex as \\, which matches one backslash.
        val pattern = "[*\\\\/\":?<>|]"
        if (TextUtils.equals("", str.trim { it <= ' ' })) {
            textView.visibility = View.GONE
            return false
        }
        if (Pattern.compile(pattern).matcher(str).find()) {
            textView.text = getString(R.string.qn, "*\\/\":?<>|")
            textView.visibility = View.VISIBLE
            return false
        } else if (!NameCheckJob(File(currentFolderPath, str)).run()) {
            textView.setText(R.string.gm)
            textView.visibility = View.VISIBLE
            return false
        }
        textView.visibility = View.GONE
        return true
    }

    fun showSortDialog() {
        val activity = activity ?: return
        val mediaType = if (isDownloadMode) 5 else 18
        SortOptionsDialog(activity, object : SortOptionsDialog.SortListener {
            override fun getSortType(): Int {
                val setting = SortRuleStore.getInstance().queryRule(currentPath, mediaType)
                // A folder without its own setting uses the global defaults.
                return if (setting == null) sortDefaults[1] else setting.second!!
            }

            override fun onConfirmed(index: Int, sortType: Int, applyAllFolders: Boolean) {
                if (!isAlive) return
                launch { SortConfirmCoroutine(this@FileExploreFragment, index, applyAllFolders, sortType).invoke() }
            }

            override fun isFoldersChecked(): Boolean {
                return PrefStore.getBoolean2(if (isDownloadMode) "apply_to_all_folder_check_download" else "apply_to_all_folder_check_file", true)
            }

            override fun getIndex(): Int {
                val setting = SortRuleStore.getInstance().queryRule(currentPath, mediaType)
                return if (setting == null) sortDefaults[0] else setting.first!!
            }
        })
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
        // Compress ends the selection and its bar; other refreshes (such as a hide, whose bar still has its toast
        // and dialog to show) only clear the rows.
        val host = activity as? FileExploreActivity
        if (event.action == RefreshEvent.EventAction.COMPRESS && host != null) host.exitSelectMode() else exitSelection()
        reloadFiles()
    }

    @Subscribe
    fun onFileHiddenChange(bus: FileHiddenEvent) {
        reloadFiles()
    }

    @Subscribe
    fun onViewTypeChanged(bus: ViewTypeChangedEvent) {
        setLayoutTypeForView()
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

    /** The view type and icon size of the browser (the downloads folder keeps its own). */
    inner class ViewOptionsCallback : LayoutChoiceDialog.ChoiceListener {
        private val suffix = if (isDownloadMode) "_download" else ""

        override fun getSelection(): Int {
            return PrefStore.getInt(
                "view_icon_size$suffix",
                if (getIndex() == 0) ViewConfig.instance.viewIconSize else 1
            )
        }

        override fun onChoiceConfirmed(
            selection: Int,
            selectionSecondary: Int
        ) {
            // Selection 1 with secondary 0 logs "Grid_Smaller_Storage"; any other selection logs
            // List, and any nonzero secondary logs Bigger.
            Analytics.trackEvent("View", ((if (selection == 1) "Grid" else "List") + '_'.toString() + (if (selectionSecondary == 0) "Smaller" else "Bigger") + "_Storage"))
            PrefStore.putInt("view_type$suffix", selection)
            PrefStore.putInt(
                "view_icon_size$suffix",
                selectionSecondary
            )
            EventBus.getDefault().post(ViewTypeChangedEvent())
        }

        override fun getIndex(): Int {
            return PrefStore.getInt("view_type$suffix", 0)
        }

    }
}
