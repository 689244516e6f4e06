/*
 * Shows the contents of one folder on a local-network server and lets the user sort the list,
 * switch between list and grid, create files or folders, and select items for file actions.
 * onCreate reads the "path" argument. onViewCreated turns that path into a server and a sub path,
 * builds the breadcrumb bar and starts loadData, which lists on the IO dispatcher, sorts on
 * Default and fills the active adapter. A list adapter and a grid adapter are both kept, and
 * applyViewType swaps between them while carrying over items and selection. EventBus events from
 * other screens trigger reloads or view switches, so registration spans onCreate to onDestroy.
 */
package lan

import adapter.FileListAdapter
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.core.text.TextUtilsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fragment.BaseFileFragment
import base.FabScrollListener
import base.FileOperationHost
import callback.FileActionCallback
import com.blankj.utilcode.util.FileUtils
import analytics2.Analytics
import common.DisplayDefaults
import lan.LanConnection
import lan.LanRegistry
import database.SortConfigStore
import databinding.FragmentLanExploreBinding
import decoration.GridSpacingDecoration
import dialog.InputDialog
import event.RefreshEvent
import event.ReloadEvent
import event.FileHiddenEvent
import event.LanRefreshEvent
import event.SwitchTypeEvent
import filemanger.manager.iostudio.manager.FileExploreActivity
import filemanger.manager.iostudio.manager.MainActivity
import filemanger.manager.iostudio.manager.MyApplication
import filemanger.manager.iostudio.manager.func.cloud.CloudExploreActivity
import files.fileexplorer.filemanager.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lanadapter.LanGridAdapter
import lanadapter.LanListAdapter
import smb.SmbDenyException as LanAccessException
import smb.SmbConnectException as LanDisconnectedException
import filesystem.FileException as LanException
import filesystem.FileNode as LanFile
import filesystem.FileSystem as LanServer
import app.model.FileItem
import model.LanFileItem
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import select.SelectionCallback
import select.SelectionController
import format2.ToastUtils2
import util.DialogUtils
import app.util.DimenUtils
import util.FileSortUtils
import util.HiddenFileSettings
import app.util.CommonUtils
import app.util.PrefStore as Prefs
import app.util.ThemeManager
import app.dialog.SizedDialog as BaseDialog
import widget.EmptyStateHelper
import widget.FastScrollHelper
import widget.ItemActionHelper
import widget.SortDialog
import widget.ViewTypeDialog

class LanExploreFragment : BaseFileFragment(), FileOperationHost, FileActionCallback, ItemActionHelper.Callback {

    /**
     * Full path from the "path" argument. getCurrentPath falls back to "/" when it is null, and it
     * also keys the per-folder sort settings.
     */
    private var currentPath: String? = null
    /**
     * Path inside the server, taken from the second part of the parsed path, where "/" means the
     * server root. loadData and createFolder pass it with !!, so resolveStorageRoot must run
     * before them.
     */
    private var subPath: String? = null
    /**
     * Set only in resolveStorageRoot and never cleared. It hides the create actions and changes
     * the folder sort fallback in loadData.
     */
    private var atRoot = false
    /**
     * Server found through LanRegistry. It stays null when the path can't be parsed or the
     * registry entry isn't a LanConnection, and then loads give an empty list and creation reports
     * failure.
     */
    private var storageRoot: LanServer? = null
    /**
     * 0 selects the list adapter and a linear layout, and any other value selects the grid adapter
     * and a grid layout. Only 1 gets the grid spacing and padding in applyDragSelectSettings.
     */
    private var viewType = 0
    private var initialViewType = 0
    private var edgeScroller: FabScrollListener? = null
    private var scrollHelper: EmptyStateHelper? = null
    private var actionMode: ActionMode? = null
    private var highlightName: String? = null
    /**
     * Whichever of listAdapter and gridAdapter is attached right now. All item and selection calls
     * go through this field, so it must be reassigned whenever the view type changes.
     */
    private var adapter: FileListAdapter<LanFile>? = null
    private var listAdapter: LanListAdapter? = null
    private var gridAdapter: LanGridAdapter? = null
    private var viewToggleItem: MenuItem? = null
    private var binding: FragmentLanExploreBinding? = null
    /**
     * Non-null only from startSelectionMode until the action mode's destroy callback clears it.
     */
    private var selectionMode: SelectionController? = null
    /**
     * Lazy so that the same decoration instance can be removed before it is added again, which
     * keeps spacing from stacking up on repeated view switches.
     */
    private val dragSelectConfig: GridSpacingDecoration by lazy { createDragSelectConfig() }

    /**
     * Opens MainActivity. The clicked view isn't used, and nothing happens once the fragment is
     * detached.
     */
    private fun openHome(fragment: LanExploreFragment, view: View) {
        fragment.activity?.let { activity ->
            activity.startActivity(Intent(activity, MainActivity::class.java))
        }
    }

    fun isDragSelectEnabled(): Boolean {
        return false
    }

    override fun onItemReplaced(oldItem: FileItem?, newItem: FileItem?) {
    }

    override fun isSearching(): Boolean {
        return false
    }

    /**
     * Returns an item only when exactly one is selected, wrapped in LanFileItem. Zero or several
     * selected items give null.
     */
    override fun getSelectedItem(): FileItem? {
        if (adapter?.getSelected()?.size == 1) {
            val item = adapter?.getSelected()!![0]
            return LanFileItem(item)
        }
        return null
    }

