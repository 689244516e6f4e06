/*
 * Shows a two-page ViewPager2 screen with tabs. One page is an AppListFragment and the other is an
 * ApkListFragment, and toolbar menu actions go to whichever page is current. Most actions look the
 * page up through AppsPagerAdapter.getFragmentAt using the pager's current index, then branch on
 * the page type, so layout, sort, search, refresh and selection are carried out by the page. View
 * and sort choices are saved through PrefStore and SortHelper before the pages are told to redraw
 * or resort. The fragment listens on the default EventBus between onViewCreated and onDestroyView,
 * and a result launcher posts a storage event once storage access is granted.
 */
package fragment

import analytics2.Analytics
import analytics2.ViewConfig
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import app.dialog.LayoutChoiceDialog
import app.dialog.SizedDialog
import app.dialog.SortOptionsDialog
import app.dialog2.MultiOptionDialog
import app.model.FileItem
import app.storage.AppEntry
import app.util.AppListSettings
import app.util.AppSettings
import app.util.DimenUtils
import app.util.DlgUtils
import app.util.PrefStore
import app.util.RatePrompter
import app.util.SortHelper
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import files.fileexplorer.filemanager.R
import filemanger.manager.iostudio.manager.MyApplication
import filemanger.manager.iostudio.manager.SortedActivity
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import event.FileHiddenEvent
import event.ListRefreshEvent
import event.RefreshEvent
import event.StorageChangedEvent
import fragment.FileItemDefaults.getDefaultCount
import fragment.FileItemDefaults.getDefaultItems
import fragment.FileItemDefaults.getDefaultPath
import fragment.FileItemDefaults.isDefaultHidden
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Several FileListHost methods forward to the current page when that page is itself a
 * FileListHost, returning null or false otherwise. The rest hand this fragment to
 * FileItemDefaults.
 */
class ApkFragment : ScopedToolbarFragment(), FileListHost {


    /**
     * Set in onCreateOptionsMenu. applyViewType dereferences it with !!, so it must not run before
     * the menu has been created.
     */
    private var viewTypeItem: MenuItem? = null
    private lateinit var viewPager: ViewPager2
    private lateinit var pagerAdapter: AppsPagerAdapter
    private lateinit var tabLayout: TabLayout

    private fun onSortChanged() {
        updateCurrentFragment()
    }

    private fun onViewTypeChanged(viewType: Int) {
        applyViewType(viewType)
    }

    /**
     * Reads the stored app layout choice and shows LayoutChoiceDialog. On confirm it saves both
     * values, then updates the menu icon and every page.
     */
    private fun showViewDialog() {
        val view = activity ?: return
        LayoutChoiceDialog(view, object : LayoutChoiceDialog.ChoiceListener {
            override fun getIndex(): Int {
                return PrefStore.getInt2("view_type_app", 1)
            }

            // With nothing stored for the icon size, the default depends on the layout: a stored
            // view_type_app of 0 gives 1, and any other value uses the global ViewConfig icon
            // size.
            override fun getSelection(): Int {
                return PrefStore.getInt2(
                    "view_icon_size_app",
                    if (getIndex() == 0) 1 else ViewConfig.instance.viewIconSize
                )
            }

            // The analytics label joins layout, size and a suffix. For example, viewType 0 with
            // iconSize 1 gives "Grid_Bigger_Apps", and viewType 1 with iconSize 0 gives
            // "List_Smaller_Apps".
            override fun onChoiceConfirmed(viewType: Int, iconSize: Int) {
                Analytics.trackEvent(
                    "View", (if (viewType == 0) "Grid" else "List"
                ) +
                            '_' + (if (iconSize == 0) "Smaller" else "Bigger") + "_Apps"
                )
                PrefStore.putInt2("view_type_app", viewType)
                PrefStore.putInt2("view_icon_size_app", iconSize)
                onViewTypeChanged(viewType)
            }
        }, true)
    }


    /**
     * A missing arguments bundle and a missing key both count as false.
     */
    private fun isFromAnalyze(): Boolean {
        val arguments = arguments
        return arguments != null && arguments.getBoolean("isFromAnalyze", false)
    }


