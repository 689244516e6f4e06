/*
 * Shows the contents of a PIN-protected folder as a list or a grid, and lets the user import
 * picked files, move selected items out, delete them, and change the sort, layout and fingerprint
 * options. Data is loaded in the background by loadData and goes into whichever adapter
 * createAdapter returns for the stored view type; updateEmptyState then swaps the empty-state
 * button and the floating button to match. Selection mode runs through SelectIntervalHelper
 * callbacks, which share the adapter's selectedItems with drag selection, range selection and
 * select-all. The openPickUpsDocument and navigateToUnlock flags, set in onResume and onStart,
 * decide when coming back to the screen sends the user to PinLockFragment. EventBus refresh events
 * and permission results re-enter the same load and move paths.
 */
package filemanger.manager.iostudio.manager.func.safe.folder

import android.content.ClipData
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.appcompat.view.ActionMode as ActionBarHandle
import app.dialog2.MultiOptionDialog
import analytics2.Analytics
import analytics2.NewUserFlow
import analytics2.ViewConfig
import app.binding.FileListBinding2
import decoration.GridItemDecoration
import app.dialog.EmptyStateObserver
import app.dialog.LayoutChoiceDialog
import app.dialog.PermissionUI
import app.dialog.RecyclerViewHelper
import app.dialog.SortOptionsDialog
import event.AudioPlayerAttachedEvent
import event.RefreshEvent
import event.RefreshEvent.EventAction
import event.SafePlayExitEvent
import files.fileexplorer.filemanager.R
import filemanger.manager.iostudio.manager.PickActivity
import filemanger.manager.iostudio.manager.service.CopyService
import auth.fingerprint.FingerprintAuthenticator
import fragment.MusicControllerFragment
import fragment.ScopedListFragment
import app.adapter.ImageListAdapter
import app.storage.MediaItem
import app.model.LocalFile
import player.PlaybackController
import task.TaskQueue
import ie.SafeFolderAdapter
import ie.SafeGridAdapter
import app.media2.IntervalListener
import app.media2.SelectIntervalHelper
import app.util.DlgUtils
import app.util.PrefStore
import app.util.FileOps
import app.util.SortHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SafeFileFragment : ScopedListFragment(), View.OnClickListener, PermissionUI.ResultListener {

    /**
     * The adapter currently in use; every call to createAdapter updates it. Code that must not
     * switch adapters reads this field directly, so it stays null until createAdapter first runs.
     */
    private var adapter: ImageListAdapter<MediaItem>? = null
    /**
     * Created on first use with this fragment as its result listener, so granted access comes back
     * through onPermissionGranted, which dispatches on permissionAction.
     */
    val permissionUI by lazy {
        PermissionUI(this).apply {
            listener = this@SafeFileFragment
        }
    }
    /**
     * Kept from onCreateOptionsMenu so that onStart can close the menu before showing the lock
     * screen.
     */
    private var menu: Menu? = null
    private var viewMenuItem: MenuItem? = null
    /**
     * Mirrors the stored view type, where 0 is list and any other value is grid.
     * createItemDecoration and onConfigurationChanged read it, so createAdapter or
     * createLayoutManager must refresh it before they run.
     */
    private var viewType = 0
    private var selectIntervalHelper: SelectIntervalHelper? = null
    private var actionBarHandle: ActionBarHandle? = null
    /**
     * Set before leaving for the picker or the PIN screen. onResume only arms navigateToUnlock
     * while this is false, and onStart clears it.
     */
    private var openPickUpsDocument = false
    /**
     * Once armed, the next onStart with a PIN set replaces this screen with PinLockFragment.
     */
    private var navigateToUnlock = false
    /**
     * Holds the selection while folder access is requested. onPermissionGranted does nothing while
     * it is null, and a finished moveOut clears it.
     */
    var pendingMoveInSelection: List<MediaItem>? = null
    /**
     * Picks which move onPermissionGranted resumes: 1 runs moveIn with the saved selection and 2
     * runs moveOut; any other value does nothing.
     */
    var permissionAction = 0
    private var emptyStateObserver: EmptyStateObserver? = null
    private var _binding: FileListBinding2? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws.
     */
    private val binding: FileListBinding2
        get() = _binding!!
    /**
     * Both adapters are cached, so switching between list and grid reuses the existing instance of
     * each instead of building a new one.
     */
    private var folderAdapter: SafeFolderAdapter? = null
    private var gridAdapter: SafeGridAdapter? = null

    /**
     * Null below Android M. Otherwise it is built from the fragment's context on first access,
     * which happens in onPrepareOptionsMenu.
     */
    private val fingerprintAuthenticator by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintAuthenticator(context, null)
        } else null
    }

    /**
     * Does nothing when isAlive is false, when the host is not an AppCompatActivity, or when a
     * fragment tagged "music" is already visible. Otherwise a new controller replaces whatever is
     * in the R.id.t0 container.
     */
    private fun showMusicPlayer() {
        val activity = activity ?: return
        if (!isAlive || activity !is AppCompatActivity) return

        val fragmentManager = activity.supportFragmentManager
        var musicFragment = fragmentManager.findFragmentByTag("music")
        if (musicFragment != null && musicFragment.isVisible) return

        musicFragment = MusicControllerFragment()
        fragmentManager.beginTransaction().replace(R.id.t0, musicFragment, "music").commit()
    }

    /**
     * The dialog reads and writes the same preference keys that createAdapter, createLayoutManager
     * and gridSpanCount read, so once a choice is confirmed, switchViewType can build the matching
     * adapter and layout.
     */
    private fun showViewOptions() {
        val activity = activity ?: return
        LayoutChoiceDialog(activity, object : LayoutChoiceDialog.ChoiceListener {
            override fun getSelection(): Int {
                // Same default rule as gridSpanCount: list mode falls back to the global icon
                // size, grid mode to 1.
                val default = if (getIndex() == 0) ViewConfig.instance.viewIconSize else 1
                return PrefStore.getInt2("view_icon_size_safe_folder", default)
            }

            override fun onChoiceConfirmed(type: Int, size: Int) {
                // For example, type 1 with size 0 is logged as "Grid_Smaller_SafeFolder".
                val typeStr = if (type == 1) "Grid" else "List"
                val sizeStr = if (size == 0) "Smaller" else "Bigger"
                Analytics.trackEvent("View", typeStr + "_" + sizeStr + "_SafeFolder")
                // The preferences are written before switchViewType runs, so createAdapter inside
                // it already sees the new type.
                PrefStore.putInt2("view_type_safe_folder", type)
                PrefStore.putInt2("view_icon_size_safe_folder", size)
                switchViewType(type)
            }

            override fun getIndex(): Int {
                return PrefStore.getInt2("view_type_safe_folder", 0)
            }
        }, false)
    }


    private fun updateEmptyState(list: List<MediaItem>?) {
        // The hint below the empty state shows with it; without a PIN it stays gone.
        binding.emptyText.visibility = if (list.isNullOrEmpty() && PinLockFragment.hasPin()) View.VISIBLE else View.GONE
        // An empty or null list shows the button, wires its click to this fragment and hides the
        // floating button; a non-empty list does the reverse.
        if (list.isNullOrEmpty()) {
            binding.button.visibility = View.VISIBLE
            binding.button.setOnClickListener(this)
            binding.fab.visibility = View.GONE
        } else {
            binding.button.visibility = View.GONE
            binding.fab.visibility = View.VISIBLE
        }
    }

    /**
     * Asks for confirmation with a dialog whose listener receives the selection as LocalFile
     * entries built from each item's name, then runs DeleteCoroutine on the IO dispatcher together
     * with the dialog's text view. An empty selection returns before any dialog is shown.
     */
    private fun deleteSelected() {
        val activity = activity ?: return

        val dataItems = createAdapter().selectedItems
        val localFiles = ArrayList<LocalFile>()
        for (item in dataItems) {
            localFiles.add(LocalFile(item.name))
        }

        if (localFiles.isEmpty()) return

        // The listener gets its own read-only copy made by toList, while the coroutine below
        // receives the original ArrayList.
        val localFiles2 = localFiles.toList()
        val inflate = LayoutInflater.from(context).inflate(
            R.layout.bf, null, false
        )

        val textView = inflate.findViewById<TextView>(R.id.je)!!
        val deleteText = getString(R.string.f9)
        val string2 = getString(R.string.d1)
        val builder = MultiOptionDialog(activity).setTitleRes(R.string.f9)
            .setMessage(getString(R.string.fc))
            .setPositiveNegativeButtons(deleteText, string2)
            .setCustomView(inflate)
            .setHint(getString(R.string.hp))
            .setListener(StartDeleteTaskListener(activity, localFiles2))

        DlgUtils.show(builder)
        // The text view inside the custom layout becomes visible only after the dialog is shown,
        // and it is handed to the coroutine running on the IO dispatcher.
        textView.visibility = View.VISIBLE

        launch(Dispatchers.IO) {
            DeleteCoroutine(this, localFiles, textView, this@SafeFileFragment).run()
        }
    }

    /**
     * Sends the names of the selected items to CopyService with code 2. Below Android R it first
     * asks NeedReqPathCoroutine for a path; if the URI saved for that path is not persisted, it
     * parks the selection, sets permissionAction to 2 and shows the explanation UI, and
     * onPermissionGranted later calls moveOut again.
     */
    private fun moveOut(): Job {
        return launch {
            val dataItems = createAdapter().selectedItems
            if (dataItems.isEmpty()) return@launch

            // A snapshot of the selection, so changes to selectedItems during the suspensions
            // below do not change what is moved.
            val toList = dataItems.toList()

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                val notAuthPath = withContext(Dispatchers.IO) {
                    NeedReqPathCoroutine(toList).run()
                }
                if (notAuthPath != null) {
                    val saveUriStr = withContext(Dispatchers.IO) {
                        SavedUriStringCoroutine(notAuthPath).run()
                    }
                    if (!FileOps.isPersisted(saveUriStr)) {
                        pendingMoveInSelection = toList
                        openPickUpsDocument = true
                        permissionAction = 2
                        permissionUI.showExplanationAuto(notAuthPath)
                        return@launch
                    }
                }
            }

            val intent = Intent(context, CopyService::class.java)
                .putExtra("code", 2)
                .setAction("com.filemamager.action_copy_start")


            val selectedList = ArrayList<String>()
            // Items without a name are skipped, so the list sent can be shorter than the
            // selection.
            for (item in toList) {
                item.name?.let {
                    selectedList.add(it)
                }
            }

            var selectArrayList = ArrayList(selectedList)
            // Large selections are handed over through the task queue instead of the intent extras
            if (selectArrayList.size > 500) {
                // The queue is cleared before enqueueing, so only this selection is waiting in it.
                // For example, 600 names go through TaskQueue and the intent carries no "list"
                // extra, while 500 names still travel in the intent.
                TaskQueue.clear()
                TaskQueue.enqueue(selectArrayList)
            } else {
                intent.putStringArrayListExtra("list", selectArrayList)
            }

            // From Android O the service is started as a foreground service, and the platform
            // requires such a service to call startForeground soon after it starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context?.startForegroundService(intent)
            } else {
                context?.startService(intent)
            }

            // The action mode is ended and the parked selection dropped only after the service has
            // been started.
            actionBarHandle?.finish()
            pendingMoveInSelection = null
        }
    }

    /**
     * Runs MoveSafeCoroutine with the given items and this fragment on the fragment's scope.
     * onPermissionGranted calls it again when permissionAction is 1.
     */
    fun moveIn(list: List<MediaItem>): Job = launch {
        MoveSafeCoroutine(list, this@SafeFileFragment).run()
    }

    /**
     * Turns on selection mode and preselects firstItem when one is given; the menu passes null and
     * so starts with nothing selected. It rebinds every row with the selection payload and starts
     * the action mode through setupIntervalHelper.
     */
    fun startSelection(firstItem: MediaItem?) {
        val itemAdapter = createAdapter()
        itemAdapter.isSelectionMode = true
        if (firstItem != null) {
            itemAdapter.selectedItems.add(firstItem)
        }
        itemAdapter.notifyItemRangeChanged(0, itemAdapter.itemCount, 101)
        binding.list.visibility = View.VISIBLE
        // The title and subtitle become click targets while selecting; updateSelectionUi dims them
        // when nothing is selected.
        binding.subtitle.setOnClickListener(this)
        binding.title.setOnClickListener(this)
        binding.fab.visibility = View.GONE
        setupIntervalHelper()
        updateSelectionUi(itemAdapter.selectedItems.size, false)
    }

    /**
     * A null isAllSelected lets the helper choose the enabled state itself; a Boolean is passed
     * straight through.
     */
    fun updateSelectionUi(
        size: Int,
        isAllSelected: Boolean? = null
    ) {
        actionBarHandle?.setTitle(getString(R.string.n, size))
        // Both views are fully opaque with at least one item selected and at half opacity with
        // none.
        binding.subtitle.alpha = if (size > 0) 1.0f else 0.5f
        binding.title.alpha = if (size <= 0) 0.5f else 1.0f
        if (isAllSelected == null) {
            selectIntervalHelper?.setItemsEnabled()
        } else {
            selectIntervalHelper?.setItemsEnabled(isAllSelected)
        }
    }

    /**
     * Only an AppCompatActivity host gets an action mode; with any other host, selection mode runs
     * with no helper and no actionBarHandle. The listener ties the bar's buttons to
     * toggleSelectAll and selectRange, and pull-to-refresh stays disabled while the action mode
     * lives.
     */
    private fun setupIntervalHelper() {
        val act = activity
        if (act is AppCompatActivity) {
            val helper = SelectIntervalHelper(act, object : IntervalListener {
                override fun onCancelClicked() {
                    toggleSelectAll()
                }

                override fun onIntervalSelected() {
                    selectRange()
                }

                override fun onActionModeCreated() {
                    refreshLayout?.isEnabled = false
                }

                // The helper and handle are dropped here, so later finish calls find no action
                // mode to end.
                override fun onActionModeDestroyed() {
                    exitSelectMode()
                    selectIntervalHelper = null
                    actionBarHandle = null
                    refreshLayout?.isEnabled = true
                }

                override fun isIntervalSelectable(): Boolean {
                    return hasContiguousSelection()
                }
            })
            selectIntervalHelper = helper
            actionBarHandle = helper.startSelectMode()
        }
    }

    private fun clearActionBarHandle() {
        actionBarHandle?.finish()
        actionBarHandle = null
    }

    /**
     * Skipped when isAlive is false. Otherwise it clears the selection, ends the action mode,
     * re-checks the empty state and hides binding.list, which startSelection made visible.
     */
    private fun exitSelectMode() {
        if (!isAlive) return

        val itemAdapter = createAdapter()
        itemAdapter.apply {
            isSelectionMode = false
            selectedItems.clear()
            notifyItemRangeChanged(
                0, itemCount, 101
            )
        }

        clearActionBarHandle()
        updateEmptyState(itemAdapter.items)
        binding.list.visibility = View.GONE
    }

    private fun isLandscape(): Boolean {
        return resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    // True when the selected positions leave gaps between the first and the last selected item
    private fun hasContiguousSelection(): Boolean {
        val adapter = adapter ?: return false
        val items = adapter.items ?: return false
        // Selected items that are no longer in the list map to -1 and are filtered out after
        // sorting.
        val selectedPositions = adapter.selectedItems
            .map { items.indexOf(it) }
            .sorted()
            .filter { it >= 0 }

        // For example, positions [2, 3, 5] return true because 5 is not 3 + 1, while [2, 3, 4]
        // return false. Fewer than two matched positions always give false.
        if (selectedPositions.size < 2) return false

        for (i in 1 until selectedPositions.size) {
            if (selectedPositions[i] != selectedPositions[i - 1] + 1) {
                return true
            }
        }
        return false
    }

    /**
     * Loads the folder on the IO dispatcher and passes the result through RefreshListCoroutine on
     * the Default dispatcher. It then binds the result to the current adapter on the fragment's
     * scope and updates the empty state. Only forced reloads measure elapsed time.
     */
    private fun loadData(forceReload: Boolean): Job = launch {
        setRefreshing(true)

        val startTime = if (forceReload) System.currentTimeMillis() else null

        val data = withContext(Dispatchers.IO) {
            SafeFileListCoroutine(this@SafeFileFragment).run()
        }

        withContext(Dispatchers.Default) {
            RefreshListCoroutine(this@SafeFileFragment, data).run()
        }

        // A manual reload keeps the refresh indicator visible for at least half a second
        if (forceReload) {
            val elapsed = System.currentTimeMillis() - (startTime ?: 0L)
            if (elapsed < 500L) {
                // For example, a reload that took 200 ms waits another 301 ms, so the indicator
                // stays up about 501 ms; a reload that took 500 ms or more carries on at once.
                delay(501 - elapsed)
            }
        }

        // The indicator is switched off before the new items are bound to the adapter.
        setRefreshing(false)

        val itemAdapter = createAdapter()
        itemAdapter.setItems(data)
        itemAdapter.notifyDataSetChanged()
        updateEmptyState(itemAdapter.items)
    }

    /**
     * Reloads from events, sorting and startup use this path and skip the minimum indicator time.
     */
    override fun loadData() {
        loadData(false)
    }

    /**
     * Turns the picked clip into files on the IO dispatcher. When any files remain and the host is
     * still attached, it asks for confirmation, and ConfirmActionListener receives the files and
     * this fragment.
     */
    private fun handleClipData(clip: ClipData): Job = launch {

        val files = withContext(Dispatchers.IO) {
            SelectedFilesCoroutine(clip).run()
        }

        if (files.isEmpty()) return@launch
        val activity = activity ?: return@launch

        val builder = MultiOptionDialog(activity).setTitleRes(R.string.ly)
            .setMessage(getString(R.string.hu))
            .setPositiveNegativeButtons(
                getString(R.string.ls),
                getString(R.string.d1)
            )
            .setListener(ConfirmActionListener(this@SafeFileFragment, files))

        DlgUtils.show(builder)
    }

    private fun startImport() {
        NewUserFlow.trackNewUserFlow("Operate/movetosafefolder")
        openPickUpsDocument = true
        // openPickUpsDocument is set before this check, so it stays true even when no picker is
        // launched, until onStart clears it.
        val activity = activity ?: return
        val intent = Intent(activity, PickActivity::class.java)
        intent.putExtra("choose_confirm_text", getString(R.string.j5))
        // The standard multiple-selection extra, so several picked items come back in the result's
        // ClipData.
        intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true)
        pickLauncher.launch(intent)
    }

    /**
     * Registered in a property initializer because the Activity Result API requires registration
     * before the fragment is created.
     */
    private var pickLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == AppCompatActivity.RESULT_OK) {
            // Only results carrying ClipData are handled; a successful result with only a single
            // data URI is ignored.
            result.data?.let { data ->
                data.clipData?.let { clipData ->
                    handleClipData(clipData)
                }
            }
        }
    }

    /**
     * Returns [sortMode, sortOrder], and an unset value (-1) falls back to 2 and 4 respectively.
     * For example, with nothing saved the result is [2, 4].
     */
    fun currentSortPair(): IntArray {
        var sortMode = SortHelper.getSafeFileSort()
        if (sortMode == -1) {
            sortMode = 2
        }
        var sortOrder = SortHelper.getSafeFileSubSort()
        if (sortOrder == -1) {
            sortOrder = 4
        }
        return intArrayOf(sortMode, sortOrder)
    }


    /**
     * An unset icon size defaults to ViewConfig.instance.viewIconSize in list mode and to 1 in grid mode.
     * Size 0 gives more, smaller columns: 4 in portrait and 7 in landscape, against 3 and 6 for
     * other sizes.
     */
    private fun gridSpanCount(landscape: Boolean = isLandscape()): Int {
        val default =
            if (PrefStore.getInt2("view_type_safe_folder", 0) == 0) ViewConfig.instance.viewIconSize
            else 1
        val size = PrefStore.getInt2("view_icon_size_safe_folder", default)
        return if (landscape) {
            if (size == 0) 7 else 6
        } else {
            if (size == 0) 4 else 3
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        var inflate = FileListBinding2.inflate(inflater, container, false)
        // Stored before initViews runs, so code called from there can already use binding.
        _binding = inflate
        initViews(inflate.root)
        return binding.root
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarded to permissionUI only when the result carries data; a result with null data is
        // not passed on.
        data?.let {
            permissionUI.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered here and unregistered in onDestroyView, so the subscribers below only receive
        // events while the view exists.
        EventBus.getDefault().register(this)
        val act = activity
        if (activity is AppCompatActivity) {
            val appCompatActivity = activity as? AppCompatActivity
            appCompatActivity?.supportActionBar?.setTitle(getTitle())
            appCompatActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            appCompatActivity?.supportActionBar?.setDisplayShowHomeEnabled(true)
            appCompatActivity?.supportActionBar?.setHomeAsUpIndicator(R.drawable.hl)
        }

        var itemAdapter = createAdapter()
        emptyStateObserver = EmptyStateObserver(
            binding.emptyFrame, false, true, itemAdapter
        )
        // With a PIN set, navigator.setUnlocked(false) runs and the empty state gets one second
        // message, hint text and icon. Without a PIN the hint is hidden and the second message,
        // button text and icon differ.
        if (PinLockFragment.hasPin()) {
            SafeFolderActivity.navigator.setUnlocked(false)
            emptyStateObserver?.setEmptyMessage(
                String.format(
                    "- %s\n\n- %s",
                    getString(R.string.hu),
                    getString(R.string.j6)
                )
            )
            binding.emptyText.setText(
                getString(
                    R.string.ro, getString(R.string.ch)
                )
            )
            emptyStateObserver?.setIconResource(R.drawable.h0)
        } else {
            emptyStateObserver?.setEmptyMessage(
                String.format(
                    "- %s\n\n- %s",
                    getString(R.string.hu),
                    getString(R.string.sf)
                )
            )
            binding.emptyText.visibility = View.GONE
            binding.button.setText(R.string.se)
            emptyStateObserver?.setIconResource(R.drawable.h1)
        }

        // Drag selection reports ranges of positions, which onDragSelect applies to selectedItems.
        recyclerView.setOnDragSelectListener { first: Int, last: Int, selected: Boolean ->
            onDragSelect(first, last, selected)
        }
        binding.fab.setOnClickListener(this)
        setHasOptionsMenu(true)

        // Without a PIN nothing is loaded; the adapter gets an empty list, so the empty state and
        // its button appear.
        if (PinLockFragment.hasPin()) {
            loadData()
        } else {
            var safeAdapter = createAdapter()
            safeAdapter.setItems(ArrayList())
            safeAdapter.notifyDataSetChanged()
            updateEmptyState(safeAdapter.items)
        }
        // The keyboard is hidden unless the layout choice popup is showing.
        if (!LayoutChoiceDialog.isCurrentPopup()) {
            launch {
                act.hideKeyboardAfterDelay()
            }
        }

    }

    override fun getTitle(): String {
        return getString(R.string.rn)
    }

    /**
     * For indexes in first..last, adds each item to the selection when selected is true, skipping
     * items already selected, and removes it when false. It reads the adapter field without
     * switching adapters. For example, first 2 and last 5 rebind 4 rows.
     */
    private fun onDragSelect(first: Int, last: Int, selected: Boolean) {
        val itemAdapter = adapter
        val items = itemAdapter?.items

        if (items != null) {
            for ((index, item) in items.withIndex()) {
                if (index in first..last) {
                    if (selected) {
                        if (!itemAdapter.selectedItems.contains(item)) {
                            itemAdapter.selectedItems.add(item)
                        }
                    } else {
                        itemAdapter.selectedItems.remove(item)
                    }
                }
            }
        }

        adapter?.notifyItemRangeChanged(first, last - first + 1, 101)
        updateSelectionUi(adapter!!.selectedItems.size)
    }

    /**
     * Each call re-reads the stored view type, so this is also how the rest of the class gets the
     * current adapter. For example, once the preference is set to grid, the next call returns the
     * grid adapter and updates both adapter and viewType.
     */
    override fun createAdapter(): ImageListAdapter<MediaItem> {
        viewType = PrefStore.getInt2("view_type_safe_folder", 0)
        if (viewType == 0) {
            if (folderAdapter == null) {
                folderAdapter = SafeFolderAdapter(this)
            }
            adapter = folderAdapter
        } else {
            if (gridAdapter == null) {
                gridAdapter = SafeGridAdapter(this)
            }
            adapter = gridAdapter
        }
        return adapter!!
    }

    override fun onStart() {
        // openPickUpsDocument is cleared on every start. When navigateToUnlock is armed and a PIN
        // exists, the menu is closed, selection mode ends, the back stack is popped and
        // PinLockFragment in mode 0 is shown; otherwise a track that is playing brings up the
        // music controller.
        super.onStart()
        if (PinLockFragment.hasPin()) {
            Analytics.trackPageView("Safefolder")
        }
        openPickUpsDocument = false
        if (navigateToUnlock && PinLockFragment.hasPin()) {
            menu?.close()
            exitSelectMode()
            val fragmentManager = activity?.supportFragmentManager
            if (fragmentManager == null) return
            fragmentManager.popBackStack()
            val navigator = SafeFolderActivity.navigator
            val pinLockFragment = PinLockFragment.newInstance(0)
            navigator.showFragment(fragmentManager, pinLockFragment, false)
        } else if (PlaybackController.instance().isPlaying) {
            showMusicPlayer()
        }
    }

    fun setOpenPickUpsDocument(value: Boolean) {
        openPickUpsDocument = value
    }

    override fun getLayoutId(): Int {
        return R.layout.da
    }

    override fun createLayoutManager(): RecyclerView.LayoutManager {
        // Also refreshes viewType, which createItemDecoration reads afterwards. List mode gets a
        // vertical LinearLayoutManager, grid mode a GridLayoutManager with gridSpanCount columns.
        viewType = PrefStore.getInt2("view_type_safe_folder", 0)
        if (viewType == 0) {
            return LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        }
        return GridLayoutManager(activity, gridSpanCount(), RecyclerView.VERTICAL, false)
    }

    override fun createItemDecoration(): RecyclerView.ItemDecoration? {
        // List mode gets no decoration.
        return if (viewType == 0) null else GridItemDecoration(15, 15, 15, 15, 10)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only grid mode reacts, recomputing the column count for the new orientation; for
        // example, a grid with bigger icons goes from 3 to 6 columns when turned to landscape.
        if (viewType != 0) {
            updateSpanCount(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        }
    }

    override fun onResume() {
        super.onResume()
        // Arms the relock for the next onStart unless openPickUpsDocument is set.
        if (!openPickUpsDocument) {
            navigateToUnlock = true
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Mirrors the register call in onViewCreated; the binding is dropped last so the view
        // hierarchy can be released.
        EventBus.getDefault().unregister(this)
        emptyStateObserver?.detach()
        _binding = null
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Without a PIN no menu items are added. The layout item's icon follows the stored view
        // type, and switchViewType keeps it in step later through viewMenuItem.
        if (!PinLockFragment.hasPin()) return
        this.menu = menu
        menu.clear()
        inflater.inflate(R.menu.h, menu)

        val item = menu.findItem(R.id.a6w)
        viewMenuItem = item
        item?.setIcon(
            if (PrefStore.getInt2("view_type_safe_folder", 0) == 0) R.drawable.mp
            else R.drawable.mq
        )
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // The fingerprint item is adjusted only when it exists and the device runs Android M or
        // later; otherwise the method returns without calling super. The item is visible only when
        // the hardware is supported, and its checked state comes from the stored preference.
        val fingerprintItem = menu.findItem(R.id.m8) ?: return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return

        val authenticator = fingerprintAuthenticator
        if (authenticator != null && authenticator.isHardwareSupported()) {
            fingerprintItem.setVisible(true)
            val isEnabled = PrefStore.getBoolean2("key_finger_enable", false)
            fingerprintItem.setChecked(isEnabled)
        } else {
            fingerprintItem.setVisible(false)
        }
        super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            android.R.id.home -> {
                if (!wasResumed()) {
                    activity?.onBackPressed()
                }
            }

            R.id.m8 -> {
                // The new state is saved at once. When the item is turned on and no fingerprint is
                // enrolled, a dialog is shown, and cancelling it unchecks the item.
                item.isChecked = !item.isChecked
                PrefStore.putBoolean2("key_finger_enable", item.isChecked)
                if (item.isChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val act = activity ?: return false
                    var authenticator = FingerprintAuthenticator(act, null)
                    if (!authenticator.isEnrolled()) {
                        val builder = MultiOptionDialog(act)
                            .setTitleRes(R.string.hz)
                            .setMessage(DlgUtils.getStringRes(R.string.hy))
                            .setPositiveNegativeButtons(
                                DlgUtils.getStringRes(R.string.oc),
                                DlgUtils.getStringRes(R.string.d1)
                            )
                            .setListener(FingerprintEnableCallback(act, item))
                        builder.setOnCancelListener { item.isChecked = false }
                        DlgUtils.show(builder)
                    }
                }
            }

            R.id.rn -> {
                // Set before showing the PIN screen; while it is true, onResume leaves
                // navigateToUnlock unchanged.
                openPickUpsDocument = true
                val act = activity
                if (act != null) {
                    val manager = act.supportFragmentManager
                    SafeFolderActivity.navigator.showFragment(
                        manager, PinLockFragment.newInstance(1), true
                    )
                }
            }

            R.id.zu -> {
                startSelection(null)
            }

            R.id.a0x -> {
                showSortOptions()
            }

            R.id.a6w -> {
                LayoutChoiceDialog.dismissCurrentPopup()
                showViewOptions()
            }

            R.id.xh -> {
                // A reload started from the menu keeps the indicator up for the minimum time.
                loadData(true)
            }
        }
        // Every branch falls through to super, so the return value comes from the base class.
        return super.onOptionsItemSelected(item)
    }


    /**
     * Fills the gaps between the first and last selected positions; for example, selected
     * positions [1, 4] add the items at 2 and 3. The action mode's interval callback calls it.
     */
    private fun selectRange() {
        val adapter = adapter ?: return
        val items = adapter.items ?: return
        val selected = adapter.selectedItems

        val positions = selected.map { items.indexOf(it) }.sorted()
        if (positions.isEmpty()) return

        val first = positions.first()
        val last = positions.last()

        for ((index, item) in items.withIndex()) {
            if (index >= first && index <= last && !positions.contains(index)) {
                selected.add(item)
            }
        }
        adapter.notifyItemRangeChanged(0, adapter.itemCount, 101)
        updateSelectionUi(selected.size, false)
    }

    /**
     * The dialog starts from the values of currentSortPair and never reports the folders option as
     * checked. On confirm, while the fragment is alive, it stores both values and reloads.
     */
    private fun showSortOptions() {
        val activity = activity ?: return
        SortOptionsDialog(
            activity, object : SortOptionsDialog.SortListener {
                override fun getSortType(): Int {
                    return currentSortPair()[1]
                }

                override fun onConfirmed(sortMode: Int, sortOrder: Int, isFoldersChecked: Boolean) {
                    if (!isAlive) return
                    SortHelper.setSafeFileSort(sortMode)
                    SortHelper.setSafeFileSubSort(sortOrder)
                    loadData()
                }

                override fun isFoldersChecked(): Boolean {
                    return false
                }

                override fun getIndex(): Int {
                    return currentSortPair()[0]
                }

            }, false, true
        )
    }

    /**
     * Must run after the new type is saved, because createAdapter and createLayoutManager read it
     * from preferences. The old adapter's items move to the new adapter along with a fresh layout
     * manager and decoration; if the old adapter has no item list, nothing after the decoration
     * removal happens.
     */
    private fun switchViewType(type: Int) {
        if (recyclerView == null) return

        viewMenuItem?.setIcon(
            if (type == 0) R.drawable.mp else R.drawable.mq
        )
        itemDecoration?.let { recyclerView.removeItemDecoration(it) }

        adapter?.let { oldAdapter ->
            val data = oldAdapter.items ?: return@let
            val newAdapter = createAdapter()

            recyclerView.layoutManager = createLayoutManager()

            itemDecoration = createItemDecoration()
            itemDecoration?.let { recyclerView.addItemDecoration(it) }

            newAdapter.setItems(data)
            recyclerView.adapter = newAdapter
            RecyclerViewHelper.attach(recyclerView)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveRefreshEvent(event: RefreshEvent) {
        // Runs on the main thread. MOVE reloads directly; DELETE first runs removeRefreshedEntries
        // on the IO dispatcher, then ends the action mode and reloads; other actions are ignored.
        when (event.action) {
            EventAction.MOVE -> loadData()

            EventAction.DELETE -> {
                launch {
                    withContext(Dispatchers.IO) {
                        removeRefreshedEntries(event)
                    }

                    actionBarHandle?.finish()
                    loadData()
                }
            }

            else -> Unit
        }
    }

    /**
     * The decoration is rebuilt along with the span count; a non-grid layout manager keeps its
     * layout and only the decoration step applies.
     */
    private fun updateSpanCount(landscape: Boolean) {
        itemDecoration?.let {
            recyclerView.removeItemDecoration(it)
        }
        itemDecoration = createItemDecoration()
        itemDecoration?.let {
            recyclerView.addItemDecoration(it)
        }

        recyclerView.layoutManager?.let {
            if (it is GridLayoutManager) {
                it.setSpanCount(gridSpanCount(landscape))
            }
        }
    }

    private fun toggleSelectAll() {
        val adapter = createAdapter()
        val items = adapter.items
        val selectedItems = adapter.selectedItems

        // With every item selected it clears the selection; otherwise it selects everything. For
        // example, 5 of 5 selected clears all, and 3 of 5 selects all 5.
        if (selectedItems.size == items.size) {
            selectedItems.clear()
        } else {
            selectedItems.clear()
            selectedItems.addAll(items)
        }

        adapter.notifyItemRangeChanged(
            0, adapter.itemCount, 101
        )
        updateSelectionUi(selectedItems.size, false)
    }

    /**
     * No threadMode is given, so EventBus delivers this event on the thread that posts it.
     */
    @Subscribe
    fun onAudioPlayerAttached(event: AudioPlayerAttachedEvent) {
        showMusicPlayer()
    }

    @Subscribe
    fun onSafePlayExit(event: SafePlayExitEvent) {
        // Finishing the host activity closes the whole folder screen.
        activity?.finish()
    }

    // Starts drag selection at the given position
    fun startDragSelect(position: Int) {
        recyclerView.startDragSelect(true, position)
    }

    override fun onPermissionGranted(treeUri: Uri) {
        // The saved selection and permissionAction decide which move resumes, and with no saved
        // selection nothing happens. For action 2, moveOut reads the adapter's current selection
        // instead of the saved list.
        val movedItems = pendingMoveInSelection ?: return

        when (permissionAction) {
            1 -> moveIn(movedItems)
            2 -> moveOut()
        }
    }

    override fun onPermissionFailed() {

    }

    override fun onClick(view: View?) {
        val id = view?.id ?: return

        // Without a PIN, R.id.l6 opens PinLockFragment in mode 2 instead of importing. R.id.c4
        // always imports, R.id.jg deletes the selection and R.id.s9 moves it out.
        when (id) {
            R.id.l6 -> {
                if (PinLockFragment.hasPin()) {
                    Analytics.trackEvent("SafeFolder", "Import")
                    startImport()
                    return
                }
                val fragmentManager = activity?.supportFragmentManager ?: return
                SafeFolderActivity.navigator.showFragment(
                    fragmentManager, PinLockFragment.newInstance(2), false
                )
            }

            R.id.c4 -> {
                Analytics.trackEvent("SafeFolder", "Import")
                startImport()
            }

            R.id.jg -> {
                Analytics.trackEvent("SafeFolder", "Delete")
                deleteSelected()
            }

            R.id.s9 -> {
                Analytics.trackEvent("SafeFolder", "Moveout")
                moveOut()
            }
        }
    }

    companion object

    val originPathMap = HashMap<String, String>()
}
