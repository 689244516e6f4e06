/*
 * Shows the list of hidden paths in a RecyclerView and runs a multi-select mode over them. Paths
 * are read from HideDb on the IO dispatcher by loadData3. That happens at view setup, on refresh,
 * and whenever a FileHiddenEvent or HiddenRestoreEvent arrives over EventBus. The selection itself
 * lives in the adapter's selectedItems list, while inSelectionMode, selectionBar and
 * dragSelectController track the mode. Drag gestures, the action-mode callbacks and the back key
 * edit or end that selection through selectRange, toggleSelectAll, invertSelection and
 * exitSelectionMode. A lazily created ZipHelper collects a password and, on success, opens
 * FileExploreActivity at the returned path.
 */
package fragment

import android.content.Intent
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import analytics2.Analytics
import app.adapter.HiddenListAdapter
import app.db.HideDb
import app.dialog.EmptyStateObserver
import app.dialog.ZipHelper
import app.media2.IntervalListener
import app.media2.SelectIntervalHelper
import app.util.ApkInstaller
import app.util.PrefStore
import files.fileexplorer.filemanager.R
import filemanger.manager.iostudio.manager.FileExploreActivity
import filemanger.manager.iostudio.manager.SortedActivity
import event.FileHiddenEvent
import event.HiddenRestoreEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.appcompat.view.ActionMode as ActionBarHandle
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import listener.BackPressHandler