    /**
     * Pushes a search version of the current page onto the activity's back stack. Nothing happens
     * unless the host activity is a SortedActivity.
     */
    private fun openSearchFragment() {
        val activity = activity

        if (activity is SortedActivity) {
            val currentFragment = pagerAdapter.getFragmentAt(viewPager.currentItem)
            val searchFragment: Fragment
            var filesList: MutableList<app.storage.FileItem>? = null

            // The app-page search is a fresh AppListFragment flagged with isSearch and gets no
            // data from here. It is skipped when the current app list is empty.
            if (currentFragment is AppListFragment) {
                if (currentFragment.isAppListEmptyPublic()) return

                searchFragment = AppListFragment().apply {
                    arguments = Bundle().apply {
                        putBoolean("isSearch", true)
                    }
                }
            } else {
                if (currentFragment is ApkListFragment) {
                    // toMutableList copies the items at this moment; later changes to the page do not
                    // reach the search fragment.
                    filesList = currentFragment.allItems.toMutableList()
                    // Returning here leaves the toolbar out of search mode, since
                    // setSearchModeWithHint is only reached after a fragment is pushed.
                    if (filesList.isEmpty()) return
                }

                // Reached for any page that is not an AppListFragment. filesList stays null if
                // that page is not an ApkListFragment either.
                searchFragment = ApkListFragment().apply {
                    setFilesList(filesList)
                }
            }

            activity.pushBackFragment(searchFragment)
            activity.setSearchModeWithHint(true, R.string.s3)
        }
    }


    /**
     * Any page that is not an AppListFragment is cast to ApkListFragment, which holds for the two
     * page types the adapter builds. The analytics event is sent after either reload.
     */
    override fun refreshCurrentFragment() {
        val currentFragment = pagerAdapter.getFragmentAt(viewPager.currentItem)
        if (currentFragment is AppListFragment) {
            currentFragment.reloadDataTimed()
        } else {
            (currentFragment as ApkListFragment).reloadFiles(true)
        }
        Analytics.trackEvent(
            "AppsShortcutManage",
            "RefreshClick"
        )
    }

    /**
     * Below API 26 this does nothing. The positive button starts the storage-access screen through
     * activityLauncher, and the result is handled there.
     */
    private fun requestManageStorage() {
        val activity = activity ?: return
        if (Build.VERSION.SDK_INT >= 26) {
            DlgUtils.showSafely(
                MultiOptionDialog(activity)
                    .setTitleRes(R.string.p3)
                    .setMessage(activity.getString(R.string.p4))
                    .setPositiveNegativeButtons(
                        activity.getString(R.string.o8),
                        activity.getString(R.string.d1)
                    )
                    .setListener(object : MultiOptionDialog.ActionListener() {
                        override fun onPositiveClick(dialog: SizedDialog) {
                            val intent = AppListSettings.manageStorageIntent()
                            activityLauncher.launch(intent)
                            super.onPositiveClick(dialog)
                        }
                    })
            )
        }
    }

