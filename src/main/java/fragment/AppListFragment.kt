/*
 * Shows installed apps in a RecyclerView that uses a grid adapter or a list adapter, chosen from a
 * stored view-type preference, and always the list adapter when the host activity's intent carries
 * isFromAnalyze. Loaded results go from AppListLoader through SortHelper into allApps and the
 * current adapter, and text-watcher callbacks then filter allApps by name. EventBus events, a
 * package-removed broadcast and onResume cause a reload, a deferred resort or the removal of a
 * single row. Selection state lives on the adapter (isSelectionMode and selectedItems) and is
 * changed by checkbox toggles, long presses, drag ranges and an action mode whose helper offers
 * select-all and fill-interval actions. Receivers, EventBus and activity handlers are registered
 * in onCreateView and released in onDestroyView.
 */
package fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.adapter.CheckBoxAdapter
import app.adapter.ImageListAdapter
import app.adapter.ItemViewHolder
import com.bumptech.glide.Glide
import decoration.GridItemDecoration
import decoration.ListItemDecoration
import app.util.FileListLoader as AppListLoader
import app.util.CommonUtils
import app.util.DateUtils
import app.util.DimenUtils
import app.util.FileUtil
import app.util.PermissionUtils
import app.util.PrefStore
import app.util.SortHelper
import app.util.ThemeManager
import analytics2.Analytics
import analytics2.ViewConfig
import files.fileexplorer.filemanager.R
import filemanger.manager.iostudio.manager.MyApplication
import filemanger.manager.iostudio.manager.SortedActivity
import filemanger.manager.iostudio.manager.view.DragSelectView
import app.storage.AppEntry
import apkthumb.ApkThumbnailModel
import event.AppUninstalledEvent
import event.AppUsageEvent
import event.ListRefreshEvent
import event.ControllerRemoveEvent
import androidx.appcompat.view.ActionMode
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.dialog.EmptyStateObserver
import app.dialog.RecyclerViewHelper
import app.media2.IntervalListener
import app.media2.SelectIntervalHelper
import java.util.Locale
import listener.BackPressHandler
import loader.Loader as DataLoader
import listener.FileChangeListener
import loader.LoadCallback
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

/**
 * Acts as the SelectionListener for both adapters: onDataChanged enters selection mode,
 * onItemRemoved reports the selection count and onItemSelected starts a drag select.
 */
class AppListFragment : AppFragment(), BackPressHandler, FileChangeListener, SelectionListener<AppEntry> {

    /**
     * The adapter currently attached to the view; initAdapter points it at either gridAdapter or
     * listAdapter.
     */
    private var adapter: ImageListAdapter<AppEntry>? = null
    /**
     * Kept after creation so that switching the view type back reuses the same instance instead of
     * building a new one.
     */
    private var listAdapter: AppListAdapter? = null
    private var gridAdapter: AppShortcutAdapter? = null
    /**
     * Set by the first onResume; later resumes skip loading unless pendingReload is set.
     */
    private var dataLoaded = false
    private var packageReceiver: BroadcastReceiver? = null
    /**
     * The full, unfiltered result of the last load. filterApps always searches this list rather
     * than the adapter's items, so filters do not stack.
     */
    private var allApps: List<AppEntry>? = null
    private var actionMode: ActionMode? = null
    private var swipeRefresh: SwipeRefreshLayout? = null
    private var scrollHelper: ScrollShadowListener? = null
    private var recyclerView: DragSelectView? = null
    private var emptyView: EmptyStateObserver? = null
    /**
     * Set by onSortApp and consumed by the next onResume.
     */
    private var pendingSort = false
    /**
     * 0 selects the grid layout and grid decoration; any other value selects the list layout.
     */
    private var viewType = 0
    private var itemDecoration: RecyclerView.ItemDecoration? = null
    private var pendingReload: Boolean = false
    private var actionModeHelper: SelectIntervalHelper? = null
    /**
     * Search text typed before allApps was loaded; applyApps replays it once data arrives.
     */
    private var pendingQuery: String? = null

