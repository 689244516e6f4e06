/*
 * Shows the contents of a directory (currentDir) in a drag-select RecyclerView, with
 * swipe-to-refresh, breadcrumbs, multi-selection and a name dialog for copy or move. loadData
 * lists the directory on the IO dispatcher through loadFiles, hands the items to whichever adapter
 * is active, and can then scroll to a remembered target. Navigation, opening files, the path stack
 * and selection callbacks all go through the host when it is a FileExploreActivity; with any other
 * host those calls do nothing. Selection state is the active adapter's `selected` list, which drag
 * selection, select-all, interval selection and the SelectionBar all change. The fragment
 * registers on EventBus in onCreateView and unregisters in onDestroyView, and refresh events
 * received in between trigger reloads.
 */
package fragment

import analytics2.Analytics
import analytics2.ViewConfig
import app.db.SortRuleStore
import app.dialog.LayoutChoiceDialog
import app.model.FileItem
import app.model.UriDocumentFile
import app.storage.MediaItem
import app.util.AppSettings
import app.util.PrefStore
import app.util.SortHelper
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import event.FileListRefreshEvent
import event.ViewTypeChangedEvent
import files.fileexplorer.filemanager.R
import format2.ToastUtils2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import action.SelectionBar
import action.SelectionCallback
import adapter.FileAdapter
import adapter.FileGridAdapter
import adapter.FileListAdapter
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.TextUtilsCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import common.DisplayConfig
import data.SortSettingStore
import decoration.GridSpacingDecoration
import dialog.CustomDialog
import event.RefreshEvent
import event.FileHiddenEvent
import app.model.FileItem as BaseFile
import file.PathFile
import filemanger.manager.iostudio.manager.FileExploreActivity
import filemanger.manager.iostudio.manager.MainActivity
import filemanger.manager.iostudio.manager.MyApplication
import filemanger.manager.iostudio.manager.SearchActivity
import filemanger.manager.iostudio.manager.view.DragSelectView
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import mode.ActionModeHandle
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import provider.FileSelectionProvider
import app.dialog.SizedDialog as BaseDialog
import ui.FastScroller
import ui.FileTaskHelper
import app.dialog.RecyclerViewHelper
import ui.SortDialog
import ui.StoragePermissionHelper
import ui.ViewTypeDialog
import app.util.DimenUtils
import app.util.DlgUtils as DialogUtils
import app.util.CommonUtils
import app.util.FileUtils as PathUtils
import app.util.PrefStore as PrefUtils
import util.ResultHandler
import util.SortUtils
import app.util.ThemeManager
import java.util.Stack
import java.util.regex.Pattern

/**
 *
 * USB 文件列表。
 */