class HiddenListFragment2 : ScopedListFragment(), BackPressHandler,
    ZipHelper.PasswordListener, View.OnClickListener {

    private var adapter: HiddenListAdapter? = null
    /**
     * True between enterSelectionMode and exitSelectionMode; onBackPressed consumes the back key
     * only while it is set.
     */
    private var inSelectionMode = false
    /**
     * Action mode returned by the drag-select helper; null whenever no selection bar is shown, so
     * every use goes through a safe call.
     */
    private var selectionBar: ActionBarHandle? = null
    private var dragSelectController: SelectIntervalHelper? = null
    private var hintView: View? = null
    /**
     * Created on demand by getPendingHelper and cleared after a password result; onResume and
     * onActivityResult forward to it only while it can submit.
     */
    private var pendingHelper: ZipHelper? = null
    private var fastScroller: EmptyStateObserver? = null
    var filePicker: ApkInstaller? = null
        private set
    /**
     * Returns true when the selected positions contain a gap, and false when they form one
     * unbroken run or fewer than two are found. For example, positions 2, 3, 5 give true because 5
     * differs from 3 + 1, while 2, 3, 4 give false. Paths missing from items map to -1 and are
     * filtered out. isIntervalSelectable reports this value.
     */
    private fun isSelectionContiguous(): Boolean {
        val adapter = getAdapter()
        if (adapter == null) return false
        val items = adapter.items ?: return false
        val selected = adapter.selectedItems ?: return false
        val selectedPositions = selected.map { items.indexOf(it) }.sorted().filter { idx -> idx >= 0 }
        if (selectedPositions.size < 2) return false
        for (i in 1 until selectedPositions.size) {
            if (selectedPositions[i] != selectedPositions[i - 1] + 1) {
                return true
            }
        }
        return false
    }

    fun startDragSelect(position: Int) {
        recyclerView.startDragSelect(true, position)
    }

    override fun getLayoutId(): Int {
        // 返回布局文件的资源id
        return R.layout.cx
    }

    /**
     * Shows the refresh indicator, reads the hidden paths on the IO dispatcher, then passes them
     * to setDataAndRefresh. Each call launches a new coroutine, so several events in a row start
     * several loads.
     */
    private fun loadData3() = launch {
        setRefreshing(true)
        val result = withContext(Dispatchers.IO) {
            val db = HideDb.getInstance()
            db.loadHiddenPaths()
        }
        setDataAndRefresh(result!!)
    }

    val isInSelectionMode: Boolean get() = inSelectionMode

    fun getSelectedItems(): List<String> {
        return getAdapter()!!.selectedItems
    }

    /**
     * When firstPath is given, it is selected before the rows are redrawn. setupDragSelect must
     * run before updateSelectionCount, because it creates selectionBar and the title update is
     * skipped while the bar is null.
     */
    fun enterSelectionMode(firstPath: String?) {
        inSelectionMode = true
        val adapter = getAdapter()
        if (firstPath != null) {
            adapter!!.selectedItems.add(firstPath)
        }
        adapter?.notifyItemRangeChanged(0, adapter.itemCount, true)
        setSelectionTitle()
        setupDragSelect()
        updateSelectionCount(adapter!!.selectedItems.size, false)
    }

    /**
     * Puts count into the selection bar title and passes it to the activity's setSortType. A null
     * enableSelection calls the no-argument setItemsEnabled; otherwise the flag is forwarded.
     */
    fun updateSelectionCount(count: Int, enableSelection: Boolean? = null) {
        selectionBar?.setTitle(getString(R.string.n, count))
        (activity as? SortedActivity)?.setSortType(count)
        if (enableSelection == null) {
            dragSelectController?.setItemsEnabled()
        } else {
            dragSelectController?.setItemsEnabled(enableSelection)
        }
    }
    /**
     * Driven by the RecyclerView drag listener, with from and to as inclusive positions. Selecting
     * skips paths already present so selectedItems gets no duplicates. For from 2 and to 4, rows
     * 2, 3 and 4 change and the notify call gets start 2 and count 3.
     */
    private fun selectRange(from: Int, to: Int, select: Boolean) {
        val adapter = getAdapter()!!
        for (i in 0 until adapter.items.size) {
            if (i >= from && i <= to) {
                val path = adapter.items[i]
                if (select) {
                    if (!adapter.selectedItems.contains(path)) {
                        adapter.selectedItems.add(path)
                    }
                } else {
                    adapter.selectedItems.remove(path)
                }
            }
        }
        adapter.notifyItemRangeChanged(from, to - from + 1, 101)
        updateSelectionCount(adapter.selectedItems.size)
    }
    /**
     * Fills the gap between the lowest and highest selected positions rather than flipping every
     * row. With rows 1 and 4 selected, rows 2 and 3 are added. Rows outside that span are
     * untouched, and nothing happens with an empty selection.
     */
    private fun invertSelection() {
        val adapter = getAdapter() ?: return
        val allItems = adapter.items ?: return
        val selectedPositions = adapter.selectedItems?.map { allItems.indexOf(it) }?.sorted()
        if (selectedPositions.isNullOrEmpty()) return
        val min = selectedPositions.first()
        val max = selectedPositions.last()
        for (i in allItems.indices) {
            if (i in min..max) {
                val path = allItems[i]
                if (!selectedPositions.contains(i)) {
                    adapter.selectedItems.add(path)
                }
            }
        }
        adapter.notifyItemRangeChanged(0, adapter.itemCount, 101)
        updateSelectionCount(adapter.selectedItems.size, false)
    }
    /**
     * Registers with the activity and EventBus, which onDestroyView undoes. It then wires the
     * empty-state observer to the same adapter createAdapter returns, and ends by starting the
     * first load.
     */
    override fun initViews(rootView: View) {
        super.initViews(rootView)
        filePicker = ApkInstaller(this)
        (activity as? SortedActivity)?.addBackPressHandler(this)
        EventBus.getDefault().register(this)
        setHasOptionsMenu(true)
        fastScroller = EmptyStateObserver(rootView.findViewById<ViewGroup>(R.id.ng), false, true, getAdapter())
        hintView = rootView.findViewById(R.id.nb)
        // Once the close button has stored is_close_hidden_hint, the hint stays hidden; only a
        // visible hint gets the click listener.
        val isClosed = PrefStore.getBoolean2("is_close_hidden_hint", false)
        if (isClosed) {
            hintView?.visibility = View.GONE
        } else {
            hintView?.visibility = View.VISIBLE
            rootView.findViewById<View>(R.id.hq).setOnClickListener(this)
        }
        recyclerView.setOnDragSelectListener { from, to, select ->
            selectRange(from, to, select)
        }
        loadData3()
    }

    /**
     * Builds the adapter once and returns that instance afterwards, so getAdapter and the
     * RecyclerView refer to the same object.
     */
    override fun createAdapter(): RecyclerView.Adapter<*> {
        if (adapter == null) {
            adapter = HiddenListAdapter(this)
        }
        return adapter!!
    }

    override fun createLayoutManager(): RecyclerView.LayoutManager =
        LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)

    override fun getTitle(): String = getString(R.string.ip)

    override fun loadData() {
        loadData3()
    }

    /**
     * Clears the selection, redraws all rows with payload false, finishes the action mode and
     * restores the activity's normal title.
     */
    fun exitSelectionMode() {
        inSelectionMode = false
        val adapter = getAdapter()!!
        adapter.selectedItems.clear()
        adapter.notifyItemRangeChanged(0, adapter.itemCount, false)
        dismissSelectionBar()
        setDefaultTitle()
    }

    fun dismissSelectionBar() {
        selectionBar?.finish()
        selectionBar = null
    }

    private fun setDefaultTitle() {
        (activity as? SortedActivity)?.exitSelectMode("hidden")
    }

    private fun setSelectionTitle() {
        (activity as? SortedActivity)?.enterSelectMode("hidden")
    }
    /**
     * Clears everything when all rows are already selected; otherwise it replaces the selection
     * with every row. With 5 rows and 3 selected, it ends with 5.
     */
    private fun toggleSelectAll() {
        val adapter = getAdapter()!!
        val allItems = adapter.items
        val selected = adapter.selectedItems
        if (selected.size == allItems.size) {
            selected.clear()
        } else {
            selected.clear()
            selected.addAll(allItems)
        }
        adapter.notifyItemRangeChanged(0, adapter.itemCount, true)
        updateSelectionCount(selected.size, false)
    }

    /**
     * Results carrying ApkInstaller.requestCode go to filePicker; any other request reaches the
     * pending ZipHelper only while it can submit.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode== ApkInstaller.requestCode){
            filePicker!!.handleActivityResult(requestCode,resultCode,data)
        }
        else{
            pendingHelper?.let {
                if (it.canSubmit()) it.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.zu -> {
                Analytics.trackEvent("Hidelist","Select")
                enterSelectionMode(null)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed(): Boolean {
        if (inSelectionMode) {
            exitSelectionMode()
            return true
        }
        return false
    }

    /**
     * Reopens the password dialog if a helper is still waiting for input and its dialog is not
     * already showing.
     */
    override fun onResume() {
        super.onResume()
        Analytics.trackPageView("HideList")
        pendingHelper?.let {
            if (it.canSubmit() && !it.isDialogShowing) {
                it.showPasswordDialog()
            }
        }
    }

    /**
     * Navigation happens only while the fragment is alive, but the helper is reset and dropped in
     * either case, so the next request builds a fresh one.
     */
    override fun onPasswordResult(path: String) {
        if (isAlive()) {
            dismissSelectionBar()
            val bundle = Intent(context, FileExploreActivity::class.java)
            bundle.putExtra("path", path)
            startActivity(bundle)
        }
        pendingHelper?.reset()
        pendingHelper = null
    }

    /**
     * Creates the helper lazily, with this fragment as both host and password listener; the
     * instance is kept until a password result arrives.
     */
    fun getPendingHelper(): ZipHelper {
        if (pendingHelper == null) {
            pendingHelper = ZipHelper(this, this)
        }
        return pendingHelper!!
    }

    private fun getAdapter(): HiddenListAdapter? {
        return adapter
    }

    /**
     * Called after the IO work in loadData3 finishes; it stops the indicator, then replaces the
     * adapter's items and redraws the whole list.
     */
    private suspend fun setDataAndRefresh(newItems: ArrayList<String>) {
        coroutineScope {
            setRefreshing(false)

            getAdapter()?.apply {
                setItems(newItems)
                notifyDataSetChanged()
            }
        }
    }


    /**
     * Beim Klick auf den Schließen-Button den Hinweis ausblenden
     */
    override fun onClick(v: View) {
        // Storing the flag keeps the hint hidden the next time initViews runs.
        if (v.id == R.id.hq) {
            PrefStore.putBoolean2("is_close_hidden_hint", true)
            Analytics.trackEvent("Hidelist","Warningclose")
            hintView!!.visibility = View.GONE
        }
    }

    /**
     * Event, aufgerufen bei Aenderungen von hidden-state
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onHiddenChange(event: FileHiddenEvent) {
        loadData3()
    }

    /**
     * Event, aufgerufen bei hidden-Wiederherstellung
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onHiddenRestore(event: HiddenRestoreEvent) {
        // Finishing the bar ends any running selection before the list is reloaded.
        selectionBar?.finish()
        loadData3()
    }
    /**
     * Menü neu aufbauen
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first keeps entries from being added twice when the menu is rebuilt.
        menu.clear()
        inflater.inflate(R.menu.j, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }
    /**
     * Menüpunkte ausblenden
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        menu.findItem(R.id.zf)?.isVisible = false

        menu.findItem(R.id.a0x)?.isVisible = false

        menu.findItem(R.id.xh)?.isVisible = false
    }
    /**
     * Undoes the registrations made in initViews and resets the pending helper, so no password
     * flow outlives the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        (activity as? SortedActivity)?.removeBackPressHandler(this)
        EventBus.getDefault().unregister(this)
        fastScroller?.detach()
        pendingHelper?.reset()
    }
    /**
     * Returns without creating a bar when the activity is not an AppCompatActivity. The callbacks
     * route the action-mode buttons to toggleSelectAll and invertSelection, and pull-to-refresh
     * stays disabled while the action mode exists.
     */
    fun setupDragSelect() {
        val act = activity as? AppCompatActivity ?: return
        dragSelectController = SelectIntervalHelper(act, object : IntervalListener {
            override fun onCancelClicked() {
                toggleSelectAll()
            }
            override fun onIntervalSelected() {
                invertSelection()
            }
            override fun onActionModeCreated() {
                refreshLayout?.isEnabled = false
            }
            // When the action mode ends, selection mode ends too. Both references are dropped, so
            // the next enterSelectionMode builds a new helper.
            override fun onActionModeDestroyed() {
                exitSelectionMode()
                selectionBar = null
                dragSelectController = null
                refreshLayout?.isEnabled = true
            }
            override fun isIntervalSelectable(): Boolean {
                return isSelectionContiguous()
            }
        })
        selectionBar = dragSelectController?.startSelectMode()
    }
}
