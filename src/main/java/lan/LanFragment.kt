/*
 * Shows the saved LAN servers as a list with multi-selection, or an empty panel with add and scan
 * buttons when there are none. loadData reads LanServerStore on the IO dispatcher, registers an
 * SMB connection in LanRegistry for each SMB server, and then hands the list to
 * RemoteServerAdapter on the main thread. Selection state lives in the adapter's selected-items
 * list: addServer enters selection mode, setupSelectionMode opens an action mode through
 * SelectIntervalHelper, and clearSelection leaves it. EventBus registration spans onCreate to
 * onDestroy, and each LanServerChangeEvent reloads the list. The view binding is only valid from
 * onCreateView until onDestroyView.
 */
package lan

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binding.ActionPanelBinding
import app.db.LanServerStore
import app.lan.SmbDialog
import app.listing.RemoteServerAdapter
import app.media2.IntervalListener
import app.media2.SelectIntervalHelper
import analytics2.Analytics
import listener.BackPressHandler
import event.LanServerChangeEvent
import filesystem.FileSystem
import files.fileexplorer.filemanager.R
import filemanger.manager.iostudio.manager.SortedActivity
import fragment.ScopedListFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import lan.LanConnection
import lan.LanRegistry

class LanFragment : ScopedListFragment(), BackPressHandler, View.OnClickListener {

    private var serverAdapter: RemoteServerAdapter? = null
    private var actionMode: ActionMode? = null
    private var _binding: ActionPanelBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, because both of those leave
     * _binding null.
     */
    private val binding get() = _binding!!
    private var selectionHelper: SelectIntervalHelper? = null

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        inflater.inflate(R.menu.j, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun getLayoutId(): Int = R.layout.d9

    override fun getTitle(): String = getString(R.string.jt)

    /**
     * Built once and then reused, so the list and its selection survive repeated calls.
     */
    override fun createAdapter(): RecyclerView.Adapter<*> {
        if (serverAdapter == null) {
            serverAdapter = RemoteServerAdapter(this)
        }
        return serverAdapter!!
    }

    override fun createLayoutManager(): RecyclerView.LayoutManager {
        return LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false)
    }

    override fun loadData() {
        loadData(false)
    }

    /**
     * Runs in the fragment's own coroutine scope. The store read and the registration happen off
     * the main thread, while all view changes happen after await on the calling context.
     */
    private fun loadData(manualRefresh: Boolean): Job {
        return launch {
            setRefreshing(true)
            // Only a manual refresh records a start time; automatic loads hide the indicator as
            // soon as the data arrives.
            val startTime = if (manualRefresh) System.currentTimeMillis() else null
            val list = async(Dispatchers.IO) {
                val servers = LanServerStore.getAll()
                servers.forEach { server ->
                    val path: String? = when (server.getProtocol()) {
                        FileSystem.Protocol.SMB -> "smb://" + server.getConnectionId() + "@" + server.getHost() + ":" + server.getPort()
                        else -> null
                    }
                    if (path != null) {
                        LanRegistry.register(path, LanConnection(path, server.getUsername(), server))
                    }
                }
                servers
            }.await()
            // a manual refresh keeps the indicator visible for at least half a second
            if (manualRefresh && startTime != null) {
                val elapsed = System.currentTimeMillis() - startTime
                if (elapsed < 500L) {
                    // For example, a load that took 120 ms waits another 381 ms. A load of 500 ms
                    // or more skips the wait.
                    delay(501 - elapsed)
                }
            }
            setRefreshing(false)
            // An empty store shows the empty panel and removes the menu. Otherwise the empty-state
            // views are hidden and the list panel is shown.
            if (list.isEmpty()) {
                showEmptyState()
            } else {
                binding.group.visibility = View.GONE
                binding.secondLayout.visibility = View.VISIBLE
                serverAdapter?.setItems(list)
                // A full refresh is used because the whole item list is replaced.
                serverAdapter?.notifyDataSetChanged()
                // Turns the menu back on, since showEmptyState may have turned it off.
                setHasOptionsMenu(true)
            }
        }
    }

    override fun initViews(view: View) {
        super.initViews(view)
    }