class UsbExploreFragment : BaseFragment(), FilePage, FileSelectionProvider, StoragePermissionHelper.Callback,
    FileTaskHelper.Callback {

    /**
     * Set in initView; the selection bar turns it off while selection runs and turns it back on
     * when selection ends.
     */
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var scrollListener: ListScrollListener? = null
    private var dragSelectView: DragSelectView? = null
    private var breadcrumbScroll: HorizontalScrollView? = null
    private var breadcrumbContainer: LinearLayout? = null

    /**
     * One shared grid spacing decoration, created on first use, so the same instance can be
     * removed before being added again when the layout changes.
     */
    private val itemDecoration: GridSpacingDecoration by lazy { GridSpacingDecoration(5, 5, 5, 5, 10, 10) }
    val resultHandler: ResultHandler by lazy { ResultHandler(this) }

    /**
     * Both concrete adapters stay alive for the fragment's life; `adapter` points at whichever one
     * is on screen, and switching copies the current data across.
     */
    private var listAdapter: FileListAdapter? = null
    private var gridAdapter: FileGridAdapter? = null
    private var adapter: FileAdapter? = null
    private var currentDir: BaseFile? = null

    private var fastScroller: FastScroller? = null
    /**
     * Read from the "view_type" preference in initView; 0 means the linear list, other values mean
     * the grid.
     */
    private var viewType = 0
    private var selectionMode = false
    private var selectionBar: SelectionBar? = null
    // File to scroll to once the next load has finished.
    private var scrollTarget: BaseFile? = null
    /**
     * Set to 1 when a copy or move failed with error -2 and waits for storage access;
     * onAccessGranted only resumes the task when it is 1.
     */
    private var pendingAction = 0
    /**
     * Set by any FileListRefreshEvent, including ones posted by confirmSort, and only read through
     * needsReload.
     */
    private var shouldReload = false
    private var copyMoveHelper: CopyMoveHelper? = null
    private var storageHelper: StoragePermissionHelper? = null
    /**
     * The host's supportFragmentManager, captured in initView; back handling and breadcrumb
     * navigation pop its back stack.
     */
    private var fragmentManager: FragmentManager? = null
    private var viewTypeMenuItem: MenuItem? = null
    private var actionModeHandle: ActionModeHandle? = null
    private var searchHelper: FileTaskHelper? = null

    companion object

    /**
     * The default argument reads the stored view type, so callers can switch to the saved mode
     * without passing it. The decoration is removed first so repeated calls never add it twice.
     * Both branches move the current data list into the newly chosen adapter before attaching it,
     * so the visible items survive the switch. adapter must already be set, so initView has to run
     * first.
     */
    private fun setLayoutTypeForView(viewType: Int = PrefUtils.getInt("view_type", 0)) {
        val recyclerView = dragSelectView
        recyclerView?.removeItemDecoration(itemDecoration)
        if (viewType != 0) {
            viewTypeMenuItem?.setIcon(R.drawable.mp)
            dragSelectView!!.layoutManager = GridLayoutManager(activity, spanCount(), RecyclerView.VERTICAL, false)
            dragSelectView!!.addItemDecoration(itemDecoration)
            val padding = DimenUtils.dp2px(5f)
            dragSelectView!!.setPadding(padding, 0, padding, 0)
            val dataList = adapter!!.data
            adapter = gridAdapter
            gridAdapter!!.setData(dataList)
            dragSelectView!!.adapter = adapter
        } else {
            viewTypeMenuItem?.setIcon(R.drawable.mq)
            dragSelectView!!.setPadding(0, 0, 0, 0)
            dragSelectView!!.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
            val dataList = adapter!!.data
            adapter = listAdapter
            listAdapter!!.setData(dataList)
            dragSelectView!!.adapter = adapter
        }
    }

    /**
     * Column count comes from orientation and icon size: landscape with icon size 0 gives 7
     * columns, portrait with icon size 1 gives 3. When no icon size is stored, list mode falls
     * back to DisplayConfig's default and grid mode to 1.
     */
    private fun spanCount(isLandscape: Boolean = isLandscape()): Int {
        val iconSize = PrefUtils.getInt("view_icon_size",
            if (PrefUtils.getInt("view_type", 0) == 0) DisplayConfig.getDefaultIconSize() else 1)
        return if (isLandscape) if (iconSize == 0) 7 else 6 else if (iconSize == 0) 4 else 3
    }

    /**
     * The container is cleared first so old crumbs never remain, and it stays empty when no
     * directory is set. The scroll to the right end is posted so it runs after the new children
     * are laid out, and the runnable removes itself so a stale copy cannot run again.
     */
    fun updateBreadcrumbs(pathName: BaseFile?) {
        breadcrumbContainer!!.removeAllViews()
        val breadcrumbs = breadcrumbsOrNull(pathName) ?: return
        for (view in breadcrumbs) {
            breadcrumbContainer!!.addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        breadcrumbScroll!!.post(object : Runnable {
            override fun run() {
                breadcrumbScroll!!.removeCallbacks(this)
                breadcrumbScroll!!.fullScroll(View.FOCUS_RIGHT)
            }
        })
    }

    private fun breadcrumbsOrNull(pathName: BaseFile?): List<View>? {
        return if (currentDir != null) breadcrumbsFor(pathName) else null
    }

    /**
     * Child order is fixed and onBreadcrumbClick depends on it: the home icon is child 0, the root
     * crumb (tagged with pathName) is child 1, and path stack entry k is child k + 2, from the
     * bottom of the stack up. The home icon is padded on its start side, the right in
     * right-to-left locales and the left otherwise. At least two views are always added, so the
     * last entry is always an inflated crumb whose title gets the highlight colour.
     */
    private fun breadcrumbsFor(pathName: BaseFile?): List<View> {
        val result = ArrayList<View>()
        val home = ImageView(activity)
        home.scaleType = ImageView.ScaleType.CENTER
        home.setImageResource(R.drawable.kt)
        home.setOnClickListener { openHome(it) }
        val homePadding = DimenUtils.dp2px(context, 15f)
        val direction = TextUtilsCompat.getLayoutDirectionFromLocale(MyApplication.instance().currentLocale())
        if (direction == View.LAYOUT_DIRECTION_RTL) {
            home.setPadding(0, 0, homePadding, 0)
        } else {
            home.setPadding(homePadding, 0, 0, 0)
        }
        result.add(home)
        result.add(breadcrumbView(getString(R.string.vb), false).apply { tag = pathName })
        val stack = breadcrumbStack()
        if (stack != null) {
            for (dir in stack) {
                result.add(breadcrumbView(dir.name!!, false).apply { tag = dir })
            }
        }
        if (result.size > 0) {
            result[result.size - 1].findViewById<TextView>(R.id.t2)?.setTextColor(ThemeManager.getThemeColor(R.attr.ht))
        }
        return result
    }

    private fun openHome(view: View) {
        val context = activity
        if (context != null) {
            context.startActivity(Intent(context, MainActivity::class.java))
        }
    }

    /**
     * Only a FileExploreActivity host exposes the path stack; with any other host, breadcrumbs
     * show just home and root, and back handling falls through.
     */
    private fun breadcrumbStack(): Stack<BaseFile>? {
        val activity = activity
        return if (activity is FileExploreActivity) activity.getPathStack() else null
    }

    /**
     * Inflated with no parent so updateBreadcrumbs can attach it with its own layout params; both
     * callers pass hideArrow false, so the arrow icon shows on every crumb.
     */
    private fun breadcrumbView(text: String, hideArrow: Boolean): View {
        val view = LayoutInflater.from(activity).inflate(R.layout.hv, null, false)
        val title = view.findViewById<TextView>(R.id.t2)
        title.text = text
        view.findViewById<View>(files.fileexplorer.filemanager.R.id.icon).visibility = if (hideArrow) View.GONE else View.VISIBLE
        view.setOnClickListener { onBreadcrumbClick(view, it) }
        return view
    }

    /**
     * Clicks are ignored while an action mode is open or no directory is set. count = stack.size -
     * index + 1 entries are popped. Example: with 3 stacked folders, clicking child 2 (stack entry
     * 0) gives count 2, so two entries are popped and entry 0 stays on top. The root crumb (child
     * 1) gives 3 and empties the stack, and the last crumb (child 4) gives 0 and does nothing.
     * navigateBack runs once, after the first pop, with the full count.
     */
    private fun onBreadcrumbClick(source: View, crumb: View) {
        if (currentDir != null && actionModeHandle == null) {
            val index = breadcrumbContainer!!.indexOfChild(source)
            val stack = breadcrumbStack()
            if (stack != null) {
                val count = stack.size - index + 1
                var i = 0
                while (i < count && !stack.isEmpty()) {
                    stack.pop()
                    if (i == 0) {
                        navigateBack(count, index)
                    }
                    i++
                }
            }
        }
    }

    fun setCurrentDir(pathName: BaseFile?) {
        this.currentDir = pathName
    }

    /**
     * When more entries must be removed than the fragment back stack holds, the back stack cannot
     * go that far, so the directory at stack[position] is opened afresh instead. Otherwise exactly
     * count fragments are popped synchronously, so the screen matches the shortened path stack.
     */
    private fun navigateBack(count: Int, position: Int) {
        if (count > fragmentManager!!.backStackEntryCount) {
            val stack = breadcrumbStack()
            if (stack != null && position <= stack.size - 1) {
                val target = stack[position]
                if (target != null) {
                    openDirectory(target)
                }
            }
        } else {
            for (i in 0 until count) {
                fragmentManager!!.popBackStackImmediate()
            }
        }
    }

    fun openDirectory(dir: BaseFile) {
        val activity = activity
        if (activity is FileExploreActivity) {
            activity.openDirectory(dir)
        }
    }

    /**
     * Uses force so a manual refresh keeps its spinner visible for at least about half a second.
     */
    fun refresh() {
        loadData(true)
    }

    /**
     * Reloads when the finished task's path starts with the current directory's path, a plain
     * prefix match, so subfolders count too. When the path differs from the current directory, the
     * loaded item whose path equals the task helper's targetPath is opened. currentDir must be
     * non-null here. Selection and action mode then end, and the helper is released and dropped so
     * the next getFileTaskHelper call builds a new one.
     */
    override fun onTaskFinished(path: String?) {
        val isInCurrentDir = path != null && path.startsWith(currentDir!!.absolutePath)
        if (isInCurrentDir) {
            loadData()
        }
        if (currentDir!!.absolutePath != path) {
            val items = adapter!!.data
            var target: PathFile? = null
            for (item in items) {
                if (item.path == getFileTaskHelper().targetPath) {
                    target = PathFile(item.path)
                    break
                }
            }
            target?.let { handleFile(it) }
        }
        val activity = activity
        if (activity is FileExploreActivity) {
            activity.onSelectionFinished()
            finishActionMode()
        }
        if (searchHelper != null) {
            searchHelper!!.release()
            searchHelper = null
        }
    }

    /**
     * A back press first leaves selection mode. Otherwise one fragment and one path stack entry
     * are removed together, so the breadcrumbs stay in step with the back stack. It returns false
     * with an empty or missing stack so the host handles the press.
     */
    override fun onBackPressed(): Boolean {
        if (selectionMode) {
            exitSelection()
            return true
        }
        val stack = breadcrumbStack()
        if (stack.isNullOrEmpty()) return false
        fragmentManager!!.popBackStackImmediate()
        stack.pop()
        return true
    }

    /**
     * Tells the host that selection is over but never consumes the leave; it always returns false.
     */
    override fun onLeave(): Boolean {
        val activity = activity
        if (activity is FileExploreActivity) {
            activity.onSelectionFinished()
        }
        return false
    }

    /**
     * Ends the action mode if one is open, or otherwise just clears the selection, then reloads so
     * the changed file appears.
     */
    override fun onFileChanged(oldFile: BaseFile?, newFile: BaseFile) {
        if (actionModeHandle != null) {
            actionModeHandle!!.finish()
        } else {
            exitSelection()
        }
        loadData()
    }

    override fun getSelectedFile(): BaseFile? {
        val files = getSelectedFiles()
        return if (files.isEmpty()) null else files[0]
    }

    override fun getSelectedFiles(): List<BaseFile> {
        return toFiles(getSelectedItems())
    }

    /**
     * Each FileItem becomes a PathFile carrying its size, modification time, directory flag and
     * name; a null list yields an empty result.
     */
    private fun toFiles(items: List<FileItem>?): List<BaseFile> {
        val result = ArrayList<BaseFile>()
        if (items != null) {
            for (item in items) {
                val file = PathFile(item.path).setSize(item.size).setLastModified(item.lastModified)
                    .setDirectory(item.isDirectory).setName(item.name)
                result.add(file!!)
            }
        }
        return result
    }

    /**
     * Only the grid column count depends on orientation; updateSpanCount does nothing in list
     * mode.
     */
    override fun onConfigurationChanged(config: Configuration) {
        super.onConfigurationChanged(config)
        updateSpanCount(config.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    /**
     * Routing order matters: ResultHandler's own request code goes first, then an active task
     * helper takes the result, and only after that do results with non-null data go to the storage
     * permission helper.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ResultHandler.REQUEST_CODE) {
            resultHandler.onActivityResult(requestCode, resultCode, data)
        } else {
            if (searchHelper != null && searchHelper!!.isActive()) {
                searchHelper!!.onActivityResult(requestCode, resultCode, data)
                return
            }
            if (data != null) {
                storageHelper!!.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    fun getSelectedItems(): List<FileItem>? {
        return adapter?.selected
    }

    /**
     * Toggles: when every item is already selected the selection is cleared, otherwise it is
     * replaced by all items. Example: 5 items with 5 selected leaves 0 selected, and 5 items with
     * 2 selected leaves 5.
     */
    fun selectAll() {
        val data = adapter!!.data
        val selected = adapter?.selected
        if (selected != null) {
            if (selected.size == data.size) {
                selected.clear()
            } else {
                selected.clear()
                selected.addAll(data)
            }
            adapter?.notifyDataSetChanged()
            updateSelectionCount(selected.size, false)
        }
    }

    /**
     * Runs once the layout is inflated. Layout manager and adapter follow the stored view type.
     * The grid decoration and side padding are applied only when the type is exactly 1, while any
     * non-zero type picks the grid layout manager. Breadcrumbs are drawn before the first
     * loadData, and the helpers for copy/move and storage permission are created here, so handlers
     * that use them with !! depend on initView having run.
     */
    override fun initView(view: View) {
        val activity = activity ?: return
        fragmentManager = activity.supportFragmentManager
        val dragView: DragSelectView? = view.findViewById(R.id.xf)
        dragSelectView = dragView
        dragView?.setOnDragSelectListener { start, end, isSelected -> onDragSelectRange(start, end, isSelected) }
        viewType = PrefUtils.getInt("view_type", 0)
        breadcrumbContainer = view.findViewById(R.id.vc)
        breadcrumbScroll = view.findViewById(R.id.zb)
        dragSelectView?.layoutManager =
            if (viewType == 0) LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
            else GridLayoutManager(activity, spanCount(), RecyclerView.VERTICAL, false)
        listAdapter = FileListAdapter(this)
        val grid = FileGridAdapter(this)
        gridAdapter = grid
        adapter = if (viewType == 0) listAdapter else grid
        if (viewType == 1) {
            dragSelectView?.addItemDecoration(itemDecoration)
            val padding = DimenUtils.dp2px(5f)
            dragSelectView?.setPadding(padding, 0, padding, 0)
        } else {
            dragSelectView?.setPadding(0, 0, 0, 0)
        }
        scrollListener = ListScrollListener(view.findViewById<View>(R.id.mv))
        val recyclerView = dragSelectView
        if (recyclerView != null) {
            recyclerView.adapter = adapter
            dragSelectView?.addOnScrollListener(scrollListener!!)
            RecyclerViewHelper.setup(recyclerView)
        }
        val refreshLayout: SwipeRefreshLayout? = view.findViewById(R.id.xh)
        swipeRefreshLayout = refreshLayout
        refreshLayout?.setColorSchemeColors(ThemeManager.getThemeColor(R.attr.ix))
        swipeRefreshLayout?.setProgressBackgroundColorSchemeColor(ThemeManager.getThemeColor(R.attr.gs))
        swipeRefreshLayout?.setOnRefreshListener { onRefresh() }
        updateBreadcrumbs(currentDir)
        loadData()
        copyMoveHelper = CopyMoveHelper()
        val helper = StoragePermissionHelper(this)
        storageHelper = helper
        helper.setCallback(this)
        fastScroller = FastScroller(view.findViewById<ViewGroup>(R.id.q7), false, true, adapter)
        // The options menu is rebuilt through a coroutine launch unless the view type dialog is
        // currently showing.
        if (!ViewTypeDialog.isShown()) {
            launch {
                activity.invalidateOptionsMenu()
            }
        }
    }

    /**
     * A swipe already shows its own spinner, so it loads without the forced minimum duration.
     */
    private fun onRefresh() {
        loadData(false)
    }

    /**
     * start and end are inclusive adapter positions. Selecting adds items not already present, so
     * there are no duplicates, and deselecting removes them. Example: start 2, end 5 touches
     * positions 2 to 5 and rebinds 4 items with payload 101.
     */
    private fun onDragSelectRange(start: Int, end: Int, isSelected: Boolean) {
        val items = adapter?.data
        if (items != null) {
            var index = 0
            for (item in items) {
                if (start <= index && index <= end) {
                    if (isSelected) {
                        if (!adapter!!.selected.contains(item)) {
                            adapter!!.selected.add(item)
                        }
                    } else {
                        adapter!!.selected.remove(item)
                    }
                }
                index++
            }
        }
        adapter?.notifyItemRangeChanged(start, end - start + 1, 101)
        updateSelectionCount(adapter!!.selected.size)
    }

    /**
     * Created lazily; onTaskFinished and onDestroyView release it.
     */
    fun getFileTaskHelper(): FileTaskHelper {
        if (searchHelper == null) {
            searchHelper = FileTaskHelper(this, this)
        }
        return searchHelper!!
    }

    /**
     * Resumes the copy or move that failed with error -2, now that access to the target is
     * granted, and clears the pending task so it cannot run twice.
     */
    override fun onAccessGranted(uri: Uri) {
        if (pendingAction == 1) {
            val task = copyMoveHelper!!.pendingTask
            if (task != null) {
                copyMoveHelper!!.execute(task.source, task.target)
                copyMoveHelper!!.setPendingTask(null)
            }
        }
    }

    fun startDragSelect(position: Int) {
        dragSelectView!!.setDragSelectActive(true, position)
    }

    /**
     * Posted to the main dispatcher so the toast can be shown from whatever thread the callback
     * arrives on.
     */
    override fun onPermissionDenied() {
        GlobalScope.launch(Dispatchers.Main) {
            ToastUtils2.show(R.string.f1)
        }
    }

    fun handleFile(file: BaseFile) {
        val activity = activity
        if (activity is FileExploreActivity) {
            activity.handleFile(file)
        }
    }

    /**
     * The copy/move listener is installed before the dialog opens. On success, scrollTarget is
     * stored so the following reload scrolls to the new file. Error -2 asks for storage access on
     * the target path and parks the task for onAccessGranted; any other error code only shows a
     * toast.
     */
    fun showNameDialog(isMove: Boolean) {
        copyMoveHelper?.setListener(object : CopyMoveListener {
            override fun onSuccess(origin: BaseFile?, target: BaseFile) {
                scrollTarget = target
                onFileChanged(origin, target)
                ToastUtils2.show(if (isMove) R.string.ho else R.string.i4)
            }

            override fun onFailure(origin: BaseFile?, target: BaseFile, errorCode: Int) {
                if (errorCode == -2) {
                    storageHelper!!.requestAccess(target.absolutePath)
                    pendingAction = 1
                    copyMoveHelper!!.setPendingTask(CopyMoveHelper.PendingTask(origin, target))
                } else {
                    ToastUtils2.show(R.string.f1)
                }
            }
        })
        copyMoveHelper!!.setMove(isMove)
        val activity = activity ?: return
        val inflaterView = LayoutInflater.from(activity).inflate(R.layout.hd, null, false)
        val editText = inflaterView.findViewById<EditText>(R.id.y0)
        val hintView = inflaterView.findViewById<TextView>(R.id.le)
        val dialog = CustomDialog(activity).setTitleRes(if (isMove) R.string.f2 else R.string.f3)
            .setCustomView(inflaterView)
            .setButtonTexts(DialogUtils.getStringRes(R.string.f0), DialogUtils.getStringRes(R.string.d1))
            .setOnButtonClickListener(object : CustomDialog.OnButtonClickListener {
                // The dialog stays open when validateName rejects the name. The decoded current
                // path gets a trailing "/" unless it already ends in "/" or ":"; for example
                // "/mnt/usb" becomes "/mnt/usb/". The path is normalized, and the typed name is
                // set on the target before execute.
                override fun onPositiveClick(dialog: BaseDialog) {
                    val root = getCurrentDir()!!.absolutePath
                    val targetName = editText.text.toString()
                    if (!validateName(targetName, hintView, root!!)) return
                    dialog.dismiss()
                    var targetPath = Uri.decode(root)
                    if (!targetPath.endsWith("/") && !targetPath.endsWith(":")) {
                        targetPath += "/"
                    }
                    val target = PathFile(PathUtils.normalize(targetPath))
                    target.setName(targetName)
                    copyMoveHelper!!.execute(null, target)
                }
            })
        // The keyboard is hidden on any dismiss, and shown 200 ms after the dialog is displayed
        // and the field has requested focus.
        dialog.setOnDismissListener { hideKeyboard(editText, it) }
        DialogUtils.show(dialog)
        editText.requestFocus()
        editText.postDelayed({ showKeyboard(editText) }, 200L)
        val okButton = dialog.getPositiveButton()
        editText.setOnEditorActionListener { v, actionId, event -> onEditorAction(okButton, v, actionId, event) }
        // The confirm button starts disabled and is enabled only while the text is non-empty; any
        // edit hides the hint view that validation may have shown.
        okButton?.isEnabled = false
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                okButton?.isEnabled = !s.isNullOrEmpty()
                hintView.visibility = View.GONE
            }
        })
    }

    fun isPickMode(): Boolean {
        val activity = activity
        return activity is FileExploreActivity && activity.isPickMode()
    }

    /**
     * Only a helper that is active and not yet finished is resumed, so a completed task is not
     * restarted when the fragment returns.
     */
    override fun onResume() {
        super.onResume()
        val helper = searchHelper
        if (helper != null && helper.isActive() && !helper.isFinished()) {
            helper.resume()
        }
    }

    /**
     * A change of view type is broadcast as a ViewTypeChangedEvent rather than applied here.
     */
    private fun showViewTypeDialog() {
        val activity = activity ?: return
        ViewTypeDialog(activity, object : ViewTypeDialog.Listener {
            override fun onViewTypeChanged() {
                EventBus.getDefault().post(ViewTypeChangedEvent())
            }
        })
    }

    /**
     * Mirrors onCreateView: unregisters from EventBus and from the host's listeners, then removes
     * the scroll listener and releases the fast scroller and task helper.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
        val activity = activity
        if (activity is FileExploreActivity) {
            activity.unregisterListener(this)
        }
        val recyclerView = dragSelectView
        if (recyclerView != null) {
            recyclerView.removeOnScrollListener(scrollListener!!)
        }
        fastScroller?.release()
        searchHelper?.release()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Paired with the unregister calls in onDestroyView.
        EventBus.getDefault().register(this)
        val activity = activity
        if (activity is FileExploreActivity) {
            activity.registerListener(this)
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun getTitle(): String = getString(R.string.vb)

    override fun getLayoutId(): Int = R.layout.ct

    /**
     * The whole adapter is redrawn because every row's selection state may change.
     */
    fun exitSelection() {
        selectionMode = false
        val selection = adapter?.selected
        selection?.clear()
        adapter?.notifyDataSetChanged()
        val activity = activity
        if (activity is FileExploreActivity) {
            activity.onSelectionFinished()
        }
    }

    /**
     * The handle is cleared so later calls, such as onFileChanged, see that no action mode is
     * open.
     */
    fun finishActionMode() {
        actionModeHandle?.finish()
        if (actionModeHandle != null) {
            actionModeHandle = null
        }
    }

    fun enterSelectionMode() {
        startSelection(null)
    }

    /**
     * An optional first item is selected before the redraw, so it appears checked as soon as
     * selection mode shows. The SelectionBar is started after the host is notified, and the count
     * shown includes that first item.
     */
    fun startSelection(item: FileItem?) {
        selectionMode = true
        if (item != null) {
            val selected = adapter?.selected
            selected!!.add(item)
        }
        adapter?.notifyDataSetChanged()
        val activity = activity
        if (activity is FileExploreActivity) {
            activity.onSelectionStarted()
        }
        showSelectionBar()
        val selected = adapter?.selected
        updateSelectionCount(selected!!.size, false)
    }

    fun sendSelectedFiles() {
        val activity = activity
        if (activity is FileExploreActivity) {
            activity.onFilesSelected(getSelectedFiles())
        }
    }

    /**
     * A null hasFolder calls the bar's update without an argument; any other value is passed on.
     */
    fun updateSelectionCount(count: Int, hasFolder: Boolean? = null) {
        actionModeHandle?.setTitle(getString(R.string.n, count))
        if (hasFolder == null) {
            selectionBar?.update()
        } else {
            selectionBar?.update(hasFolder)
        }
    }

    /**
     * Only an AppCompatActivity host gets a bar. Swipe refresh is disabled while selection runs.
     * onFinish clears the selection, drops the bar and handle, and re-enables refresh, so the next
     * startSelection builds a fresh bar.
     */
    fun showSelectionBar() {
        val activity = activity
        if (activity is AppCompatActivity) {
            val bar = SelectionBar(activity, object : SelectionCallback {
                override fun isIntervalSelectable(): Boolean = canSelectInterval()

                override fun onSelectAll() {
                    selectAll()
                }

                override fun onSelectInterval() {
                    selectInterval()
                }

                override fun onStart() {
                    swipeRefreshLayout?.isEnabled = false
                }

                override fun onFinish() {
                    exitSelection()
                    actionModeHandle = null
                    selectionBar = null
                    swipeRefreshLayout?.isEnabled = true
                }
            })
            selectionBar = bar
            actionModeHandle = bar.start()
        }
    }

    // Selects every item between the first and the last selected position.
    private fun selectInterval() {
        // Example: selected positions 2 and 6 add the items at 3, 4 and 5; positions already
        // selected are skipped, so none are added twice. Every row is then rebound with payload
        // 101.
        val adapter = this.adapter ?: return
        if (adapter.data == null) return
        val list = adapter.data
        val selected = this.adapter?.selected
        val indexes = selected?.map { list.indexOf(it) }?.sorted()
        if (indexes.isNullOrEmpty()) return
        val first = indexes.first()
        val last = indexes.last()
        list.forEachIndexed { index, item ->
            if (index >= first && index <= last && !indexes.contains(index)) {
                selected!!.add(item)
            }
        }
        adapter.notifyItemRangeChanged(0, adapter.itemCount, 101)
        updateSelectionCount(selected!!.size, false)
    }

    /**
     * Runs in a coroutine: directories go to the host's openDirectory, and anything else goes to
     * handleFile.
     */
    fun openItem(data: FileItem): Job = launch {
        val file = PathFile(data.path)
        if (data.isDirectory) {
            openDirectory(file)
        } else {
            handleFile(file)
        }
    }

    // True when the selected positions leave a gap that an interval selection could fill.
    private fun canSelectInterval(): Boolean {
        // Selected items missing from the list (index -1) are ignored. Example: positions [1, 2,
        // 3] give false, [1, 3] give true, and fewer than two positions give false.
        val adapter = this.adapter ?: return false
        val list = adapter.data ?: return false
        val selected = this.adapter?.selected ?: return false
        val indexes = selected.map { list.indexOf(it) }.sorted()
        val sortedIndexes = indexes.filter { it >= 0 }
        if (sortedIndexes.size < 2) return false
        for (i in 1 until sortedIndexes.size) {
            if (sortedIndexes[i] != sortedIndexes[i - 1] + 1) {
                return true
            }
        }
        return false
    }

    fun isSelectionMode(): Boolean = selectionMode

    /**
     * Reads the int extra "code" from the host's intent; 0 when the host is not a
     * FileExploreActivity or the extra is absent.
     */
    fun getLaunchCode(): Int {
        return if (activity is FileExploreActivity) {
            activity?.intent?.getIntExtra("code", 0) ?: 0
        } else {
            0
        }
    }

    fun needsReload(): Boolean = shouldReload

    private fun isLandscape(): Boolean = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    private fun updateSpanCount(landscape: Boolean) {
        val layoutManager = dragSelectView!!.layoutManager as? GridLayoutManager ?: return
        layoutManager.setSpanCount(spanCount(landscape))
    }

    /**
     * An empty back stack counts as top. Otherwise the top entry's name is used as a fragment tag,
     * and the result is true only when that fragment is a UsbExploreFragment showing the same
     * directory path.
     */
    private fun isCurrentTopFragment(): Boolean {
        val activity = activity!!
        val manager = activity.supportFragmentManager
        val stackCount = manager.backStackEntryCount
        if (stackCount == 0) return true
        val entry = manager.getBackStackEntryAt(stackCount - 1)
        val fragment = manager.findFragmentByTag(entry.name)
        return if (fragment is UsbExploreFragment) {
            fragment.currentDir!!.absolutePath == currentDir!!.absolutePath
        } else {
            false
        }
    }

    fun getCurrentDir(): BaseFile? = currentDir

    /**
     * Stored values of -1 mean unset and fall back to sort index 1 and order 4; the result is
     * [index, order].
     */
    private fun defaultSort(): IntArray {
        val sortIndex = SortUtils.getSortIndex()
        val index = if (sortIndex == -1) 1 else sortIndex
        val sortOrder = SortUtils.getSortOrder()
        return intArrayOf(index, if (sortOrder == -1) 4 else sortOrder)
    }

    /**
     * The dialog reads the index and order stored for the current directory under type 18, falling
     * back to defaultSort when nothing is stored.
     */
    fun showSortDialog() {
        val activity = activity ?: return
        SortDialog(activity, object : SortDialog.Callback {
            override fun getOrder(): Int {
                val setting = SortSettingStore.getInstance().getSortSetting(getCurrentDir()?.absolutePath, 18)
                return if (setting == null) defaultSort()[1] else setting.second!!
            }

            // The event is logged before the alive check. When applyToAllFolders is true, the
            // setting is saved with a null path, otherwise under the current directory; the write
            // runs on IO and the reload follows on the main dispatcher.
            override fun onSortChanged(index: Int, order: Int, applyToAllFolders: Boolean) {
                Analytics.logEvent("Sortby", SortUtils.getSortEventName(index, "OTG"))
                if (!isAlive()) return
                GlobalScope.launch(Dispatchers.Main) {
                    withContext(Dispatchers.IO) {
                        SortSettingStore.getInstance().saveSortSetting(
                            if (applyToAllFolders) null else getCurrentDir()?.absolutePath, 18, index, order)
                    }
                    loadData()
                }
            }

            override fun isApplyToAll(): Boolean {
                return PrefUtils.getBoolean("apply_to_all_folder_check_usb", true)
            }

            override fun getIndex(): Int {
                val setting = SortSettingStore.getInstance().getSortSetting(getCurrentDir()?.absolutePath, 18)
                return if (setting == null) defaultSort()[0] else setting.first!!
            }
        })
    }

    /**
     * Shows the spinner, lists the directory on IO, and then updates the adapter on the calling
     * scope.
     */
    private fun loadData(force: Boolean = false): Job = launch {
        swipeRefreshLayout?.isRefreshing = true
        val startTime = if (force) System.currentTimeMillis() else null
        val items = async(Dispatchers.IO) { loadFiles(currentDir) }.await()
        // A manual refresh keeps the indicator visible for at least half a second.
        if (force && startTime != null) {
            val elapsed = System.currentTimeMillis() - startTime
            if (elapsed < 500L) {
                delay(501 - elapsed)
            }
        }
        swipeRefreshLayout?.isRefreshing = false
        adapter?.setData(items)
        adapter?.notifyDataSetChanged()
        // scrollTarget is cleared only once its item is found; if the new file is not listed yet,
        // the next load tries again.
        if (scrollTarget != null) {
            val list = adapter!!.data
            if (list != null) {
                for (item in list) {
                    if (item.path == scrollTarget!!.absolutePath) {
                        // Posted so the scroll runs after the RecyclerView has taken in the new
                        // data.
                        dragSelectView!!.post {
                            dragSelectView!!.scrollToPosition(list.indexOf(item))
                            onItemLocated(list.indexOf(item))
                        }
                        scrollTarget = null
                        break
                    }
                }
            }
        }
    }

    /**
     * A null directory or a null listing yields an empty list; hidden entries are dropped unless
     * the show-hidden setting is on.
     */
    private suspend fun loadFiles(dir: BaseFile?): List<FileItem> = coroutineScope {
        val showHidden = AppSettings.isShowHidden()
        dir?.listFiles().orEmpty()
            .filter { showHidden || !it.isHidden }
            .map { FileItem(it) }
    }

    private fun onItemLocated(position: Int) {}

    /**
     * The reload is posted through the application to the main thread, so event handlers need not
     * run there themselves.
     */
    private fun reloadOnMainThread() {
        MyApplication.instance().postOnMain { loadData() }
    }

    /**
     * Only sets a flag; the reload itself is left to whoever reads needsReload.
     */
    @Subscribe
    fun setShouldReload(event: FileListRefreshEvent) {
        shouldReload = true
    }

    @Subscribe
    fun doReLoad(event: RefreshEvent) {
        loadData()
    }

    /**
     * Rename just reloads. Copy, move, delete, compress and batch rename first close the action
     * mode, whose selection may no longer exist, then reload. A plain refresh reloads only when
     * its path equals the current directory's path.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveRefreshEvent(bus: RefreshEvent) {
        when (bus.action) {
            RefreshEvent.EventAction.RENAME -> reloadOnMainThread()
            RefreshEvent.EventAction.COPY, RefreshEvent.EventAction.MOVE, RefreshEvent.EventAction.DELETE,
            RefreshEvent.EventAction.COMPRESS, RefreshEvent.EventAction.BATCH_RENAME -> {
                finishActionMode()
                reloadOnMainThread()
            }
            RefreshEvent.EventAction.REFRESH -> {
                val newPath = bus.path
                if (newPath != null && newPath == currentDir?.absolutePath) {
                    reloadOnMainThread()
                }
            }
            else -> Unit
        }
    }

    @Subscribe
    fun onCopyOrMoveFinished(bus: RefreshEvent) {
        currentDir?.let { bus.path == it.absolutePath }
    }

    private suspend fun loadDataSource(): List<MediaItem> {
        return loadFromPath(getCurrentDir())
    }

    /**
     * Hidden means a name starting with ".", skipped unless show-hidden is on. Directories get
     * size 0 and an extra -1 argument. A rule stored for this folder under type 18 wins over
     * getSortSettings. Directories are always placed before files. Example: settings [3, 4] sort
     * folders with (1, 5) and files with (3, 4); settings [3, 5] sort folders with (1, 4).
     */
    private suspend fun loadFromPath(fileInfo: FileItem?): ArrayList<MediaItem> {
        val list = ArrayList<MediaItem>()
        fileInfo ?: return list
        val showHidden = AppSettings.isShowHidden()
        val files = fileInfo.listFiles()
        files?.let { it ->
            val listDir = ArrayList<MediaItem>()
            val listFile = ArrayList<MediaItem>()
            for (file in it) {
                if (!showHidden && file.name.startsWith(".")){
                    continue
                }
                if (!file.isDirectory) {
                    listFile.add(
                        MediaItem(
                            file.length(),
                            file.lastModified(),
                            file.absolutePath2,
                            file.name,
                            false
                        )
                    )
                    continue
                }
                listDir.add(
                    MediaItem(
                        0,
                        file.lastModified(),
                        file.absolutePath2,
                        file.name,
                        true,
                        -1
                    )
                )
            }
            withContext(Dispatchers.Default) {
                val fileSort = SortRuleStore.getInstance()
                    .queryRule(fileInfo.absolutePath2, 18)
                val sortSettings = fileSort?.let {
                    intArrayOf(it.first, it.second)
                } ?: getSortSettings()
                // Folders are not sorted by sort type 3; they use sort type 1 with order 5 or 4 instead
                if (sortSettings[0] == 3) {
                    SortHelper.sortDocFiles(
                        1,
                        if (sortSettings[1] == 4) 5
                        else 4, listDir
                    )
                } else {
                    SortHelper.sortDocFiles(
                        sortSettings[0],
                        sortSettings[1], listDir
                    )
                }
                list.addAll(listDir)
                SortHelper.sortDocFiles(sortSettings[0], sortSettings[1], listFile)
                list.addAll(listFile)
            }
        }
        return list
    }

    /**
     * Counts a folder's children on IO; dot-names count only when show-hidden is on. The count is
     * stored on the item before the row is refreshed.
     */
    private suspend fun getSubCount(mediaFileInfo: MediaItem) {
        var count = 0
        val filePath = mediaFileInfo.path
        withContext(Dispatchers.IO) {
            UriDocumentFile(filePath).listFiles()?.let {
                it.forEach { file ->
                    if(!file.name.startsWith(".") || AppSettings.isShowHidden()){
                        count++
                    }
                }
            }
        }

        mediaFileInfo.count =count
        // Partial refresh of the item with payload 102
        mAdapter?.notifyItemChanged(mAdapter?.items?.indexOf(mediaFileInfo) ?: 0, 102)
    }

    /**
     * The apply-to-all choice is remembered for the next dialog. Applying to all deletes every
     * stored type-18 folder rule and sets the global defaults; otherwise only a rule for the
     * current folder is saved. Then the list reloads, and a FileListRefreshEvent marks listening
     * fragments for reload.
     */
    private suspend fun confirmSort(applyAll: Boolean, sortType: Int, sortByType: Int) {
        PrefStore.putBoolean("apply_to_all_folder_check_usb", applyAll)
        if (applyAll) {
            withContext(Dispatchers.IO){
                resetSort(sortType, sortByType)
            }
        } else {
            withContext(Dispatchers.IO){
                saveSort(sortType, sortByType)
            }
        }
        loadData()
        EventBus.getDefault().post(FileListRefreshEvent())
    }

    private fun resetSort(sortType: Int, sortByType: Int) {
        SortRuleStore.getInstance().deleteByMediaType(18)
        SortHelper.setFileSort(sortType)
        SortHelper.setFileSubSort(sortByType)
    }

    private fun saveSort(sortType: Int, sortByType: Int) {
        SortRuleStore.getInstance()
            .saveRule(getCurrentDir()?.absolutePath2, 18, sortType, sortByType)
    }

    fun onDenied() {
        ToastUtils2.show(R.string.p1)
    }

    /**
     * Same behaviour as the watcher inside showNameDialog: the button is enabled only for
     * non-empty text, and any edit hides the error view.
     */
    class EnableOnTextChangedWatcher(
        private val mRenameButton: TextView?,
        private val textError: TextView
    ) : TextWatcher {
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun afterTextChanged(s: Editable) {
            mRenameButton?.isEnabled = !TextUtils.isEmpty(s)
            textError.visibility = View.GONE
        }
    }

    /**
     * Waits 500 ms before looking up the view, then passes it to
     * LayoutChoiceDialog.setCurrentPopup; nothing happens if the view is not found.
     */
    suspend fun delayedView(activity: FragmentActivity) {
        delay(500)
        activity.findViewById<View>(R.id.a6w)?.let {
            LayoutChoiceDialog.setCurrentPopup(activity, it)
        }
    }
}
