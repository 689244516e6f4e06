/*
 * Shows the user's favorite files and folders as a list and lets them refresh, reorder and
 * multi-select it. Loading runs in coroutines: records come from FavoriteDb, entries whose path is
 * missing or hidden are dropped, folder child counts are worked out on the IO dispatcher, and the
 * result is sorted by stored index before it reaches the adapter. Reordering uses an
 * ItemTouchHelper inside a support action mode and keeps a snapshot of the list so leaving without
 * saving restores it. Selection mode is driven by SelectIntervalHelper callbacks, and the
 * `favorites` snapshot and `itemCounts` map are the state these paths share.
 */
package fragment

import android.content.Intent
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.FavoriteAdapter
import app.db.FavoriteDb
import app.db.HideDb
import event.FavoriteRemovedEvent
import app.media2.IntervalListener
import app.media2.SelectIntervalHelper
import app.model.FileItem
import app.model.LocalFile
import app.storage.FileNode
import listener.BackPressHandler
import app.util.ApkInstaller
import app.util.AppSettings
import app.util.CommonUtils
import app.util.MediaStoreHelper
import analytics2.Analytics
import filemanger.manager.iostudio.manager.SortedActivity
import filemanger.manager.iostudio.manager.FileExploreActivity
import files.fileexplorer.filemanager.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.dialog.EmptyStateObserver
import app.dialog.ZipHelper
import java.io.File
import java.util.Collections

class FavoriteFragment : ScopedListFragment(), BackPressHandler, ZipHelper.PasswordListener {
    private var adapter: FavoriteAdapter? = null
    private var itemTouchHelper: ItemTouchHelper? = null
    private var reorderActionMode: ActionMode? = null
    private var selectionActionMode: ActionMode? = null
    private var selectionController: SelectIntervalHelper? = null
    private var fastScroller: EmptyStateObserver? = null
    private var pickerHelper: ZipHelper? = null
    private var inSelectionMode = false
    private var fileOperationHelper: ApkInstaller? = null
    /**
     * Child counts for folder favorites, keyed by each record's getSize() value and read back
     * through getItemCountById; null until the first load finishes.
     */
    private var itemCounts: MutableMap<Long?, Int?>? = null
    /**
     * Copy of the adapter list taken when reorder mode opens; when the mode ends with this still
     * non-empty, the adapter is reset to it, which undoes any drags.
     */
    private var favorites: MutableList<FileNode?> = ArrayList<FileNode?>()

    override fun getLayoutId(): Int {
        return R.layout.h7
    }

    override fun getTitle(): String {
        return getString(R.string.n3);
    }


    /**
     * The string received here is passed to FileExploreActivity as its "path" extra. The picker
     * helper is reset and dropped even when the fragment is no longer alive, so getPickerHelper
     * builds a new one next time.
     */
    override fun onPasswordResult(password: String) {
        if (isAlive()) {
            finishSelectionMode()
            val intent = Intent(getContext(), FileExploreActivity::class.java)
            intent.putExtra("path", password)
            startActivity(intent)
        }
        if (pickerHelper != null) {
            pickerHelper!!.reset()
            pickerHelper = null
        }
    }

    /**
     * Back press is consumed only to leave selection mode; otherwise the host activity handles it.
     */
    override fun onBackPressed(): Boolean {
        if (this.inSelectionMode) {
            clearSelection()
            return true
        }
        return false
    }

    /**
     * Registration with the activity's back handlers and with EventBus is undone in onDestroyView,
     * so the two must stay paired.
     */
    override fun initViews(view: View) {
        super.initViews(view)

        this.fileOperationHelper = ApkInstaller(this)
        val activity = getActivity()
        if (activity is SortedActivity) {
            activity.addBackPressHandler(this)
        }
        EventBus.getDefault().register(this)
        fastScroller =
            EmptyStateObserver(view.findViewById<ViewGroup>(R.id.q7), false, true, adapter)
        // Drag-selection over the list reports an inclusive index range, which selectRange adds to
        // or removes from the selection.
        recyclerView.setOnDragSelectListener { fromIndex: Int, endIndex: Int, select: Boolean ->
            selectRange(
                fromIndex,
                endIndex,
                select
            )
        }
    }

    /**
     * Created once and reused, so the adapter and its selection survive repeated calls.
     */
    override fun createAdapter(): RecyclerView.Adapter<*> {
        if (adapter == null) {
            adapter = FavoriteAdapter(this)
        }
        return adapter!!
    }

