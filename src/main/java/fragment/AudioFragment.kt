/*
 * Hosts a two-page ViewPager2 with tabs, a song list (AudioListFragment) at position 0 and a
 * folder list (FolderListFragment) at position 1, and sends toolbar menu actions to whichever page
 * is showing. When the folder page is current, most actions also reach the AudioListFragment that
 * may be open in container R.id.mi. initViews registers with EventBus and CacheCleaner's audio
 * category and asks for a scan; the results come back through onResult, are kept in mediaList, and
 * make every page reload. Sort choices are stored either globally through SortHelper or per folder
 * in SortRuleStore under media type 2.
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
import app.dialog.LayoutChoiceDialog
import app.dialog.SortOptionsDialog
import app.filecache.CacheCleaner
import app.filecache.CacheListener
import app.model.FileItem
import app.storage.FileItem as MediaItem
import app.storage.Tracklist
import app.util.AppSettings
import app.util.DimenUtils
import app.util.PrefStore
import app.util.RatePrompter
import app.util.SortHelper
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import filemanger.manager.iostudio.manager.MyApplication
import filemanger.manager.iostudio.manager.SortedActivity
import files.fileexplorer.filemanager.R
import event.FileHiddenEvent
import event.ListRefreshEvent
import event.RefreshEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AudioFragment : BaseFileFragment(), FileListHost, CacheListener {
    /**
     * One shared instance, so the callback unregistered in onDestroyView is the same object
     * registered in onViewCreated.
     */
    private val pageChangeListener = PageChangeListener()
    
    /**
     * Only page 1, the folder tab, logs an event when selected; page 0 logs nothing.
     */
    class PageChangeListener : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            if (position == 1) {
                Analytics.trackEvent("AudioShortcutManage", "Folders")
            }
        }
    }
    
    /**
     * Set in onCreateOptionsMenu; updateViewType dereferences it with !!, so it depends on the
     * menu having been created.
     */
    private var viewTypeItem: MenuItem? = null
    private var tabLayout: TabLayout? = null
    private var viewPager: ViewPager2? = null
    private var pagerAdapter: AudioPagerAdapter? = null
    /**
     * Supplied from outside through setFolderList; while it is null the search menu item returns
     * false and no search opens.
     */
    private var folders: List<MediaItem>? = null

    private var mediaList: List<Tracklist>? = null

    /**
     * View type 0 means grid and anything else list; size 0 means smaller and anything else
     * bigger. For example viewType 1 and viewSize 0 are logged as "List_Smaller_Audio".
     */
    private fun showViewDialog() {
        val act = activity ?: return
        LayoutChoiceDialog(
            act,
            object : LayoutChoiceDialog.ChoiceListener {
                override fun getIndex(): Int = PrefStore.getInt("view_type_audio", 0)

                override fun onChoiceConfirmed(viewType: Int, viewSize: Int) {
                    Analytics.trackEvent("View", "${if (viewType == 0) "Grid" else "List"}_${if (viewSize == 0) "Smaller" else "Bigger"}_Audio")
                    PrefStore.putInt("view_type_audio", viewType)
                    PrefStore.putInt("view_icon_size_audio", viewSize)
                    // Both preferences are written before the menu icon and the pages are updated.
                    updateViewType(viewType)
                }

                // Grid view defaults to the bigger icon size
                override fun getSelection(): Int =
                    PrefStore.getInt("view_icon_size_audio", if (getIndex() == 0) 1 else ViewConfig.instance.viewIconSize)
            },
            true
        )
    }

    /**
     * Swaps the menu icon and walks every page. The song page switches layout in place, and any
     * other page is cast to BaseFileListFragment and rebuilds its adapter.
     */
    private fun updateViewType(viewType: Int) {
        viewTypeItem!!.setIcon(if (viewType == 0) R.drawable.mq else R.drawable.mp)
        val count = pagerAdapter!!.itemCount
        for (i in 0 until count) {
            val f = pagerAdapter!!.getFragment(i)
            if (f is AudioListFragment) {
                (f as AudioListFragment).changeViewType()
            } else {
                val fileFragment = f as BaseFileListFragment<*>
                fileFragment.reloadAdapter()
            }
        }
    }

    private fun configureTab(tab: TabLayout.Tab, pos: Int) {
        // Positions 0 and 1 map to the two titles added in the adapter's init block.
        tab.text = pagerAdapter?.titles?.get(pos)
    }

    /**
     * Pushes a new search fragment seeded from the current context, and only when the host is a
     * SortedActivity. On the song page it searches the folders list. On the folder page with an
     * AudioListFragment open in R.id.mi, it searches that folder's items and keeps its path.
     * Otherwise it searches folders as folders, using hint R.string.s5. In every case except the
     * last, searchTitle stays 0.
     */
    private fun showSearch() {
        val activity = activity
        if (activity !is SortedActivity)
            return
        val currentFragment = pagerAdapter!!.getFragment(viewPager!!.currentItem)
        var path: String? = null
        var searchFolders = false
        var items: List<MediaItem>? = null
        var searchTitle = 0
        if (currentFragment is AudioListFragment) {
            items = folders
        } else if (currentFragment is FolderListFragment) {
            val f = activity.supportFragmentManager.findFragmentById(R.id.mi)
            if (f is AudioListFragment) {
                items = f.getDataListItems()
                path = f.getFolderPath()
            } else {
                items = folders
                searchFolders = true
                searchTitle = R.string.s5
            }
        }
        val fragment: ToolbarFragment = if (searchFolders) {
            val folderFragment = FolderListFragment()
            folderFragment.setFileItems(items)
            folderFragment
        } else {
            val audioFragment = AudioListFragment()
            if (path != null) audioFragment.setFolderPath(path)
            audioFragment.setDataList(items)
            audioFragment
        }
        val arguments = Bundle()
        // The "isSearch" argument marks the pushed fragment as a search instance rather than a
        // normal page.
        arguments.putBoolean("isSearch", true)
        fragment.arguments = arguments
        activity.pushBackFragment(fragment)
        activity.setSearchModeWithHint(true, searchTitle)
    }

    /**
     * On the song page this calls refresh(true). On the folder page it calls
     * onSelectionModeChanged(true) on the folder list and refreshes any AudioListFragment open in
     * R.id.mi. A refresh-click event is logged either way.
     */
    private fun refreshFolder() {
        val activity = activity
        val currentFragment = if (pagerAdapter != null) pagerAdapter!!.getFragment(viewPager!!.currentItem) else null
        if (currentFragment is AudioListFragment) {
            (currentFragment as AudioListFragment).refresh(true)
        } else {
            (currentFragment as BaseFileListFragment<*>).onSelectionModeChanged(true)
            if (activity != null) {
                val f = activity.supportFragmentManager.findFragmentById(R.id.mi)
                if (f is AudioListFragment) {
                    f.refresh(true)
                }
            }
        }
        Analytics.trackEvent("AudioShortcutManage", "RefreshClick")
    }

    /**
     * Mirrors refreshFolder. The song page begins selection; otherwise the folder list clears its
     * selection and the open folder, if any, begins selection.
     */
    private fun selectAll() {
        val activity = activity
        val currentFragment = pagerAdapter!!.getFragment(viewPager!!.currentItem)
        if (currentFragment is AudioListFragment) {
            (currentFragment as AudioListFragment).beginSelection()
        } else {
            (currentFragment as BaseFileListFragment<*>).clearSelection()
            if (activity != null) {
                val f = activity.supportFragmentManager.findFragmentById(R.id.mi)
                if (f is AudioListFragment) {
                    f.beginSelection()
                }
            }
        }
        Analytics.trackEvent("AudioShortcutManage", "Select")
    }

    private fun setMediaList(mediaList: List<Tracklist>?) {
        // Stores the scan result first, so pages reloading in refreshFragments can read it through
        // getMediaList.
        this.mediaList = mediaList
        refreshFragments()
    }

    /**
     * getIndex and getSortType resolve the same folder path: "/" for the song page, or when no
     * AudioListFragment is open in R.id.mi, or when its path is null; otherwise that folder's
     * path. A stored rule for that path under type 2 wins over the global SortHelper values, with
     * first as the sort and second as the sub-sort. For example, the folder page with "/Music"
     * open and no rule saved falls back to SortHelper.getAudioSort().
     */
    private fun showSortDialog() {
        val ctx = context ?: return
        SortOptionsDialog(ctx, object : SortOptionsDialog.SortListener {
            override fun getIndex(): Int {
                    val fragment = if (pagerAdapter != null) pagerAdapter?.getFragment(viewPager!!.currentItem) else null
                    
                    // Sort rules are stored per folder; the song list uses the root rule
                    val folderPath = when {
                        fragment is AudioListFragment -> "/"
                        fragment is BaseFileListFragment<*> -> {
                            activity?.let { act ->
                                val f = act.supportFragmentManager.findFragmentById(R.id.mi)
                                val p = if (f is AudioListFragment) f.getFolderPath() else "/"
                                if (p != null) p else "/"
                            } ?: "/"
                        }
                        else -> "/"
                    }
                    
                    val rule = SortRuleStore.getInstance().getRule(folderPath, 2)
                    return if (rule == null) SortHelper.getAudioSort() else rule.first!!
                }
            override fun getSortType(): Int {
                    val fragment = if (pagerAdapter != null) pagerAdapter?.getFragment(viewPager!!.currentItem) else null
                    
                    val folderPath = when {
                        fragment is AudioListFragment -> "/"
                        fragment is BaseFileListFragment<*> -> {
                            activity?.let { act ->
                                val f = act.supportFragmentManager.findFragmentById(R.id.mi)
                                val p = if (f is AudioListFragment) f.getFolderPath() else "/"
                                if (p != null) p else "/"
                            } ?: "/"
                        }
                        else -> "/"
                    }
                    
                    val rule = SortRuleStore.getInstance().getRule(folderPath, 2)
                    return if (rule == null) SortHelper.getAudioSubSort() else rule.second!!
                }
            override fun isFoldersChecked(): Boolean = PrefStore.getBoolean("apply_to_all_folder_check_audio", true)
            override fun onConfirmed(sort: Int, subSort: Int, isApplyToAll: Boolean) {
                Analytics.trackEvent("Sortby", SortHelper.buildSortKey(sort, "Audio"))
                // Stops after logging if the fragment is no longer alive, so nothing is stored.
                if (!isAlive) return
                GlobalScope.launch(Dispatchers.Main) {
                    PrefStore.putBoolean("apply_to_all_folder_check_audio", isApplyToAll)
                    // Apply-to-all deletes every per-folder audio rule and then writes the global
                    // sort pair, all on the IO dispatcher.
                    if (isApplyToAll) {
                        withContext(Dispatchers.IO) {
                            SortRuleStore.getInstance().deleteByMediaType(2)
                            SortHelper.setAudioSort(sort)
                            SortHelper.setAudioSubSort(subSort)
                        }
                    } else {
                        // Otherwise the rule is saved for the open folder only; the song page and
                        // a folder page with nothing open both store it under "/".
                        val fragment = if (pagerAdapter != null) pagerAdapter?.getFragment(viewPager!!.currentItem) else null
                        val current = when {
                            fragment is AudioListFragment -> null
                            fragment is BaseFileListFragment<*> -> {
                                activity?.let { act ->
                                    (act.supportFragmentManager.findFragmentById(R.id.mi) as? AudioListFragment)?.getFolderPath()
                                }
                            }
                            else -> null
                        }
                        val folderPath = current ?: "/"
                        withContext(Dispatchers.IO) {
                            SortRuleStore.getInstance().saveRule(folderPath, 2, sort, subSort)
                        }
                    }
                    // withContext suspends until the write finishes, so the refresh and the
                    // ListRefreshEvent for other audio lists see the new rule.
                    refreshCurrentFragment()
                    EventBus.getDefault().post(ListRefreshEvent(ListRefreshEvent.SortType.AUDIO))
                }
            }
        })
    }

    /**
     * The song page reloads asynchronously. The folder page gets onDataRefreshed, and any
     * AudioListFragment open in R.id.mi reloads too.
     */
    override fun refreshCurrentFragment() {
        val activity = activity
        val currentFragment = if (pagerAdapter != null) pagerAdapter?.getFragment(viewPager!!.currentItem) else null
        if (currentFragment is AudioListFragment) {
            (currentFragment as AudioListFragment).reloadAsync()
        } else {
            (currentFragment as BaseFileListFragment<*>).onDataRefreshed()
            if (activity != null) {
                val f = activity.supportFragmentManager.findFragmentById(R.id.mi)
                if (f is AudioListFragment) {
                    f.reloadAsync()
                }
            }
        }
    }

    private fun refreshFragments() {
        // The pager and adapter are null until onViewCreated, so scan results that arrive earlier
        // only update mediaList.
        if (viewPager == null || pagerAdapter == null) return
        val count = pagerAdapter!!.itemCount
        for (i in 0 until count) {
            val fragment = pagerAdapter!!.getFragment(i)
            // Each page reloads from folder info; any page that isn't the song list is cast to
            // FolderListFragment.
            if (fragment is AudioListFragment) {
                (fragment as AudioListFragment).loadDataByFolderInfo()
            } else {
                (fragment as FolderListFragment).loadDataByFolderInfo()
            }
        }
    }

    public override fun onDestroyView() {
        // Undoes the EventBus, cache listener and page callback registrations made in initViews
        // and onViewCreated, before the view goes away.
        EventBus.getDefault().unregister(this)
        CacheCleaner.getAudioCategory().removeListener(this)
        viewPager?.unregisterOnPageChangeCallback(pageChangeListener)
        super.onDestroyView()
    }

    /**
     * This and the other FileListHost queries below forward to the current page, or fall back to
     * null or false when that page isn't a FileListHost.
     */
    override fun getFirstItem(): FileItem? {
        val fragment = pagerAdapter!!.getFragment(viewPager!!.currentItem)
        return if (fragment is FileListHost) (fragment as FileListHost).firstItem else null
    }

    override fun getItems(): List<FileItem>? {
        val fragment = if (pagerAdapter != null) pagerAdapter?.getFragment(viewPager!!.currentItem) else null
        return if (fragment is FileListHost) (fragment as FileListHost).items else null
    }

    /**
     * Every branch falls through to super, except the search branch, which returns false while
     * folders is null.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.zu -> selectAll()
            R.id.xh -> refreshFolder()
            R.id.zf -> {
                if (folders == null) return false
                showSearch()
            }
            R.id.a6w -> {
                // Any layout popup already open is dismissed before a new dialog is shown.
                LayoutChoiceDialog.dismissCurrentPopup()
                showViewDialog()
            }
            R.id.a0c -> {
                // Flips the check state, saves it as the show-hidden setting and posts
                // FileHiddenEvent so lists can reload.
                item.isChecked = !item.isChecked
                AppSettings.setShowHidden(item.isChecked)
                EventBus.getDefault().post(FileHiddenEvent())
            }
            R.id.a0x -> showSortDialog()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        val menuItem = menu.findItem(R.id.a0c)
        if (menuItem != null) {
            // The hidden-files item is forced visible, and its check state mirrors the stored
            // setting each time the menu is prepared.
            menuItem.isVisible = true
            menuItem.isChecked = AppSettings.isShowHidden()
        }
    }

    override fun onResume() {
        super.onResume()
        Analytics.trackPageView("Audio")
    }

    /**
     * Returns 4 while page 0 is current and 1 for page 1.
     */
    override fun getSelectionCount(): Int = if (viewPager!!.currentItem == 0) 4 else 1

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        viewPager?.let {
            // Read back in onViewCreated to restore the tab after recreation.
            outState.putInt("key_current_page", it.getCurrentItem())
        }
    }

    override fun getLayoutId(): Int = R.layout.d2

    override fun initViews(view: View) {
        EventBus.getDefault().register(this)
        CacheCleaner.getAudioCategory().addListener(this)
        // Registration comes before the scan request, so this fragment is already listening when
        // onResult reports the list.
        CacheCleaner.getAudioCategory().requestScanInternal(true, true)
    }

    override fun isAllSelected(): Boolean {
            val fragment = if (pagerAdapter != null) pagerAdapter?.getFragment(viewPager!!.currentItem) else null
            return fragment is FileListHost && (fragment as FileListHost).isAllSelected
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tabLayout = view.findViewById(R.id.f1)
        viewPager = view.findViewById(R.id.a6x)
        pagerAdapter = AudioPagerAdapter(this)
        // With two pages and a limit of 1, both pages stay created. This lets getFragment find
        // them under the tags "f0" and "f1".
        viewPager?.offscreenPageLimit = 1
        viewPager?.adapter = pagerAdapter
        viewPager?.registerOnPageChangeCallback(pageChangeListener)
        tabLayout?.let { tl ->
            viewPager?.let { vp ->
                TabLayoutMediator(tl, vp) { tab, position ->
                    configureTab(tab, position)
                }.attach()
            }
        }
        // On restore, returns to the saved page and registers this fragment again as the
        // SortedActivity's content fragment.
        if (savedInstanceState != null) {
            val saved = savedInstanceState.getInt("key_current_page", 0)
            viewPager?.setCurrentItem(saved)
            val act = activity
            if (act is SortedActivity) {
                (act as SortedActivity).setContentFragment(this)
            }
        }
        if (!LayoutChoiceDialog.isCurrentPopup()) {
            // After a 500 ms delay, and only if no layout popup is showing, calls
            // LayoutChoiceDialog.hideKeyboard anchored on the view-type toolbar item. It returns
            // quietly if the activity or that view is gone by then.
            launch {
                delay(500)
                val act = activity ?: return@launch
                val anchor = act.findViewById<View>(R.id.a6w) ?: return@launch
                LayoutChoiceDialog.hideKeyboard(act, anchor)
            }
        }
    }

    /**
     * Hides the tabs and disables swiping; unlockPagerSwipe reverses both.
     */
    fun lockPagerSwipe() {
        DimenUtils.setVisible(tabLayout, false)
        viewPager?.setUserInputEnabled(false)
    }

    override fun getTitle2(): String? = FileItemDefaults.getDefaultPath(this)

    fun unlockPagerSwipe() {
        DimenUtils.setVisible(tabLayout, true)
        viewPager?.setUserInputEnabled(true)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveRefreshSignal(event: RefreshEvent) {
        // Rename, batch rename, delete, move, open and copy may show the rating prompt; all other
        // actions are ignored.
        when (event.action) {
            RefreshEvent.EventAction.RENAME,
            RefreshEvent.EventAction.BATCH_RENAME,
            RefreshEvent.EventAction.DELETE,
            RefreshEvent.EventAction.MOVE,
            RefreshEvent.EventAction.OPEN,
            RefreshEvent.EventAction.COPY -> {
                activity?.let { RatePrompter.maybeShowRate(it) }
            }
            else -> {}
        }
    }

    /**
     * Uses !! on the adapter and pager, so it can only be read after onViewCreated.
     */
    val currentFragment: Fragment
        get() = pagerAdapter!!.getFragment(viewPager!!.currentItem)

    override fun canRestore(): Boolean {
        val fragment = pagerAdapter!!.getFragment(viewPager!!.currentItem)
        return fragment is FileListHost && (fragment as FileListHost).canRestore()
    }

    fun getMediaList(): List<Tracklist>? = mediaList

    override fun onResult(success: Boolean, mediaList: List<Tracklist>) {
        // Hands the list to setMediaList inside a coroutine launched from this fragment rather
        // than directly in the callback.
        launch {
            setMediaList(mediaList)
        }
    }

    override fun replaceItem(oldItem: FileItem, newItem: FileItem) {
        val fragment = pagerAdapter!!.getFragment(viewPager!!.currentItem)
        if (fragment is FileListHost) {
            (fragment as FileListHost).replaceItem(oldItem, newItem)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.setTitle(R.string.c0)
    }

    fun setFolderList(folderList: List<MediaItem>?) {
        // Only stores the list; pages aren't refreshed until scan results arrive.
        this.folders = folderList
    }

    override fun getSelectedItems(): List<FileItem>? {
        val fragment = pagerAdapter!!.getFragment(viewPager!!.currentItem)
        return if (fragment is FileListHost) (fragment as FileListHost).selectedItems else null
    }

    /**
     * Builds both page instances and their titles once, in matching order. createFragment hands
     * back those same instances rather than new ones.
     */
    class AudioPagerAdapter(private val fragment: Fragment) : FragmentStateAdapter(fragment) {
        private val fragments: MutableList<AppFragment> = ArrayList()
        val titles: MutableList<String> = ArrayList()

        init {
            fragments.add(AudioListFragment())
            fragments.add(FolderListFragment())
            titles.add(MyApplication.getAppContext().getString(R.string.t7))
            titles.add(MyApplication.getAppContext().getString(R.string.i6))
        }

        override fun getItemCount(): Int = fragments.size

        // Prefers the instance the pager already attached under its "f<position>" tag
        fun getFragment(position: Int): Fragment {
            // Before the pager has attached a page, this returns the instance pre-built in the
            // list.
            return fragment.childFragmentManager.findFragmentByTag("f$position") ?: createFragment(position)
        }

        override fun createFragment(position: Int): Fragment = fragments[position]
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clears the menu first so items from earlier inflations aren't duplicated. The icon then
        // mirrors the stored view type with the same mapping as updateViewType: 0 gives mq,
        // anything else mp.
        menu.clear()
        inflater.inflate(R.menu.j, menu)
        viewTypeItem = menu.findItem(R.id.a6w)
        viewTypeItem?.let {
            it.setIcon(if (PrefStore.getInt("view_type_audio", 0) == 0) R.drawable.mq else R.drawable.mp)
            it.isVisible = true
        }
        super.onCreateOptionsMenu(menu, inflater)
    }
}