    override fun getSelectedItems(): List<FileItem>? {
        // Null only when there is no adapter. An empty selection gives an empty list, and each
        // entry is wrapped in LanFileItem.
        val items = adapter?.getSelected() ?: return null
        return items.map { LanFileItem(it!!) }.toMutableList()
    }

    override fun onPasswordResult(path: String?) = Unit

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Several LAN fragments can be stacked. Only the instance whose path matches the top
        // back-stack fragment handles menu clicks, and the others return false without calling
        // super.
        if (!isTopOfBackStack()) return false
        when (item.itemId) {
            R.id.action_create_file -> showCreateDialog(true)
            R.id.action_create_folder -> showCreateDialog(false)
            R.id.action_refresh -> refresh()
            R.id.action_select -> onSelectClick2()
            R.id.action_show_hideen_file -> {
                // The checked state is flipped and saved first. Then FileHiddenEvent is posted,
                // which onFileHiddenChange below (and any other subscriber) answers with a reload.
                item.isChecked = !item.isChecked
                HiddenFileSettings.setShowHidden(item.isChecked)
                EventBus.getDefault().post(FileHiddenEvent())
            }
            R.id.action_sort -> showSortDialog()
            R.id.action_view_type -> {
                ViewTypeDialog.markHintShown()
                showViewOptionsDialog()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun enterSelectionMode() {
        // Order: the adapter enters select mode, then the action mode starts, then the activity
        // action bar is reset, and last the title shows the current count.
        adapter?.enterSelectMode(null)
        startSelectionMode()
        resetFileExplorer()
        updateSelectionCount(adapter?.getSelected()?.size ?: 0, false)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Inflates only into an empty menu, so repeated prepare calls don't add the items twice.
        if (menu.size() == 0) {
            activity?.menuInflater?.inflate(R.menu.menu_lan_explore, menu)
        }
        menu.findItem(R.id.action_search)?.isVisible = false
        // Creating files or folders is hidden at the server root.
        menu.findItem(R.id.action_create_folder)?.isVisible = !atRoot
        menu.findItem(R.id.action_create_file)?.isVisible = !atRoot
        viewToggleItem = menu.findItem(R.id.action_view_type)
        viewToggleItem?.isVisible = true
        // The icon follows viewType: 0 shows the list icon, any other value the grid icon.
        viewToggleItem?.setIcon(if (viewType == 0) R.drawable.ic_view_type_list else R.drawable.ic_view_type_grid)
        val hiddenItem = menu.findItem(R.id.action_show_hideen_file)
        hiddenItem?.isVisible = true
        hiddenItem?.isChecked = HiddenFileSettings.isShowHidden()
    }

    fun finishActionMode() {
        actionMode?.finish()
        actionMode = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration happens before a view exists and lasts until after onDestroyView clears
        // binding. Handlers that touch the view must allow for a null binding, as onSwitchType
        // does.
        EventBus.getDefault().register(this)
        val activity = this.activity
        if (activity is FileExploreActivity) {
            activity.registerFragment(this)
        }
        currentPath = arguments?.getString("path")
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        val activity = this.activity
        if (activity is FileExploreActivity) {
            activity.unregisterFragment(this)
        }
    }

    val requestCode: Int
        get() {
            val activity = this.activity
            // Read from the host activity's "code" intent extra. It is 0 when the host isn't a
            // FileExploreActivity or the extra is missing.
            return if (activity is FileExploreActivity) activity.intent.getIntExtra("code", 0) else 0
        }

    fun isPickMode(): Boolean {
        // In pick mode loadData drops plain files so only folders are listed, and the title
        // changes.
        return requestCode == 6
    }

    fun isCloudExploreOpen(): Boolean {
        val activity = this.activity
        return activity is CloudExploreActivity && activity.isInSelection()
    }

    override fun onBackPressed(): Boolean {
        // Back is consumed only to leave selection mode. Otherwise it is left to the caller.
        if (adapter?.isSelectMode() == true) {
            finishActionMode()
            return true
        }
        return false
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_lan_explore
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflates the binding and then calls the base class's one-argument onViewCreated directly
        // before returning the root. Anything in that setup that needs binding works because it
        // was assigned just above.
        binding = FragmentLanExploreBinding.inflate(inflater, container, false)
        onViewCreated(requireBinding().root)
        return requireBinding().root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun getTitle(): String {
        return if (isPickMode()) getString(R.string.item_title_pick_file) else getString(R.string.local_network_name)
    }

    override fun onViewCreated(view: View) {
        requireBinding().recyclerView.setOnDragSelectListener { start, end, isSelected ->
            applyDragSelection(start, end, isSelected)
        }

        // viewType must be read before the layout manager and adapter are chosen just below.
        initialViewType = Prefs.getInt("view_type_lan", 0)
        viewType = initialViewType
        requireBinding().recyclerView.layoutManager = createLayoutManager()
        listAdapter = LanListAdapter(this)
        gridAdapter = LanGridAdapter(this)
        // Both adapters are created once, and the one matching viewType is attached.
        adapter = if (viewType == 0) listAdapter else gridAdapter
        applyDragSelectSettings()
        requireBinding().recyclerView.adapter = adapter
        FastScrollHelper.attach(requireBinding().recyclerView)

        val edgeScroller = FabScrollListener(requireBinding().scrollTopButton)
        requireBinding().recyclerView.addOnScrollListener(edgeScroller)
        this.edgeScroller = edgeScroller

        requireBinding().swipeRefresh.setColorSchemeColors(ThemeManager.getThemeColor(R.attr.fd_theme_color))
        requireBinding().swipeRefresh.setProgressBackgroundColorSchemeColor(ThemeManager.getThemeColor(R.attr.fd_window_bg_color))
        requireBinding().swipeRefresh.setOnRefreshListener { refreshFromSwipe() }

        // Must come before rebuildBreadcrumbs and loadData, which both read storageRoot and
        // subPath.
        resolveStorageRoot()
        rebuildBreadcrumbs()

        // Created before loadData so the access-error path there has a helper to show its message
        // on.
        scrollHelper = EmptyStateHelper(requireBinding().emptyLayout, false, false, adapter)
        loadData()

        if (!ViewTypeDialog.isHintShown()) {
            // Waits 500 ms so the toolbar's view-type item has a view to anchor the hint. The hint
            // is skipped if the activity is gone or that view isn't found.
            launch {
                delay(500L)
                val act = activity ?: return@launch
                val anchor = act.findViewById<View>(R.id.action_view_type)
                if (anchor != null) ViewTypeDialog.showHint(act, anchor)
            }
        }
    }

    private fun loadData(forceRefresh: Boolean = false): Job {
        return launch {
            binding?.swipeRefresh?.isRefreshing = true
            // Only a forced refresh records a start time, which is used below to keep the spinner
            // up for a minimum time.
            val startTime = if (forceRefresh) System.currentTimeMillis() else null
            val raw = ArrayList<LanFile>()

            withContext(Dispatchers.IO) {
                // A null listing or a LanException leaves raw empty, so the adapter is then
                // cleared.
                try {
                    val localRoot = storageRoot ?: return@withContext
                    val items = localRoot.listFiles2(getSubPath()!!) ?: return@withContext
                    raw.addAll(items)
                } catch (e: LanException) {
                    e.printStackTrace()
                    // These coroutines are children of the withContext block, so the block returns
                    // only after they finish. On a disconnect, loadData therefore waits through
                    // the 1.5 s toast delay and the activity finish.
                    if (e is LanAccessException) {
                        launch(Dispatchers.Main) {
                            scrollHelper?.showError(MyApplication.getInstance().getStringById(R.string.error_lan_access))
                        }
                    } else if (e is LanDisconnectedException) {
                        launch(Dispatchers.Main) {
                            ToastUtils2.show(R.string.tip_lan_disconnected)
                            delay(1500L)
                            activity?.finish()
                        }
                    }
                }
            }

            val sorted = ArrayList<LanFile>()
            withContext(Dispatchers.Default) {
                val files = ArrayList<LanFile>()
                val folders = ArrayList<LanFile>()
                // Folders and files are split so that folders always come first. In pick mode
                // files are skipped entirely.
                for (item in raw) {
                    if (item.isDirectory()) {
                        folders.add(item)
                        continue
                    }
                    if (isPickMode()) continue
                    files.add(item)
                }

                // A per-folder setting for the current path wins. Otherwise the global LAN sort
                // settings are used.
                val pair = SortConfigStore.getInstance().querySortConfig(getCurrentPath(), 17)
                val orderSettings = if (pair == null) readSortSettings() else intArrayOf(pair.first, pair.second)

                // Folders use a fallback order for sort mode 3, and for mode 2 at the server root
                if (orderSettings[0] != 3 && (!atRoot || orderSettings[0] != 2)) {
                    FileSortUtils.sortFiles(orderSettings[0], orderSettings[1], folders)
                } else {
                    // Sorts by mode 1 and swaps the order values 4 and 5: settings (3, 4) give (1,
                    // 5), and any other order gives (1, 4).
                    FileSortUtils.sortFiles(1, if (orderSettings[1] == 4) 5 else 4, folders)
                }

                sorted.addAll(folders)
                // Files always use the chosen settings, with no fallback.
                FileSortUtils.sortFiles(orderSettings[0], orderSettings[1], files)
                sorted.addAll(files)
            }

            if (forceRefresh && startTime != null) {
                val elapsed = System.currentTimeMillis() - startTime
                // Keeps a forced refresh's spinner visible for about half a second. For example, a
                // load finishing after 120 ms waits another 381 ms.
                if (elapsed < 500L) {
                    delay(501 - elapsed)
                }
            }

            binding?.swipeRefresh?.isRefreshing = false
            var result: List<LanFile> = sorted
            val currentItems = adapter?.getItems()
            // When the adapter already holds a list, that list is cleared and refilled in place,
            // and result then points to it, so the highlight search below scans what is displayed.
            if (currentItems == null) {
                adapter?.setItems(result)
            } else {
                currentItems.clear()
                currentItems.addAll(result)
                result = currentItems
            }
            adapter?.notifyDataSetChanged()

            val highlight = highlightName
            // Set by createFolder. The first name match is scrolled to after a post so the new
            // items are laid out first. The name is cleared only when it is found, so a missing
            // name stays for a later load.
            if (highlight != null) {
                for ((index, item) in result.withIndex()) {
                    if (item.getName() == highlight) {
                        binding?.recyclerView?.post { scrollToIndex(this@LanExploreFragment, index) }
                        highlightName = null
                        break
                    }
                }
            }
        }
    }

    private fun resolveStorageRoot() {
        // When parsePath returns null nothing is set, and subPath, atRoot and storageRoot keep
        // their values.
        val rootPath = LanConnection.parsePath(getCurrentPath()) ?: return
        val rootName = rootPath.first
        subPath = rootPath.second
        if (subPath == "/") atRoot = true
        val connection = LanRegistry.find(rootName)
        storageRoot = if (connection is LanConnection) connection.getServer() else null
    }

    private fun refreshFromSwipe() {
        // A swipe uses a non-forced load, so there is no minimum spinner time and no analytics
        // event, unlike refresh.
        loadData(false)
    }

    private fun rebuildBreadcrumbs() {
        requireBinding().pathContainer.removeAllViews()
        val rootSegment = storageRoot?.getName() ?: ""
        // For server "nas" and sub path "/docs", this gives "/nas/docs". An empty server name with
        // no sub path gives "//", which is passed on as "/".
        val pathValue = "/" + rootSegment + (subPath ?: "/")
        val crumbs = buildBreadcrumbs(if (pathValue != "//") pathValue else "/")
        for (crumb in crumbs) {
            requireBinding().pathContainer.addView(
                crumb,
                LinearLayout.LayoutParams(-2, -1)
            )
        }
        // Posted so the scroll runs after the new crumbs are laid out. 66 is View.FOCUS_RIGHT,
        // which brings the deepest crumb into view.
        requireBinding().pathScroller.post(object : Runnable {
            override fun run() {
                requireBinding().pathScroller.removeCallbacks(this)
                requireBinding().pathScroller.fullScroll(66)
            }
        })
    }

    /**
     * Builds a home icon, a network crumb tagged "/", and one crumb per path segment, each tagged
     * with its full path. For "/nas/docs/a" the tags are "/nas", "/nas/docs" and "/nas/docs/a".
     * For "/" only the home icon and the network crumb appear.
     */
    private fun buildBreadcrumbs(path: String): List<View> {
        val views = ArrayList<View>()
        val homeIcon = ImageView(activity)
        homeIcon.scaleType = ImageView.ScaleType.CENTER
        homeIcon.setImageResource(R.drawable.ic_home)

        val outValue = TypedValue()
        activity?.theme?.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        if (outValue.resourceId != 0) {
            homeIcon.setBackgroundResource(outValue.resourceId)
        }

        homeIcon.setOnClickListener { homeView -> openHome(this, homeView) }
        val padding = DimenUtils.dpToPx(context, 15.0f)
        // A layout direction of 1 is right-to-left, so the padding moves to the other side.
        if (TextUtilsCompat.getLayoutDirectionFromLocale(MyApplication.getInstance().getLocale()) == 1) {
            homeIcon.setPadding(0, 0, padding, 0)
        } else {
            homeIcon.setPadding(padding, 0, 0, 0)
        }
        views.add(homeIcon)

        var crumb = createBreadcrumbView(getString(R.string.local_network_name), false)
        if (crumb != null) {
            crumb.tag = "/"
            views.add(crumb)
        }

        val pathWithoutRoot = path.substring(1)
        val segment = if (pathWithoutRoot.startsWith("/")) pathWithoutRoot.substring(1) else pathWithoutRoot
        if (!segment.contains("/") && segment != "") {
            crumb = createBreadcrumbView(segment, false)!!
            crumb.tag = "/$segment"
            views.add(crumb)
        } else {
            // Kotlin's split keeps trailing empty strings: "nas/" gives ["nas", ""]. The
            // empty-part break below stops there, so a server root yields only the "/nas" crumb.
            val parts = Regex("/").split(segment, 0).toTypedArray()
            var index = 0
            while (index < parts.size) {
                if (parts[index] == "") break
                val buffer = StringBuffer()
                buffer.append("/")
                for (inner in 0..index) {
                    buffer.append(parts[inner])
                    if (inner != index) {
                        buffer.append("/")
                    }
                }
                crumb = createBreadcrumbView(parts[index], false)!!
                crumb.tag = buffer.toString()
                views.add(crumb)
                index++
            }
        }

        // The last view is the deepest crumb, or the network crumb at the top level. It is tinted
        // with the theme's path highlight color.
        if (views.size > 0) {
            val lastCrumb = views[views.size - 1].findViewById<TextView>(R.id.text)
            lastCrumb?.setTextColor(ThemeManager.getThemeColor(R.attr.fd_path_highlight_color))
        }
        return views
    }

    private fun createBreadcrumbView(text: String, hideIcon: Boolean): View? {
        // Inflated without a parent, so the layout params come from addView in rebuildBreadcrumbs.
        val view = LayoutInflater.from(activity).inflate(R.layout.item_fd_nav_lan, null, false)
        (view.findViewById<View>(R.id.text) as TextView).text = text
        // 8 is View.GONE and 0 is View.VISIBLE.
        view.findViewById<View>(files.fileexplorer.filemanager.R.id.icon).visibility = if (hideIcon) 8 else 0
        view.setOnClickListener { clickView -> onBreadcrumbClick(this, clickView) }
        return view
    }

    private fun onBreadcrumbClick(fragment: LanExploreFragment, view: View) {
        // Ignored while selection mode is active. Otherwise the number of path levels above the
        // tapped crumb is counted, and that many back-stack entries are popped.
        if (fragment.actionMode != null) return
        val target = view.tag.toString()
        val home = fragment.storageRoot?.getName() ?: fragment.getString(R.string.local_network_name)
        val currentDisplay = "/" + home + fragment.subPath
        // With server "nas" and sub path "/docs/a", the display path is "/nas/docs/a". Tapping
        // "/nas" leaves "docs/a", which has two parts, so 2 entries are popped. Tapping
        // "/nas/docs" leaves "a", so 1 is popped. Tapping the current crumb does nothing.
        if (currentDisplay + "/" != target && currentDisplay != target) {
            var remainder = currentDisplay.substring(target.length)
            if (remainder.startsWith("/")) {
                remainder = remainder.substring(1)
            }
            if (remainder.contains("/")) {
                fragment.popFragments(Regex("/").split(remainder, 0).toTypedArray().size)
            } else {
                fragment.popFragments(1)
            }
        }
    }

    fun startSelectionMode() {
        // Does nothing when an action mode already runs or the host isn't an AppCompatActivity.
        if (actionMode != null) return
        val activity = this.activity
        if (activity is AppCompatActivity) {
            selectionMode = SelectionController(activity, object : SelectionCallback {
                override fun onSelectAll() {
                    adapter?.toggleSelectAll()
                    updateSelectionCount(adapter?.getSelected()?.size ?: 0, false)
                }

                override fun onSelectBetween() {
                    selectBetweenChecked()
                }

                override fun onActionModeCreated() {
                    // Pull-to-refresh is off while the action mode is shown, and it is turned back
                    // on when the mode ends.
                    requireBinding().swipeRefresh.isEnabled = false
                }

                override fun onActionModeDestroyed() {
                    // Ending the action mode by any route clears the adapter's selection, removes
                    // the "common" fragment and drops both references.
                    clearSelectionState()
                    actionMode = null
                    selectionMode = null
                    requireBinding().swipeRefresh.isEnabled = true
                }

                override fun canSelectBetween(): Boolean {
                    return hasContiguousSelection()
                }
            })
            actionMode = selectionMode!!.startActionMode()
        }
    }

    private fun clearSelectionState() {
        adapter?.exitSelectMode()
        removeCommonFragment()
    }

    private fun showSortDialog() {
        // getIndex and getSortOrder show the per-folder setting when one exists, and otherwise the
        // global values.
        val activity = this.activity ?: return
        SortDialog(activity, object : SortDialog.Callback {
            override fun getSortOrder(): Int {
                val pair = SortConfigStore.getInstance().getSortConfig(getCurrentPath(), 17)
                return if (pair == null) readSortSettings()[1] else pair.second!!
            }

            override fun onConfirm(sortIndex: Int, sortOrder: Int, applyToAll: Boolean) {
                // The analytics event is logged before the view check, so it is sent even when the
                // view is gone.
                Analytics.logEvent("Sortby", FileSortUtils.getSortEventName(sortIndex, "Localnetwork"))
                if (!isViewAlive()) return
                // Runs in GlobalScope on the main thread, so the saving isn't tied to this
                // fragment's coroutine scope.
                GlobalScope.launch(Dispatchers.Main) {
                    Prefs.putBoolean("apply_to_all_folder_check_lan", applyToAll)
                    // Apply-to-all removes every per-folder setting for this store key and writes
                    // the global values. Otherwise only the current path gets its own setting.
                    if (applyToAll) {
                        withContext(Dispatchers.IO) {
                            SortConfigStore.getInstance().clearAll(17)
                            FileSortUtils.setLanSortBy(sortIndex)
                            FileSortUtils.setLanSortOrder(sortOrder)
                        }
                    } else {
                        withContext(Dispatchers.IO) {
                            SortConfigStore.getInstance().saveSortConfig(getCurrentPath(), 17, sortIndex, sortOrder)
                        }
                    }
                    loadData()
                    // This fragment also receives LanRefreshEvent, so after this direct loadData
                    // its own handler starts another load.
                    EventBus.getDefault().post(LanRefreshEvent())
                }
            }

            override fun isApplyToAll(): Boolean {
                return Prefs.getBoolean("apply_to_all_folder_check_lan", true)
            }

            override fun getIndex(): Int {
                val pair = SortConfigStore.getInstance().getSortConfig(getCurrentPath(), 17)
                return if (pair == null) readSortSettings()[0] else pair.first!!
            }
        })
    }

    fun refresh() {
        Analytics.logEvent("LocalnetworkFileManage", "RefreshClick")
        // Forced, so the spinner stays up for at least about 500 ms.
        loadData(true)
    }

    private fun showViewOptionsDialog() {
        val activity = this.activity ?: return
        ViewTypeDialog(activity, ViewOptionsCallback())
    }

    private fun applyDragSelectSettings() {
        val dragSelectView = requireBinding().recyclerView
        // Removed first so the spacing isn't added twice. Only the grid gets spacing and 5 dp side
        // padding, and the list has neither.
        dragSelectView.removeItemDecoration(dragSelectConfig)
        if (viewType == 1) {
            dragSelectView.addItemDecoration(dragSelectConfig)
            val padding = DimenUtils.dpToPx(5.0f)
            dragSelectView.setPadding(padding, 0, padding, 0)
        } else {
            dragSelectView.setPadding(0, 0, 0, 0)
        }
    }

    private fun createDragSelectConfig(): GridSpacingDecoration {
        return GridSpacingDecoration(5, 5, 5, 5, 10, 10)
    }

    private fun applyViewType(type: Int) {
        // The layout manager is replaced before the adapter swap. The old adapter's select-mode
        // flag, selected items and items are read before adapter is reassigned.
        viewType = type
        requireBinding().recyclerView.layoutManager = createLayoutManager()
        val wasAllSelected = adapter?.isSelectMode() ?: false
        val previousSelected = adapter?.getSelected()
        val previousItems = adapter?.getItems()
        if (type == 0) {
            viewToggleItem?.setIcon(R.drawable.ic_view_type_list)
            adapter = listAdapter
            listAdapter?.setSelectMode(wasAllSelected)
        } else {
            viewToggleItem?.setIcon(R.drawable.ic_view_type_grid)
            adapter = gridAdapter
            gridAdapter?.setSelectMode(wasAllSelected)
        }
        // The new adapter's selection is cleared and refilled from the old adapter's selected
        // entries. Then the items are handed over, and the empty-state helper and the recycler
        // view are pointed at the new adapter.
        adapter?.getSelected()?.clear()
        if (previousSelected != null) {
            adapter?.getSelected()?.addAll(previousSelected)
        }
        adapter?.setItems(previousItems)
        scrollHelper?.setAdapter(adapter)
        requireBinding().recyclerView.adapter = adapter
        applyDragSelectSettings()
    }

    private fun createLayoutManager(): RecyclerView.LayoutManager {
        return if (viewType == 0) {
            // Orientation 1 is vertical.
            LinearLayoutManager(activity, 1, false)
        } else {
            GridLayoutManager(activity, computeSpanCount(), 1, false)
        }
    }

    private fun computeSpanCount(landscape: Boolean = isLandscape()): Int {
        // Icon size index 0 means more columns. Without a stored size, the default is
        // DisplayDefaults.defaultIconSize() when the stored view type is list, and 1 otherwise.
        val sizeIndex = Prefs.getInt(
            "view_icon_size_lan",
            if (Prefs.getInt("view_type_lan", 0) == 0) DisplayDefaults.defaultIconSize() else 1
        )
        // Landscape gives 7 or 6 columns, portrait 4 or 3. For example, portrait with size 1 gives
        // 3.
        return if (landscape) {
            if (sizeIndex == 0) 7 else 6
        } else if (sizeIndex == 0) 4 else 3
    }

    private fun readSortSettings(): IntArray {
        // -1 means no value is stored. The defaults are sort mode 1 and order 4.
        val firstOrder = FileSortUtils.getLanSortBy()
        val order = if (firstOrder == -1) 1 else firstOrder
        val secondOrder = FileSortUtils.getLanSortOrder()
        return intArrayOf(order, if (secondOrder == -1) 4 else secondOrder)
    }

    private fun isValidFileName(name: String, errorView: TextView): Boolean {
        var valid = true
        // Names with a reserved character are rejected first. Otherwise a case-insensitive match
        // against the loaded items is refused, so "Docs" fails when "docs" is listed. The error
        // view is shown only on failure, and 8 hides it.
        if (Pattern.compile("[*\\\\/\":?<>|]").matcher(name).find()) {
            errorView.text = MyApplication.getInstance().getString(R.string.invalid_file_name_char, "*\\/\":?<>|")
            valid = false
        } else {
            var exists: LanFile? = null
            for (item in adapter?.getItems() ?: emptyList()) {
                if (item.getName().equals(name, true)) {
                    exists = item
                    break
                }
            }
            if (exists != null) {
                errorView.setText(R.string.tip_file_exists)
                valid = false
            }
        }
        errorView.visibility = if (valid) 8 else 0
        return valid
    }

    private fun createFolder(name: String, isNewFile: Boolean): Job {
        return launch {
            // requireBinding is used here, so this must only run while the view exists.
            requireBinding().swipeRefresh.isRefreshing = true
            val created = async(Dispatchers.IO) {
                try {
                    val activeRoot = storageRoot
                    if (activeRoot != null) {
                        // The boolean tells the server whether to create a file or a folder. No
                        // server or a LanException counts as failure.
                        activeRoot.createFile(getSubPath()!!, isNewFile, name)
                    } else {
                        false
                    }
                } catch (e: LanException) {
                    e.printStackTrace()
                    false
                }
            }.await()

            if (created) {
                if (isNewFile) {
                    Analytics.logEvent("CreateFileFormat", FileUtils.getFileExtension(name))
                }
                ToastUtils2.show(if (isNewFile) R.string.tip_create_file_success else R.string.tip_create_folder_success)
                // Remembered so the reload that follows scrolls to the new entry.
                highlightName = name
                loadData()
            } else {
                // The failure path turns the spinner off itself, because no reload follows. It
                // shows the same message for files and folders.
                requireBinding().swipeRefresh.isRefreshing = false
                ToastUtils2.show(R.string.error_create_folder)
            }
        }
    }

    // True when the selected positions leave a gap that "select between" can fill
    private fun hasContiguousSelection(): Boolean {
        val items = adapter?.getItems() ?: return false
        val selectedItems = adapter?.getSelected() ?: return false
        val positions = selectedItems.map(items::indexOf).sorted().filter { it >= 0 }
        if (positions.size < 2) return false
        for (index in 1 until positions.size) {
            // Positions [2, 3, 7] return true at 7, while [2, 3, 4] return false because there is
            // nothing to fill.
            if (positions[index] != positions[index - 1] + 1) return true
        }
        return false
    }

    private fun selectBetweenChecked() {
        val items = adapter?.getItems() ?: return
        val checked = adapter?.getSelected() ?: return
        // Every unselected item between the lowest and highest selected position is added. For
        // example, positions [1, 4] add 2 and 3.
        val positions = checked.map(items::indexOf).sorted()
        if (positions.isEmpty()) return
        val first = positions.first()
        val last = positions.last()
        for ((index, item) in items.withIndex()) {
            if (index >= first && index <= last && !positions.contains(index)) {
                checked.add(item)
            }
        }
        // The whole list is refreshed with payload 101, since the filled range can be anywhere.
        adapter!!.notifyItemRangeChanged(0, adapter!!.itemCount, 101)
        updateSelectionCount(checked.size, false)
    }

    private fun applyDragSelection(start: Int, end: Int, selected: Boolean) {
        adapter?.getItems()?.let { items ->
            for ((index, item) in items.withIndex()) {
                // The range is inclusive on both ends. Selecting adds an item only if it is
                // absent, and deselecting removes it. Start 2 and end 5 touch 4 rows.
                if (index in start..end) {
                    if (selected) {
                        if (!adapter!!.getSelected().contains(item)) {
                            adapter!!.getSelected().add(item)
                        }
                    } else {
                        adapter!!.getSelected().remove(item)
                    }
                }
            }
        }
        adapter?.notifyItemRangeChanged(start, end - start + 1, 101)
        updateSelectionCount(adapter!!.getSelected().size)
    }

    fun updateSelectionCount(count: Int, animate: Boolean? = null) {
        // Updates the action mode title, tells a FileExploreActivity host the count, and then
        // refreshes the selection menu.
        actionMode?.title = getString(R.string.n_files_selected, count)
        val activity = this.activity
        if (activity is FileExploreActivity) {
            activity.onSelectionCountChanged(count)
        }
        // A null animate uses updateMenu's no-argument form, and a value is passed through to the
        // other form.
        if (animate == null) {
            selectionMode?.updateMenu()
        } else {
            selectionMode?.updateMenu(animate)
        }
    }

    private fun resetFileExplorer() {
        val activity = this.activity
        if (activity is FileExploreActivity) {
            // The activity's action bar is reset with null and false while selection starts.
            activity.updateActionBar(null, false)
        }
    }

    private fun onSelectClick2() {
        Analytics.logEvent("LocalnetworkFileManage", "Select")
        enterSelectionMode()
    }

    private fun updateSpanCount(isLandscape: Boolean) {
        // Only a grid needs a new span count. A list layout returns early.
        val layoutManager = requireBinding().recyclerView.layoutManager as? GridLayoutManager ?: return
        layoutManager.spanCount = computeSpanCount(isLandscape)
        adapter?.notifyDataSetChanged()
    }

    fun navigateTo(path: String) {
        val activity = this.activity
        if (activity is FileExploreActivity) {
            // Handled only when the host is a FileExploreActivity.
            activity.openPath(path)
        }
    }

    private fun showCreateDialog(isNewFile: Boolean) {
        // The dialog needs a context, so nothing happens once the fragment is detached.
        val context = context ?: return
        Analytics.logEvent("LocalnetworkFileManage", if (isNewFile) "Createfile" else "Createfolder")

        val contentView = LayoutInflater.from(context).inflate(R.layout.fd_dialog_new_file, null, false)
        val nameInput = contentView.findViewById<EditText>(R.id.new_file_name)
        val errorText = contentView.findViewById<TextView>(R.id.tv_error)
        val dialogBuilder = InputDialog(context)
            .title(if (isNewFile) R.string.title_dialog_file_new else R.string.title_dialog_folder_new)

        val dialog = dialogBuilder.view(contentView!!)
            .buttons(DialogUtils.getButtonText(R.string.str_ok), DialogUtils.getButtonText(R.string.str_cancel))
            .listener(object : InputDialog.Listener() {
                // The dialog is dismissed only when the name passes validation. Otherwise it stays
                // open and the error text shows why.
                override fun onPositive(dialog: BaseDialog) {
                    val inputName = nameInput.text.toString()
                    if (isValidFileName(inputName, errorText!!)) {
                        DialogUtils.dismiss(dialog)
                        createFolder(inputName, isNewFile)
                    }
                }
            })

        dialog.setOnDismissListener { dialogInterface ->
            hideKeyboard(nameInput, dialogInterface)
        }
        DialogUtils.show(dialog)
        nameInput.requestFocus()
        // Shown after 200 ms, once the dialog window can take focus.
        nameInput.postDelayed({ showKeyboard(nameInput) }, 200L)

        val positiveButton = dialog.getPositiveButton()
        nameInput.setOnEditorActionListener { _, actionId, event ->
            onEditorAction(positiveButton, actionId, event)
        }
        // OK stays disabled until the field has text, and each edit hides the previous error.
        positiveButton?.isEnabled = false
        nameInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                positiveButton?.isEnabled = !TextUtils.isEmpty(editable)
                errorText.visibility = 8
            }

            override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
            }
        })
    }

    private fun showKeyboard(editText: EditText) {
        CommonUtils.setKeyboardVisible(editText, true)
    }

    private fun onEditorAction(positiveButton: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // 6 is EditorInfo.IME_ACTION_DONE, which routes the keyboard's Done key to the OK button.
        if (actionId == 6) {
            positiveButton?.performClick()
            return true
        }
        return false
    }

    private fun hideKeyboard(editText: EditText, dialog: DialogInterface) {
        CommonUtils.setKeyboardVisible(editText, false)
    }

    private fun isTopOfBackStack(): Boolean {
        // True when the back stack is empty. Otherwise the top entry's name is used as a fragment
        // tag, and that fragment must be a LanExploreFragment with this path.
        val activity = this.activity ?: return false
        val fragmentManager: FragmentManager = activity.supportFragmentManager
        val count = fragmentManager.backStackEntryCount
        if (count == 0) return true
        val entry = fragmentManager.getBackStackEntryAt(count - 1)
        val fragment = fragmentManager.findFragmentByTag(entry.name)
        if (fragment is LanExploreFragment) {
            return getCurrentPath() == fragment.getCurrentPath()
        }
        return false
    }

    private fun isLandscape(): Boolean {
        // 2 is Configuration.ORIENTATION_LANDSCAPE.
        return resources.configuration.orientation == 2
    }

    private fun popFragments(count: Int) {
        val activity = this.activity
        val fragmentManager = activity?.supportFragmentManager
        val size = fragmentManager?.backStackEntryCount ?: 0
        // Requesting more pops than there are entries finishes the activity when the count is
        // above 1. A single pop with an empty stack does nothing. Each popBackStack call queues
        // one pop.
        if (count > size) {
            if (count > 1) {
                this.activity?.finish()
            }
        } else {
            for (i in 0 until count) {
                fragmentManager?.popBackStack()
            }
        }
    }

    private fun removeCommonFragment(): Boolean {
        val activity = this.activity
        if (activity is FileExploreActivity) {
            // Removes the fragment tagged "common" and reports whether one was found. Only a
            // FileExploreActivity host is checked.
            val fragment: Fragment? = activity.supportFragmentManager.findFragmentByTag("common")
            if (fragment != null) {
                activity.supportFragmentManager.beginTransaction().remove(fragment).commit()
                return true
            }
        }
        return false
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only the grid column count follows rotation. The adapter and list stay as they are.
        updateSpanCount(newConfig.orientation == 2)
    }

    @Subscribe
    fun onFileHiddenChange(event: FileHiddenEvent?) {
        loadData(false)
    }

    @Subscribe
    fun onFileReload(event: ReloadEvent) {
        loadData()
    }

    @Subscribe
    fun onLanServerChange(event: LanRefreshEvent) {
        loadData()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefreshBus(event: RefreshEvent) {
        when (event.action) {
            RefreshEvent.EventAction.DELETE,
            RefreshEvent.EventAction.RENAME,
            RefreshEvent.EventAction.BATCH_RENAME,
            RefreshEvent.EventAction.COPY,
            RefreshEvent.EventAction.MOVE -> {
                finishActionMode()
                loadData()
            }
            else -> {
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSwitchType(event: SwitchTypeEvent) {
        // Events can arrive while no view exists, between onDestroyView and onDestroy. The stored
        // type is then applied, with both adapters kept.
        if (binding == null) return
        applyViewType(Prefs.getInt("view_type_lan", 0))
    }

    fun scrollTo(position: Int) {
        // Starts drag selection at the given position on the recycler view, passing true.
        requireBinding().recyclerView.startDragSelect(true, position)
    }

    fun isNotAtRoot(): Boolean = !atRoot

    fun getCurrentPath(): String = currentPath ?: "/"

    fun getSubPath(): String? = subPath

    fun getDirCount(itemData: LanFile): Job {
        return launch {
            val resolvedSubPath = getSubPath() ?: "/"
            // Builds the child's path: sub path "/" with "a" gives "/a", and "/docs" with "a"
            // gives "/docs/a".
            val queryPath = if (resolvedSubPath == "/") resolvedSubPath + itemData.getName() else resolvedSubPath + "/" + itemData.getName()
            val localRoot = storageRoot ?: return@launch
            var count = 0
            // join waits for the IO count before it is read. A null result or a LanException gives
            // -1, and then the item isn't updated.
            launch(Dispatchers.IO) {
                count = try {
                    localRoot.getChildCount(queryPath) ?: -1
                } catch (e: LanException) {
                    -1
                }
            }.join()
            if (count != -1) {
                itemData.setChildCount(count)
                // Only the changed row is refreshed, with payload 102. It falls back to index 0
                // when there is no adapter.
                adapter?.notifyItemChanged(adapter?.getItems()?.indexOf(itemData) ?: 0, 102)
            }
        }
    }

    fun resolveCachedUri(uri: String, path: String, mimeType: String, size: Long): String {
        val activity = this.activity
        if (activity is FileExploreActivity) {
            // Stores the decoded URI with its path, type and size in the activity's cache, then
            // reads back by the original URI. It returns "" when there is no FileExploreActivity
            // host or no cache.
            val handler = activity.getUriCache()
            if (handler != null) {
                val decoded = Uri.decode(uri)
                handler.put(decoded, path, mimeType, size)
                return handler.get(uri)
            }
        }
        return ""
    }

    private fun scrollToIndex(fragment: LanExploreFragment, position: Int) {
        fragment.binding?.recyclerView?.scrollToPosition(position)
    }

    private fun requireBinding(): FragmentLanExploreBinding {
        // Throws a NullPointerException outside the span from onCreateView to onDestroyView.
        return binding!!
    }

    /**
     * A nested class with no reference to the fragment. It talks to fragments only through the
     * view preferences and SwitchTypeEvent.
     */
    class ViewOptionsCallback : ViewTypeDialog.Callback {
        override fun getIconSize(): Int {
            // Uses the same default icon size rule as computeSpanCount.
            return Prefs.getInt("view_icon_size_lan", if (getIndex() == 0) DisplayDefaults.defaultIconSize() else 1)
        }

        override fun getIndex(): Int {
            return Prefs.getInt("view_type_lan", 0)
        }

        override fun onSelected(type: Int, iconSize: Int) {
            // For example, grid with icon size 0 logs "Grid_Smaller_Localnetwork".
            val stats = if (type == 1) "Grid" else "List"
            val iconStats = if (iconSize == 0) "Smaller" else "Bigger"
            Analytics.logEvent("View", "${stats}_${iconStats}_Localnetwork")
            // Both values are saved before the event is posted, because onSwitchType and
            // computeSpanCount read them back from preferences.
            Prefs.putInt("view_type_lan", type)
            Prefs.putInt("view_icon_size_lan", iconSize)
            EventBus.getDefault().post(SwitchTypeEvent())
        }
    }
}