    /**
     * List-style adapter. The analytics branches depend on the listener also being a Fragment,
     * because that is how it reaches the activity intent.
     */
    class AppListAdapter(private val fragment: SelectionListener<AppEntry>) :
        CheckBoxAdapter<AppEntry>() {

        /**
         * Returns false when the listener is not a Fragment, the fragment has no activity, or the
         * intent lacks the extra.
         */
        private fun isFromAnalyzeIntent(): Boolean {
            return (fragment as? Fragment)?.activity?.intent?.getBooleanExtra(
                "isFromAnalyze",
                false
            ) ?: false
        }

        /**
         * Reads the icon-size preference. Its default is ViewConfig's icon size when the stored
         * view type is non-zero, and 1 otherwise.
         */
        override fun getLayoutStyle(): Int {
            return PrefStore.getInt(
                "view_icon_size_app",
                if (PrefStore.getInt("view_type_app", 1) != 0) ViewConfig.instance.viewIconSize else 1
            )
        }

        override fun isChecked(itemData: AppEntry): Boolean {
            // If contains finds no match, this falls back to comparing paths, so a different
            // object with the same path as a selected entry still shows as checked.
            if (!selectedItems.contains(itemData)) {
                val size = selectedItems.size
                for (i in 0 until size) if (selectedItems[i]!!.path == itemData.path) return true
                return false
            }
            return true
        }

        fun formatDate(itemData: AppEntry): String = DateUtils.formatTimestamp(itemData.date)
        override fun getTitle(itemData: AppEntry): String = itemData.name
        fun formatSize(itemData: AppEntry): String = FileUtil.formatFileSize(itemData.size)

        override fun bindDetails(holder: ItemViewHolder, itemData: AppEntry, position: Int) {
            holder.findTextView(R.id.j7).text = formatDate(itemData)
            holder.findTextView(R.id.m2).text = formatSize(itemData)
        }

        override fun loadThumbnail(view: ImageView?, itemData: AppEntry) {
            if (view == null) return
            // Loads the APK icon through ApkThumbnailModel keyed by the entry path, fits it,
            // rounds the corners with a 4 dp radius, cross-fades it in, shows a fallback drawable
            // on error, and caches in both memory and disk.
            Glide.with(view.context)
                .load(ApkThumbnailModel(itemData.path))
                .error(R.drawable.hb)
                .transform(FitCenter(), RoundedCorners(DimenUtils.dip2px(view.context, 4.0f)))
                .transition(DrawableTransitionOptions.withCrossFade(requestOptions))
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(view)
        }

        override fun onCheckedChanged(buttonView: CompoundButton, checked: Boolean) {
            val appEntry = buttonView.getTag() as AppEntry
            // The checkbox tag holds its AppEntry. Checking a box outside selection mode first
            // enters selection mode with no seed item, so the entry is added only once, just
            // below.
            if (checked && !isSelectionMode()) {
                fragment.onDataChanged(null)
            }
            if (checked) {
                selectedItems.add(appEntry)
            } else {
                selectedItems.remove(appEntry)
            }
            // The checked flag goes in as the payload, so only this row is partially rebound. The
            // new count is then reported through onItemRemoved, which maps to
            // updateSelectionCount.
            notifyItemChanged(getItems().indexOf(appEntry), checked)
            fragment.onItemRemoved(selectedItems.size)
        }

        /**
         * A view tagged with an AppEntry toggles the checkbox stored under the checkbox id tag
         * while selecting, and otherwise launches the app by package name. A view tagged with a
         * CheckBox just toggles it, and that toggle runs onCheckedChanged.
         */
        override fun onClick(v: View) {
            val tag = v.getTag()
            if (tag is AppEntry) {
                if (isSelectionMode()) {
                    (v.getTag(files.fileexplorer.filemanager.R.id.checkbox) as CheckBox).toggle()
                } else {
                    val appEntry = v.getTag() as AppEntry
                    com.blankj.utilcode.util.AppUtils.launchApp(appEntry.packageName)
                    if (isFromAnalyzeIntent()) {
                        Analytics.logEvent("APPManager", "OpenAppClick")
                    } else {
                        Analytics.logEvent("AppsShortcutManage", "AppOpenClick")
                    }
                }
            } else if (tag is CheckBox) {
                if (isFromAnalyzeIntent()) {
                    Analytics.logEvent("APPManager", "CircleClick")
                }
                tag.toggle()
            }
        }

        /**
         * Outside selection mode, a long press starts selection seeded with the pressed entry;
         * inside it, the press toggles that row's checkbox. The event is always consumed.
         */
        override fun onLongClick(v: View): Boolean {
            val tag = v.getTag()
            if (tag is AppEntry) {
                if (!isSelectionMode()) {
                    fragment.onDataChanged(tag)
                    if (isFromAnalyzeIntent()) {
                        Analytics.logEvent("APPManager", "Longpress")
                    } else {
                        Analytics.logEvent("AppsShortcutManage", "Longpress")
                    }
                } else {
                    val tag2 = v.getTag(files.fileexplorer.filemanager.R.id.checkbox)
                    if (tag2 is CheckBox) {
                        tag2.toggle()
                    }
                }
            }
            // Separately, an Int stored under this tag starts a drag selection from that position.
            val tag2 = v.getTag(R.id.t2)
            if (tag2 is Int) {
                fragment.onItemSelected(tag2.toString().toInt())
            }
            return true
        }
    }

