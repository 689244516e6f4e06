/*
 * Shows the archive files found by the archive cache scan as a list or a grid, chosen by the
 * "view_type_zip" preference, and lets the user open, select, sort and search them. initViews
 * registers this fragment as a cache listener and starts a scan, and onResult gets the scan's
 * results. It flattens them into file items on a background dispatcher, sorts them and hands them
 * to setDataAndRefresh, which shows them in the current adapter. A search page is a second
 * instance whose allItems holds the full list; a non-null allItems is what marks search mode, and
 * filterByName narrows that list into the adapter. Selection lives in the adapter's selected set
 * and is driven by taps, drag selection and an action mode from SelectIntervalHelper. EventBus
 * events trigger reloads, removals, renames, re-sorts and layout switches, and onDestroyView
 * undoes every registration made in initViews.
 */
package fragment

import android.content.Intent
import android.content.res.Configuration
import android.text.Editable
import android.text.TextUtils
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.appcompat.view.ActionMode as ActionBarHandle
import app.adapter.ArchiveListAdapter
import app.adapter.ImageListAdapter
import app.adapter.SelectableAdapter
import analytics2.Analytics
import analytics2.NewUserFlow
import analytics2.ViewConfig
import app.archive.ArchiveEntry
import app.storage.FileItem as CompatFile
import app.storage.Tracklist
import app.db.SortRuleStore
import decoration.GridItemDecoration
import app.dialog.EmptyStateObserver
import app.dialog.LayoutChoiceDialog
import app.dialog.SortOptionsDialog
import app.dialog.ZipHelper
import event.ExitEvent
import event.FileHiddenEvent
import event.FileListRefreshEvent
import event.RefreshEvent
import event.ViewTypeChangedEvent
import app.filecache.CacheCleaner
import app.filecache.CacheListener
import listener.BackPressHandler
import listener.FileChangeListener
import app.model.FileItem as FileWrapper
import app.model.LocalFile
import app.media2.IntervalListener
import app.media2.SelectIntervalHelper
import app.util.AppSettings
import app.util.CommonUtils
import app.util.FileOpener
import app.util.FileUtil
import app.util.IntentLauncher
import app.util.PrefStore
import app.util.RatingHelper
import app.util.SortHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import files.fileexplorer.filemanager.R
import filemanger.manager.iostudio.manager.ChoosePathActivity
import filemanger.manager.iostudio.manager.SortedActivity
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ZipFragment : ScopedListFragment(), FileListHost, FileChangeListener, CacheListener,
    BackPressHandler {
    /**
     * The adapter now attached to the list; it points to either listAdapter or gridAdapter, and
     * createAdapter reassigns it whenever the layout type is read again.
     */
    private var adapter: ImageListAdapter<CompatFile>? = null
    /**
     * Both adapters are cached, so switching between list and grid reuses the same instance
     * instead of building a new one.
     */
    private var listAdapter: ArchiveListAdapter? = null
    private var gridAdapter: ZipItemAdapter? = null
    private var header: EmptyStateObserver? = null
    private var menuItem: MenuItem? = null
    /**
     * 0 means list layout and any other value means grid; createAdapter and createLayoutManager
     * both re-read it from preferences.
     */
    private var viewType = 0
    /**
     * Full, unfiltered list of a search page; it stays null on the normal page, and isSearchMode
     * relies on that.
     */
    private var allItems: MutableList<CompatFile>? = null
    /**
     * Set from SelectIntervalHelper.startSelectMode and cleared together with sortedResultListener
     * when the action mode is destroyed.
     */
    private var mActionMode: ActionBarHandle? = null
    private var sortedResultListener: SelectIntervalHelper? = null

    override fun getTitle2(): String =
        getString(R.string.bz)

    /**
     * Returns the selected items, not the whole list, because it goes through fileList.
     */
    override fun getItems(): List<FileWrapper>? {
        return this.fileList
    }

    /**
     * Maps each selected entry to its underlying file; null when there is no adapter yet or no
     * selection set.
     */
    private val fileList: List<FileWrapper>?
        get() {
            val imageListAdapter = this.adapter ?: return null
            val result = imageListAdapter.selected ?: return null
            return result.map { input: CompatFile -> input.file }
        }

    /**
     * First selected item, or null when nothing is selected or there is no adapter.
     */
    override fun getFirstItem(): FileWrapper? {
        val items = getItems()
        return if (items == null || items.isEmpty()) null else items[0]
    }

    override fun getSelectedItems(): List<FileWrapper>? = fileList

    override fun getSelectionCount(): Int = FileItemDefaults.getDefaultCount(this)

    /**
     * Compares the selection size with the adapter's item count, so 3 selected of 3 shown gives
     * true; with no adapter the result is false.
     */
    override fun isAllSelected(): Boolean = adapter?.let { it.selected.size == it.itemCount } == true

    // A search copy is the one that can be closed to restore the list.
    override fun canRestore(): Boolean = isSearchMode()

    /**
     * Reads the stored layout type and creates the matching adapter only on first use. Because
     * adapter is assigned in both branches, the cast at the end never sees null.
     */
    override fun createAdapter(): ImageListAdapter<CompatFile> {
        viewType = PrefStore.getInt2("view_type_zip", 0)
        if (viewType == 0) {
            if (listAdapter == null) {
                listAdapter = ArchiveListAdapter(this)
            }
            adapter = listAdapter
        } else {
            if (gridAdapter == null) {
                gridAdapter = ZipItemAdapter(this)
            }
            adapter = gridAdapter
        }
        return adapter as ImageListAdapter<CompatFile>
    }

    fun notifySortedActivityTitle() {
        val activity = this.activity
        if (activity is SortedActivity) {
            activity.openCommonFragment("ZipFragment")
        }
    }

    /**
     * Always returns false after clearing the selection.
     */
    fun onCancelSelection(): Boolean {
        clearSelection()
        return false
    }

    /**
     * List layout uses a vertical linear manager; grid takes its column count from getSpanCount
     * for the current orientation.
     */
    override fun createLayoutManager(): RecyclerView.LayoutManager {
        viewType = PrefStore.getInt2("view_type_zip", 0)
        val layoutManager: RecyclerView.LayoutManager
        if (viewType == 0) {
            layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        } else {
            val spanCount = this.getSpanCount(this.isLandscape())
            layoutManager =
                GridLayoutManager(activity, spanCount, RecyclerView.VERTICAL, false)
        }
        return layoutManager
    }

    /**
     * The menu is cleared before inflating, so only this fragment's items appear. The layout
     * toggle icon reflects the stored layout type, and the show-hidden entry reflects the current
     * setting.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.clear()
        inflater.inflate(R.menu.j, menu)

        menuItem = menu.findItem(R.id.a6w)
        if (menuItem != null) {
            menuItem!!.setIcon(if (PrefStore.getInt2("view_type_zip", 0) == 0) R.drawable.mp else R.drawable.mq)
            menuItem!!.setVisible(true)
        }
        val showHiddenItem = menu.findItem(R.id.a0c)
        if (showHiddenItem != null) {
            showHiddenItem.setVisible(true)
            showHiddenItem.setChecked(AppSettings.isShowHidden())
        }
    }

    /**
     * Sort is always offered. On a search page (allItems non-null) the layout toggle is hidden.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        val sortMenuItem = menu.findItem(R.id.a0x)
        sortMenuItem.setVisible(true)
        val listSelectView = menu.findItem(R.id.a6w)
        if (listSelectView != null && allItems != null) {
            listSelectView.setVisible(false)
        }
    }

    /**
     * Refresh forces a rescan. The show-hidden entry flips its own check mark, because checkable
     * menu items do not toggle themselves on click, then saves it and posts FileHiddenEvent, which
     * onFileHiddenChange turns into a reload. Every id still falls through to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.xh -> {
                Analytics.trackEvent("ArchiveShortcutManage", "RefreshClick")
                this.refreshArchive(true)
            }

            R.id.zf -> this.openSearch()
            R.id.zu -> {
                Analytics.trackEvent("ArchiveShortcutManage", "Select")
                this.startSelectionMode()
            }

            R.id.a0c -> {
                item.setChecked(!item.isChecked())
                AppSettings.setShowHidden(item.isChecked())
                EventBus.getDefault().post(FileHiddenEvent())
            }

            R.id.a0x -> this.sort()
            R.id.a6w -> {
                LayoutChoiceDialog.dismissCurrentPopup()
                this.showViewOptionsDialog()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        Analytics.trackPageView("Archives")
    }

    // Opens a search page that filters a copy of the current list.
    private fun openSearch() {
        val activity = this.activity
        if (activity is SortedActivity) {
            val copy = ZipFragment()
            val imageListAdapter = this.adapter!!
            val array = imageListAdapter.data
            if (array != null && array.size != 0) {
                copy.setFullDataList(array)
                activity.pushBackFragment(copy)
                activity.setSearchMode(true)
            }
        }
    }

    /**
     * Registers with EventBus and the host activity; onDestroyView must undo each of these, or
     * events would reach a fragment whose views are gone.
     */
    override fun initViews(view: View) {
        super.initViews(view)
        val activity = this.activity
        EventBus.getDefault().register(this)
        if (activity is SortedActivity) {
            activity.addBackPressHandler(this)
            activity.setFileChangeListener(this)
        }
        // Drag selection covers positions i1 to i2 inclusive. Selecting adds only items not
        // already present, so the set holds no duplicates, and deselecting removes them. For i1=2
        // and i2=5, items 2 to 5 change, and four rows are rebound with payload 101.
        recyclerView!!.setOnDragSelectListener { i1, i2, select ->
            val items1 = adapter
            if (items1 != null) {
                val items = items1.data
                if (items != null) {
                    var i = 0
                    while (i < items.size) {
                        if (i1 <= i && i <= i2) {
                            if (select) {
                                if (!adapter!!.selected.contains(items[i])) {
                                    adapter!!.selected.add(items[i])
                                }
                            } else {
                                adapter!!.selected.remove(items[i])
                            }
                        }

                        i++
                    }
                }
            }
            adapter?.notifyItemRangeChanged(i1, i2 - i1 + 1, 101)
            updateSelectionCount(
                adapter!!.selected.size
            )
        }
        // The header gets a flag telling whether this is a search page, together with the adapter
        // whose contents it watches.
        this.header =
            EmptyStateObserver(view.findViewById<ViewGroup>(R.id.q7), allItems != null, true, adapter)
        this.setRefreshing(true)
        // The listener is added before the scan is requested, so the scan's result reaches
        // onResult.
        CacheCleaner.getArchiveCategory().addListener(this)
        CacheCleaner.getArchiveCategory().requestScan(true)
        // When no layout popup is showing, the keyboard is hidden half a second later, using the
        // layout toggle view. The null check tests the activity captured when views were set up.
        if (!LayoutChoiceDialog.isCurrentPopup()) {
            launch {
                delay(500)
                if (activity == null) {
                    return@launch
                }

                val listSelectView = activity.findViewById<View>(R.id.a6w)
                if (listSelectView != null) {
                    LayoutChoiceDialog.hideKeyboard(
                        activity, listSelectView
                    )
                }
            }
        }
    }

    /**
     * Reverses initViews: back handler, file change listener, scroll listener, cache listener,
     * EventBus and header are all detached.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        val activity = this.activity
        if (activity is SortedActivity) {
            activity.removeBackPressHandler(this)
            activity.setFileChangeListener(null)
        }

        if (recyclerView != null) {
            recyclerView!!.removeOnScrollListener(this.scrollListener!!)
        }

        CacheCleaner.getArchiveCategory().removeListener(this)
        EventBus.getDefault().unregister(this)
        header?.detach()
    }

    /**
     * Only the grid gets spacing decoration; the list has none.
     */
    override fun createItemDecoration(): RecyclerView.ItemDecoration? {
        return if (viewType == 0) {
            null
        } else
            GridItemDecoration(15, 15, 15, 15, 10)
    }

    override fun replaceItem(old: FileWrapper, newFile: FileWrapper) {
    }

    /**
     * Starts drag selection in selecting mode from the given adapter position; it does nothing
     * without a recycler view.
     */
    fun startDragSelect(position: Int) {
        recyclerView?.startDragSelect(true, position)
    }

    /**
     * Needs the ZipHelper from a SortedActivity host and returns silently otherwise. The helper's
     * zipPath is set before ChoosePathActivity starts with code 4 and a one-element path list.
     */
    fun openNestedFile(file: File) {
        val zipHelper: ZipHelper? = if (activity is SortedActivity) {
            val sortedActivity = activity as SortedActivity
            sortedActivity.getZipHelper()
        } else {
            null
        }
        if (zipHelper == null) {
            return
        }
        zipHelper.zipPath = file.absolutePath
        Analytics.trackEvent("OpenFileFormat", com.blankj.utilcode.util.FileUtils.getFileExtension(file.absolutePath))
        val list = ArrayList<String>()
        list.add(file.absolutePath)
        startActivity(
            IntentLauncher.createInAppIntent(context, ChoosePathActivity::class.java)
                .putExtra("code", 4)
                .putStringArrayListExtra("list", list)
        )
    }

    /**
     * Any exit event drops the current selection.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onExitBus(bus: ExitEvent) {
        this.clearSelection()
    }

    /**
     * Declared without a thread mode, so EventBus calls it on the posting thread; the show-hidden
     * menu toggle posts it from the main thread.
     */
    @Subscribe
    fun onFileHiddenChange(t: FileHiddenEvent?) {
        this.reloadData()
    }

    /**
     * The event's file list is copied first, so later changes to the event's list do not affect
     * this handler.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveRefreshEvent(bus: RefreshEvent) {
        val files: List<FileWrapper>? =
            if (bus.actionFiles == null) null else ArrayList(bus.actionFiles)
        when (bus.action) {
            // Copy, move and delete end any action mode. The normal page then rescans. A search
            // page instead removes the affected paths from its full list and re-applies the
            // current search text.
            RefreshEvent.EventAction.COPY, RefreshEvent.EventAction.MOVE, RefreshEvent.EventAction.DELETE -> {
                if (this.mActionMode != null) {
                    this.mActionMode!!.finish()
                }
                this.mActionMode = null

                val data = this.allItems
                if (data == null) this.reloadData()
                else if (files != null && files.isNotEmpty()) {
                    // Compares every list entry with every affected file by absolute path, so the
                    // cost is list size times file count.
                    val iterator = data.iterator()
                    while (iterator.hasNext()) {
                        val item = iterator.next()
                        for (file in files) {
                            if (file.absolutePath == item.path) {
                                iterator.remove()
                            }
                        }
                    }

                    adapter?.data = this.allItems
                    adapter?.notifyDataSetChanged()
                    // Without search text, the full list just shown stays as it is.
                    val text = this.searchText ?: return
                    this.filterByName(text)
                }
            }

            RefreshEvent.EventAction.BATCH_RENAME -> this.reloadData()
            // files[0] is the old path and files[1] the new one. A renamed file replaces only its
            // first match in place, and nothing changes if the old path is not listed. Any other
            // result, such as a directory, triggers a full reload.
            RefreshEvent.EventAction.RENAME -> {
                if (files != null && files.size >= 2) {
                    val imageListAdapter = this.adapter
                    val items = imageListAdapter!!.data
                    val oldFile = files[0]
                    val newFile = files[1]
                    if (newFile.isFile) {
                        val matching = items.indexOfFirst { it.path == oldFile.absolutePath }
                        if (matching >= 0) {
                            items[matching] = CompatFile(newFile)
                            this.adapter?.notifyItemChanged(matching)
                        }
                    } else this.reloadData()
                }
            }

            // Partial success removes only the files the event reports from the selection and the
            // list.
            RefreshEvent.EventAction.PARTIAL_SUCCESS -> if (files != null) this.removeDeletedFiles(
                files
            )

            else -> {}
        }
    }

    /**
     * Matches are collected in temp first and removed afterwards, so neither collection is changed
     * while it is being iterated. The selection is cleaned and its count republished before the
     * same temp list is reused for the displayed data.
     */
    private fun removeDeletedFiles(files: List<FileWrapper>) {
        val imageListAdapter = this.adapter
        val data = imageListAdapter!!.data
        if (data != null) {
            val temp: MutableList<CompatFile> = ArrayList()
            val fileItems = this.adapter!!.selected

            if (fileItems != null) {
                for (fileItem in fileItems) {
                    for (file in files) {
                        if (TextUtils.equals(file.absolutePath, fileItem.path)) {
                            temp.add(fileItem)
                        }
                    }
                }
            }

            fileItems!!.removeAll(temp)
            this.updateSelectionCount(fileItems.size)
            temp.clear()
            for (dataItem in data) {
                for (file in files) {
                    if (TextUtils.equals(file.absolutePath, dataItem.path)) {
                        temp.add(dataItem)
                    }
                }
            }

            data.removeAll(temp)
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Case-insensitive substring match in the default locale: "ZIP" matches "Backup.zip". On the
     * normal page allItems is null, so nothing happens.
     */
    fun filterByName(content: String) {
        val allItems = this.allItems ?: return
        val filtered = ArrayList<CompatFile>()
        for (item in allItems) {
            val name = item.name.lowercase(Locale.getDefault())
            val lowercaseContent = content.lowercase(Locale.getDefault())
            if (name.contains(lowercaseContent)) {
                filtered.add(item)
            }
        }

        this.adapter?.data = filtered
        adapter?.notifyDataSetChanged()
    }

    /**
     * Clearing the search text shows the whole full list again; any other text filters it.
     */
    override fun afterTextChanged(s: Editable) {
        if (TextUtils.isEmpty(s)) {
            this.adapter?.data = this.allItems
            adapter?.notifyDataSetChanged()
        } else {
            this.filterByName(s.toString())
        }
    }

    override fun beforeTextChanged(sequence: CharSequence?, i: Int, i2: Int, i3: Int) {
    }

    override fun onTextChanged(sequence: CharSequence?, i: Int, i2: Int, i3: Int) {
    }

    /**
     * Back is consumed only to leave selection mode; otherwise the host handles it.
     */
    override fun onBackPressed(): Boolean {
        if (this.adapter?.isSelectionMode == true) {
            this.clearSelection()
            return true
        }
        return false
    }

    /**
     * Stops the refresh indicator first. A search page with text stores a mutable copy as its new
     * full list and re-filters it. Otherwise, including a search page with empty text, the data
     * goes straight into the adapter and allItems is left unchanged.
     */
    fun setDataAndRefresh(data: List<CompatFile>): Job = launch {
        this@ZipFragment.setRefreshing(false)
        if (this@ZipFragment.isSearchMode() && !TextUtils.isEmpty(this@ZipFragment.searchText)) {
            this@ZipFragment.setFullDataList(data.toMutableList())
            this@ZipFragment.filterByName(this@ZipFragment.searchText!!)
        } else {
            adapter?.data = data
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Search text comes from a SortedActivity host; any other host gives null.
     */
    private val searchText: String?
        get() {
            val activity = this.activity
            return if (activity is SortedActivity) activity.getSearchText() else null
        }

    private fun setFullDataList(list: MutableList<CompatFile>?) {
        allItems = list
    }

    fun isSearchMode(): Boolean {
        return allItems != null
    }

    /**
     * Initial loading goes through the same non-forced rescan as other reloads.
     */
    override fun loadData() {
        this.reloadData()
    }

    /**
     * Runs on Dispatchers.Default and merges the files of every tracklist into one list. Each item
     * caches the track's size and its duration field, then sortData orders the list before
     * setDataAndRefresh shows it. The changed flag is not read.
     */
    override fun onResult(changed: Boolean, mediaList: List<Tracklist>) {
        launch {
            withContext(Dispatchers.Default) {
                val items: MutableList<CompatFile> = ArrayList()
                for (tracklist in mediaList) {
                    val tracks: MutableList<CompatFile> = ArrayList()
                    for (track in tracklist.mediaFileList) {
                        val fileItem = CompatFile(LocalFile(track.path))
                        fileItem.setCachedLength(track.size)
                        fileItem.setCachedLastModified(track.duration)
                        tracks.add(fileItem)
                    }
                    items.addAll(tracks)
                }

                this@ZipFragment.sortData(items)
                this@ZipFragment.setDataAndRefresh(items)
            }
        }
    }

    private fun reloadData() {
        this.refreshArchive(false)
    }

    /**
     * Shows the refreshing state, passing force along, then asks the archive category to scan;
     * results return through onResult.
     */
    fun refreshArchive(force: Boolean) {
        this.updateRefreshing(true, force)
        CacheCleaner.getArchiveCategory().requestScan(false)
    }

    /**
     * Only the grid depends on orientation, so a list layout ignores configuration changes.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (viewType != 0) {
            val isLandscape: Boolean = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
            this.updateLayoutSpan(isLandscape)
        }
    }

    /**
     * The decoration is replaced and the span count updated on the existing GridLayoutManager, so
     * the layout manager and adapter are kept.
     */
    private fun updateLayoutSpan(isLandscape: Boolean) {
        if (itemDecoration != null) {
            recyclerView!!.removeItemDecoration(itemDecoration!!)
        }

        itemDecoration = this.createItemDecoration()
        if (itemDecoration != null) {
            recyclerView!!.addItemDecoration(itemDecoration!!)
        }

        val layoutManager: RecyclerView.LayoutManager? = recyclerView!!.layoutManager
        if (layoutManager is GridLayoutManager) {
            val count = this.getSpanCount(isLandscape)
            layoutManager.spanCount = count
        }
    }

    /**
     * Icon size 0 means smaller icons and more columns: 4 or 3 in portrait, 7 or 6 in landscape.
     * In grid layout with no stored icon size the default is 1, so a landscape grid gets 6
     * columns.
     */
    private fun getSpanCount(isLandscape: Boolean): Int {
        val viewMode = PrefStore.getInt2(
            "view_icon_size_zip",
            if (PrefStore.getInt2("view_type_zip", 0) == 0) ViewConfig.instance.viewIconSize else 1
        )
        return if (isLandscape) {
            if (viewMode == 0) 7 else 6
        } else {
            if (viewMode == 0) 4 else 3
        }
    }

    /**
     * The count goes into the action mode title and to a SortedActivity host. With no itemEnabled
     * the helper's no-argument setItemsEnabled is used; otherwise the given flag is passed on.
     */
    fun updateSelectionCount(count: Int, itemEnabled: Boolean? = null) {
        mActionMode?.setTitle(getString(R.string.n, count))
        val activity = this.activity
        if (activity is SortedActivity) {
            activity.setSortType(count)
        }

        if (itemEnabled == null) {
            this.sortedResultListener?.setItemsEnabled()
        } else {
            this.sortedResultListener?.setItemsEnabled(itemEnabled)
        }
    }

    private fun startSelectionMode() {
        this.enterSelectionMode(null)
    }

    /**
     * The order matters: the adapter enters selection mode and records the first item before the
     * redraw, so that item shows checked. The action mode is started before the count is written
     * into its title.
     */
    fun enterSelectionMode(firstSelection: CompatFile?) {
        adapter?.setSelectionMode(true)
        if (firstSelection != null) {
            adapter?.selected?.add(firstSelection)
        }
        adapter?.notifyDataSetChanged()
        this.notifySortedActivityTitle()
        this.startSelectActionMode()
        updateSelectionCount(adapter!!.selected.size, false)
    }

    /**
     * Does not finish the action mode itself; onActionModeDestroyed calls this after the mode
     * ends.
     */
    fun clearSelection() {
        adapter?.setSelectionMode(false)
        adapter?.selected?.clear()
        adapter?.notifyDataSetChanged()
        this.closeSortedActivityMenu()
    }

    fun closeSortedActivityMenu() {
        val activity = this.activity
        if (activity is SortedActivity) {
            activity.removeCommonFragment()
        }
    }

    /**
     * The helper's callbacks map to this fragment: the cancel button toggles select-all and the
     * interval action fills gaps. Pull-to-refresh is disabled while the mode lives. On destroy the
     * selection and both handles are cleared, and refresh is re-enabled only outside a search
     * page.
     */
    fun startSelectActionMode() {
        val activity = this.activity
        if (activity is AppCompatActivity) {
            sortedResultListener = SelectIntervalHelper(
                activity,
                object : IntervalListener {
                    override fun onCancelClicked() {
                        toggleSelectAll()
                    }

                    override fun onIntervalSelected() {
                        selectRangeBetweenChecked()
                    }

                    override fun onActionModeCreated() {
                        refreshLayout?.setEnabled(false)
                    }

                    override fun onActionModeDestroyed() {
                        clearSelection()
                        mActionMode = null
                        sortedResultListener = null
                        if (!isSearchMode()) {
                            refreshLayout?.setEnabled(true)
                        }
                    }

                    // Offers the interval action only when isContiguousSelection reports gaps
                    // between selected positions.
                    override fun isIntervalSelectable(): Boolean {
                        return isContiguousSelection
                    }
                })
            mActionMode = sortedResultListener!!.startSelectMode()
        }
    }

    private fun isLandscape(): Boolean {
        return this.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    /**
     * The dialog shows the stored rule for path "/" and media type 9 if there is one, else the
     * global defaults, and remembers the last "apply to all" choice.
     */
    private fun sort() {
        val context = context ?: return

        SortOptionsDialog(
            context,
            object : SortOptionsDialog.SortListener {
                override fun getIndex(): Int {
                        val local =
                            SortRuleStore.getInstance().getRule("/", 9)
                        if (local == null) {
                            return this@ZipFragment.defaultSortRule[0]
                        }
                        return local.first
                    }
                override fun getSortType(): Int {
                        val local =
                            SortRuleStore.getInstance().getRule("/", 9)
                        if (local == null) {
                            return this@ZipFragment.defaultSortRule[1]
                        }
                        return local.second
                    }
                override fun isFoldersChecked(): Boolean {
                        return PrefStore.getBoolean2("apply_to_all_folder_check_zip", true)
                    }

                // Applying globally deletes every per-path rule of media type 9 and stores the
                // choice as the global archive sort. Otherwise only the "/" rule is saved. Either
                // way FileListRefreshEvent is posted afterwards, and onSortReload re-sorts the
                // list.
                override fun onConfirmed(
                    index: Int,
                    sortType: Int,
                    applyGlobally: Boolean
                ) {
                    Analytics.trackEvent("Sortby", SortHelper.buildSortKey(index, "Archives"))
                    if (!this@ZipFragment.isAlive) {
                        return
                    }

                    // Launched in GlobalScope on Main, so it is not tied to this fragment's scope;
                    // the storage work runs on IO before the event is posted.
                    GlobalScope.launch(Dispatchers.Main) {
                        PrefStore.putBoolean2("apply_to_all_folder_check_zip", applyGlobally)
                        if (applyGlobally) {
                            withContext(Dispatchers.IO) {
                                SortRuleStore.getInstance()
                                    .deleteByMediaType(9)
                                SortHelper.setZipSort(index)
                                SortHelper.setZipSubSort(sortType)
                            }
                        } else {
                            withContext(Dispatchers.IO) {
                                SortRuleStore.getInstance().saveRule(
                                    "/",
                                    9,
                                    index,
                                    sortType
                                )
                            }
                        }

                        EventBus.getDefault().post(FileListRefreshEvent())
                    }
                }
            })
    }

    // Stored archive sort order and sub order; -1 falls back to 2 and 4.
    private val defaultSortRule: IntArray
        get() {
            val sortType = SortHelper.getZipSort()
            val sort = if (sortType == -1) 2 else sortType
            val subSort = SortHelper.getZipSubSort()
            return intArrayOf(sort, if (subSort == -1) 4 else subSort)
        }

    /**
     * getSelection's default matches getSpanCount: the configured icon size for list and 1 for
     * grid. On confirm both preferences are saved before applyViewType, because createAdapter and
     * createLayoutManager read them back.
     */
    fun showViewOptionsDialog() {
        val activity = activity ?: return

        LayoutChoiceDialog(
            activity,
            object : LayoutChoiceDialog.ChoiceListener {
                override fun getIndex(): Int = PrefStore.getInt2("view_type_zip", 0)

                override fun getSelection(): Int =
                    PrefStore.getInt2(
                        "view_icon_size_zip",
                        if (this.index == 0) ViewConfig.instance.viewIconSize else 1
                    )

                // Analytics labels come from the choice: index 1 becomes "Grid", selection 0
                // becomes "Smaller", so 1 and 0 give "Grid_Smaller_Archives".
                override fun onChoiceConfirmed(index: Int, selection: Int) {
                    Analytics.trackEvent(
                        "View",
                        (if (index == 1) "Grid" else "List") + "_" + (if (selection == 0) "Smaller" else "Bigger") + "_Archives"
                    )
                    PrefStore.putInt2("view_type_zip", index)
                    PrefStore.putInt2("view_icon_size_zip", selection)
                    this@ZipFragment.applyViewType(index)
                }
            }, false
        )
    }

    /**
     * The current data is captured before createAdapter may swap to the other adapter, then handed
     * to the new one. The layout manager, decoration and adapter are all replaced. Without a
     * recycler view nothing happens.
     */
    private fun applyViewType(type: Int) {
        if (recyclerView == null) {
            return
        }

        menuItem!!.setIcon(if (type == 0) R.drawable.mp else R.drawable.mq)
        if (itemDecoration != null) {
            recyclerView!!.removeItemDecoration(itemDecoration!!)
        }

        val currentItems = adapter!!.data
        createAdapter()
        recyclerView!!.setLayoutManager(this.createLayoutManager())
        itemDecoration = this.createItemDecoration()
        if (itemDecoration != null) {
            recyclerView!!.addItemDecoration(itemDecoration!!)
        }

        adapter!!.data = currentItems
        recyclerView!!.setAdapter(adapter)
    }

    /**
     * Sorts a copy of the displayed list on Dispatchers.Default, so the adapter's list is never
     * reordered while shown; the result goes through setDataAndRefresh.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSortReload(bus: FileListRefreshEvent) {
        val imageListAdapter = this.adapter ?: return
        val items = imageListAdapter.data ?: return

        launch {
            refreshLayout!!.setRefreshing(true)
            val sorted = ArrayList(items)
            withContext(Dispatchers.Default) {
                this@ZipFragment.sortData(sorted)
            }
            // A search page showing its whole list keeps filtering the sorted order.
            if (allItems === items) setFullDataList(sorted)

            this@ZipFragment.setDataAndRefresh(sorted)
        }
    }

    /**
     * Re-applies whatever layout type is now stored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onViewTypeChanged(bus: ViewTypeChangedEvent) {
        this.applyViewType(PrefStore.getInt2("view_type_zip", 0))
    }

    // True when at least two items are selected and they are not one unbroken run.
    private val isContiguousSelection: Boolean
        get() {
            val imageListAdapter = this.adapter ?: return false
            val items = imageListAdapter.data ?: return false
            val selectedItems = imageListAdapter.selected ?: return false
            // Positions come from indexOf, so selected items no longer in the list give -1 and are
            // dropped. [2,3,5] has a gap at 4 and gives true; [2,3,4] gives false.
            val positionsSorted = selectedItems.map { items.indexOf(it) }.sorted()
            val filteredPositions = positionsSorted.filter { it >= 0 }
            if (filteredPositions.size < 2) {
                return false
            }

            for (i in 1..<filteredPositions.size) {
                if (filteredPositions[i] != filteredPositions[i - 1] + 1) {
                    return true
                }
            }

            return false
        }

    /**
     * Selects every item between the lowest and highest selected positions: with 1 and 4 selected,
     * 2 and 3 are added. All rows are rebound with payload 101, and the count is refreshed with
     * items disabled.
     */
    private fun selectRangeBetweenChecked() {
        val imageListAdapter = this.adapter ?: return
        val items = imageListAdapter.data ?: return
        val selectedItems = imageListAdapter.selected ?: return
        val positionsSorted = selectedItems.map { items.indexOf(it) }.filter { it >= 0 }.sorted()
        if (positionsSorted.isEmpty()) {
            return
        }

        val first = positionsSorted.first()
        val last = positionsSorted.last()
        for ((i, item) in items.withIndex()) {
            if (i >= first && i <= last && !positionsSorted.contains(i)) {
                selectedItems.add(item)
            }
        }
        adapter!!.notifyItemRangeChanged(0, adapter!!.itemCount, 101)
        updateSelectionCount(selectedItems.size, false)
    }

    /**
     * If the selection size equals the list size everything is cleared; otherwise the selection is
     * rebuilt to hold every item.
     */
    fun toggleSelectAll() {
        val items = this.adapter!!.data
        val selectedItems = this.adapter!!.selected
        if (selectedItems.size == items.size) {
            selectedItems.clear()
        } else {
            selectedItems.clear()
            selectedItems.addAll(items!!)
        }
        adapter?.notifyDataSetChanged()
        updateSelectionCount(selectedItems.size, false)
    }

    /**
     * A rule stored for "/" and media type 9 takes precedence over the global archive sort. No
     * list is returned, and callers display the same list they passed in.
     */
    private fun sortData(data: List<CompatFile>) {
        val rule = SortRuleStore.getInstance().queryRule("/", 9)
        val sortRule: IntArray
        if (rule == null) {
            sortRule = defaultSortRule
        } else {
            sortRule = intArrayOf(rule.first, rule.second)
        }

        SortHelper.sortZipFiles(sortRule[0], sortRule[1], data)
    }

    /**
     * Grid adapter. Taps and long presses either drive selection or open the tapped archive
     * through the owning fragment.
     */
    inner class ZipItemAdapter(private val fragment: ZipFragment) :
        SelectableAdapter<CompatFile>() {
        /**
         * In selection mode a tap only toggles the row's checkbox, and onCheckedChanged updates
         * the selection. Otherwise the tag must hold the file item. The view with id wt opens
         * compressed files in the app when archives are enabled and passes other files to the
         * system opener.
         */
        override fun onClick(view: View) {
            if (this@ZipItemAdapter.isSelectionMode) {
                val checkbox = view.getTag(files.fileexplorer.filemanager.R.id.checkbox)
                if (checkbox is CheckBox) {
                    checkbox.toggle()
                }
            } else {
                if (view.getTag() is CompatFile) {
                    NewUserFlow.trackNewUserFlow("Operate/Open")
                    val item = view.getTag() as CompatFile
                    if (view.getId() == R.id.wt) {
                        if (FileUtil.isCompressedFile(item.path) && AppSettings.isUseZip()) {
                            NewUserFlow.trackNewUserFlow("Operate/Open/success")
                            fragment.openNestedFile(item.file.toJavaFile())
                        } else {
                            FileOpener.openFile(
                                item.file,
                                FileUtil.getMimeType(item.path),
                                fragment.activity, !FileUtil.isCompressedFile(item.path)
                            )
                        }

                        Analytics.trackEvent("ArchiveShortcutManage", "ExtractButton")
                        RatingHelper.increaseRateAttempts()
                    } else {
                        if (FileUtil.isCompressedFile(item.path)
                            && !AppSettings.isOpenWithZipViewer() && AppSettings.isUseZip()
                        ) {
                            if (ZipHelper.showOpenMethodDialogIfNeeded(fragment.context)) {
                                return
                            }
                            NewUserFlow.trackNewUserFlow("Operate/Open/success")
                            fragment.openNestedFile(item.file.toJavaFile())
                        } else if (FileUtil.isCompressedFile(item.path)
                            && AppSettings.isOpenWithZipViewer() && AppSettings.isUseZipViewer()
                        ) {
                            if (ZipHelper.showOpenMethodDialogIfNeeded(fragment.context)) {
                                return
                            }

                            // Opens the archive in the explorer by action, marking that it came
                            // from this screen and passing the path built for the archive's root.
                            val openZipintent = Intent("files.fileexplorer.filemanager.action.file_explore")
                            openZipintent.putExtra("openFromSort", true)
                            val archivePath = ArchiveEntry.factory.buildArchivePath(
                                item.file, null, null
                            )
                            openZipintent.putExtra("path", archivePath)
                            fragment.startActivity(openZipintent)
                        } else {
                            FileOpener.openFile(
                                item.file,
                                FileUtil.getMimeType(item.path),
                                fragment.activity, !FileUtil.isCompressedFile(item.path)
                            )
                        }

                        RatingHelper.increaseRateAttempts()
                        Analytics.trackEvent("ArchiveShortcutManage", "OpenClick")
                    }
                }
            }
        }

        /**
         * The first long press enters selection mode with that item and starts drag selection from
         * its position. Later long presses toggle the checkbox and start a new drag. Always
         * returns true so no click follows.
         */
        override fun onLongClick(view: View): Boolean {
            val p = view.getTag(R.id.t2)
            if (!this@ZipItemAdapter.isSelectionMode) {
                if (view.getTag() is CompatFile) {
                    fragment.enterSelectionMode(view.getTag() as CompatFile)
                }

                if (p is Int) {
                    fragment.startDragSelect(p)
                }

                Analytics.trackEvent("ArchiveShortcutManage", "Longpress")
            } else {
                val checkbox = view.getTag(files.fileexplorer.filemanager.R.id.checkbox)
                if (checkbox is CheckBox) {
                    checkbox.toggle()
                }

                if (p is Int) {
                    fragment.startDragSelect(p)
                }
            }

            return true
        }

        override fun getTitle(data: CompatFile): String {
            return data.name
        }

        /**
         * Checks equality first, then falls back to matching paths, so a new item built for a path
         * already selected, as a rename produces, still shows as checked.
         */
        override fun isChecked(data: CompatFile): Boolean {
            val selectedItems = this.selected
            return if (selectedItems.contains(data)) true else {
                for (selectedItem in selectedItems) {
                    if (TextUtils.equals(selectedItem.path, data.path)) {
                        return true
                    }
                }
                false
            }
        }

        /**
         * Every row gets the same icon, at half opacity when the name has a hidden path segment;
         * alpha is reset to 1 otherwise, because views are reused.
         */
        override fun loadThumbnail(holder: ImageView?, data: CompatFile) {
            if (holder != null) {
                holder.setImageResource(R.drawable.hj)
                if (CommonUtils.hasHiddenPathSegment(data.name)) {
                    holder.setAlpha(0.5f)
                } else {
                    holder.setAlpha(1.0f)
                }
            }
        }

        /**
         * Adds or removes the tagged item, rebinds its row with the checked state as payload and
         * republishes the selection count.
         */
        override fun onCheckedChanged(checkBox: CompoundButton, isChecked: Boolean) {
            if (checkBox.tag is CompatFile) {
                val item = checkBox.tag as CompatFile
                if (isChecked) {
                    this.selected.add(item)
                } else {
                    this.selected.remove(item)
                }

                this.notifyItemChanged(this.data.indexOf(item), isChecked)
                fragment.updateSelectionCount(this.selected.size)
            }
        }
    }
}
