/*
 * Shows two image pages in a ViewPager2 with tabs: a flat ImageListFragment and an
 * ImageFolderFragment. FileListHost queries and toolbar actions go to whichever page is current,
 * which ImagePagerAdapter.getFragmentAt resolves. Several actions also reach the
 * ImageListFragment, if any, that the activity holds in container R.id.mi, and sorting and search
 * then use that fragment's folder path and data. While the view exists, the fragment is registered
 * with EventBus and the image CacheCleaner category, whose onResult stores the scanned Tracklist
 * list and makes every page reload. View type and icon size live in PrefStore and are applied to
 * all pages when the layout dialog is confirmed.
 */
package fragment

import analytics2.Analytics
import analytics2.ViewConfig
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import app.db.SortRuleStore
import event.FileHiddenEvent
import event.ListRefreshEvent
import event.RefreshEvent
import app.filecache.CacheCleaner
import app.filecache.CacheListener
import app.model.FileItem
import app.storage.FileItem as MediaEntry
import app.storage.Tracklist
import app.util.AppSettings
import app.util.DimenUtils
import app.util.PrefStore
import app.util.RatePrompter
import app.util.SortHelper
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import files.fileexplorer.filemanager.R
import filemanger.manager.iostudio.manager.MyApplication
import filemanger.manager.iostudio.manager.SortedActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.dialog.LayoutChoiceDialog
import app.dialog.SortOptionsDialog

/**
 * Holds views and adapter only between onViewCreated and onDestroyView, so most members that
 * dereference adapter or viewPager with !! must not run outside that window.
 */