    override fun onResume() {
        super.onResume()
        Analytics.trackScreen("Localnetwork")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // These three views all route to onClick, which acts only on the ids it matches.
        binding.firstLayout.setOnClickListener(this)
        binding.firstButton.setOnClickListener(this)
        binding.secondButton.setOnClickListener(this)
        // Makes the group's visibility switch these three views together, which is how the empty
        // panel is shown and hidden.
        binding.group.referencedIds = intArrayOf(R.id.ob, R.id.a3o, R.id.c9)
        val l = this
        // The drag-select callback passes the start position, the end position and whether to
        // select (true) or deselect (false).
        recyclerView.setOnDragSelectListener { i, i1, z -> selectRange(l, i, i1, z) }
        // Loading on every view creation repopulates a recreated view, which lets
        // onLanServerChange skip events that arrive while there is no view.
        loadData(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The binding must be set before initViews and onViewCreated read it.
        _binding = ActionPanelBinding.inflate(inflater, container, false)
        initViews(binding.root)
        return binding.root
    }

    override fun onClick(v: View?) {
        // Clicks are ignored while the fragment is detached, because the dialogs need the
        // activity.
        val activity = getActivity() ?: return
        when (v?.id) {
            R.id.z3 -> {
                Analytics.trackEvent("LocalnetworkManage", "Scan")
                showScanDialog(activity)
            }
            R.id.c9 -> {
                Analytics.trackEvent("LocalnetworkManage", "Addnewserver")
                SmbDialog(activity, null).show()
            }
            R.id.c7 -> {
                Analytics.trackEvent("LocalnetworkManage", "Add")
                // Opens the same dialog as c9; only the analytics label differs.
                SmbDialog(activity, null).show()
            }
        }
    }

    private fun showEmptyState() {
        binding.group.visibility = View.VISIBLE
        binding.secondLayout.visibility = View.GONE
        setHasOptionsMenu(false)
    }

    private fun showScanDialog(context: Context) {
        ScanDialog(context).show()
    }

    /**
     * Returns null, not an empty list, when there is no adapter or nothing is selected.
     */
    fun getSelectedServers(): List<FileSystem>? {
        val adapter = serverAdapter
        if (adapter != null && adapter.getSelectedItems().size > 0) {
            return adapter.getSelectedItems()
        } else {
            return null
        }
    }

    /**
     * A null file, as sent by the Select menu item, enters selection mode with nothing
     * preselected. The toolbar swap happens before the action mode starts, and the count is then
     * shown with interval selection disabled.
     */
    fun addServer(file: FileSystem?) {
        serverAdapter?.setSelectionMode(true)
        if (file != null) {
            serverAdapter?.getSelectedItems()?.add(file)
        }
        // Every row is redrawn with the same payload that all the selection paths use.
        serverAdapter?.notifyItemRangeChanged(0, serverAdapter!!.itemCount, 101)
        hideLanToolbar()
        setupSelectionMode()
        serverAdapter?.let { updateSelectionCount(it.getSelectedItems().size, false) }
    }

    /**
     * Undoes hideLanToolbar; clearSelection runs it when selection mode ends.
     */
    private fun showLanToolbar() {
        val activity = getActivity()
        if (activity is SortedActivity) {
            activity.removeFragmentByTag("lan")
        }
        binding.secondButton.visibility = View.VISIBLE
    }

    /**
     * Run when selection mode starts: it asks a SortedActivity to open the "lan" category and
     * hides the second button.
     */
    private fun hideLanToolbar() {
        val activity = getActivity()
        if (activity is SortedActivity) {
            activity.openCategoryFragment("lan")
        }
        binding.secondButton.visibility = View.GONE
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the views so the fragment does not keep them past the view's lifetime.
        _binding = null
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLanServerChange(bus: LanServerChangeEvent) {
        // Without a view there is nothing to reload; onViewCreated loads the list again.
        if (_binding == null) return
        // The action mode is closed before reloading, because the items it refers to are about to
        // be replaced.
        finishActionMode()
        loadData(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the registration made in onCreate, so no events or back presses reach a
        // destroyed fragment.
        EventBus.getDefault().unregister(this)
        val activity2 = getActivity()
        if (activity2 is SortedActivity) {
            activity2.removeBackPressHandler(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        EventBus.getDefault().register(this)
        val activity2 = getActivity()
        if (activity2 is SortedActivity) {
            activity2.addBackPressHandler(this)
        }
    }

    fun setViewMode(i: Int) {
        // Starts drag-selection at position i in select mode.
        recyclerView.startDragSelect(true, i)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Both items stay hidden whatever the inflated menu contains.
        menu.findItem(R.id.zf)?.isVisible = false
        menu.findItem(R.id.a0x)?.isVisible = false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.zu) {
            Analytics.trackEvent("LocalnetworkManage", "Select")
            addServer(null)
        } else if (item.itemId == R.id.xh) {
            Analytics.trackEvent("LocalnetworkManage", "Refresh")
            loadData(true)
        }
        // The super result is returned for every item, including the two handled here.
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed(): Boolean {
        // A back press is consumed only to leave selection mode; otherwise it passes on to the
        // activity.
        if (serverAdapter?.isSelectionMode() == true) {
            clearSelection()
            return true
        }
        return false
    }

    fun updateSelectionCount(count: Int, state: Boolean? = null) {
        // Formats the action-mode title with the count. The same count is also given to a
        // SortedActivity.
        actionMode?.setTitle(getString(R.string.n, count))
        val activity = getActivity()
        if (activity is SortedActivity) {
            activity.setSortType(count)
        }
        if (state == null) {
            // When no state is given, interval items are enabled according to the listener's
            // isIntervalSelectable, which is isSelectionContiguous. An explicit state overrides
            // that.
            selectionHelper?.let { it.setItemsEnabled(it.listener.isIntervalSelectable) }
        } else {
            selectionHelper?.setItemsEnabled(state)
        }
    }

    private fun setupSelectionMode() {
        val activity = getActivity()
        if (activity is AppCompatActivity) {
            // Links the action-mode buttons to this fragment's selection: cancel toggles
            // select-all, and interval fills the gaps.
            selectionHelper = SelectIntervalHelper(activity, object : IntervalListener {
                override fun onCancelClicked() {
                    toggleSelectAll()
                }

                override fun onIntervalSelected() {
                    selectBetween()
                }

                override fun onActionModeCreated() {
                    // Pull-to-refresh is disabled while selecting, so a reload cannot replace
                    // items mid-selection.
                    refreshLayout?.isEnabled = false
                }

                override fun onActionModeDestroyed() {
                    clearSelection()
                    // Dropping both references makes the next addServer build a fresh helper and
                    // action mode.
                    actionMode = null
                    selectionHelper = null
                    refreshLayout?.isEnabled = true
                }

                override fun isIntervalSelectable(): Boolean = isSelectionContiguous()
            })
            // actionMode stays null when the activity is not an AppCompatActivity.
            actionMode = selectionHelper?.startSelectMode()
        }
    }

    private fun clearSelection() {
        serverAdapter?.setSelectionMode(false)
        serverAdapter?.let { adapter ->
            adapter.getSelectedItems()?.clear()
            // The row payload matches the one addServer used to enter selection mode.
            adapter.notifyItemRangeChanged(0, adapter.itemCount, 101)
        }
        showLanToolbar()
    }

    private fun toggleSelectAll() {
        val adapter = serverAdapter ?: return
        val items = adapter.getItems() ?: return
        val selected = adapter.getSelectedItems()
        // Only the sizes are compared. For example, 2 of 3 selected selects all 3, while 3 of 3
        // selected clears all.
        if (selected.size == items.size) {
            selected.clear()
        } else {
            selected.clear()
            selected.addAll(items)
        }
        adapter.notifyItemRangeChanged(0, adapter.itemCount, 101)
        updateSelectionCount(selected.size, false)
    }

    // true when at least two items are selected and their positions have a gap
    private fun isSelectionContiguous(): Boolean {
        val adapter = serverAdapter ?: return false
        val items = adapter.getItems() ?: return false
        val selected = adapter.getSelectedItems() ?: return false
        // Selected items missing from the list (index -1) are dropped. For example, positions [3,
        // 0, 1] sort to [0, 1, 3], and the step from 1 to 3 returns true, while [2, 3] returns
        // false.
        val indices = selected.map { items.indexOf(it) }.filter { it >= 0 }.sorted()
        if (indices.size < 2) return false
        for (i in 1 until indices.size) {
            if (indices[i] != indices[i - 1] + 1) return true
        }
        return false
    }

    private fun selectBetween() {
        val adapter = serverAdapter ?: return
        val items = adapter.getItems() ?: return
        val selected = adapter.getSelectedItems() ?: return
        // Every position between the lowest and highest selected index is added. For example, [1,
        // 4] adds positions 2 and 3.
        val indices = selected.map { items.indexOf(it) }.sorted()
        if (indices.isEmpty()) return
        val first = indices.first()
        val last = indices.last()
        for (i in items.indices) {
            if (i in first..last && i !in indices) {
                selected.add(items[i])
            }
        }
        adapter.notifyItemRangeChanged(0, adapter.itemCount, 101)
        updateSelectionCount(selected.size, false)
    }

    private fun finishActionMode() {
        actionMode?.finish()
        actionMode = null
    }

    companion object {
        /**
         * The range i..i1 is inclusive. Selecting skips items already selected, so there are no
         * duplicates, and deselecting removes them.
         */
        private fun selectRange(l: LanFragment, i: Int, i1: Int, z: Boolean) {
            val items = l.serverAdapter?.getItems()
            if (items != null) {
                items.forEachIndexed { idx, item ->
                    if (idx in i..i1) {
                        if (z) {
                            if (!l.serverAdapter!!.getSelectedItems().contains(item)) {
                                l.serverAdapter!!.getSelectedItems().add(item)
                            }
                        } else {
                            l.serverAdapter!!.getSelectedItems().remove(item)
                        }
                    }
                }
            }
            // Only the dragged rows are redrawn. For example, i = 2 and i1 = 5 redraws 4 rows.
            l.serverAdapter?.notifyItemRangeChanged(i, i1 - i + 1, 101)
            // No state is passed, so interval enablement is worked out again from the new
            // selection.
            l.updateSelectionCount(l.serverAdapter!!.getSelectedItems().size)
        }
    }
}