    /**
     * Reads viewType, so it must run after createLayoutManager or initAdapter has set it. In list
     * mode, 15 dp converted to pixels fills two of the ListItemDecoration offsets.
     */
    private fun createItemDecoration(): RecyclerView.ItemDecoration {
        return if (viewType == 0) {
            GridItemDecoration(15, 15, 25, 15, 10)
        } else {
            val d = DimenUtils.dpToPx(15.0f)
            ListItemDecoration(0, 0, d, 0, d)
        }
    }

    // True when the selected items do not form one contiguous block of positions.
    private fun hasSelectionGap(): Boolean {
        if (adapter != null && adapter!!.items != null) {
            val list = adapter!!.items
            val sorted = adapter?.selectedItems?.map { list.indexOf(it) }?.sorted()
            if (sorted != null) {
                // Entries that are no longer in the item list map to -1 and are dropped. Fewer
                // than two remaining positions cannot leave a gap.
                val positions = sorted.filter { it >= 0 }
                if (positions.size < 2) {
                    return false
                }
                val s = positions.size
                // Example: positions 2, 3, 5 fail the check at 5 != 3 + 1 and return true.
                // Positions 2, 3, 4 pass every step and return false.
                for (i in 1 until s) {
                    if (positions[i] != positions[i - 1] + 1) {
                        return true
                    }
                }
                return false
            }
        }
        return false
    }

    private fun isLandscape(): Boolean {
        return resources.configuration.orientation == 2
    }

    /**
     * Shows the refresh spinner, runs the loader, stores the raw results as allApps, sorts them
     * with saveSortedApps, and passes them to showApps for display. With withDelay set, the start
     * time is recorded so the callback can pad the total duration.
     */
    private fun loadData(withDelay: Boolean = false) {
        swipeRefresh?.isRefreshing = true
        val start: Long? = if (withDelay) System.currentTimeMillis() else null
        AppListLoader().load(object : LoadCallback<AppEntry> {
            override fun onLoaded(results: List<AppEntry>?, loader: DataLoader<AppEntry>?) {
                setAllApps(results)
                saveSortedApps(results)
                if (withDelay) {
                    val elapsed = System.currentTimeMillis() - start!!
                    // keep the refresh indicator visible for at least half a second
                    if (elapsed < 500L) {
                        // Example: a load that finishes after 200 ms sleeps 301 ms, so the spinner
                        // stays up just over 500 ms. The sleep blocks whichever thread runs
                        // onLoaded.
                        Thread.sleep(501 - elapsed)
                    }
                }
                showApps(results ?: emptyList())
            }
        })
    }

    /**
     * Adds or removes every item whose index lies in startPos..endPos, inclusive. When adding, it
     * skips entries that are already selected, so selectedItems gets no duplicates.
     */
    private fun onDragSelectRange(startPos: Int, endPos: Int, isSelect: Boolean) {
        val size = adapter!!.items.size
        for (i in 0 until size) {
            if (i in startPos..endPos) {
                val appEntry = adapter!!.items[i]
                if (isSelect) {
                    if (!adapter!!.selectedItems.contains(appEntry)) {
                        adapter!!.selectedItems.add(appEntry)
                    }
                } else {
                    adapter!!.selectedItems.remove(appEntry)
                }
            }
        }
        // Only the dragged range is rebound. Example: startPos 3 and endPos 6 rebind 4 rows.
        adapter!!.notifyItemRangeChanged(startPos, endPos - startPos + 1, 101)
        updateSelectionCount(adapter!!.selectedItems.size)
    }

