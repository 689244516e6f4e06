/*
 * Shows the user's linked cloud accounts in a list, loading them off the main thread from
 * CloudAccountStore and switching to an empty-state panel that opens the add-account dialog when
 * none exist. A multi-select mode, started from the options menu, by drag or by startSelection,
 * keeps the chosen accounts in the adapter's selectedItems and drives an action bar through
 * SelectIntervalHelper, whose listener routes select-all and gap-fill requests back here. The
 * selectionMode flag is shared with back-press handling so Back leaves selection before leaving
 * the screen. An EventBus subscription reloads the list and ends selection whenever accounts
 * change.
 */
package fragment

import androidx.appcompat.view.ActionMode as ActionBarHandle
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import analytics2.Analytics
import analytics2.VoteManager
import app.binding.DialogPanelBinding
import app.cloud.ui.CloudAccountAdapter
import app.db.CloudAccountStore
import app.media2.IntervalListener
import app.media2.SelectIntervalHelper
import app.storage.CloudAccount
import listener.BackPressHandler
import event.CloudAccountChangeEvent
import filemanger.manager.iostudio.manager.SortedActivity
import filemanger.manager.iostudio.manager.WebActivity
import files.fileexplorer.filemanager.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CloudFragment : ScopedListFragment(), View.OnClickListener, BackPressHandler {

    /**
     * Set in onCreateView and cleared in onDestroyView, so it is only non-null while the view
     * exists.
     */
    private var binding: DialogPanelBinding? = null

    /**
     * Throws if read outside the view's lifetime.
     */
    private val requireBinding get() = binding!!

    private var adapter: CloudAccountAdapter? = null
    /**
     * Held so selection can be ended from outside and its title updated with the current count.
     */
    private var actionMode: ActionBarHandle? = null
    /**
     * Read by onBackPressed and isSelectionMode; set by startSelection and cleared by
     * clearSelection.
     */
    private var selectionMode = false
    private var selectionHelper: SelectIntervalHelper? = null

    override fun getLayoutId() = R.layout.d5

    override fun getTitle() = getString(R.string.dv)

    /**
     * Creates the adapter once and reuses it, so the selection state it holds is kept across
     * calls.
     */
    override fun createAdapter(): RecyclerView.Adapter<*> {
        if (adapter == null) {
            adapter = CloudAccountAdapter(this)
        }
        return adapter!!
    }

    override fun createLayoutManager(): RecyclerView.LayoutManager {
        return LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Registered here and unregistered in onDestroy, so account-change events reach the
        // fragment for its whole lifetime rather than only while its view exists.
        EventBus.getDefault().register(this)

        (activity as? SortedActivity)?.addBackPressHandler(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DialogPanelBinding.inflate(layoutInflater, container, false)
        initViews(requireBinding.root)
        return requireBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireBinding.firstLayout.setOnClickListener(this)
        requireBinding.button.setOnClickListener(this)
        requireBinding.secondSection.setOnClickListener(this)
        // Drag-select reports an inclusive index range and whether it should be selected or
        // deselected.
        recyclerView.setOnDragSelectListener { start, end, isSelected ->
            selectRange(
                start,
                end,
                isSelected
            )
        }
        loadData(false)
    }

    override fun onResume() {
        super.onResume()
        Analytics.trackPageView("Cloud")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /**
     * Consumes Back only while selecting, by leaving selection; otherwise returns false so the
     * host activity handles it.
     */
    override fun onBackPressed(): Boolean {
        if (selectionMode) {
            clearSelection()
            return true
        }
        return false
    }

    override fun loadData() {
        loadData(false)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ur -> openCloudVote()
            R.id.c5, R.id.c6 -> {
                Analytics.trackEvent("CloudManage", if (v.id == R.id.c5) "Add" else "LoginAddCloudDrive")
                showAddCloudDialog()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCloudAccountChange(event: CloudAccountChangeEvent) {
        // Any open selection is ended before reloading, since the selected accounts may no longer
        // match the new list.
        finishActionMode()
        loadData(false)
    }

    /**
     * When re is true (manual refresh from the menu), the spinner is held for a minimum time;
     * otherwise it hides as soon as loading finishes.
     */
    private fun loadData(
        re: Boolean = false
    ): Job = launch {
        setRefreshing(true)
        val startTime = if (re) System.currentTimeMillis() else null

        // The store is read on the IO dispatcher and the result awaited here, so the UI updates
        // below run back in the fragment's scope.
        val accountsDeferred = async(Dispatchers.IO) {
            CloudAccountStore.getAccounts()
        }
        val accounts = accountsDeferred.await()

        // A manual refresh keeps the indicator visible for at least half a second
        if (re && startTime != null) {
            val elapsed = System.currentTimeMillis() - startTime
            // Example: if loading took 200 ms, the delay is 301 ms, for about 501 ms in total; a
            // load of 500 ms or more adds no delay.
            if (elapsed < 500) delay(501 - elapsed)
        }
        setRefreshing(false)

        if (accounts.isNotEmpty()) {
            requireBinding.firstSection.visibility = View.GONE
            requireBinding.secondLayout.visibility = View.VISIBLE
            // The whole list is replaced and fully redrawn, as no per-item diff is computed.
            adapter?.setItems(accounts)
            adapter?.notifyDataSetChanged()
            // The options menu is shown only when there are accounts and is hidden again by
            // showEmptyState.
            setHasOptionsMenu(true)
        } else {
            showEmptyState()
            // The empty panel is shown first and the add dialog follows half a second later.
            delay(500L)
            showAddCloudDialog()
        }
    }

    /**
     * Shows the "Add Cloud" dialog.
     */
    private fun showAddCloudDialog() {
        activity?.supportFragmentManager?.let {
            val dialog = CloudAddFragment()
            dialog.show(it, "add_cloud")
        }
    }

    private fun showEmptyState() {
        requireBinding.firstSection.visibility = View.VISIBLE
        requireBinding.secondLayout.visibility = View.GONE

        // The vote section stays visible only while VoteManager still allows a vote.
        requireBinding.secondSection.visibility =
            if (VoteManager.canVote()) View.VISIBLE else View.GONE
        setHasOptionsMenu(false)
    }

    private fun openCloudVote() {
        VoteManager.recordVote()
        startActivity(Intent(activity, WebActivity::class.java).putExtra("content", "CloudVote"))
        // The vote is recorded before the check, so the section hides right after the last allowed
        // vote.
        if (!VoteManager.canVote()) requireBinding.secondSection.visibility = View.GONE
    }

    /**
     * item is null when selection starts from the menu, which leaves nothing pre-selected; every
     * row is redrawn with payload 101 to switch into selection mode.
     */
    fun startSelection(item: CloudAccount?) {
        selectionMode = true
        item?.let { adapter?.selectedItems?.add(it) }
        adapter?.let {
            it.notifyItemRangeChanged(0, it.itemCount, 101)
        }
        setSortedTitleCloud()
        setupSelection()
        // Passing false sets the helper's items disabled explicitly instead of asking the
        // listener.
        adapter?.let { updateSelectionCount(it.selectedItems.size, false) }
    }

    private fun setupSelection() {
        val listener = object : IntervalListener {
            // Lets the helper know whether filling gaps between selected items applies.
            override fun isIntervalSelectable(): Boolean {
                return hasSelectionGap()
            }

            override fun onIntervalSelected() {
                invertSelection()
            }

            // Routed to selectAll, which toggles between selecting everything and nothing.
            override fun onCancelClicked() {
                Analytics.trackEvent("CloudManage", "SelectAll")
                selectAll()
            }

            override fun onActionModeCreated() {
                // Pull-to-refresh is turned off during selection so a reload cannot replace the
                // list under it.
                refreshLayout?.isEnabled = false
            }

            override fun onActionModeDestroyed() {
                // Ending the action bar clears selection and drops both references, and
                // pull-to-refresh comes back on.
                clearSelection()
                actionMode = null
                selectionHelper = null
                refreshLayout?.isEnabled = true
            }
        }
        (activity as? AppCompatActivity)?.let { act ->
            val helper = SelectIntervalHelper(act, listener)
            selectionHelper = helper
            actionMode = helper.startSelectMode()
        }
    }

    // True when at least two items are selected and their positions are not contiguous
    private fun hasSelectionGap(): Boolean {
        val adapter = adapter ?: return false
        val all = adapter.items ?: return false
        val selected = adapter.selectedItems ?: return false

        // Items no longer in the list map to -1 and are dropped. Example: positions [1, 2, 4] give
        // true at 4, while [3, 4, 5] give false.
        val positions = selected
            .map { all.indexOf(it) }
            .sorted()
            .filter { it >= 0 }

        if (positions.size < 2) return false

        for (i in 1 until positions.size) {
            if (positions[i] != positions[i - 1] + 1) {
                return true
            }
        }

        return false
    }

    /**
     * start and end are inclusive list indices; items already selected are not added twice.
     */
    private fun selectRange(start: Int, end: Int, selected: Boolean) {
        adapter?.let { a ->
            a.items?.forEachIndexed { index, item ->
                if (index in start..end) {
                    if (selected) {
                        if (!a.selectedItems.contains(item)) a.selectedItems.add(item)
                    } else {
                        a.selectedItems.remove(item)
                    }
                }
            }
        }
        adapter?.notifyItemRangeChanged(
            start,
            end - start + 1,
            101
        )
        // Uses the default enable of null, so the helper's enabled state is worked out again from
        // hasSelectionGap.
        updateSelectionCount(adapter!!.selectedItems.size)
    }

    private fun selectAll() {
        adapter?.let { adapter ->
            adapter.items ?: return
            val selected = adapter.selectedItems

            // Toggles: when every item is already selected the selection is emptied, otherwise it
            // is reset to the full list.
            if (selected.size == adapter.items?.size) {
                selected.clear()
            } else {
                selected.clear()
                selected.addAll(adapter.items!!)
            }
            adapter.notifyItemRangeChanged(
                0,
                adapter.itemCount,
                101
            )
            updateSelectionCount(selected.size, false)
        }
    }

    /**
     * Selects every unselected item between the first and last selected positions. Example:
     * selected positions [1, 4] add positions 2 and 3; nothing outside that span changes.
     */
    private fun invertSelection() {
        val adapter = adapter ?: return
        val all = adapter.items ?: return
        val selected = adapter.selectedItems

        val positions = selected.map { all.indexOf(it) }.sorted()
        // With nothing selected there is no span to fill.
        if (positions.isEmpty()) return

        val minSelected = positions.first()
        val maxSelected = positions.last()

        all.forEachIndexed { index, item ->
            if (index in minSelected..maxSelected) {
                if (index !in positions) {
                    selected.add(item)
                }
            }
        }

        adapter.notifyItemRangeChanged(
            0,
            adapter.itemCount,
            101
        )
        updateSelectionCount(selected.size, false)
    }

    /**
     * Returns null rather than an empty list when nothing is selected; otherwise it returns the
     * adapter's own list.
     */
    fun getSelectedItems(): List<CloudAccount>? {
        val adapter = adapter
        return if (adapter != null && adapter.selectedItems.size > 0)
            adapter.selectedItems
        else
            null
    }

    /**
     * Ends the action bar if one is open and drops the reference.
     */
    fun finishActionMode() {
        actionMode?.finish()
        actionMode = null
    }

    /**
     * Sets the count in the action bar title and passes it to the host activity; when enable is
     * null, whether the helper's items are enabled follows the listener's gap check.
     */
    fun updateSelectionCount(count: Int, enable: Boolean? = null) {
        actionMode?.setTitle(getString(R.string.n, count))
        (activity as? SortedActivity)?.setSortType(count)
        if (enable == null) {
            selectionHelper?.let { it.setItemsEnabled(it.listener.isIntervalSelectable) }
        } else {
            selectionHelper?.setItemsEnabled(enable)
        }
    }

    /**
     * Resets the flag, empties the adapter's selection, redraws all rows with payload 101 and
     * removes the host's "cloud" fragment that startSelection opened.
     */
    private fun clearSelection() {
        selectionMode = false
        adapter?.let {
            it.selectedItems.clear()
            it.notifyItemRangeChanged(0, it.itemCount, 101)
        }
        setSortedFilterCloud()
    }

    /**
     * Undoes the EventBus registration and back-press handler added in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        (activity as? SortedActivity)?.removeBackPressHandler(this)
    }

    private fun setSortedTitleCloud() {
        (activity as? SortedActivity)?.openCategoryFragment("cloud")
    }

    private fun setSortedFilterCloud() {
        (activity as? SortedActivity)?.removeFragmentByTag("cloud")
    }

    fun enableDragSelect(viewType: Int) {
        recyclerView.startDragSelect(true, viewType)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first keeps items from any earlier inflation from being duplicated.
        menu.clear()
        inflater.inflate(R.menu.j, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Both items are hidden on every menu preparation.
        menu.findItem(R.id.zf)?.isVisible = false
        menu.findItem(R.id.a0x)?.isVisible = false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.zu -> startSelection(null)
            // A menu refresh passes true, so the spinner stays up for the minimum time.
            R.id.xh -> loadData(true)
        }
        return super.onOptionsItemSelected(item)
    }

    fun isSelectionMode(): Boolean {
        return selectionMode
    }
}
