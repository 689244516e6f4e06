/*
 * Shows large files in a pull-to-refresh list with tap, drag and interval selection. When the host
 * activity's intent has the cleaner flag, it also adds a clean button that shows the total size of
 * the selection and deletes the selected files. Loading goes through loadFiles: a cached
 * large-file list is delivered from a background task, and otherwise a media-store search fills
 * the cache; both paths end in refreshList, which posts applyList to the main thread. Selection
 * lives in the adapter's selectedItems plus the selecting flag, and each change is reported
 * through onSelectionChanged. An instance given a list through setFilteredList works as a search
 * view over that list, filtering on text changes, with pull-to-refresh turned off.
 */
package fragment

import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import app.adapter.FileAdapter
import analytics2.Analytics
import app.db.FavoriteDb
import app.db.HideDb
import app.dialog2.MultiOptionDialog
import app.storage.AudioTrack
import event.CleanerFileDeleteEvent
import event.ExitEvent
import event.MediaRescanEvent
import event.RefreshEvent
import app.filecache.CacheCleaner
import app.filecache.RecentFileScanner
import app.util.FileUtil
import listener.BackPressHandler
import listener.FileChangeListener
import app.media2.FileListCache
import app.media2.IntervalListener
import app.media2.SelectIntervalHelper
import app.model.FileItem
import settings.LargeFilesSettings
import app.util.ApkInstaller
import app.util.CommonUtils
import app.util.DlgUtils
import app.util.MediaStoreHelper
import app.util.RatePrompter
import app.util.StorageUtils
import app.util.ThemeManager
import app.dialog.EmptyStateObserver
import app.dialog.PermissionUI
import app.dialog.RecyclerViewHelper
import app.dialog.SizedDialog

import files.fileexplorer.filemanager.R

import filemanger.manager.iostudio.manager.MyApplication
import filemanger.manager.iostudio.manager.SortedActivity
import filemanger.manager.iostudio.manager.func.cleaner.JunkCleaningActivity
import filemanger.manager.iostudio.manager.view.DragSelectView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import java.util.Locale

/**
 * Registers itself with a SortedActivity host as back-press handler and file-change listener, with
 * RecentFileScanner as a listener, and as the result listener of the PermissionUI built in
 * createSelectionHelper.
 */
