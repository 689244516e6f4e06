/*
 * Shows installed apps in a multi-select list and uninstalls the chosen apps one after another; a
 * second instance that is given a search source acts as the name-search screen. FileListLoader
 * supplies the apps, which are sorted with SortHelper's app settings and placed into the shared
 * adapter by coroutines launched on the fragment's scope. A selection can be changed by tapping,
 * dragging, select-all or range fill, and each change goes through onItemRemoved and
 * updateSelectionUi. The uninstall button copies the selection into uninstallQueue, and each later
 * onResume launches the next queued uninstall. A PACKAGE_REMOVED receiver drops each removed app
 * from the list and records it in pendingUninstalls, and once the queue is empty
 * checkUninstallStatus opens the results screen and finishes the activity.
 */
package fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.appcompat.view.ActionMode as ActionBarHandle
import analytics2.Analytics
import app.binding.FileListBinding
import app.dialog.EmptyStateObserver
import app.dialog.SortOptionsDialog
import app.media2.IntervalListener
import app.media2.SelectIntervalHelper
import decoration.ListItemDecoration
import app.storage.AppEntry
import app.util.CommonUtils
import app.util.DimenUtils
import app.util.DlgUtils
import app.util.FileListLoader
import app.util.SortHelper
import org.greenrobot.eventbus.EventBus
import listener.BackPressHandler
import backpress.BackPressOwner as BackPressHost
import listener.FileChangeListener
import loader.LoadCallback
import loader.Loader
import com.blankj.utilcode.util.AppUtils
import event.AppUninstalledEvent
import event.UninstallCompleteEvent
import files.fileexplorer.filemanager.R
import filemanger.manager.iostudio.manager.MyApplication
import filemanger.manager.iostudio.manager.SortedActivity
import filemanger.manager.iostudio.manager.func.cleaner.JunkCleaningActivity
import app.util.FileUtil
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppManagerFragment : ScopedListFragment(), SelectionListener<AppEntry>, FileChangeListener, BackPressHandler {
    /**
     * Apps still to be passed to the system uninstaller. It stays null until the first uninstall
     * request and is then drained from the front, one entry per uninstallFirstApp run.
     */
    private var uninstallQueue: ArrayList<AppEntry>? = null
    private var packageReceiver: BroadcastReceiver? = null
    /**
     * Apps that the package receiver saw removed; their count and summed size are passed to the
     * results screen.
     */
    private val pendingUninstalls: MutableList<AppEntry> by lazy { ArrayList<AppEntry>() }

    /**
     * Summed size of the current selection, recomputed by updateSelectionUi before it builds the
     * button label.
     */
    private var selectedSize: Long = 0L
    private val adapter = AppListFragment.AppListAdapter(this)
    private var uninstallButton: Button? = null
    /**
     * Non-null only on the instance made by openSearch; canRestore and the search filtering depend
     * on it.
     */
    private var searchSource: List<AppEntry>? = null
    /**
     * Text typed while searchSource is null; setDataAndRefresh applies it again after each load.
     */
    private var pendingQuery: String? = null
    private var dragSelectHelper: EmptyStateObserver? = null
    private var actionMode: ActionBarHandle? = null
    private var hasLoaded = false
    private var binding: FileListBinding? = null
    private var selectionMenu: SelectIntervalHelper? = null
    private var uninstallStarted = false

    override fun canRestore(): Boolean = searchSource != null

    /**
     * On the main list, back shows the exit prompt and consumes the press. The search instance
     * returns false so the host handles the press.
     */
    override fun onBackPressed(): Boolean = when {
        !canRestore() -> {
            showExitConfirm()
            true
        }
        else -> false
    }
    override fun onDestroyView() {
        super.onDestroyView()
        // Undoes the listener and back-press registrations made in onCreateView, under the same
        // conditions.
        activity?.let { act ->
            when {
                canRestore() && act is SortedActivity -> act.setFileChangeListener(null)
                else -> Unit
            }
            (act as? BackPressHost)?.removeBackPressHandler(this)
        }
        // Pairs with registerPackageReceiver in onCreateView, using the same activity as the
        // context.
        unregisterPackageReceiver()
        recyclerView.removeOnScrollListener(scrollListener)
        dragSelectHelper?.detach()
        // getBinding throws from here on, until onCreateView runs again.
        binding = null
    }

    /**
     * Each branch logs an analytics event and still returns whatever the base class returns for
     * the item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.zf -> {
            Analytics.trackEvent("AppManager", "Search")
            openSearch()
            super.onOptionsItemSelected(item)
        }
        R.id.xh -> {
            Analytics.trackEvent("AppManager", "More/refresh")
            refreshApps()
            super.onOptionsItemSelected(item)
        }
        R.id.ru -> {
            Analytics.trackEvent("AppManager", "More")
            super.onOptionsItemSelected(item)
        }
        R.id.a0x -> {
            Analytics.trackEvent("AppManager", "More/sortby")
            showSortMenu()
            super.onOptionsItemSelected(item)
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onDataChanged(entry: AppEntry) {
        // No-op
    }

    /** Called on resume: track analytics and attempt uninstall queue. */
    override fun onResume() {
        super.onResume()
        Analytics.trackPageView("AppManager")
        // After the system uninstall dialog closes, the fragment resumes. This call first checks
        // whether the queue is finished, and the next call starts the next app. With three apps
        // selected, the click starts the first and leaves two queued, and the next two resumes
        // start the rest. Once the queue is empty and a removal has been recorded, the results
        // open.
        checkUninstallStatus(true)
        uninstallFirstApp()
        // The first load happens on the first resume, not at view creation; later resumes do not
        // reload.
        if (!hasLoaded) {
            loadData2()
            hasLoaded = true
        }
    }

    fun finishActionMode() {
        actionMode?.finish()
        actionMode = null
    }

    override fun onPause() {
        super.onPause()
        activity?.let { Analytics.getExitHandler()?.hide(it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Inflate footer uninstall button under content
        val button = LayoutInflater.from(context)
            .inflate(R.layout.e_, getBinding().contentFrame, true)
            .findViewById<Button>(R.id.ff)
        uninstallButton = button
        // The button stays disabled until updateSelectionUi sees a non-empty selection.
        button?.isEnabled = false
        uninstallButton?.setText(R.string.v3)
        uninstallButton?.setOnClickListener { onUninstallClick(it) }
    }

    override fun afterTextChanged(s: Editable) {
        // Empty text restores the full source list. Text typed before any source exists is saved
        // for later, and any other text filters the source.
        when {
            TextUtils.isEmpty(s) -> {
                adapter.setItems(searchSource)
                adapter.notifyDataSetChanged()
            }
            searchSource == null -> pendingQuery = s.toString()
            else -> filterByName(s.toString())
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        // no-op
    }

    override fun getLayoutId(): Int = R.layout.h8

    /** Force reload of apps with a minimum spinner time. */
    fun refreshApps() {
        loadApps(forceRefresh = true)
    }

    /**
     * Callers in this class pass the current selection size. A positive count opens the action
     * mode on first use and shows the count as its title. Zero closes the action mode and restores
     * the screen title.
     */
    override fun onItemRemoved(count: Int) {
        if (count > 0) {
            if (actionMode == null) {
                initActionMode()
            }
            actionMode?.setTitle(getString(R.string.n, count))
        } else {
            finishActionMode()
            actionMode = null
            setTitle(DlgUtils.instance.getStringRes(R.string.by))
        }
        updateSelectionUi(count)
        // Lets the selection menu update its items after the count changed.
        selectionMenu?.setItemsEnabled()
    }

    override fun getTitle(): String = DlgUtils.instance.getStringRes(R.string.by)

    override fun createAdapter(): RecyclerView.Adapter<*> {
        return adapter
    }

    fun setSearchSource(source: List<AppEntry>?) {
        searchSource = source
    }

    override fun createItemDecoration(): RecyclerView.ItemDecoration? {
        // The same 15dp value is passed for two of the decoration's spacing arguments.
        val dp = DimenUtils.dpToPx(15.0f)
        return ListItemDecoration(0, 0, dp, 0, dp)
    }

    override fun createLayoutManager(): RecyclerView.LayoutManager {
        return LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
    }

    fun showSortMenu() {
        // On confirm, the chosen order and subtype are saved to SortHelper and the loaded items
        // are sorted again. The isAlive check skips this if the fragment has gone while the dialog
        // was open.
        val ctx = context ?: return
        SortOptionsDialog(ctx, object : SortOptionsDialog.SortListener {
            override fun onConfirmed(orderType: Int, subType: Int, keepFolderOrder: Boolean) {
                if (!isAlive()) return
                SortHelper.setAppSortOrder(orderType)
                SortHelper.setAppSubSort(subType)
                doSort()
            }

            override fun getSortType(): Int = app.util.SortHelper.getAppSubSort()

            override fun isFoldersChecked(): Boolean = false

            override fun getIndex(): Int = app.util.SortHelper.getAppSortType()
        }, true, true)
    }

    override fun loadData() {
        loadApps(forceRefresh = false)
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // no-op
    }

    override fun onItemSelected(position: Int) {
        // Starts a drag selection at the touched row; the range the drag covers comes back through
        // onDragSelect.
        recyclerView.startDragSelect(true, position)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The menu is cleared before inflating so that entries from a previous inflate are not
        // kept; two of the inflated items are then hidden.
        menu.clear()
        inflater.inflate(R.menu.l, menu)
        val find = menu.findItem(R.id.a6w)
        find?.isVisible = false
        val allItem = menu.findItem(R.id.zu)
        allItem?.isVisible = false
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val context: Context? = activity
        binding = FileListBinding.inflate(inflater, container, false)
        initViews(getBinding().root)
        val view = getBinding().root
        // Only the search instance registers as the activity's file-change listener. Every
        // instance registers for back presses and package removals.
        when {
            canRestore() && context is SortedActivity -> context.setFileChangeListener(this)
            else -> Unit
        }
        (context as? BackPressHost)?.addBackPressHandler(this)
        registerPackageReceiver()
        return view
    }

    /**
     * Valid only between onCreateView and onDestroyView.
     */
    private fun getBinding(): FileListBinding = binding!!

    fun getSelectedItems(): List<AppEntry>? {
        return adapter.selectedItems
    }

    /**
     * Maps the selected items to list positions, sorts them and drops those no longer in the list.
     * It returns true if two neighbouring positions are more than one apart: positions 2, 3, 6
     * give true (3 to 6), while 4, 5 give false. Fewer than two positions give false.
     */
    private fun hasGapInSelection(): Boolean {
        val listSnapshot = adapter.items ?: return false
        val positions = adapter.selectedItems
            ?.map { listSnapshot.indexOf(it) }
            ?.sorted()
            ?.filter { it >= 0 } ?: return false
        return positions.size >= 2 && positions.zipWithNext().any { (prev, next) -> next != prev + 1 }
    }

    private fun loadData2() {
        loadApps(forceRefresh = false)
    }

    /**
     * A null result returns early, so the refreshing state set here is not cleared. Sorting
     * happens inside the callback, before the items reach the adapter.
     */
    private fun loadApps(forceRefresh: Boolean) {
        setRefreshing(true)
        val startTs = if (forceRefresh) System.currentTimeMillis() else null
        FileListLoader().load(object : LoadCallback<AppEntry> {
            override fun onLoaded(result: List<AppEntry>?, loader: Loader<AppEntry>?) {
                val apps = result ?: return
                saveAppList(apps)
                if (forceRefresh) {
                    // startTs is non-null whenever forceRefresh is true. If the load took 200 ms,
                    // the code sleeps for another 301 ms, so a manual refresh keeps the spinner up
                    // for at least about 500 ms.
                    val elapsed = System.currentTimeMillis() - startTs!!
                    if (elapsed < 500L) CommonUtils.sleepQuietly(501 - elapsed)
                }
                setDataAndRefresh(apps)
            }
        })
    }

    private fun updateSelectionUi(selectedCount: Int) {
        getSelectedItems()?.let { computeSelectedSize(it) }
        uninstallButton?.isEnabled = selectedCount > 0
        val baseLabel = DlgUtils.instance.getStringRes(R.string.v3)
        // The label reads as the base label, a space and the formatted size. The span shrinks only
        // the first baseLabel.length characters to 88%, so the size text keeps full size.
        if (selectedCount > 0) {
            val sizeText = String.format(
                String.format(
                    MyApplication.helper.instance.locale,
                    "%s %s",
                    baseLabel,
                    FileUtil.formatFileSize(selectedSize)
                )
            )
            val styled = SpannableString(sizeText)
            styled.setSpan(RelativeSizeSpan(0.88f), 0, baseLabel.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            uninstallButton?.text = styled
        } else {
            uninstallButton?.text = baseLabel
        }
    }

    private fun computeSelectedSize(selected: List<AppEntry>) {
        // An empty selection sums to 0.
        selectedSize = selected.fold(0L) { acc, app -> acc + app.size }
    }

    override fun initViews(view: View) {
        super.initViews(view)
        recyclerView.setOnDragSelectListener { start, end, selected -> onDragSelect(start, end, selected) }
        adapter.setSelectionMode(true)
        dragSelectHelper = EmptyStateObserver(view.findViewById<ViewGroup>(R.id.q7), canRestore(), true, adapter)
    }

    private fun onDragSelect(start: Int, end: Int, selected: Boolean) {
        // start..end is inclusive, and the contains check keeps an app from being added twice. For
        // start 2 and end 5, rows 2 to 5 change and four rows are rebound with payload 101.
        adapter.items?.forEachIndexed { index, app ->
            if (index in start..end) {
                when (selected) {
                    true -> if (!adapter.selectedItems.contains(app)) adapter.selectedItems.add(app)
                    false -> adapter.selectedItems.remove(app)
                }
            }
        }
        adapter.notifyItemRangeChanged(start, end - start + 1, 101)
        onItemRemoved(adapter.selectedItems.size)
    }

    private fun openSearch() {
        // The new instance gets the current items as its search source, which makes it the search
        // variant. It is shown only when the host is a SortedActivity.
        val searchFragment = AppManagerFragment()
        searchFragment.setSearchSource(adapter.items)
        when (val act = activity) {
            is SortedActivity -> {
                act.pushBackFragment(searchFragment)
                act.setSearchModeWithHint(true, R.string.s3)
            }
        }
    }

    private fun registerPackageReceiver() {
        packageReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // An app update also sends PACKAGE_REMOVED, marked as replacing; the app stays.
                if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return
                val data = intent.dataString ?: return
                // The data string has the form "package:<name>"
                if (data.contains(":")) {
                    // Element 1 is the package name after the colon.
                    val separatorPackage = data.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]
                    removeUninstalledApp(separatorPackage)
                }
            }
        }
        val intentFilter = IntentFilter().apply {
            addDataScheme("package")
            addAction(Intent.ACTION_PACKAGE_REMOVED)
        }
        // Registered on the activity, so unregisterPackageReceiver must unregister it from that
        // same activity.
        activity?.let { act ->
            ContextCompat.registerReceiver(act, packageReceiver, intentFilter, ContextCompat.RECEIVER_EXPORTED)
        }
    }

    private fun removeUninstalledApp(pkg: String) {
        // Handles only the first entry with the matching package. It posts the removal event,
        // deletes the row from the adapter's list and view, records the app and re-checks the
        // uninstall status. The return stops the loop right after the list shrank.
        adapter.items?.let { items ->
            items.indices.forEach { idx ->
                val app = items[idx]
                if (app.packageName == pkg) {
                    val event = AppUninstalledEvent().apply {
                        name = app.name
                        packageName = app.packageName
                        size = app.size
                    }
                    EventBus.getDefault().post(event)
                    items.removeAt(idx)
                    adapter.notifyItemRemoved(idx)
                    pendingUninstalls.add(app)
                    checkUninstallStatus()
                    return
                }
            }
        }
    }

    private fun selectAll() {
        val list = adapter.items ?: return
        val selected = adapter.selectedItems
        // Acts as a toggle: if every item is already selected the selection is cleared, otherwise
        // everything is selected.
        when {
            selected.size == list.size -> selected.clear()
            else -> {
                selected.clear()
                selected.addAll(list)
            }
        }
        adapter.notifyDataSetChanged()
        onItemRemoved(selected.size)
    }

    private fun selectRange() {
        val items = adapter.items ?: return
        val selectedItems = adapter.selectedItems
        // Fills the gaps between the lowest and highest selected positions. With rows 1 and 4
        // selected, rows 2 and 3 are added. Afterwards all rows are rebound with payload 101.
        val indexes = selectedItems?.map { items.indexOf(it) }?.filter { it >= 0 }?.sorted()
        if (indexes.isNullOrEmpty()) return
        val min = indexes.first()
        val max = indexes.last()
        items.forEachIndexed { index, item ->
            if (index in min..max && index !in indexes) {
                selectedItems.add(item)
            }
        }
        adapter.notifyItemRangeChanged(0, adapter.itemCount, 101)
        onItemRemoved(selectedItems.size)
    }

    /**
     * Runs on the fragment's scope, so the adapter is updated there rather than in the loader
     * callback. A saved query is applied again on top of the new items.
     */
    private fun setDataAndRefresh(result: List<AppEntry>) = launch {
        setRefreshing(false)
        adapter.setItems(result)
        adapter.notifyDataSetChanged()
        when {
            !TextUtils.isEmpty(pendingQuery) -> filterByName(pendingQuery!!)
            else -> Unit
        }
    }

    private fun saveAppList(apps: List<AppEntry>) {
        // doSort shows the same list object after this call, so it relies on the list being sorted
        // in place, using the app sort type and subtype.
        SortHelper.sortAudioFiles(SortHelper.getAppSortType(), SortHelper.getAppSubSort(), apps)
    }

    private fun filterByName(query: String) {
        val filtered = ArrayList<AppEntry>()
        val source: List<AppEntry> = searchSource!!
        for (app in source) {
            // Matching is a case-insensitive substring test in the default locale. The results go
            // into a new list, so searchSource itself is not changed.
            val appName = app.name.lowercase(Locale.getDefault())
            val target = query.lowercase(Locale.getDefault())
            if (appName.contains(target)) {
                filtered.add(app)
            }
        }
        adapter.setItems(filtered)
        adapter.notifyDataSetChanged()
    }

    /** Launches uninstall for the first queued app. */
    private fun uninstallFirstApp() = launch {
        // An empty or null queue does nothing.
        uninstallQueue?.takeIf { it.size > 0 }
            ?.let { queue ->
                val packageName = queue[0].packageName
                try {
                    AppUtils.uninstallApp(packageName)
                } catch (ex: android.content.ActivityNotFoundException) {
                    ex.printStackTrace()
                }
                // The head is removed even when no uninstall activity was found, so the next
                // resume moves on to the following app.
                queue.removeAt(0)
            }
    }

    private fun unregisterPackageReceiver() {
        packageReceiver?.let {
            activity?.let { act ->
                act.unregisterReceiver(it)
                packageReceiver = null
            }
        }
    }

    /**
     * Acts only when a queue exists, is empty and at least one removal has been recorded. Calls
     * from the receiver run without the 2-second wait; the call from onResume waits 2 seconds
     * first.
     */
    private fun checkUninstallStatus(withDelay: Boolean = false) = launch {
        if (!isAdded) return@launch
        uninstallQueue?.takeIf { it.isEmpty() && pendingUninstalls.size > 0 }
            ?.let {
                when {
                    withDelay -> delay(2000L)
                }
                // The activity is read again after the delay, because the fragment may have been
                // detached in the meantime.
                val act = activity ?: return@launch
                val sum = pendingUninstalls.fold(0L) { acc, t -> acc + t.size }
                Analytics.trackEvent("AppManager", "Uninstall/success")
                JunkCleaningActivity.startWithoutFinish(act, 8, sum, pendingUninstalls.size, null, System.currentTimeMillis())
                // Sticky, so subscribers that register after the activity finishes still receive
                // it.
                EventBus.getDefault().postSticky(UninstallCompleteEvent())
                act.finish()
            }
    }

    private fun doSort() {
        // The copy is sorted on the Default dispatcher and then set on the adapter, so the
        // adapter's own list is not sorted while it is on screen.
        val snapshot = ArrayList(adapter.items)
        launch {
            setRefreshing(true)
            withContext(Dispatchers.Default) { saveAppList(snapshot) }
            setRefreshing(false)
            adapter.setItems(snapshot)
            adapter.notifyDataSetChanged()
        }
    }

    private fun onUninstallClick(view: View) {
        Analytics.trackEvent("AppManager", "Uninstall")
        uninstallSelected()
    }

    private fun uninstallSelected() {
        getSelectedItems()?.takeIf { it.isNotEmpty() }?.let {
            // The queue is a copy, so later selection changes do not alter the apps waiting to be
            // uninstalled.
            uninstallQueue = ArrayList(it)
            uninstallStarted = true
            uninstallFirstApp()
        }
    }

    private fun initActionMode() {
        // Selection mode needs an AppCompatActivity; with any other host, no action mode starts.
        val host = activity as? AppCompatActivity ?: return
        val helper = SelectIntervalHelper(host, object : IntervalListener {
            override fun isIntervalSelectable(): Boolean = hasGapInSelection()

            override fun onActionModeCreated() {
                refreshLayout?.isEnabled = false
            }

            // Ending the action mode also clears the selection and resets the button.
            // Pull-to-refresh is re-enabled only on the main list.
            override fun onActionModeDestroyed() {
                adapter.selectedItems.clear()
                adapter.notifyDataSetChanged()
                updateSelectionUi(0)
                actionMode = null
                selectionMenu = null
                when {
                    !canRestore() -> refreshLayout?.isEnabled = true
                }
            }

            override fun onCancelClicked() {
                selectAll()
            }

            override fun onIntervalSelected() {
                selectRange()
            }
        })
        selectionMenu = helper
        actionMode = helper.startSelectMode()
    }

    private fun showExitConfirm() {
        // Both the "not confirmed" result and the second callback finish the host. If
        // getExitHandler returns null, nothing is shown and the back press stays consumed.
        activity?.let { host ->
            Analytics.getExitHandler()?.show(host, { confirmed ->
                when {
                    !confirmed -> host.finish()
                }
            }, { host.finish() })
        }
    }
}