class ImageFragment : ScopedToolbarFragment(), CacheListener, FileListHost {
    private var tabLayout: TabLayout? = null
    private var viewPager: ViewPager2? = null
    private var adapter: ImagePagerAdapter? = null
    /**
     * Set from outside through setFolders. startSearch searches this list, and the search menu
     * item returns false without searching while it is null.
     */
    private var folders: List<MediaEntry>? = null
    /**
     * Logs an analytics event only when the second page (index 1) is selected. It is registered in
     * onViewCreated and unregistered in onDestroyView.
     */
    private val pageChangeListener = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(i: Int) {
            super.onPageSelected(i)
            if (i == 1) Analytics.trackEvent("ImageShortcutManage", "Albums")
        }
    }
    private var viewTypeMenuItem: MenuItem? = null
    /**
     * Latest scan result from the image CacheCleaner category. It is null until the first onResult
     * and is exposed through getMediaList.
     */
    private var mediaList: List<Tracklist>? = null

    /**
     * Each FileListHost method looks up the current page through the adapter and delegates to it
     * when it is a FileListHost. Otherwise booleans come back false, queries return null and
     * replaceItem does nothing.
     */
    override fun canRestore(): Boolean {
        val f = adapter!!.getFragmentAt(viewPager!!.currentItem)
        return f is FileListHost && (f as FileListHost).canRestore()
    }

    override fun getFirstItem(): FileItem? {
        val f = adapter!!.getFragmentAt(viewPager!!.currentItem)
        if (f is FileListHost) return (f as FileListHost).getFirstItem()
        return null
    }

    override fun getItems(): List<FileItem>? {
        val f = adapter!!.getFragmentAt(viewPager!!.currentItem)
        if (f is FileListHost) return (f as FileListHost).getItems()
        return null
    }

    override fun getSelectedItems(): List<FileItem>? {
        val f = adapter!!.getFragmentAt(viewPager!!.currentItem)
        if (f is FileListHost) return (f as FileListHost).getSelectedItems()
        return null
    }

    override fun replaceItem(old: FileItem, newFile: FileItem) {
        val f = adapter!!.getFragmentAt(
            viewPager!!.currentItem
        )
        if (f is FileListHost) (f as FileListHost).replaceItem(old, newFile)
    }

    override fun isAllSelected(): Boolean {
        val f = adapter!!.getFragmentAt(viewPager!!.currentItem)
        return f is FileListHost && (f as FileListHost).isAllSelected()
    }

    /**
     * Rebuilds the menu from R.menu.j and sets the R.id.a6w icon from the stored view_type_image
     * value: 0 gives R.drawable.mq and any other value gives R.drawable.mp. updateViewType keeps
     * the same mapping after the choice changes.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        inflater.inflate(R.menu.j, menu)
        viewTypeMenuItem = menu.findItem(R.id.a6w)
        if (viewTypeMenuItem != null) viewTypeMenuItem!!.setIcon(
            if (PrefStore.getInt2(
                    "view_type_image",
                    0
                ) == 0
            ) R.drawable.mq else R.drawable.mp
        )
        viewTypeMenuItem?.isVisible = true
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Every handled item still returns the superclass result, except the search item, which
     * returns false while folders is null.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.xh -> refreshCurrentPage()
            R.id.zu -> selectAllItems()
            R.id.a0x -> sort()
            R.id.a6w -> {
                LayoutChoiceDialog.dismissCurrentPopup()
                showViewSettingsDialog()
            }
            R.id.zf -> {
                if (folders == null) {
                    return false
                }
                startSearch()
            }

            R.id.a0c -> {
                // The check state is toggled first, so the saved setting and the FileHiddenEvent
                // carry the new value. onPrepareOptionsMenu restores the check mark from
                // AppSettings each time the menu is prepared.
                item.setChecked(!item.isChecked)
                AppSettings.setShowHidden(item.isChecked())
                EventBus.getDefault().post(FileHiddenEvent())
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        val hiddenItem = menu.findItem(R.id.a0c)
        if (hiddenItem != null) {
            hiddenItem.setVisible(true)
            hiddenItem.setChecked(AppSettings.isShowHidden())
        }
    }

    override fun getTitle2(): String? {
        return FileItemDefaults.getDefaultPath(this)
    }

    /**
     * Swaps the icon, then walks every adapter position. ImageListFragment pages rebuild their
     * list, and every other page is cast to BaseFileListFragment and reloads its adapter, so a
     * page of any other type would throw here.
     */
    private fun updateViewType(i: Int) {
        if (viewTypeMenuItem != null) {
            viewTypeMenuItem!!.setIcon(if (i == 0) R.drawable.mq else R.drawable.mp)
        }
        for (i2 in 0 until adapter!!.itemCount) {
            val it = adapter!!.getFragmentAt(i2)
            if (it is ImageListFragment) {
                it.rebuildList()
            } else {
                (it as BaseFileListFragment<*>?)!!.reloadAdapter()
            }
        }
    }

    private fun showViewSettingsDialog() {
        val activity = getActivity()
        if (activity == null) {
            return
        }
        // The dialog reads the current choices from this listener. The layout index comes from
        // view_type_image (default 0). The icon size comes from view_icon_size_image, which
        // defaults to 1 when the index is 0 and to ViewConfig.instance.viewIconSize otherwise.
        LayoutChoiceDialog(activity, object : LayoutChoiceDialog.ChoiceListener {
            override fun getSelection(): Int = PrefStore.getInt2(
                    "view_icon_size_image",
                    if (getIndex() == 0) 1 else ViewConfig.instance.viewIconSize
                )

            override fun getIndex(): Int = PrefStore.getInt2("view_type_image", 0)

            override fun onChoiceConfirmed(i: Int, i2: Int) {
                // The event name is built from both choices. For example, i = 0 and i2 = 1 give
                // Grid_Bigger_Image, and i = 1 and i2 = 0 give List_Smaller_Image.
                Analytics.trackEvent(
                    "View",
                    StringBuilder().append(if (i == 0) "Grid" else "List").append('_')
                        .append(if (i2 == 0) "Smaller" else "Bigger").append("_Image").toString()
                )
                // Both values are stored before updateViewType runs, so any page that reads these
                // keys during its rebuild sees the new values.
                PrefStore.putInt2("view_type_image", i)
                PrefStore.putInt2("view_icon_size_image", i2)
                updateViewType(i)
            }
        }, true)
    }

    /**
     * When the flat list is current, refreshes it directly. Otherwise it calls
     * onSelectionModeChanged(true) on the folder page and also refreshes the ImageListFragment
     * held in R.id.mi, if there is one.
     */
    private fun refreshCurrentPage() {
        val activity = getActivity()
        val fragment = adapter!!.getFragmentAt(viewPager!!.currentItem)
        if (fragment is ImageListFragment) {
            fragment.refresh(true)
        } else {
            (fragment as BaseFileListFragment<*>).onSelectionModeChanged(true)
            if (activity != null) {
                val allImagesFragment = activity.supportFragmentManager.findFragmentById(R.id.mi)
                if (allImagesFragment is ImageListFragment) {
                    allImagesFragment.refresh(true)
                }
            }
        }
        Analytics.trackEvent("ImageShortcutManage", "RefreshClick")
    }

    /**
     * Picks what to search from the current page. The flat list searches folders. The folder page
     * searches the data and folder path of the ImageListFragment in R.id.mi when one is present,
     * and otherwise searches folders as a folder list. The new fragment gets isSearch = true and
     * is pushed onto the activity, with hint R.string.s2 only in the folder case and 0 otherwise.
     * Does nothing unless the activity is a SortedActivity.
     */
    private fun startSearch() {
        val activity = getActivity()
        if (activity is SortedActivity) {
            var folder = false
            var fragment: ToolbarFragment? = null
            var filesToSearch: List<MediaEntry>? = null
            var folderPath: String? = null
            val childFragment = adapter!!.getFragmentAt(viewPager!!.currentItem)
            if (childFragment is ImageListFragment) {
                filesToSearch = folders
            } else if (childFragment is ImageFolderFragment) {
                val f = activity.supportFragmentManager.findFragmentById(R.id.mi)
                if (f is ImageListFragment) {
                    filesToSearch = f.getDataList()
                    folderPath = f.getFolderPath()
                } else {
                    filesToSearch = folders
                    folder = true
                }
            }
            if (folder) {
                val searchFolders = ImageFolderFragment()
                searchFolders.setFileItems(filesToSearch)
                fragment = searchFolders
            } else {
                val search = ImageListFragment()
                if (folderPath != null) {
                    search.setFolderPath(folderPath)
                }
                search.setDataList(filesToSearch)
                fragment = search
            }
            val bundle = Bundle()
            bundle.putBoolean("isSearch", true)
            fragment.setArguments(bundle)
            activity.pushBackFragment(fragment)
            activity.setSearchModeWithHint(true, if (folder) R.string.s2 else 0)
        }
    }

    /**
     * Acts on the current page. When that page is not the flat list, it also acts on the
     * ImageListFragment in R.id.mi if present, then logs the Select event.
     */
    private fun selectAllItems() {
        val activity = getActivity()
        val fragment = adapter!!.getFragmentAt(viewPager!!.currentItem)
        if (fragment is ImageListFragment) {
            fragment.clearSelection()
        } else {
            (fragment as BaseFileListFragment<*>).clearSelection()
            if (activity != null) {
                val allImagesFragment = activity.supportFragmentManager.findFragmentById(R.id.mi)
                if (allImagesFragment is ImageListFragment) {
                    allImagesFragment.clearSelection()
                }
            }
        }
        Analytics.trackEvent("ImageShortcutManage", "Select")
    }

    /**
     * Runs after a sort is confirmed. It calls sort on the flat list when that page is current.
     * Otherwise it calls onDataRefreshed on the folder page and sort on the ImageListFragment in
     * R.id.mi, if there is one.
     */
    private fun exitSelectionMode() {
        val childFragment = adapter!!.getFragmentAt(viewPager!!.currentItem)
        if (childFragment is ImageListFragment) {
            childFragment.sort()
        } else {
            (childFragment as BaseFileListFragment<*>).onDataRefreshed()
            if (getActivity() != null) {
                val f = getActivity()?.supportFragmentManager?.findFragmentById(R.id.mi)
                if (f is ImageListFragment) {
                    f.sort()
                }
            }
        }
    }

    /**
     * Sort rules are read and stored per path under media type 3 in SortRuleStore. When a path has
     * no rule, the global image sort and sub-sort from SortHelper are used.
     */
    private fun sort() {
        val context = getContext()
        if (context == null) {
            return
        }
        SortOptionsDialog(context, object : SortOptionsDialog.SortListener {
            override fun isFoldersChecked(): Boolean {
                return PrefStore.getBoolean2("apply_to_all_folder_check_image", true)
            }

            // Folder whose sort rule applies; "/" unless a folder page shows an opened image list
            val path: String
                get() {
                    // adapter is null before onViewCreated, and in that case the path falls back
                    // to "/".
                    val childFragment =
                        if (adapter != null) adapter!!.getFragmentAt(viewPager!!.currentItem) else null
                    if (!(childFragment is ImageListFragment) && childFragment is BaseFileListFragment<*>) {
                        if (activity != null) {
                            val f =
                                activity!!.supportFragmentManager.findFragmentById(R.id.mi)
                            if (f is ImageListFragment) {
                                val path = f.getFolderPath()
                                return path ?: "/"
                            }
                        }
                    }
                    return "/"
                }

            // getSortType uses the second value of the rule, and getIndex uses its first. Each
            // call looks the rule up again for the current path.
            override fun getSortType(): Int {
                    val d = SortRuleStore.getInstance().getRule(
                        this.path,
                        3
                    )
                    val i2: Int
                    i2 = if (d == null) {
                        SortHelper.getImageSubSort()
                    } else {
                        d.second
                    }
                    return i2
                }

            override fun getIndex(): Int {
                    val d = SortRuleStore.getInstance().getRule(
                        this.path,
                        3
                    )
                    val i: Int
                    i = if (d == null) {
                        SortHelper.getImageSort()
                    } else {
                        d.first
                    }
                    return i
                }

            // Analytics is sent even when the fragment is no longer alive; the settings change
            // runs only while it is alive.
            override fun onConfirmed(i: Int, i2: Int, z: Boolean) {
                Analytics.trackEvent("Sortby", SortHelper.buildSortKey(i, "Image"))
                if (!isAlive()) {
                    return
                }
                GlobalScope.launch(Dispatchers.Main) {
                    PrefStore.putBoolean2("apply_to_all_folder_check_image", z)
                    // Applying to all folders deletes every per-path rule of media type 3 and
                    // writes the choice as the global image sort. Otherwise only a rule for the
                    // current path is saved, and other paths' rules and the global default are
                    // left unchanged.
                    if (z) {
                        withContext(Dispatchers.IO) {
                            SortRuleStore.getInstance().deleteByMediaType(3)
                            SortHelper.setImageSort(i)
                            SortHelper.setImageSubSort(i2)
                        }
                    } else {
                        // path is read on the main thread before switching to IO, because its
                        // getter reads the adapter, the view pager and the fragment manager.
                        val folderPath = path
                        withContext(Dispatchers.IO) {
                            SortRuleStore.getInstance().saveRule(
                                folderPath,
                                3, i, i2
                            )
                        }
                    }
                    // Runs back on Main after the IO work finishes, so the re-sort and the
                    // ListRefreshEvent come after the rule has been stored.
                    exitSelectionMode()
                    EventBus.getDefault()
                        .post(ListRefreshEvent(ListRefreshEvent.SortType.IMAGE))
                }
            }
        })
    }

    /**
     * Registers for events and cache results, then requests an image scan. onDestroyView removes
     * both registrations; the two must stay paired, because EventBus throws when the same
     * subscriber registers twice.
     */
    override fun initViews(view: View) {
        EventBus.getDefault().register(this)
        CacheCleaner.getImageCategory().addListener(this)
        CacheCleaner.getImageCategory().requestScanInternal(true, true)
    }

    override fun getLayoutId(): Int {
        return R.layout.d2
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        tabLayout = view.findViewById<TabLayout>(R.id.f1)
        viewPager = view.findViewById<ViewPager2>(R.id.a6x)
        adapter = ImagePagerAdapter(this)
        // Keeps the page next to the current one alive as well as the current page.
        viewPager?.offscreenPageLimit = 1
        viewPager?.adapter = adapter
        viewPager?.registerOnPageChangeCallback(pageChangeListener)
        if (tabLayout != null && viewPager != null) {
            // Tab labels come from the adapter's titles in page order.
            TabLayoutMediator(tabLayout!!, viewPager!!) { tab, i ->
                tab.text = adapter?.titles?.get(i)
            }.attach()
        }
        // On recreation, restores the page index saved by onSaveInstanceState and sets this
        // fragment as the activity's content fragment again.
        if (bundle != null) {
            val i = bundle.getInt("key_current_page", 0)
            viewPager?.currentItem = i
            if (getActivity() is SortedActivity) {
                (getActivity() as SortedActivity?)!!.setContentFragment(this)
            }
        }
        // Unless the layout popup is showing, waits 500 ms and then calls hideKeyboard with the
        // R.id.a6w view. It skips this if the activity is gone by then or the view is not found.
        if (!LayoutChoiceDialog.isCurrentPopup()) {
            launch {
                delay(500)
                val activity = getActivity()
                if (activity == null) {
                    return@launch
                }
                val settingsIcon = activity.findViewById<View?>(R.id.a6w)
                if (settingsIcon != null) {
                    LayoutChoiceDialog.hideKeyboard(activity, settingsIcon)
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (viewPager != null) {
            outState.putInt("key_current_page", viewPager!!.currentItem)
        }
    }

    override fun onResume() {
        super.onResume()
        Analytics.trackScreen("Image")
    }

    fun setFolders(list: List<MediaEntry>?) {
        folders = list
    }

    /**
     * The result depends only on which page is current: 2 on the first page and 1 on any other.
     */
    override fun getSelectionCount(): Int {
        return if (viewPager!!.currentItem == 0) 2 else 1
    }

    /**
     * Hands the result to launch in this fragment's coroutine scope, which then stores the list
     * and reloads every page.
     */
    override fun onResult(z: Boolean, mediaList: List<Tracklist>) {
        launch {
            setMediaList(mediaList)
        }
    }

    private fun setMediaList(list: List<Tracklist>) {
        mediaList = list
        refreshAllFolders()
    }

    /**
     * Skipped before the view exists. Each page reloads from folder info, and any page that is not
     * an ImageListFragment is cast to ImageFolderFragment.
     */
    private fun refreshAllFolders() {
        if (viewPager != null && adapter != null) {
            for (i in 0 until adapter!!.itemCount) {
                val it = adapter!!.getFragmentAt(i)
                if (it is ImageListFragment) {
                    it.loadDataByFolderInfo()
                } else {
                    (it as ImageFolderFragment?)!!.loadDataByFolderInfo()
                }
            }
        }
    }

    /**
     * May return an instance that is not attached yet when the pager has not created that page,
     * because getFragmentAt falls back to the adapter's list.
     */
    public fun getCurrentFragment(): Fragment {
        return adapter!!.getFragmentAt(viewPager!!.currentItem)
    }

    public fun getMediaList(): List<Tracklist>? {
        return mediaList
    }

    /**
     * The activity title uses the same string as the first tab.
     */
    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)
        if (getActivity() != null) {
            getActivity()!!.setTitle(R.string.j4)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveRefreshSignal(bus: RefreshEvent) {
        when (bus.action) {
            RefreshEvent.EventAction.DELETE, RefreshEvent.EventAction.COPY, RefreshEvent.EventAction.MOVE, RefreshEvent.EventAction.OPEN, RefreshEvent.EventAction.BATCH_RENAME, RefreshEvent.EventAction.RENAME -> if (getActivity() != null) RatePrompter.maybeShowRate(
                (getActivity())!!
            )
            else -> {}
        }
    }

    override fun onDestroyView() {
        // Unregistering happens before super, so events and cache results stop reaching this
        // fragment before its view is torn down.
        EventBus.getDefault().unregister(this)
        CacheCleaner.getImageCategory().removeListener(this)
        if (viewPager != null) {
            viewPager!!.unregisterOnPageChangeCallback(pageChangeListener)
        }
        super.onDestroyView()
    }

    /**
     * Turns off the tab layout and swiping between pages; enableViewPager turns both back on.
     */
    fun disableViewPager() {
        DimenUtils.setViewEnabled(tabLayout, false)
        if (viewPager != null) {
            viewPager!!.isUserInputEnabled = false
        }
    }

    fun enableViewPager() {
        DimenUtils.setViewEnabled(tabLayout, true)
        if (viewPager != null) {
            viewPager!!.isUserInputEnabled = true
        }
    }

    companion object

    /**
     * Both pages are built once, when the adapter is constructed, and createFragment hands out
     * those same instances rather than creating new ones.
     */
    class ImagePagerAdapter(private val fragment: Fragment) : FragmentStateAdapter(fragment) {
        private val fragments: MutableList<AppFragment> =
            mutableListOf<AppFragment>(ImageListFragment(), ImageFolderFragment())
        /**
         * Tab labels in the same order as fragments: R.string.j4 for the flat list, then
         * R.string.b5.
         */
        val titles: MutableList<String>? = mutableListOf<String>(
            MyApplication.helper.getApp().getString(R.string.j4),
            MyApplication.helper.getApp().getString(R.string.b5)
        )

        /**
         * FragmentStateAdapter tags each attached page "f" plus its item id, which by default
         * equals the position, so page 1 is looked up as f1. If the child fragment manager has no
         * such fragment, the prebuilt instance from fragments is returned instead.
         */
        fun getFragmentAt(i: Int): Fragment {
            val fragmentByTag: Fragment? =
                fragment.getChildFragmentManager().findFragmentByTag("f$i")
            return fragmentByTag ?: createFragment(i)
        }

        override fun getItemCount(): Int {
            return fragments.size
        }

        override fun createFragment(i: Int): Fragment {
            return fragments[i]
        }
    }
}