    /**
     * Registered in a property initializer, so registration happens while the fragment is being
     * constructed and before it starts, as the Activity Result API requires.
     */
    private val activityLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (AppListSettings.isManageStorageGranted()) {
                EventBus.getDefault().post(StorageChangedEvent())
                activity?.invalidateOptionsMenu()
            }
        }


    /**
     * The app page enters selection mode with null passed, while the APK page is sent selectNone.
     * The analytics category depends on whether the screen was opened from the analyze flow.
     */
    private fun startSelection() {
        val fragment = pagerAdapter.getFragmentAt(viewPager.currentItem)

        if (fragment is AppListFragment) {
            fragment.startSelectionMode(null)
        } else {
            (fragment as ApkListFragment).selectNone()
        }

        if (isFromAnalyze()) {
            Analytics.trackEvent(
                "APPManager",
                "Select"
            )
        } else {
            Analytics.trackEvent(
                "AppsShortcutManage",
                "Select"
            )
        }
    }

    /**
     * The folders option is always reported unchecked, and the stored app sort and sub-sort seed
     * the dialog.
     */
    private fun showSortDialog() {
        val context = context ?: return
        SortOptionsDialog(context, object : SortOptionsDialog.SortListener {
            override fun getSortType(): Int = SortHelper.getAppSubSortType()
            override fun getIndex(): Int = SortHelper.getAppSort()
            override fun isFoldersChecked(): Boolean = false
            override fun onConfirmed(primary: Int, secondary: Int, checkAsc: Boolean) {
                val sortKey = SortHelper.buildSortKey(primary, "Apps")
                Analytics.trackEvent("Sortby", sortKey)

                // The sort choice is tracked even when the fragment is no longer alive, but the
                // new order is stored and applied only while it is.
                if (!isAlive()) return

                SortHelper.setAppSort(primary)
                SortHelper.setAppSubSortOrder(secondary)
                // Resorts the visible page directly, then posts a ListRefreshEvent with
                // SortType.APP for other subscribers.
                onSortChanged()
                EventBus.getDefault().post(ListRefreshEvent(ListRefreshEvent.SortType.APP))
            }
        }, true, true)
    }

    /**
     * Only the visible page is resorted here.
     */
    private fun updateCurrentFragment() {
        val fragment = pagerAdapter.getFragmentAt(viewPager.currentItem)
        if (fragment is AppListFragment) fragment.resortApps()
        else (fragment as ApkListFragment).sort()
    }

    /**
     * Unlike sorting, a layout change reaches both pages, since each is asked to refresh its view
     * type. A page the pager has not added yet is taken from the adapter's list.
     */
    private fun applyViewType(viewType: Int) {
        viewTypeItem!!.setIcon(if (viewType == 0) R.drawable.mq else R.drawable.mp)
        for (i in 0 until pagerAdapter.itemCount) {
            val fragme = pagerAdapter.getFragmentAt(i)
            if (fragme is AppListFragment){
                fragme.refreshViewType()
            }
            else
                (fragme as ApkListFragment).refreshViewType()
        }
    }

    /**
     * Pairs with the register call in onViewCreated, so events stop once the view is gone. A
     * recreated view registers again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Returns null when the current page does not implement FileListHost.
     */
    override fun getFirstItem(): FileItem? {
        val fragment = pagerAdapter.getFragmentAt(viewPager.currentItem)
        return if (fragment is FileListHost) fragment.getFirstItem() else null
    }

    override fun getItems(): MutableList<FileItem>? {
        val fragment = pagerAdapter.getFragmentAt(viewPager.currentItem)
        return if (fragment is FileListHost) fragment.getItems() else null
    }

    /**
     * Every branch ends by returning the superclass result, including the a0c toggle, so this
     * method never reports the item as consumed on its own.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.a5y -> {
                requestManageStorage()
            }

            R.id.a6w -> {
                LayoutChoiceDialog.dismissCurrentPopup()
                showViewDialog()
            }

            R.id.zf -> openSearchFragment()
            R.id.xh -> refreshCurrentFragment()
            R.id.zu -> startSelection()

            // The checked state is flipped by hand before being saved, since a checkable menu item
            // does not toggle itself. FileHiddenEvent then tells subscribers the setting changed.
            R.id.a0c -> {
                item.setChecked(!item.isChecked)
                AppSettings.setShowHidden(item.isChecked)
                EventBus.getDefault().post(FileHiddenEvent())
                return super.onOptionsItemSelected(item)
            }

            R.id.a0x -> {
                showSortDialog()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Items are only ever switched on here. a5y is shown only on API 26 and above while storage
     * access is missing, and the layout and sort items are hidden when the screen came from the
     * analyze flow.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        val menuItem = menu.findItem(R.id.a0c)
        if (menuItem != null) {
            menuItem.setVisible(true)
            menuItem.setChecked(AppSettings.isShowHidden())
        }
        val manageStorageItem = menu.findItem(R.id.a5y)
        if (manageStorageItem != null && Build.VERSION.SDK_INT >= 26 && !AppListSettings.isManageStorageGranted()) {
            manageStorageItem.setVisible(true)
        }
        if (isFromAnalyze()) {
            val appTypeItem = menu.findItem(R.id.a6w)
            appTypeItem?.setVisible(false)
            val sortByItem = menu.findItem(R.id.a0x)
            sortByItem?.setVisible(false)
        }
    }


    override fun onResume() {
        super.onResume()
        Analytics.trackPageView("Apps")
    }

    /**
     * Registration here is undone in onDestroyView. A new adapter is built on each view creation,
     * so its page instances are new as well.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        EventBus.getDefault().register(this)
        tabLayout = view.findViewById(R.id.f1)
        viewPager = view.findViewById(R.id.a6x)
        pagerAdapter = AppsPagerAdapter(this)
        // With two pages, a limit of one keeps the neighbouring page alive, so both pages stay
        // created while switching tabs.
        viewPager.offscreenPageLimit = 1
        viewPager.adapter = pagerAdapter

        // Create TabLayoutMediator
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = pagerAdapter.getTitles()[position]
        }.attach()

        // When no layout popup is showing, waits 500 ms and then hides the keyboard using the a6w
        // view. The activity is read after the delay because the fragment may have been detached
        // meanwhile.
        if (!LayoutChoiceDialog.isCurrentPopup()){
            launch {
                delay(500)
                val activity = activity ?: return@launch
                activity.findViewById<View>(R.id.a6w)?.let {
                    LayoutChoiceDialog.hideKeyboard(activity, it)
                }
            }
        }

    }

    override fun getSelectionCount(): Int {
        return getDefaultCount(this)
    }

    override fun getLayoutId(): Int {
        return 0
    }

    override fun initViews(rootView: View?) {

    }

    /**
     * False when the current page is not a FileListHost.
     */
    override fun isAllSelected(): Boolean {
        val fragment = pagerAdapter.getFragmentAt(viewPager.currentItem)
        return fragment is FileListHost && fragment.isAllSelected()
    }
    /**
     * Hides the tabs and blocks swiping, so the pager stays on the current page. enableUserInput
     * reverses both.
     */
    fun disableUserInput() {
        DimenUtils.setViewVisible(tabLayout, false)
        viewPager.isUserInputEnabled = false
    }

    fun enableUserInput() {
        DimenUtils.setViewVisible(tabLayout, true)
        viewPager.isUserInputEnabled = true
    }

    override fun getTitle2(): String? {
        return getDefaultPath(this)
    }

    /**
     * Only the app page yields AppEntry selections; on the APK page this returns null.
     */
    fun getSelectedItems3(): List<AppEntry>? {
        val fragment = pagerAdapter.getFragmentAt(viewPager.currentItem)
        return if (fragment is AppListFragment) fragment.getSelectedApps() else null
    }

    /**
     * Runs on the main thread because it may show a dialog. The six file actions listed may
     * trigger the rating prompt, and every other action is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveRefreshSignal(bus: RefreshEvent) {
        when (bus.action) {
            RefreshEvent.EventAction.BATCH_RENAME,
            RefreshEvent.EventAction.RENAME,
            RefreshEvent.EventAction.COPY,
            RefreshEvent.EventAction.DELETE,
            RefreshEvent.EventAction.MOVE,
            RefreshEvent.EventAction.OPEN ->
                activity?.let { RatePrompter.maybeShowRate(it) }
            else -> {}
        }
    }


    override fun canRestore(): Boolean {
        return isDefaultHidden(this)
    }

    /**
     * Does nothing when the current page is not a FileListHost.
     */
    override fun replaceItem(old: FileItem, newFile: FileItem) {
        val fragment = pagerAdapter.getFragmentAt(viewPager.currentItem)
        if (fragment is FileListHost) {
            fragment.replaceItem(old, newFile)
        }
    }





    /**
     * The title depends on whether the arguments carry isFromAnalyze set to true.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.setTitle(if (isFromAnalyze()) R.string.br else R.string.by)
    }

    /**
     * Unchecked cast of whatever FileItemDefaults returns for this fragment.
     */
    override fun getSelectedItems(): List<FileItem>? {
        return getDefaultItems(this) as List<FileItem>?
    }

    /**
     * Clearing first keeps items from an earlier inflation out of the menu. The a6w icon follows
     * the stored layout, where 0 picks mq and the default 1 picks mp, matching applyViewType.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        inflater.inflate(R.menu.k, menu)
        viewTypeItem = menu.findItem(R.id.a6w)
        viewTypeItem?.let {
            it.setIcon(
                if (PrefStore.getInt2("view_type_app", 1) == 0)
                    R.drawable.mq
                else
                    R.drawable.mp
            )
            it.setVisible(true)
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.d2, container, false)
    }


    /**
     * Builds both page fragments and their tab titles eagerly in init, so position 0 is always the
     * app list and position 1 the APK list.
     */
    class AppsPagerAdapter(private val fragment: Fragment) :
        FragmentStateAdapter(fragment) {
        private val titles = mutableListOf<String>()
        /**
         * Indexes match pager positions and the entries of titles.
         */
        private val fragments = mutableListOf<AppFragment>()

        init {
            fragments.add(AppListFragment())
            fragments.add(ApkListFragment())

            titles.add(MyApplication.helper.getApp().getString(R.string.jb))
            titles.add(MyApplication.helper.getApp().getString(R.string.bj))
        }

        /**
         * Prefers the fragment the pager has actually added. Before that, it returns the instance
         * from the list, which may not yet be attached to the child fragment manager.
         */
        fun getFragmentAt(index: Int): Fragment {
            // FragmentStateAdapter tags the pages it adds as "f" + item id
            val existing = fragment.childFragmentManager.findFragmentByTag("f$index")
            return existing ?: createFragment(index)
        }

        fun getTitles(): List<String> {
            return titles
        }

        /**
         * Returns the same prebuilt instance for a position on every call, rather than a new
         * fragment.
         */
        override fun createFragment(position: Int): Fragment {
            return fragments[position]
        }

        override fun getItemCount(): Int {
            return fragments.size
        }
    }
}