    override fun createLayoutManager(): RecyclerView.LayoutManager {
        return LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false)
    }


    override fun loadData() {


        loadData(false)
    }

    /**
     * With isRefreshing set, the spinner stays up for about half a second at least: if collecting
     * took 200 ms, the code sleeps 500 + 1 - 200 = 301 ms more before showing the data.
     */
    private fun loadData(isRefreshing: Boolean): Job {
        return launch {
            setRefreshing(true)
            var startTime: Long? = null
            if (isRefreshing) {
                startTime = System.currentTimeMillis()
            }

            val data = withContext(Dispatchers.IO) {
                collectFavorites()
            }

            if (isRefreshing) {
                // startTime is set whenever isRefreshing is true, so the non-null assertion holds
                // here.
                val timeSpent = System.currentTimeMillis() - startTime!!
                if (timeSpent < 500) {
                    CommonUtils.sleepQuietly((500 + 1 - timeSpent))
                }
            }

            setDataAndRefresh(data)
        }
    }

    /**
     * Filters the stored records in place, records a child count for each surviving folder, then
     * sorts the list on the Default dispatcher.
     */
    private suspend fun collectFavorites(): MutableList<FileNode?> {
        val data = FavoriteDb.getInstance().loadFavorites()
        val updatedItemCounts: MutableMap<Long?, Int?> = HashMap<Long?, Int?>()

        val iterator = data.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()

            // The record's name is used as a file path; a favorite whose file no longer exists is
            // dropped from the list.
            if (!File(item!!.getName()).exists()) {
                iterator.remove()
                continue
            }

            if (HideDb.getInstance().isHiddenInDb(item.getName())) {
                iterator.remove()
                continue
            }


            val file: LocalFile = LocalFile(item.getName())
            if (file.isDirectory()) {
                var itemCount = 0

                // Levels 1, 2 and 3 count image, video and audio files from the media store
                // helpers; any other level counts the folder's direct children instead.
                if (item.getLevel() == 1) {
                    val list = MediaStoreHelper.listImageFiles(file.toJavaFile())
                    itemCount = list.size
                } else if (item.getLevel() == 2) {
                    val list = MediaStoreHelper.listVideoFiles(file.toJavaFile())
                    itemCount = list.size
                } else if (item.getLevel() == 3) {
                    val list = MediaStoreHelper.listAudioFiles(file.toJavaFile())
                    itemCount = list.size
                } else {
                    val items: Array<FileItem?>? = file.listFiles()
                    // A null listing leaves the count at 0.
                    if (items != null) {
                        for (bean in items) {
                            // A child is skipped when its name starts with a dot while hidden
                            // files are not shown, or when HideDb matches its absolute path.
                            if (!(bean!!.getName()!!.startsWith(".") && !AppSettings.isShowHidden()) && !HideDb.getInstance()
                                    .matchesHidden(bean.getAbsolutePath(), true)
                            ) {
                                itemCount++
                            }
                        }
                    }
                }

                updatedItemCounts[item.getSize()] = itemCount
            }
        }

        // The map is filled locally and assigned in one step, so getItemCountById never reads a
        // map that is half built.
        this.itemCounts = updatedItemCounts

        return withContext(Dispatchers.Default) {
            sortFavorites(data)
        }
    }

    override fun onCreateOptionsMenu(
        menu: Menu,
        inflater: MenuInflater
    ) {
        // Clearing first stops items from an earlier inflation from piling up in the menu.
        menu.clear()
        inflater.inflate(R.menu.j, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        val saveItem = menu.findItem(R.id.zf)
        if (saveItem != null) saveItem.setVisible(false)
        val hideITem = menu.findItem(R.id.a0x)
        if (hideITem != null) hideITem.setVisible(false)
        val reorderItem = menu.findItem(R.id.y3)
        if (reorderItem != null) reorderItem.setVisible(true)
    }

    /**
     * The refresh path passes true so the minimum spinner time applies; the superclass result is
     * returned even when an item was handled here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id: Int = item.getItemId()
        if (id == R.id.xh) {
            Analytics.logEvent("Myfavorite", "RefreshClick")
            loadData(true)
        } else if (id == R.id.y3) {
            Analytics.logEvent("Myfavorite", "Reorder")
            enableReorderMode()
        } else if (id == R.id.zu) {
            Analytics.logEvent("Myfavorite", "Select")
            startSelectionMode(null)
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Drives reorder mode: it attaches the drag helper and snapshots the list on prepare, and on
     * destroy it restores the snapshot and detaches the helper.
     */
    private class ActionModeCallback(
        var activity: AppCompatActivity,
        var fragment: FavoriteFragment
    ) : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.c, menu)
            return true
        }

        override fun onPrepareActionMode(
            mode: ActionMode,
            menu: Menu
        ): Boolean {
            mode.setTitle(R.string.qq)
            val title = activity.findViewById<TextView>(R.id.nf)
            title.setText(R.string.fv)
            title.setVisibility(View.VISIBLE)

            // enableReorderMode creates the helper before starting this mode, so it is non-null
            // here.
            val itemTouchHelper: ItemTouchHelper? = fragment.getItemTouchHelper()
            itemTouchHelper!!.attachToRecyclerView(fragment.recyclerView)

            // The snapshot is what onDestroyActionMode restores when the user leaves without
            // saving.
            fragment.favorites.clear()
            fragment.favorites.addAll(fragment.adapter?.getItems()!!)
            fragment.adapter?.setEditMode(true)
            fragment.adapter?.notifyDataSetChanged()

            if (fragment.refreshLayout != null) {
                fragment.refreshLayout!!.setEnabled(false)
            }

            // Returning false tells the framework that the menu was not changed here.
            return false
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            val title = activity.findViewById<TextView>(R.id.nf)
            title.setVisibility(View.GONE)

            // An empty snapshot means the order was saved, so the dragged order is kept; otherwise
            // the list goes back to how it was before reordering.
            if (!fragment.favorites.isEmpty()) {
                fragment.adapter?.setEditMode(false)
                fragment.adapter?.getItems()?.clear()
                fragment.adapter?.getItems()?.addAll(fragment.favorites)
                fragment.adapter?.notifyDataSetChanged()
            }

            if (fragment.refreshLayout != null) {
                fragment.refreshLayout!!.setEnabled(true)
            }

            if (fragment.getItemTouchHelper() != null) {
                fragment.getItemTouchHelper()!!.attachToRecyclerView(null)
            }

            fragment.reorderActionMode = null
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            val itemId: Int = item.getItemId()

            // The snapshot must be cleared before the mode finishes; otherwise onDestroyActionMode
            // would put the old order back over the order being saved.
            if (itemId == R.id.u8) {
                Analytics.logEvent("Myfavorite", "Reorder_save")
                fragment.favorites.clear()
                fragment.saveOrder()
                fragment.finishReorderMode()
            }

            return true
        }
    }

    /**
     * The touch helper is built once and reused for later reorder sessions.
     */
    private fun enableReorderMode() {
        if (itemTouchHelper == null) {
            itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.Callback() {
                override fun onSwiped(
                    viewHolder: RecyclerView.ViewHolder,
                    direction: Int
                ) {
                }

                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ): Boolean {
                    // Moves the dragged item by swapping neighbours one step at a time, so the
                    // items in between shift by one. From 1 to 4 it swaps (1,2), (2,3), (3,4);
                    // from 4 to 1 it swaps (4,3), (3,2), (2,1).
                    val adapter = adapter ?: return false
                    val fromPosition = viewHolder.adapterPosition
                    val toPosition = target.adapterPosition

                    if (fromPosition < toPosition) {
                        for (i in fromPosition..<toPosition) {
                            Collections.swap(adapter.getItems(), i, i + 1)
                        }
                    } else {
                        var i = fromPosition
                        val j = toPosition + 1
                        while (i >= j) {
                            Collections.swap(adapter.getItems(), i, i - 1)
                            i--
                        }
                    }

                    adapter.notifyItemMoved(fromPosition, toPosition)
                    return true
                }

                // Swiping is turned off, so the RIGHT swipe flag for linear layouts never starts a
                // swipe and the empty onSwiped is never reached.
                override fun isItemViewSwipeEnabled(): Boolean {
                    return false
                }

                override fun getMovementFlags(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder
                ): Int {
                    // A grid allows dragging in all four directions; a linear list allows only
                    // vertical drags.
                    if (recyclerView.layoutManager is GridLayoutManager) {
                        return makeMovementFlags(
                            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT,
                            0
                        )
                    } else {
                        return makeMovementFlags(
                            ItemTouchHelper.UP or ItemTouchHelper.DOWN,
                            ItemTouchHelper.RIGHT
                        )
                    }
                }
            })
        }

        // Start the action mode to finish reordering
        val activity: AppCompatActivity = getActivity() as? AppCompatActivity ?: return
        reorderActionMode = activity.startSupportActionMode(
            ActionModeCallback(
                activity,
                this
            )
        )
    }

    /**
     * Clears the field even when no mode is active; the callback's onDestroyActionMode also nulls
     * it.
     */
    fun finishReorderMode() {
        if (reorderActionMode != null) {
            reorderActionMode!!.finish()
        }
        reorderActionMode = null
    }

    fun getItemTouchHelper(): ItemTouchHelper? {
        return itemTouchHelper
    }

    fun isSelectionMode(): Boolean {
        return inSelectionMode
    }

    /**
     * The optional item (for example from a long press) becomes the first selection. The
     * full-range notify with payload true redraws every row in its selection state without
     * rebinding it.
     */
    fun startSelectionMode(item: FileNode?) {
        this.inSelectionMode = true
        if (item != null) {
            adapter!!.getSelected().add(item)
        }

        if (adapter != null) {
            adapter!!.notifyItemRangeChanged(0, adapter!!.itemCount, true)
        }

        // The activity switches to select mode before the selection action mode starts, so the
        // count update below has a mode to title.
        selectSortedTab()
        setupSelectionController()
        updateSelectionCount(adapter!!.getSelected().size, false)
    }

    fun finishSelectionMode() {
        if (this.selectionActionMode != null) {
            this.selectionActionMode!!.finish()
        }
        this.selectionActionMode = null
    }

    /**
     * Empties the selection, redraws every row with payload false, finishes the action mode and
     * returns the activity's tabs to normal.
     */
    fun clearSelection() {
        this.inSelectionMode = false
        adapter!!.getSelected().clear()
        adapter!!.notifyItemRangeChanged(0, adapter!!.itemCount, false)
        this.finishSelectionMode()
        resetSortedTab()
    }

    fun getSelectedItems(): List<FileNode?> {
        return adapter!!.getSelected()
    }

    /**
     * Sets the action mode title to the count and passes the same count to the activity's
     * setSortType. A null showEmpty calls the no-argument setItemsEnabled; any other value is
     * passed on.
     */
    fun updateSelectionCount(
        i: Int,
        showEmpty: Boolean? = null
    ) {
        if (this.selectionActionMode != null) {
            this.selectionActionMode!!.setTitle(getString(R.string.n, i))
        }
        val activity = getActivity()
        if (activity is SortedActivity) {
            activity.setSortType(i)
        }

        if (showEmpty == null) {
            selectionController?.setItemsEnabled()
        } else {
            selectionController?.setItemsEnabled(showEmpty)
        }
    }

    /**
     * Returns 0 when counts are not loaded yet or the id has no entry, which includes every
     * non-folder favorite.
     */
    fun getItemCountById(id: Long): Int {
        var i = 0
        if (this.itemCounts != null) {
            if (itemCounts!![id] != null) {
                i = itemCounts!![id]!!
            }
        }

        return i
    }

    /**
     * Each call builds a new SelectIntervalHelper and stores the action mode it starts; the
     * listener maps its cancel button to a select-all toggle and its interval button to
     * selectBetween.
     */
    fun setupSelectionController() {
        val activity = getActivity()
        if (activity is AppCompatActivity) {
            selectionController = SelectIntervalHelper(
                activity,
                object : IntervalListener {
                    override fun onCancelClicked() {
                        this@FavoriteFragment.selectAll()
                    }

                    override fun onIntervalSelected() {
                        this@FavoriteFragment.selectBetween()
                    }

                    override fun onActionModeCreated() {
                        if (refreshLayout != null) {
                            refreshLayout!!.setEnabled(false)
                        }
                    }

                    // Destroying the mode clears the selection and drops both the mode and the
                    // controller, so the next startSelectionMode builds them again.
                    override fun onActionModeDestroyed() {
                        clearSelection()
                        selectionActionMode = null
                        selectionController = null

                        if (refreshLayout != null) {
                            refreshLayout!!.setEnabled(true)
                        }
                    }

                    override fun isIntervalSelectable(): Boolean {
                        return this@FavoriteFragment.hasSelectionGap()
                    }
                })
            selectionActionMode = selectionController!!.startSelectMode()
        }
    }

    /**
     * True when at least two selected items sit at non-adjacent positions; for example positions
     * 1, 2 and 5 give true, 3 and 4 give false. Selected items that are not in the list are
     * ignored.
     */
    private fun hasSelectionGap(): Boolean {
        if (adapter == null || adapter!!.getItems() == null) {
            return false
        }

        val visibleItems: MutableList<FileNode?> = adapter!!.getItems()
        val selectedItems: MutableList<FileNode?> = adapter!!.getSelected()
        val selectedPositions: MutableList<Int> =
            ArrayList<Int>()

        // Get positions of all selected items
        for (item in selectedItems) {
            val position: Int = visibleItems.indexOf(item)
            if (position >= 0) {
                selectedPositions.add(position)
            }
        }
        selectedPositions.sort()

        if (selectedPositions.size < 2) {
            return false
        }

        for (i in 1..<selectedPositions.size) {
            if (selectedPositions.get(i) != selectedPositions.get(i - 1) + 1) {
                return true
            }
        }

        return false
    }


    /**
     * Toggles: if every row is already selected the selection is emptied, otherwise it becomes the
     * whole list. The local names hold the opposite lists from what they say.
     */
    private fun selectAll() {
        val selectedItems: MutableList<FileNode?> = adapter!!.getItems()
        val visibleItems: MutableList<FileNode?> = adapter!!.getSelected()

        if (visibleItems.size == selectedItems.size) {
            visibleItems.clear()
        } else {
            visibleItems.clear()
            visibleItems.addAll(selectedItems)
        }

        adapter!!.notifyItemRangeChanged(
            0,
            adapter!!.itemCount,
            true
        )

        updateSelectionCount(visibleItems.size, false)
    }

    /**
     * Fills the range from the first to the last selected position: with rows 2 and 5 selected,
     * rows 3 and 4 are added.
     */
    private fun selectBetween() {
        if (adapter == null || adapter!!.getItems() == null) {
            return
        }

        val items: MutableList<FileNode?> = adapter!!.getItems()
        val selectedItems: MutableList<FileNode?> = adapter!!.getSelected()

        // Find indexes of selected items
        val selectedIndexes: MutableList<Int> = ArrayList<Int>()
        for (item in selectedItems) {
            selectedIndexes.add(items.indexOf(item))
        }
        selectedIndexes.sort()

        if (selectedIndexes.isEmpty()) {
            return
        }

        val start = selectedIndexes.get(0)
        val end = selectedIndexes.get(selectedIndexes.size - 1)

        // Select all items between first and last selected
        var index = 0
        for (item in items) {
            if (index >= start && index <= end) {
                // Rows already selected are skipped so the same item is not added twice.
                if (!selectedIndexes.contains(index)) {
                    selectedItems.add(item)
                }
            }
            index++
        }

        adapter!!.notifyItemRangeChanged(
            0,
            adapter!!.itemCount,
            101
        )
        updateSelectionCount(selectedItems.size, false)
    }

    /**
     * Writes each row's list position as its index (0, 1, 2, ...) so the next sort reproduces the
     * dragged order, saves on the IO dispatcher, then leaves edit mode and reloads.
     */
    private fun saveOrder(): Job {
        return launch {
            if (adapter == null) {
                return@launch
            }

            val items = adapter!!.getItems()
            if (items == null) {
                return@launch
            }

            var i = 0
            for (item in items) {
                item.setIndex(i++)
            }

            withContext(Dispatchers.IO) {
                FavoriteDb.getInstance().updateOrder(
                    items
                )
            }

            adapter?.setEditMode(false)
            loadData(false)
        }
    }

    /**
     * Handles drag-selection over an inclusive range: when selecting, rows not yet selected are
     * added; when deselecting, they are removed. Only the rows in the range are redrawn.
     */
    private fun selectRange(
        fromIndex: Int,
        endIndex: Int,
        select: Boolean
    ) {
        val total: Int = adapter!!.getItems().size

        // Rows outside fromIndex..endIndex are left as they are, so earlier selections outside the
        // drag stay in place.
        for (i in 0..<total) {
            val selected = i in fromIndex..endIndex
            if (selected) {
                val item: FileNode? = adapter!!.getItems().get(i)
                if (select) {
                    if (!adapter!!.getSelected().contains(item)) {
                        adapter!!.getSelected().add(item)
                    }
                } else {
                    adapter!!.getSelected().remove(item)
                }
            }
        }

        adapter!!.notifyItemRangeChanged(
            fromIndex,
            endIndex - fromIndex + 1,
            101
        )

        // No showEmpty value is passed, so the controller gets the no-argument setItemsEnabled.
        updateSelectionCount(adapter!!.getSelected().size)
    }

    /**
     * Undoes the registrations made in initViews and releases the scroller and picker helper tied
     * to this view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        val activity = getActivity()
        if (activity is SortedActivity) {
            activity.removeBackPressHandler(this)
        }
        EventBus.getDefault().unregister(this)

        if (fastScroller != null) {
            fastScroller!!.detach()
        }

        if (pickerHelper != null) {
            pickerHelper!!.reset()
        }
    }

    /**
     * The list is reloaded on every resume so changes made on other screens show up. A pending
     * picker that can submit gets its password dialog shown again if it is not already showing.
     */
    override fun onResume() {
        super.onResume()
        Analytics.logScreen("Myfavorites_148")
        Analytics.logScreen("Myfavorites")
        if (pickerHelper != null) {
            if (pickerHelper!!.canSubmit()) {
                if (!pickerHelper!!.isDialogShowing) {
                    pickerHelper!!.showPasswordDialog()
                }
            }
        }

        loadData(false)
    }

    private fun setDataAndRefresh(data: MutableList<FileNode?>?): Job {
        return launch {
            setRefreshing(false)
            adapter!!.setItems(data)
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Results for the installer's request code go to the installer; every other result goes to the
     * picker helper, and only while it can submit.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ApkInstaller.requestCode) {
            this.fileOperationHelper!!.handleActivityResult(requestCode, resultCode, data)
        } else {
            if (pickerHelper != null) {
                if (pickerHelper!!.canSubmit()) {
                    pickerHelper!!.onActivityResult(requestCode, resultCode, data)
                }
            }
        }
    }

    /**
     * Runs on the main thread: any open selection mode is closed before the list reloads, so
     * selected rows do not point at entries that were removed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFavoriteRemove(event: FavoriteRemovedEvent?) {
        if (this.selectionActionMode != null) {
            this.selectionActionMode!!.finish()
        }
        loadData(false)
    }

    fun getFileOperationHelper(): ApkInstaller? {
        return fileOperationHelper
    }

    /**
     * Created on first use; onPasswordResult drops it afterwards, so each flow gets a new helper.
     */
    fun getPickerHelper(): ZipHelper {
        if (pickerHelper == null) this.pickerHelper = ZipHelper(this, this)
        return pickerHelper!!
    }

    fun startDragSelect(position: Int) {
        recyclerView.startDragSelect(true, position)
    }

    private fun selectSortedTab() {
        val activity = getActivity()
        if (activity is SortedActivity) {
            val sortedActivity = activity
            sortedActivity.enterSelectMode("favorite")
        }
    }

    private fun resetSortedTab() {
        val activity = getActivity()
        if (activity is SortedActivity) {
            val sortedActivity = activity
            sortedActivity.exitSelectMode("favorite")
        }
    }



    /**
     * Orders records by stored index, smallest first; both arguments must be non-null.
     */
    private class ItemOrderComparator : Comparator<FileNode?> {
        override fun compare(
            o1: FileNode?,
            o2: FileNode?
        ): Int {
            return compareValues(o1!!.getIndex(), o2!!.getIndex())
        }
    }

    /**
     * Empties the given list, keeps only records with index 0 or above, sorts them by index and
     * puts them back into the same list. For indexes [2, -1, 0] the result is the index 0 record,
     * then the index 2 record; the -1 record is dropped. Equal indexes keep their database order
     * because the sort is stable.
     */
    private fun sortFavorites(dbRecords: MutableList<FileNode?>): MutableList<FileNode?> {
        val sortedByOrder: MutableList<FileNode?> = ArrayList<FileNode?>()

        val iterator: MutableIterator<FileNode?> = dbRecords.iterator()
        while (iterator.hasNext()) {
            val item: FileNode = iterator.next()!!

            if (item.getIndex() > -1) {
                sortedByOrder.add(item)
            }
            iterator.remove()
        }

        if (sortedByOrder.size > 1) {
            sortedByOrder.sortWith(ItemOrderComparator())
        }
        dbRecords.addAll(sortedByOrder)
        return dbRecords
    }
}