open class LargeFileFragment : BaseFileFragment(), BackPressHandler, FileListHost,
    FileChangeListener, RecentFileScanner.Listener, PermissionUI.ResultListener {
    /**
     * Kept so that finishActionMode can close the bar and onSelectionChanged can retitle it; it is
     * set by initSelectionDialog and cleared when the action mode is destroyed.
     */
    private var actionMode: androidx.appcompat.view.ActionMode? = null
    private var adHelper: ApkInstaller? = null
    /**
     * True from startSelection until exitSelection; onBackPressed uses it to decide whether Back
     * only leaves selection mode.
     */
    private var selecting: Boolean = false
    private var adapter: FileAdapter? = null
    private var recyclerView: DragSelectView? = null
    /**
     * Non-null marks this instance as a filtered search view. It is the source list that
     * filterFiles searches and that delete events prune in place.
     */
    private var filteredFiles: MutableList<FileItem>? = null
    private var refreshLayout: SwipeRefreshLayout? = null
    private var fastScroller: EmptyStateObserver? = null
    /**
     * Set by MediaRescanEvent, possibly off the main thread, and consumed in onResume, so a rescan
     * is reloaded only once the fragment is visible again.
     */
    private var mediaChanged = false
    private var scrollListener: ScrollShadowListener? = null
    private var cleanButton: Button? = null
    /**
     * Last total computed by onSelectionChanged in cleaner mode; onDeleteStart passes it to the
     * cleaning screen, so it reflects the most recent selection change.
     */
    private var totalSize: Long = 0
    /**
     * Recreated by each initSelectionDialog call and set to null when its action mode is
     * destroyed; while null, selection changes skip the dialog update.
     */
    private var selectionDialog: SelectIntervalHelper? = null

    /**
     * Built lazily on first use, so the PermissionUI only exists once a clean needs a permission
     * check or an activity result arrives.
     */
    private val selectionHelper: PermissionUI by lazy {
        createSelectionHelper()
    }

    /**
     * Must be called before the view is created, because initViews and canRestore read isFiltered
     * to choose the setup and the refresh behaviour.
     */
    fun setFilteredList(filteredList: MutableList<FileItem>?) {
        filteredFiles = filteredList
    }

    private fun isFiltered(): Boolean {
        return filteredFiles != null
    }

    /**
     * Hooks into a SortedActivity host before inflating; onDestroyView undoes both registrations.
     * With any other host, back presses and file changes do not reach this fragment.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val activity = getActivity()
        if (activity is SortedActivity) {
            activity.addBackPressHandler(this)
            activity.setFileChangeListener(this)
        }
        adHelper = ApkInstaller(this)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * Wires the list, the optional clean button, the scroll shadow, drag selection and the refresh
     * layout, then starts the first load. Event and scanner listeners are registered here and
     * released in onDestroyView.
     */
    protected override fun initViews(rootView: View) {
        val headTextView = rootView.findViewById<TextView>(R.id.nf)
        headTextView.setText(getString(R.string.k1, 50))

        recyclerView = rootView.findViewById(R.id.xf)
        recyclerView?.setLayoutManager(LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false))
        adapter = FileAdapter(this)
        recyclerView?.setAdapter(adapter)
        // The extra RecyclerViewHelper setup is applied only to the unfiltered list, not to search
        // views.
        if (!isFiltered()) {
            RecyclerViewHelper.setup(recyclerView!!)
        }

        // Cleaner mode inflates a clean button into the container; it starts disabled with a zero
        // size, and onSelectionChanged enables it once something is selected.
        if (isFromCleaner()) {
            val context: Context = getContext() ?: return
            val root = (rootView.findViewById<View?>(R.id.ex) as ViewGroup)
            val inflater = LayoutInflater.from(context)
            val view = inflater.inflate(R.layout.e_, root, true)
            cleanButton = view.findViewById<Button?>(R.id.ff)
            cleanButton?.setEnabled(false)
            updateSizeLabel(0)
            cleanButton?.setOnClickListener { v: View? -> onCleanClicked(context, v) }
        }

        scrollListener = ScrollShadowListener(rootView.findViewById<View?>(R.id.mv))
        recyclerView?.addOnScrollListener(scrollListener!!)

        recyclerView?.setOnDragSelectListener { start, end, isSelected ->
            this@LargeFileFragment.onDragSelect(start, end, isSelected)
        }

        refreshLayout = rootView.findViewById<SwipeRefreshLayout?>(R.id.xh)
        refreshLayout?.setColorSchemeColors(ThemeManager.getThemeColor(R.attr.ix))
        refreshLayout?.setProgressBackgroundColorSchemeColor(
            ThemeManager.getThemeColor(R.attr.gs)
        )
        refreshLayout?.setOnRefreshListener {
            this@LargeFileFragment.onRefreshRequested()
        }

        // A filtered search view cannot be pulled to refresh; onActionModeDestroyed keeps it
        // disabled for the same reason.
        if (canRestore()) {
            refreshLayout?.setEnabled(false)
        }

        // backgroundThread true means that when the cache is hit, a fresh media-store search
        // follows the cached result (see onLoadFinished).
        this.loadFiles(true, false)
        EventBus.getDefault().register(this)

        fastScroller = EmptyStateObserver(
            rootView.findViewById<ViewGroup?>(R.id.q7), isFiltered(), true,
            adapter
        )

        RecentFileScanner.addListener(this)
    }

    /**
     * Adds or removes every adapter item whose index lies in the inclusive start..end range. It
     * adds an item only if it is not already selected, so the selection never holds duplicates.
     * Example: start 2, end 4 touches indices 2, 3 and 4, and three rows are rebound.
     */
    private fun onDragSelect(start: Int, end: Int, isSelected: Boolean) {
        val files: List<FileItem>? = adapter?.items
        files?.forEachIndexed { idx, file ->
            if (start <= idx && idx <= end) {
                if (isSelected) {
                    if (!adapter!!.selectedItems.contains(file)) {
                        adapter!!.selectedItems.add(file)
                    }
                } else {
                    adapter!!.selectedItems.remove(file)
                }
            }
        }

        // Rebinds only the dragged range, passing 101 as the change payload instead of a full
        // refresh.
        adapter?.notifyItemRangeChanged(start, end - start + 1, 101)
        onSelectionChanged(adapter!!.selectedItems.size)
    }

    /**
     * Reverses the registrations made in onCreateView and initViews, so the activity, EventBus and
     * RecentFileScanner stop calling back into a fragment whose view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        val activity = getActivity()
        if (activity is SortedActivity) {
            activity.removeBackPressHandler(this)
            activity.setFileChangeListener(null)
        }

        if (recyclerView != null) {
            recyclerView!!.removeOnScrollListener(scrollListener!!)
        }
        EventBus.getDefault().unregister(this)

        if (fastScroller != null) {
            fastScroller!!.detach()
        }

        RecentFileScanner.removeListener(this)
    }

    /**
     * Finishing the action mode triggers onActionModeDestroyed, which in turn calls exitSelection.
     */
    protected fun finishActionMode() {
        this.actionMode?.finish()
        this.actionMode = null
    }

    fun isSelecting(): Boolean {
        return selecting
    }

    fun getHelper(): ApkInstaller? {
        return adHelper
    }

    override fun getLayoutId(): Int {
        return R.layout.e8
    }

    /**
     * Clears the selection and redraws every row. In cleaner mode it also resets the button to
     * disabled with a zero size, without going through onSelectionChanged.
     */
    fun exitSelection() {
        selecting = false
        adapter?.selectedItems?.clear()
        adapter?.notifyDataSetChanged()
        resetSortedMenu()

        if (isFromCleaner()) {
            cleanButton?.setEnabled(false)
            updateSizeLabel(0)
        }
    }

    /**
     * If everything is selected, this clears the selection; otherwise it selects every item.
     * Example: with 3 of 10 selected, it ends with all 10; with 10 of 10, it ends with 0. Passes
     * false so the dialog items are disabled explicitly.
     */
    fun toggleSelectAll() {
        val files = adapter!!.items
        val selected = adapter!!.selectedItems
        if (selected.size == files.size) {
            selected.clear()
        } else {
            selected.clear()
            selected.addAll(files)
        }
        adapter?.notifyDataSetChanged()
        onSelectionChanged(selected.size, false)
    }

    override fun getTitle(): String? {
        val title = getString(R.string.jy)
        return title
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onExitBus(bus: ExitEvent) {
        exitSelection()
    }

    /**
     * Uses EventBus's default thread mode, so it may run on the posting thread; it only sets a
     * flag and leaves the reload to onResume.
     */
    @Subscribe
    fun onMediaFileChange(event: MediaRescanEvent?) {
        mediaChanged = true
    }

    protected fun startSelectionMode() {
        startSelection(null)
    }

    fun enableSortedMode() {
        val activity = getActivity()
        if (activity is SortedActivity) {
            activity.openCommonFragmentMode(true, "LargeFileFragment")
        }
    }

    /**
     * Undoes enableSortedMode in the host activity.
     */
    fun resetSortedMenu() {
        val activity = getActivity()
        if (activity is SortedActivity) {
            activity.removeCommonFragment()
        }
    }

    /**
     * The host receives the current selection, not the whole list. This requires the adapter to
     * exist, because of the non-null assertion.
     */
    override fun getItems(): List<FileItem> = adapter?.selectedItems!!

    /** The items are the selection here. */
    override fun getSelectedItems(): List<FileItem> = getItems()

    /**
     * Both values are delegated to FileItemDefaults with this fragment as the host.
     */
    override fun getSelectionCount(): Int = FileItemDefaults.getDefaultCount(this)

    override fun getTitle2(): String? = FileItemDefaults.getDefaultPath(this)

    /**
     * Dropping the cached large list first makes loadFiles take the media-store search path
     * instead of reusing the cache.
     */
    fun refreshFiles(showLoading: Boolean) {
        this.clearLargeCache()
        loadFiles(false, showLoading)
    }

    /**
     * Returns the first selected item, or null when nothing is selected.
     */
    override fun getFirstItem(): FileItem? {
            val files = getItems()
            return if (files.isNullOrEmpty()) null else files[0]
        }

    /**
     * An optional first item is added to the selection before the action mode starts. The sorted
     * menu mode is used only outside cleaner mode.
     */
    fun startSelection(item: FileItem?) {
        selecting = true
        if (item != null) {
            adapter?.selectedItems?.add(item)
        }
        adapter?.notifyDataSetChanged()

        if (!isFromCleaner()) {
            enableSortedMode()
        }
        initSelectionDialog()
        // Passing false disables the interval dialog items until a later change enables them.
        onSelectionChanged(adapter?.selectedItems!!.size, false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        inflater.inflate(R.menu.j, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * This one menu item is hidden in every state of this screen.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        menu.findItem(R.id.a0x).setVisible(false)
    }

    /**
     * Each handled id still falls through to the superclass, and its return value is what gets
     * reported.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.xh ->
                refreshFiles(true)

            R.id.zf -> openCleanerPage()
            R.id.zu -> startSelectionMode()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * In cleaner mode the screen is tracked under a separate analytics name.
     */
    override fun onResume() {
        super.onResume()
        if (isAnalyticsEnabled) {
            if (isFromCleaner()) {
                Analytics.trackScreen("LargeFiles/cleaner")
            } else {
                Analytics.trackScreen("LargeFiles")
            }
        }
        // A filtered view holds its own list, so only the unfiltered view reloads after a media
        // rescan.
        if (mediaChanged && !isFiltered()) {
            reloadFiles()
            mediaChanged = false
        }
    }

    /**
     * In cleaner mode the analytics exit handler is prepared early, so confirmExit can show it on
     * Back.
     */
    override fun onStart() {
        super.onStart()
        if (isFromCleaner()) {
            val activity = getActivity()
            if (activity != null) {
                Analytics.getExitHandler()?.prepare(activity)
            }
        }
    }

    /**
     * Opens a search view by pushing a new instance whose filtered list is the current adapter
     * list. Nothing happens when the list is empty or the host is not a SortedActivity.
     */
    private fun openCleanerPage() {
        val activity = getActivity()
        if (activity is SortedActivity) {
            val fragment = LargeFileFragment()
            val files = adapter!!.items
            if (files != null && files.size != 0) {
                fragment.setFilteredList(adapter!!.items)
                activity.pushBackFragment(fragment)
                activity.setSearchMode(true)
            }
        }
    }

    /**
     * Matches by case-insensitive substring of the file name, lowercased with the default locale,
     * and shows the hits. Example: the query "IMG" matches "img_01.jpg". This does nothing when
     * the instance is not filtered; otherwise the query must be non-null whenever the list has
     * entries.
     */
    protected fun filterFiles(query: String?) {
        val files = filteredFiles ?: return
        val searchResults = ArrayList<FileItem>()

        for (file in files) {
            val fileName: String = file.name
            val normalized = fileName.lowercase(Locale.getDefault())
            val q = query!!.lowercase(Locale.getDefault())
            if (normalized.contains(q)) {
                searchResults.add(file)
            }
        }

        adapter?.setItems(searchResults)
        adapter?.notifyDataSetChanged()
    }

    /**
     * Starts a drag selection from the given row; DragSelectView then reports ranges through
     * onDragSelect.
     */
    fun selectFrom(position: Int) {
        recyclerView!!.startDragSelect(true, position)
    }

    /**
     * A manual pull reuses the cache when one exists, with no follow-up scan and no minimum delay.
     */
    private fun onRefreshRequested() {
        loadFiles(false, false)
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    /**
     * Empty text restores the whole filtered list; any other text filters it by name.
     */
    override fun afterTextChanged(s: Editable) {
        if (TextUtils.isEmpty(s)) {
            adapter?.setItems(filteredFiles)
            adapter?.notifyDataSetChanged()
            return
        }
        this.filterFiles(s.toString())
    }

    /**
     * Only results that carry data are passed to the permission helper.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data != null) {
            selectionHelper.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Reads the search text from the SortedActivity host; with any other host it is null, and no
     * filtering is applied.
     */
    private val searchQuery: String?
        get() {
            val activity = getActivity()
            if (activity is SortedActivity) {
                return activity.getSearchText()
            }
            return null
        }

    /**
     * After the user grants storage access, the clean is run again from the start.
     */
    override fun onPermissionGranted(treeUri: Uri) {
        this.doClean()
    }

    override fun onPermissionFailed() {
    }

    /**
     * Leaves selection mode as a side effect and reports false in every case.
     */
    override fun isAllSelected(): Boolean {
        exitSelection()
        return false
    }

    override fun replaceItem(old: FileItem, newFile: FileItem) {
    }

    /**
     * The helper reports grants and failures back to this fragment, which implements
     * PermissionUI.ResultListener.
     */
    private fun createSelectionHelper(): PermissionUI {
        return PermissionUI(this).also { it.listener = this }
    }

    private val isAnalyticsEnabled: Boolean
        get() = true

    /**
     * Shows the spinner, then either searches the media store when no large list is cached, or
     * hands the cached list to a background task. onFilesLoaded and onLoadFinished both clear the
     * spinner later, through refreshList and applyList.
     */
    protected fun loadFiles(backgroundThread: Boolean, showLoading: Boolean) {
        refreshLayout!!.setRefreshing(true)

        // A start time is recorded only when a minimum visible loading time is required; otherwise
        // it stays null and is never read.
        val startTime = if (showLoading) System.currentTimeMillis() else null
        val cachedData = FileListCache.getInstance()
            .get2(FileListCache.ListSize.LARGE)

        if (cachedData == null) {
            MediaStoreHelper.findLargeFilesAsync { files ->
                onFilesLoaded(showLoading, startTime, files)
            }
        } else {
            MyApplication.getInstance()
                .runOnBackground { this@LargeFileFragment.onLoadFinished(showLoading, startTime, cachedData, backgroundThread) }
        }
    }

    /**
     * Builds the button text as the label followed by the formatted size, then shrinks only the
     * label part to 0.88 of the text size. Example: a size of 1048576 bytes is formatted by
     * FileUtil and placed after the label.
     */
    private fun updateSizeLabel(size: Long) {
        val sizeDescription = getString(R.string.di)
        val sizeText = FileUtil.formatFileSize(size)
        val fullText = String.format(
            MyApplication.getInstance().locale, "%s %s",
            sizeDescription, sizeText
        )

        val formattedText = String.format(fullText)
        val spannableText = SpannableString(formattedText)

        val fontScale = 0.88f
        spannableText.setSpan(
            RelativeSizeSpan(fontScale), 0, sizeDescription.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        cleanButton?.setText(spannableText)
    }

    /**
     * Removes deleted entries from both the selection and the displayed list. A file counts as
     * deleted when its path equals a deleted file's absolute path. The selection is pruned first
     * so that the count reported to onSelectionChanged is the reduced one.
     */
    private fun removeDeletedFromList(deletedFiles: List<FileItem>) {
        val files = adapter!!.items
        if (files != null) {
            val tempList = ArrayList<FileItem>()
            val selected = adapter?.selectedItems

            if (selected != null) {
                for (file in selected) {
                    for (deletedFile in deletedFiles) {
                        if (TextUtils.equals(deletedFile.absolutePath, file.path)) {
                            tempList.add(file)
                        }
                    }
                }
            }

            // The matches are collected first and removed afterwards, so neither list is changed
            // while it is being iterated.
            selected!!.removeAll(tempList.toSet())
            onSelectionChanged(selected.size)
            tempList.clear()

            for (file in files) {
                for (deletedFile in deletedFiles) {
                    if (TextUtils.equals(deletedFile.absolutePath, file.path)) {
                        tempList.add(file)
                    }
                }
            }

            files.removeAll(tempList)
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Asks the media scanner to rescan each path, so the deleted files drop out of the media
     * store; an empty or null list does nothing.
     */
    private fun scanMedia(files: List<FileItem>?) {
        if (!files.isNullOrEmpty()) {
            val path = arrayOfNulls<String>(files.size)

            for (i in path.indices) {
                path[i] = files[i].absolutePath
            }

            MediaScannerConnection.scanFile(
                MyApplication.getInstance(), path, null,
                null
            )
        }
    }

    /**
     * Caches the fresh search result before showing it. When showLoading is set, it blocks the
     * calling thread until at least 500 ms have passed since loadFiles. Example: after 200 ms it
     * sleeps 301 ms.
     */
    private fun onFilesLoaded(
        showLoading: Boolean,
        startTime: Long?, files: ArrayList<FileItem>
    ) {
        FileListCache.getInstance().put2(FileListCache.ListSize.LARGE, files)

        if (showLoading) {
            val elapsed = System.currentTimeMillis() - startTime!!
            val minimumDelay = 500L
            if (elapsed < minimumDelay) {
                CommonUtils.sleepQuietly(minimumDelay + 1 - elapsed)
            }
        }

        refreshList(files)
    }

    /**
     * Deletes the current selection in a launched coroutine. It first checks whether storage
     * access must be requested, and returns the coroutine Job.
     */
    private fun doClean(): Job {
        return launch {
            val selectedItems = adapter?.selectedItems

            if (!selectedItems.isNullOrEmpty()) {
                // The writability check runs on the IO dispatcher, so the file-system probe stays
                // off the main thread.
                val needsAccess = withContext(Dispatchers.IO) {
                    val path = selectedItems[0].absolutePath
                    !StorageUtils.isWritablePath(path)
                }

                // Only the first selected path is checked. When it is not writable, the
                // explanation is shown and this call stops. Deletion below runs only when that
                // path is writable or nothing is selected.
                if (needsAccess) {
                    selectionHelper.showExplanation(selectedItems[0].absolutePath)
                    return@launch
                }
            }

            // Stops quietly if the fragment is no longer attached, before any deletion starts.
            val activity = getActivity() ?: return@launch
            val deleteListener = object : DeleteListener {
                // On success it posts a sticky cleaner event, updates caches and listeners, clears
                // per-path records in a background job, and then finishes the host activity.
                override fun onDeleteSucceeded(success: List<FileItem>) {
                    EventBus.getDefault().postSticky(CleanerFileDeleteEvent())
                    deleteFiles(success)

                    GlobalScope.launch(Dispatchers.IO) {
                        // The result is copied before it is mapped, so the background job works on
                        // its own snapshot of the paths.
                        val paths = ArrayList(success).map { it.absolutePath }
                        CacheCleaner.clearCategories(paths)
                        HideDb.getInstance().unhideAll(paths)
                        FavoriteDb.getInstance().deleteByPaths(paths)
                    }
                    activity.finish()
                }

                override fun onItemDeleted(file: FileItem) {
                }

                // Opens the cleaning progress screen with the last computed totalSize and the
                // number of selected items, or zero when there is no selection.
                override fun onDeleteStart(data: List<FileItem>) {
                    JunkCleaningActivity.startWithoutFolderCount(
                        activity, 5,
                        totalSize, if (selectedItems != null) selectedItems.size else 0, null,
                        System.currentTimeMillis()
                    )
                }

                override fun onDeleteFinished(
                    success: List<FileItem>,
                    failed: List<FileItem>, flag: Int
                ) {
                }
            }
            // The deletion does not refresh media itself; deleteFiles runs scanMedia on the
            // succeeded files instead.
            val deleteOperation = DeleteOperation()
            deleteOperation.setRefreshMedia(false)
            deleteOperation.setListener(deleteListener)
            deleteOperation.startDelete(selectedItems, null)
        }
    }

    protected fun reloadFiles() {
        this.refreshFiles(false)
    }

    /**
     * Starts a new action mode each time it is called. Its callbacks tie the dialog to select-all,
     * range fill and the refresh layout, and it runs only when the host is an AppCompatActivity.
     */
    fun initSelectionDialog() {
        val activity = getActivity()
        if (activity is AppCompatActivity) {
            selectionDialog = SelectIntervalHelper(
                activity, object :
                    IntervalListener {
                    // The dialog's cancel button toggles select-all rather than closing the mode.
                    override fun onCancelClicked() {
                        this@LargeFileFragment.toggleSelectAll()
                    }

                    override fun onIntervalSelected() {
                        selectRange()
                    }

                    override fun onActionModeCreated() {
                        refreshLayout?.setEnabled(false)
                    }

                    // Ending the action mode leaves selection mode and drops both references.
                    // Pull-to-refresh is enabled again only for the unfiltered view.
                    override fun onActionModeDestroyed() {
                        this@LargeFileFragment.exitSelection()
                        actionMode = null
                        selectionDialog = null
                        if (!canRestore()) {
                            refreshLayout?.setEnabled(true)
                        }
                    }

                    override fun isIntervalSelectable(): Boolean = hasContiguousSelection()
                }
            )
            actionMode = selectionDialog!!.startSelectMode()
        }
    }

    /**
     * Asks for confirmation in a dialog; only the positive button starts doClean.
     */
    private fun onCleanClicked(context: Context, v: View?) {
        Analytics.trackEvent("LargeFiles", "CleanUp")

        DlgUtils.show(
            MultiOptionDialog(context).setTitleRes(R.string.di)
                .setMessage(
                    DlgUtils.getStringRes(R.string.de)
                )
                .setPositiveNegativeButtons(
                    DlgUtils.getStringRes(R.string.di),
                    DlgUtils.getStringRes(R.string.d1)
                )
                .setListener(object : MultiOptionDialog.ActionListener() {
                    override fun onPositiveClick(dialog: SizedDialog) {
                        this@LargeFileFragment.doClean()
                        super.onPositiveClick(dialog)
                    }
                })
        )
    }

    /**
     * Removes the files from the cached lists, notifies other screens with a DELETE event, and
     * rescans their paths. The posted event also reaches this fragment's own
     * onReceiveRefreshEvent.
     */
    private fun deleteFiles(files: List<FileItem>) {
        FileListCache.getInstance().removeMatchingAsync(files)

        val event = RefreshEvent()
        event.action = RefreshEvent.EventAction.DELETE
        event.actionFiles = files
        EventBus.getDefault().post(event)
        this.scanMedia(files)
    }

    /**
     * Shows the analytics exit handler. Declining in it, or its other callback, finishes the
     * activity.
     */
    private fun confirmExit() {
        val activity = getActivity() ?: return
        Analytics.getExitHandler()?.show(
            activity,
            { result: Boolean ->
                if (!result) {
                    activity.finish()
                }
            },
            { activity.finish() })
    }

    /**
     * Fills the gaps between the lowest and highest selected positions. Example: selected indices
     * [1, 4] add items 2 and 3. Selected items that are no longer in the list are ignored.
     */
    private fun selectRange() {
        val adapter = adapter ?: return
        val files = adapter.items ?: return
        val selected = adapter.selectedItems
        val selectedIndices = selected
            ?.map { files.indexOf(it) }
            ?.filter { it >= 0 }
            ?.sorted()

        if (selectedIndices.isNullOrEmpty()) return

        val first = selectedIndices.first()
        val last = selectedIndices.last()

        files.forEachIndexed { index, file ->
            if (index >= first && index <= last && !selectedIndices.contains(index)) {
                selected.add(file)
            }
        }

        // The whole list is rebound with payload 101, because the filled range may span any rows.
        adapter.notifyItemRangeChanged(0, adapter.itemCount, 101)
        onSelectionChanged(selected.size, false)
    }

    protected fun clearLargeCache() {
        FileListCache.getInstance().remove(FileListCache.ListSize.LARGE)
    }

    /**
     * The flag is read from the host activity's intent, so it is false whenever the fragment is
     * detached.
     */
    private fun isFromCleaner(): Boolean {
        val activity = getActivity() ?: return false
        return activity.getIntent().getBooleanExtra("isFromCleaner", false)
    }

    /**
     * Runs in a coroutine that retitles the action mode, passes the count to the host activity,
     * and in cleaner mode enables the button and relabels it. enableDialog chooses how the
     * interval dialog items are refreshed.
     */
    fun onSelectionChanged(count: Int, enableDialog: Boolean? = null): Job {
        return launch {
            // 更新标题栏文本
            actionMode?.setTitle(getString(R.string.n, count))

            // 通知父 Activity 刷新选择数量
            (getActivity() as? SortedActivity)?.apply {
                setSortType(count)
            }

            // 处理清理按钮状态
            if (isFromCleaner()) {
                cleanButton?.isEnabled = count > 0

                // The selection is copied before summing, so the list can change on the main
                // thread while the Default dispatcher walks the copy. Example: selected files of 3
                // MB and 5 MB give 8 MB, which is also stored in totalSize.
                val fileSize = if (count <= 0) 0L else {
                    var total = 0L
                    val items = adapter?.selectedItems?.let { ArrayList(it) }
                    withContext(Dispatchers.Default) {
                        items?.forEach { total += it.length() }
                        totalSize = total
                        total
                    }
                }

                updateSizeLabel(fileSize)
            }

            // 更新多选对话框可用状态
            when (enableDialog) {
                // Null lets the dialog decide its item state itself; a value forces it.
                null -> selectionDialog?.setItemsEnabled()
                else -> selectionDialog?.setItemsEnabled(enableDialog)
            }
        }
    }

    /**
     * Restoring is tied to being a filtered search view.
     */
    override fun canRestore(): Boolean {
        return isFiltered()
    }

    /**
     * Results of the follow-up scan replace the cache and the displayed list.
     */
    private fun onFilesScanned(files: ArrayList<FileItem>) {
        FileListCache.getInstance().put2(FileListCache.ListSize.LARGE, files)
        refreshList(files)
    }

    /**
     * Drops results once the fragment is no longer alive, and does nothing without an adapter, so
     * late scan callbacks do not touch a torn-down view.
     */
    private fun refreshList(newList: List<FileItem>) {
        if (!isAlive()) return

        if (adapter != null) {
            MyApplication.getInstance()
                .runOnMainThread { this@LargeFileFragment.applyList(newList) }
        }
    }

    /**
     * Must run on the main thread: it stops the spinner, swaps the list, and reapplies any active
     * search text in a filtered view.
     */
    private fun applyList(newList: List<FileItem>) {
        refreshLayout!!.setRefreshing(false)

        adapter!!.setItems(newList)
        adapter!!.notifyDataSetChanged()

        if (this.isFiltered() && !TextUtils.isEmpty(searchQuery)) {
            filterFiles(searchQuery)
        }
    }

    /**
     * Runs on a background thread for cached data. It applies the same 500 ms minimum as
     * onFilesLoaded, shows the cached list, and may then start a fresh search.
     */
    private fun onLoadFinished(
        showLoading: Boolean,
        startTime: Long?, newList: List<FileItem>,
        backgroundThread: Boolean
    ) {
        if (showLoading) {
            val elapsed = System.currentTimeMillis() - startTime!!
            val minimumDelay = 500L
            if (elapsed < minimumDelay) {
                CommonUtils.sleepQuietly(minimumDelay + 1 - elapsed)
            }
        }

        this.refreshList(newList)

        // The cached list appears first, and a fresh search replaces it when done; this happens
        // only on the initial load from initViews.
        if (backgroundThread) {
            MediaStoreHelper.findLargeFilesAsync { files ->
                this@LargeFileFragment.onFilesScanned(files)
            }
        }
    }

    // true when the selected positions leave a gap between them
    private fun hasContiguousSelection(): Boolean {
        // An adapter, list or selection that is missing counts as having no gap.
        val adapter = adapter ?: return false
        val files = adapter.items ?: return false
        val selected = adapter.selectedItems ?: return false
        // Selected items that are no longer in the list map to -1 and are dropped, so only visible
        // positions are compared.
        val selectedIndices = selected.map { files.indexOf(it) }.sorted()
        val filtered = selectedIndices.filter { it >= 0 }

        if (filtered.size < 2) return false

        // Example: positions 2, 3, 5 give true, because 5 does not follow 3; positions 2, 3, 4
        // give false.
        return (1 until filtered.size).any { filtered[it] != filtered[it - 1] + 1 }
    }

    /**
     * Any change to recent files triggers a full reload that bypasses the cache.
     */
    override fun onRecentFilesChanged(updated: Boolean, cacheList: ArrayList<AudioTrack>) {
        this.reloadFiles()
    }

    /**
     * Handles delete and move results on the main thread. Partial results prune the lists in
     * place, moves reload, and full deletes either reload or prune the filtered list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveRefreshEvent(bus: RefreshEvent) {
        val action = bus.action
        // On a partial delete, only the paths that were reported are removed, and the last clean
        // time is recorded.
        if (action == RefreshEvent.EventAction.PARTIAL_SUCCESS) {
            if (bus.actionFiles != null) {
                LargeFilesSettings.setLastCleanTime(System.currentTimeMillis())
                removeDeletedFromList(bus.actionFiles)
            }
        } else if (action == RefreshEvent.EventAction.MOVE) {
            reloadFiles()
        } else if (action == RefreshEvent.EventAction.DELETE) {
            finishActionMode()
            if (this.isAlive()) {
                RatePrompter.maybeShowRate(getActivity())
            }

            LargeFilesSettings.setLastCleanTime(System.currentTimeMillis())
            // 从筛选列表中移除已删除的文件
            val changedFiles = ArrayList<FileItem>(bus.actionFiles)
            // An unfiltered view reloads from the media store; a filtered view prunes its own
            // list, because it cannot rescan.
            if (filteredFiles == null) {
                reloadFiles()
            } else {
                // An event with no files changes nothing in the filtered list.
                if (changedFiles.size == 0) {
                    return
                }

                // Removal goes through the iterator, so the filtered list can be changed while it
                // is walked.
                val iterator = filteredFiles!!.iterator()

                while (iterator.hasNext()) {
                    val file = iterator.next()

                    for (changedFile in changedFiles) {
                        if (changedFile.absolutePath == file.absolutePath) {
                            iterator.remove()
                        }
                    }
                }

                adapter!!.setItems(filteredFiles)
                adapter!!.notifyDataSetChanged()
                // The active search text is reapplied to the pruned list.
                filterFiles(searchQuery)
            }
        }
    }

    /**
     * Back first leaves selection mode. In an unfiltered cleaner view it shows the exit handler
     * instead of leaving directly; otherwise it returns false and lets the host handle Back.
     */
    override fun onBackPressed(): Boolean {
        if (this.isSelecting()) {
            exitSelection()
            return true
        } else {
            if (this.isFromCleaner() && !this.canRestore()) {
                confirmExit()
                return true
            }
            return false
        }
    }
}