    /**
     * Pull-to-refresh loads without the minimum spinner time.
     */
    private fun onRefreshRequested() {
        loadData(false)
    }

    /**
     * Setting pendingReload makes the next onResume call load the list again.
     */
    private fun onEmptyButtonClick(v: View) {
        PermissionUtils.requestManageStorage(requireActivity())
        pendingReload = true
    }

    /**
     * Watches package removals on the package data scheme. Broadcasts that carry EXTRA_REPLACING,
     * as sent during an update, are ignored, so updated apps keep their row.
     */
    private fun registerPackageReceiver() {
        packageReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return
                val dataString = intent.getDataString()
                // Index 1 of the colon split is the text after the first colon, up to a second
                // colon if there is one.
                if (dataString != null && dataString.contains(":")) {
                    // data has the form "package:<package name>"
                    val packageName = Regex(":").split(dataString, 0)
                        .dropLastWhile { it.isEmpty() }
                        .toTypedArray()[1]
                    this@AppListFragment.removeAppByPackage(packageName)
                }
            }
        }
        val intentFilter = IntentFilter()
        intentFilter.addDataScheme("package")
        intentFilter.addAction("android.intent.action.PACKAGE_REMOVED")
        // Registers the receiver only while the fragment is attached to an activity.
        val context = activity
        if (context != null) {
            ContextCompat.registerReceiver(context, packageReceiver, intentFilter, 2)
        }
    }

    /**
     * Tells a SortedActivity host, through removeAppsFragment, that selection has ended; other
     * hosts are ignored.
     */
    private fun refreshActivityTitle() {
        val sortedActivity = activity
        if (sortedActivity is SortedActivity) {
            sortedActivity.removeAppsFragment()
        }
    }

    /**
     * Finds the first item in the adapter's current list with this package name, posts an
     * AppUninstalledEvent with its name, package and size, removes it, and notifies just that row.
     * A package that is not shown leaves the list unchanged.
     */
    private fun removeAppByPackage(str: String) {
        val list = adapter!!.items
            ?: return
        var i = 0
        while (true) {
            if (i >= list.size) {
                break
            } else if (list.get(i)!!.packageName == str) {
                val event = AppUninstalledEvent()
                event.name = list.get(i)!!.name
                event.packageName = list.get(i)!!.packageName
                event.size = list.get(i)!!.size
                EventBus.getDefault().post(event)
                list.removeAt(i)
                this.adapter!!.notifyItemRemoved(i)
                break
            } else {
                i = i.inc()
            }
        }
    }

    /**
     * Removes the old decoration before adding a fresh one, so spacing is never applied twice.
     * When a grid is in use, it also resets the span count for the given landscape flag.
     */
    private fun updateGridColumns(z: Boolean) {
        if (itemDecoration != null) {
            recyclerView!!.removeItemDecoration(this.itemDecoration!!)
        }
        this.itemDecoration = createItemDecoration()
        recyclerView!!.addItemDecoration(this.itemDecoration!!)
        val layoutManager = recyclerView!!.layoutManager
        if (layoutManager is GridLayoutManager) {
            val gridLayoutManager = layoutManager
            gridLayoutManager.spanCount = getGridSpanCount(z)
        }
    }

    private fun selectAllOrNone() {
        val list = adapter!!.items
        val list2 = adapter!!.selectedItems
        // Works as a toggle by comparing sizes only: if every item is already selected it clears
        // the selection, and otherwise it replaces the selection with all items.
        if (list2.size == list.size) {
            list2.clear()
        } else {
            list2.clear()
            list2.addAll(list!!)
        }
        adapter!!.notifyDataSetChanged()
        updateSelectionCount(list2.size)
    }

    // Selects every item between the first and the last selected position.
    private fun selectInterval() {
        if (adapter != null && adapter!!.items != null) {
            val list = adapter!!.items
            val list2 = adapter?.selectedItems
            // Sorting makes the first and last values the bounds of the interval. Entries not
            // found in the list are dropped first.
            val sorted = list2?.map { list.indexOf(it) }?.filter { it >= 0 }?.sorted()
            if (sorted.isNullOrEmpty()) {
                return
            }
            val intValue = sorted.first()
            val intValue2 = sorted.last()
            // Example: selected positions 1 and 4 add positions 2 and 3, leaving 1 through 4
            // selected.
            for ((index, list4) in list!!.withIndex()) {
                if (index >= intValue && index <= intValue2 && !sorted.contains(index)) {
                    list2!!.add(list4)
                }
            }
            // Every row is rebound, because the added rows can sit anywhere in the list.
            adapter!!.notifyItemRangeChanged(0, adapter!!.itemCount, 101)
            updateSelectionCount(list2!!.size)
        }
    }

    /**
     * Drops the results if the fragment is no longer alive. Otherwise it posts applyApps to the
     * main thread, since applyApps updates views.
     */
    private fun showApps(list: List<AppEntry>) {
        if (!isAlive()) {
            return
        }
        MyApplication.instance.runOnMainThread { applyApps(list) }
    }

    /**
     * Stops the spinner, shows the full list, then reapplies any search typed before the data
     * arrived.
     */
    private fun applyApps(list: List<AppEntry>) {
        swipeRefresh!!.setRefreshing(false)
        adapter!!.setItems(list)
        adapter!!.notifyDataSetChanged()
        if (!TextUtils.isEmpty(this.pendingQuery)) {
            filterApps(pendingQuery!!)
        }
    }

    /**
     * Outside analyze mode it uses the saved app sort type and sub-type; analyze mode always uses
     * the fixed pair 3 and 4.
     */
    private fun saveSortedApps(list: List<AppEntry>?) {
        SortHelper.sortAudioFiles(
            if (isFromAnalyze()) 3 else SortHelper.getAppSortType(),
            if (isFromAnalyze()) 4 else SortHelper.getAppSubSortType(),
            list
        )
    }

    /**
     * Matches the query as a case-insensitive substring of the app name, using the default locale.
     * Because it searches all of allApps, deleting characters widens the result again. Example:
     * "Cam" keeps an app named "camera".
     */
    private fun filterApps(str: String) {
        val arrayList = ArrayList<AppEntry>()
        for (next in allApps!!) {
            if (next.name.lowercase(Locale.getDefault())
                    .contains(str.lowercase(Locale.getDefault()))
            ) {
                arrayList.add(next)
            }
        }
        adapter!!.setItems(arrayList)
        adapter!!.notifyDataSetChanged()
    }

    /**
     * Clears the reference after unregistering, so a second call does nothing.
     */
    private fun unregisterPackageReceiver() {
        if (this.packageReceiver != null && activity != null) {
            activity?.unregisterReceiver(this.packageReceiver)
            this.packageReceiver = null
        }
    }

    private fun updateSortedActivityMenu() {
        val sortedActivity = activity
        if (sortedActivity is SortedActivity) {
            sortedActivity.showAppsFragment()
        }
    }

    /**
     * Lets a parent ApkFragment block user input while a selection or drag is in progress;
     * notifyParentSelectionEnded re-enables it.
     */
    private fun notifyParentSelectionStarted() {
        val fragment = parentFragment
        if (fragment is ApkFragment) {
            fragment.disableUserInput()
        }
    }

    private fun notifyParentSelectionEnded() {
        val fragment = parentFragment
        if (fragment is ApkFragment) {
            fragment.enableUserInput()
        }
    }

    /**
     * Picks the column count from orientation and icon size. Icon size 0 gives 7 columns in
     * landscape and 4 in portrait; any other size gives 6 and 3.
     */
    private fun getGridSpanCount(z: Boolean = isLandscape()): Int {
        val f = PrefStore.getInt(
            "view_icon_size_app",
            if (PrefStore.getInt("view_type_app", 1) != 0) ViewConfig.instance.viewIconSize else 1
        )
        return if (z) {
            if (f == 0) {
                7
            } else {
                6
            }
        } else if (f == 0) {
            4
        } else {
            3
        }
    }

    /**
     * Consumes the back press only to leave selection mode.
     */
    override fun onBackPressed(): Boolean {
        if (adapter!!.isSelectionMode) {
            clearSelectionMode()
            return true
        }
        return false
    }

    /**
     * Analyze mode forces a non-grid view type. viewType is updated here, so the
     * createItemDecoration call that follows matches the chosen layout.
     */
    fun createLayoutManager(): RecyclerView.LayoutManager {
        val i: Int
        if (isFromAnalyze()) {
            i = 1
        } else {
            i = PrefStore.getInt("view_type_app", 1)
        }
        viewType = i
        return if (i == 0) GridLayoutManager(
            activity, getGridSpanCount(), 1, false
        ) else LinearLayoutManager(activity, 1, false)
    }

    /**
     * Undoes each registration made in onCreateView and onViewCreated, including the scroll
     * listener and the empty-state observer.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        val sortedActivity = activity
        if (sortedActivity is SortedActivity) {
            sortedActivity.removeBackPressHandler(this)
            sortedActivity.setFileChangeListener(null)
        }
        unregisterPackageReceiver()
        EventBus.getDefault().unregister(this)
        recyclerView!!.removeOnScrollListener(scrollHelper!!)
        emptyView?.detach()
    }

    fun getSelectedApps(): List<AppEntry> {
        return adapter!!.selectedItems
    }

    /**
     * Returns true when there is no adapter, the adapter has no item list, or the list is empty.
     */
    fun isAppListEmptyPublic(): Boolean {
        val collection = adapter?.items
        if (collection == null || collection.isEmpty()) {
            return true
        }
        return false
    }

    fun isFromAnalyze(): Boolean {
        return activity?.intent?.getBooleanExtra("isFromAnalyze", false)
            ?: false
    }

    fun reloadDataTimed() {
        loadData(true)
    }

    /**
     * The first resume always loads. Later resumes apply a deferred resort if one was requested,
     * and load again only when pendingReload is set, as it is after the storage-access button.
     */
    override fun onResume() {
        super.onResume()
        if (dataLoaded) {
            if (pendingSort) {
                resortApps()
                pendingSort = false
            }
            if (!pendingReload) {
                return
            }
        }
        loadData()
        pendingReload = false
        dataLoaded = true
    }

    fun enterSelection() {
        startSelectionMode(null)
    }

    /**
     * The isSearch argument turns off the RecyclerViewHelper setup, pull-to-refresh and the
     * storage empty-state button.
     */
    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        this.recyclerView = view.findViewById(R.id.xf)
        val z = arguments?.getBoolean("isSearch", false) ?: false
        adapter = initAdapter()
        // Order matters here: initAdapter and createLayoutManager set viewType, which
        // createItemDecoration then reads.
        recyclerView?.layoutManager = createLayoutManager()
        itemDecoration = createItemDecoration()
        recyclerView?.setInViewpager2(true)
        recyclerView?.addItemDecoration(itemDecoration!!)
        recyclerView?.adapter = adapter
        if (!z) {
            RecyclerViewHelper.setup(recyclerView!!)
        }
        recyclerView?.setOnDragSelectListener { startPos, endPos, isSelect ->
            onDragSelectRange(startPos, endPos, isSelect)
        }
        swipeRefresh = view.findViewById(R.id.xh)
        swipeRefresh?.setColorSchemeColors(ThemeManager.getThemeColor(R.attr.ix))
        swipeRefresh?.setProgressBackgroundColorSchemeColor(ThemeManager.getThemeColor(R.attr.gs))
        swipeRefresh?.setOnRefreshListener { onRefreshRequested() }
        val m5 = ScrollShadowListener(view.findViewById(R.id.mv))
        scrollHelper = m5
        recyclerView?.addOnScrollListener(m5)
        scrollHelper!!.setShadowEnabled(false)
        scrollHelper!!.setShadowVisible(true)
        if (z) {
            swipeRefresh?.setEnabled(false)
        }
        val observer = EmptyStateObserver(
            view.findViewById(R.id.q7), z, true, this.adapter
        )
        emptyView = observer
        // On API 30 and above, a non-search list gets an empty-state message and a button that
        // requests storage access.
        if (Build.VERSION.SDK_INT >= 30 && !z) {
            observer.setEmptyMessage(MyApplication.instance.getString(R.string.px))
            emptyView?.setActionButton(R.string.b_) { v -> onEmptyButtonClick(v) }
        }
    }

    fun setAllApps(list: List<AppEntry>?) {
        allApps = list
    }

    /**
     * Returns early when there is no adapter or it has no item list.
     */
    fun resortApps() {
        if (adapter == null) {
            return
        }
        val list = adapter!!.items
        if (list != null) {
            // Sorts a copy on a background thread, so the list the adapter is showing is not
            // touched mid-sort; the sorted copy is swapped in on the main thread.
            val arrayList = ArrayList(list)
            swipeRefresh!!.setRefreshing(true)
            MyApplication.instance.runOnBackground { applyAppsResult(arrayList) }
        }
    }

    private fun applyAppsResult(list: ArrayList<AppEntry>) {
        saveSortedApps(list)
        MyApplication.instance.runOnMainThread { applyAppsResultOnMain(list) }
    }

    private fun applyAppsResultOnMain(list: ArrayList<AppEntry>) {
        swipeRefresh?.setRefreshing(false)
        adapter?.setItems(list)
        adapter?.notifyDataSetChanged()
    }

    /**
     * Empty text restores the full list and forgets any pending query.
     */
    override fun afterTextChanged(s: Editable) {
        if (TextUtils.isEmpty(s)) {
            pendingQuery = null
            adapter!!.setItems(allApps)
            adapter!!.notifyDataSetChanged()
            return
        }
        // Text typed before the first load finishes is kept in pendingQuery and applied by
        // applyApps.
        if (this.allApps == null) {
            pendingQuery = s.toString()
            return
        }
        filterApps(s.toString())
    }

    override fun beforeTextChanged(
        charSequence: CharSequence,
        i: Int,
        i2: Int,
        i3: Int
    ) {
    }

    /**
     * Rebuilds the view after the view-type preference changes. It keeps the displayed items,
     * switches to the cached adapter for the new type, and replaces the layout manager and
     * decoration, removing the old decoration before adding the new one.
     */
    fun refreshViewType() {
        if (recyclerView == null) {
            return
        }
        if (this.itemDecoration != null) {
            recyclerView!!.removeItemDecoration(this.itemDecoration!!)
        }
        val list = adapter!!.items
        this.adapter = initAdapter()
        recyclerView?.layoutManager = createLayoutManager()
        this.itemDecoration = createItemDecoration()
        recyclerView!!.addItemDecoration(this.itemDecoration!!)
        adapter!!.setItems(list)
        recyclerView!!.adapter = adapter
        RecyclerViewHelper.setup(recyclerView!!)
    }

    override fun onDataChanged(data: AppEntry?) = startSelectionMode(data)

    override fun onItemRemoved(position: Int) = updateSelectionCount(position)

    override fun onItemSelected(position: Int) = startDragSelect(position)

    /**
     * Shows the count in the action mode title, passes it to a SortedActivity host through
     * setSortType, and lets the helper refresh which actions are enabled.
     */
    fun updateSelectionCount(i: Int) {
        if (this.actionMode != null) {
            actionMode!!.setTitle(getString(R.string.n, i))
        }
        val sortedActivity = activity
        if (sortedActivity is SortedActivity) {
            sortedActivity.setSortType(i)
        }
        actionModeHelper?.setItemsEnabled()
    }

    /**
     * Every app usage event triggers a reload with the minimum spinner time.
     */
    @Subscribe
    fun onAppUsageBus(c: AppUsageEvent?) {
        loadData(true)
    }

    /**
     * Only grid layouts need new spans and new decoration after rotation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (this.viewType == 0) {
            updateGridColumns(newConfig.orientation == 2)
        }
    }

    /**
     * The resort is deferred until the next onResume call rather than run from the event.
     */
    @Subscribe
    fun onSortApp(bus: ListRefreshEvent) {
        // Events of other sort types are ignored.
        if (bus.type == ListRefreshEvent.SortType.APP) {
            pendingSort = true
        }
    }

    override fun onTextChanged(
        charSequence: CharSequence,
        i: Int,
        i2: Int,
        i3: Int
    ) {
    }

    /**
     * Ends the action mode when the event asks for the controller to be removed.
     */
    @Subscribe
    fun shouldRemoveController(c: ControllerRemoveEvent?) {
        if (actionMode != null) {
            actionMode!!.finish()
        }
    }

    /**
     * Starts only when hosted by an AppCompatActivity. The helper's cancel and interval buttons
     * map to selectAllOrNone and selectInterval, and pull-to-refresh is disabled while the mode is
     * active.
     */
    fun startActionMode() {
        val activity1 = activity
        if (activity1 is AppCompatActivity) {
            val appCompatActivity = activity1
            val helper = SelectIntervalHelper(appCompatActivity, object : IntervalListener {
                override fun onCancelClicked() {
                    selectAllOrNone()
                }

                override fun onIntervalSelected() {
                    selectInterval()
                }

                override fun onActionModeCreated() {
                    swipeRefresh?.isEnabled = false
                }

                // The interval action is offered only when the selected positions leave a gap to
                // fill.
                override fun isIntervalSelectable(): Boolean = hasSelectionGap()

                // On teardown, clears the selection and both references, and re-enables
                // pull-to-refresh unless this is a search list, where it stays disabled.
                override fun onActionModeDestroyed() {
                    clearSelectionMode()
                    actionMode = null
                    actionModeHelper = null
                    val bundle = arguments
                    if (bundle == null || !bundle.getBoolean("isSearch", false)) {
                        swipeRefresh?.setEnabled(true)
                    }
                }
            })
            actionModeHelper = helper
            actionMode = helper.startSelectMode()
        }
    }

    /**
     * Returns early when there is no adapter. Otherwise marks the adapter as selecting and adds
     * the pressed entry, if any, to the selection.
     */
    fun startSelectionMode(appEntry: AppEntry?) {
        if (adapter == null) {
            return
        }
        adapter!!.isSelectionMode = true
        if (appEntry != null) {
            adapter!!.selectedItems.add(appEntry)
        }
        if (adapter != null) {
            // A true payload rebinds all rows so their checkboxes appear; the host, the parent
            // fragment and the action mode are then notified before the count is shown.
            adapter!!.notifyItemRangeChanged(0, adapter!!.itemCount, true)
        }
        updateSortedActivityMenu()
        notifyParentSelectionStarted()
        startActionMode()
        updateSelectionCount(adapter!!.selectedItems.size)
    }

    /**
     * The reference is set to null even when no mode was running.
     */
    fun finishActionMode() {
        if (this.actionMode != null) {
            actionMode!!.finish()
        }
        this.actionMode = null
    }

    /**
     * Reverse of startSelectionMode: empties the selection, rebinds all rows with a false payload,
     * ends the action mode, and restores host and parent state.
     */
    fun clearSelectionMode() {
        adapter!!.isSelectionMode = false
        adapter!!.selectedItems.clear()
        adapter!!.notifyItemRangeChanged(0, adapter!!.itemCount, false)
        finishActionMode()
        refreshActivityTitle()
        notifyParentSelectionEnded()
    }

    /**
     * Chooses the adapter from viewType, which is always non-grid in analyze mode. Each adapter
     * kind is created at most once and stored in adapter.
     */
    fun initAdapter(): ImageListAdapter<AppEntry> {
        viewType =
            if (isFromAnalyze()) 1 else PrefStore.getInt("view_type_app", 1)
        if (viewType == 0) {
            if (gridAdapter == null) {
                gridAdapter = AppShortcutAdapter(this)
            }
            adapter = this.gridAdapter
        } else {
            if (listAdapter == null) {
                listAdapter = AppListAdapter(this)
            }
            adapter = this.listAdapter
        }
        return adapter!!
    }

    /**
     * Starts a drag selection from position i and blocks parent input until selection ends.
     */
    fun startDragSelect(i: Int) {
        recyclerView!!.startDragSelect(true, i)
        notifyParentSelectionStarted()
    }

    /**
     * These registrations are undone in onDestroyView.
     */
    override fun onCreateView(
        layoutInflater: LayoutInflater,
        viewGroup: ViewGroup?,
        bundle: Bundle?
    ): View {
        // Back-press handling and file-change listening are attached only when the host is a
        // SortedActivity.
        val sortedActivity = activity
        if (sortedActivity is SortedActivity) {
            sortedActivity.addBackPressHandler(this)
            sortedActivity.setFileChangeListener(this)
        }
        registerPackageReceiver()
        EventBus.getDefault().register(this)
        return layoutInflater.inflate(R.layout.h6, viewGroup, false)
    }
}
