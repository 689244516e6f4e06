/*
 * Shows scanned documents in tabs by kind (all, Word, Excel, presentation, PDF, text, other) using
 * a ViewPager2 joined to a TabLayout. The document category of CacheCleaner reports scan results
 * through onResult. setCurrentFolderData then wraps each media file as a FileItem on a background
 * dispatcher, groups the items into filesByType, and, on the first result after the view is
 * created, builds the pager with one DocumentsFragment per non-empty group. The FileListHost
 * queries are passed on to whichever page is current. EventBus events trigger rescans, sort and
 * layout choices are saved through PrefStore, SortHelper and SortRuleStore, and onDestroyView
 * undoes the registrations and resets needsPagerSetup.
 */
package fragment

import analytics2.Analytics
import analytics2.ViewConfig
import app.db.SortRuleStore
import app.dialog.DelayedProgressDialog
import app.dialog.LayoutChoiceDialog
import app.dialog.PagerTabMediator
import app.dialog.SortOptionsDialog
import event.FileHiddenEvent
import event.RefreshEvent
import app.filecache.CacheCleaner
import app.filecache.CacheListener
import app.model.FileItem as BaseFile
import app.model.LocalFile
import app.storage.FileItem
import app.storage.Tracklist
import app.util.AppSettings
import app.util.DimenUtils
import app.util.FileUtil
import app.util.PrefStore
import app.util.SortHelper
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import files.fileexplorer.filemanager.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DocumentsTypeFragment : ScopedToolbarFragment(), FileListHost, CacheListener {
    private var pagerAdapter: DocumentPagerAdapter? = null
    private var viewPager: ViewPager2? = null
    private var tabLayout: TabLayout? = null
    /**
     * Only read in onPrepareOptionsMenu, where a non-null value hides the view-type menu item.
     */
    private var folderFiles: List<FileItem>? = null
    private var viewTypeMenuItem: MenuItem? = null
    /**
     * Holds the last scan result passed to setCurrentFolderData.
     */
    private var currentFolderList: List<Tracklist>? = null
    private var progressHelper: DelayedProgressDialog? = null
    /**
     * Replaced as a whole after each scan. The ALL key always maps to every scanned file, while
     * the other keys exist only for kinds with at least one file.
     */
    val filesByType = HashMap<DocumentType, MutableList<FileItem>>()
    /**
     * Stays true until the first scan result builds the tabs, and is set back to true in
     * onDestroyView so a new view builds them again.
     */
    private var needsPagerSetup = true
    /**
     * Lets the first onPageSelected(0) pass without an analytics event, because attaching the
     * adapter selects page 0 without any user action.
     */
    private var ignoreNextPageSelect = true
    private val pageChangeListener = PageChangeListener()

    override fun getLayoutId(): Int {
        return R.layout.d2
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        EventBus.getDefault().register(this)
        val context = view.context
        // The dialog is scheduled here and hidden by hideWhenReady when the first scan result
        // arrives in setCurrentFolderData.
        progressHelper = DelayedProgressDialog(context).also { it.scheduleShow() }
        tabLayout = view.findViewById(R.id.f1)
        tabLayout?.setTabMode(TabLayout.MODE_SCROLLABLE)
        viewPager = view.findViewById(R.id.a6x)
        // An empty adapter is attached at once. setCurrentFolderData replaces it with a filled one
        // while needsPagerSetup is true.
        pagerAdapter = DocumentPagerAdapter(childFragmentManager, lifecycle)
        viewPager?.adapter = pagerAdapter
        // Unless the layout popup is current, waits 500 ms and then hides the keyboard using the
        // view-type action view as anchor. It stops if the fragment has lost its activity in the
        // meantime.
        if (!LayoutChoiceDialog.isCurrentPopup()) {
            launch {
                delay(500L)
                val hostActivity = activity ?: return@launch
                val findViewById = hostActivity.findViewById<View>(R.id.a6w)
                if (findViewById != null) {
                    LayoutChoiceDialog.hideKeyboard(hostActivity, findViewById)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        Analytics.trackPageView("Documents")
    }

    override fun initViews(view: View) {
        // The listener is added before the scan is requested, so the result reaches onResult.
        CacheCleaner.getDocCategory().addListener(this)
        CacheCleaner.getDocCategory().requestScanInternal(true, true)
    }

    @Subscribe
    fun onFileHiddenChange(event: FileHiddenEvent?) {
        CacheCleaner.getDocCategory().requestScan(false)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveRefreshEvent(bus: RefreshEvent) {
        // Lazy, so the action files are copied only when the RENAME branch reads them.
        val files = lazy { this.copyFileList(bus) }
        when (bus.action) {
            RefreshEvent.EventAction.COPY, RefreshEvent.EventAction.MOVE, RefreshEvent.EventAction.DELETE, RefreshEvent.EventAction.BATCH_RENAME -> CacheCleaner.getDocCategory().requestScan(false)
            RefreshEvent.EventAction.RENAME -> {
                // A rename needs at least two action files. The rescan happens only when the
                // second entry is not a directory, so renaming a folder is ignored here.
                if (getLazyFiles(files).size < 2) {
                    return
                }
                if (!getLazyFiles(files)[1].isDirectory()) {
                    CacheCleaner.getDocCategory().requestScan(false)
                }
            }
            else -> {}
        }
    }

    private fun copyFileList(bus: RefreshEvent): ArrayList<BaseFile> {
        // A null actionFiles gives an empty list rather than null, so callers can check size
        // directly.
        return if (bus.actionFiles != null) {
            ArrayList<BaseFile>(bus.actionFiles!!)
        } else {
            ArrayList()
        }
    }

    private fun getLazyFiles(lazyFiles: Lazy<ArrayList<BaseFile>>): ArrayList<BaseFile> {
        return lazyFiles.value
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        inflater.inflate(R.menu.j, menu)
        this.viewTypeMenuItem = menu.findItem(R.id.a6w)
        val menuItem = this.viewTypeMenuItem
        if (menuItem != null) {
            menuItem.setIcon(if (PrefStore.getInt2("view_type_doc", 0) == 0) R.drawable.mp else R.drawable.mq)
            val visibleItem = this.viewTypeMenuItem!!
            visibleItem.setVisible(true)
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        val item = menu.findItem(R.id.a6w)
        if (item != null && this.folderFiles != null) {
            item.setVisible(false)
        }
        val item2 = menu.findItem(R.id.a0c)
        if (item2 != null) {
            item2.isVisible = true
            item2.setChecked(AppSettings.isShowHidden())
        }
    }

    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)
        val activity = getActivity()
        if (activity != null) {
            activity.setTitle(R.string.fp)
        }
    }

    override fun getItems(): MutableList<BaseFile?>? {
        // This and the following FileListHost methods pass the call on to the fragment at the
        // current pager position. They need onViewCreated to have run, because viewPager!! throws
        // while it is null. When the page is not a FileListHost they return null or false, or do
        // nothing.
        val fragment = pagerAdapter?.getFragmentAt(viewPager!!.getCurrentItem())
        return if (fragment is FileListHost) fragment.getItems() else null
    }

    override fun getFirstItem(): BaseFile? {
        val fragment = pagerAdapter?.getFragmentAt(viewPager!!.getCurrentItem())
        return if (fragment is FileListHost) fragment.getFirstItem() else null
    }

    override fun getSelectedItems(): MutableList<BaseFile?>? {
        val fragment = pagerAdapter?.getFragmentAt(viewPager!!.getCurrentItem())
        return if (fragment is FileListHost) fragment.getSelectedItems() else null
    }

    override fun isAllSelected(): Boolean {
        val fragment = pagerAdapter?.getFragmentAt(viewPager!!.getCurrentItem())
        return fragment is FileListHost && fragment.isAllSelected()
    }

    override fun canRestore(): Boolean {
        val fragment = pagerAdapter?.getFragmentAt(viewPager!!.getCurrentItem())
        return fragment is FileListHost && fragment.canRestore()
    }

    override fun replaceItem(old: BaseFile, newFile: BaseFile) {
        val fragment = pagerAdapter?.getFragmentAt(viewPager!!.getCurrentItem())
        if (fragment is FileListHost) {
            fragment.replaceItem(old, newFile)
        }
    }

    override fun onResult(z: Boolean, mediaList: List<Tracklist>) {
        setCurrentFolderData(mediaList)
    }

    private fun setCurrentFolderData(list: List<Tracklist>): Job {
        // Runs in the fragment's own coroutine scope. The grouping work is moved to
        // Dispatchers.Default, and the pager is built after withContext returns.
        return launch {
            val delayedProgressDialog = progressHelper
            if (delayedProgressDialog != null) {
                // The first result ends the progress dialog whether or not any files were found.
                delayedProgressDialog.hideWhenReady()
            }
            currentFolderList = list
            val allFiles = ArrayList<FileItem>()
            val groupedFiles = HashMap<DocumentType, MutableList<FileItem>>()
            withContext(Dispatchers.Default) {
                for (tracklist in list) {
                    // Each media file becomes a FileItem with its name and size copied into fresh
                    // metadata before it is classified.
                    val items = tracklist.mediaFileList.map { mediaFile ->
                        val fileItem = FileItem(LocalFile(mediaFile.getPath()))
                        fileItem.metadata = FileItem.FileMetadata().also { it.name = mediaFile.getName() }
                        fileItem.metadata.size = mediaFile.getSize()
                        // The first matching check wins. For example, a path accepted by both
                        // isWordDoc and isTextFile goes only to WORD. Anything matching none of
                        // the checks goes to OTHERS.
                        if (FileUtil.isWordDoc(fileItem.getPath())) {
                            addFileToType(DocumentType.WORD, fileItem, groupedFiles)
                        } else if (FileUtil.isExcel(fileItem.getPath())) {
                            addFileToType(DocumentType.EXCEL, fileItem, groupedFiles)
                        } else if (FileUtil.isPresentation(fileItem.getPath())) {
                            addFileToType(DocumentType.PPT, fileItem, groupedFiles)
                        } else if (FileUtil.isPdf(fileItem.getPath())) {
                            addFileToType(DocumentType.PDF, fileItem, groupedFiles)
                        } else if (FileUtil.isTextFile(fileItem.getPath())) {
                            addFileToType(DocumentType.TXT, fileItem, groupedFiles)
                        } else {
                            addFileToType(DocumentType.OTHERS, fileItem, groupedFiles)
                        }
                        fileItem
                    }
                    allFiles.addAll(items)
                }
            }
            // ALL is set even when the scan found nothing, so the All tab always has a list.
            groupedFiles[DocumentType.ALL] = allFiles
            // Tabs are built only once per view. Later scans only refresh filesByType, so a kind
            // that first appears after setup gets no tab until the view is recreated.
            if (needsPagerSetup) {
                pagerAdapter = DocumentPagerAdapter(getChildFragmentManager(), lifecycle)
                pagerAdapter!!.fileItems.clear()
                // fileItems and titles are filled in step so that position i has both a fragment
                // and its tab text. All always comes first, at position 0.
                pagerAdapter!!.fileItems.add(DocumentsFragment.newInstance(DocumentType.ALL))
                pagerAdapter!!.titles.clear()
                pagerAdapter!!.titles.add(getString(R.string.b6))
                // A group exists only when addFileToType added at least one file, so kinds with no
                // files get no tab.
                if (groupedFiles.get(DocumentType.WORD) != null) {
                    pagerAdapter!!.fileItems.add(DocumentsFragment.newInstance(DocumentType.WORD))
                    pagerAdapter!!.titles.add("WORD")
                }
                if (groupedFiles.get(DocumentType.EXCEL) != null) {
                    pagerAdapter!!.fileItems.add(DocumentsFragment.newInstance(DocumentType.EXCEL))
                    pagerAdapter!!.titles.add("EXCEL")
                }
                if (groupedFiles.get(DocumentType.PPT) != null) {
                    pagerAdapter!!.fileItems.add(DocumentsFragment.newInstance(DocumentType.PPT))
                    pagerAdapter!!.titles.add("PPT")
                }
                if (groupedFiles.get(DocumentType.PDF) != null) {
                    pagerAdapter!!.fileItems.add(DocumentsFragment.newInstance(DocumentType.PDF))
                    pagerAdapter!!.titles.add("PDF")
                }
                if (groupedFiles.get(DocumentType.TXT) != null) {
                    pagerAdapter!!.fileItems.add(DocumentsFragment.newInstance(DocumentType.TXT))
                    pagerAdapter!!.titles.add("TXT")
                }
                if (groupedFiles.get(DocumentType.OTHERS) != null) {
                    pagerAdapter!!.fileItems.add(DocumentsFragment.newInstance(DocumentType.OTHERS))
                    pagerAdapter!!.titles.add(getString(R.string.oj))
                }
            }
            filesByType.clear()
            filesByType.putAll(groupedFiles)
            if (needsPagerSetup) {
                viewPager?.setAdapter(pagerAdapter)
                // Keeps all pages except the visible one alive offscreen, so getFragmentAt can
                // find them by tag. For example, five tabs give 4. A lone All tab gives max(0, 1)
                // = 1.
                viewPager?.setOffscreenPageLimit((pagerAdapter!!.fileItems.size - 1).coerceAtLeast(1))
                viewPager?.registerOnPageChangeCallback(pageChangeListener)
                val layout = tabLayout
                if (layout != null) {
                    val pager3 = viewPager
                    if (pager3 != null) {
                        // The mediator asks updateTabTitle for each tab's text by position, which
                        // reads the titles list filled above.
                        PagerTabMediator(
                            layout,
                            pager3
                        ) { tab: TabLayout.Tab, position: Int ->
                            updateTabTitle(
                                tab,
                                position
                            )
                        }.attach()
                    }
                }
            }
            needsPagerSetup = false
            val pager4 = viewPager
            if (pager4 != null) {
                // Posted so it runs after the pager has handled the new adapter and its current
                // item.
                pager4.post { updateFragmentVisibility() }
            }
        }
    }

    /**
     * Returns the global document sort as {primary, secondary}. An unset primary (-1) becomes 2
     * and an unset secondary (-1) becomes 4.
     */
    private fun getSortSettings(): IntArray {
        var docSort = SortHelper.getDocSort()
        if (docSort == -1) {
            docSort = 2
        }
        val sortSetting = intArrayOf(docSort, SortHelper.getDocSubSort())
        if (sortSetting[1] == -1) {
            sortSetting[1] = 4
        }
        return sortSetting
    }

    /**
     * Falls back to position 0 when there is no pager, and to ALL when the page is not a
     * DocumentsFragment or reports no type.
     */
    private fun getCurrentType(): DocumentType {
        val viewPager2 = this.viewPager
        val i = viewPager2?.getCurrentItem() ?: 0
        val fragment = pagerAdapter?.getFragmentAt(i)
        val type = if (fragment is DocumentsFragment) fragment.getDocumentType() else DocumentType.ALL
        return type ?: DocumentType.ALL
    }

    private fun showSortDialog() {
        val context = getContext()
        if (context == null) {
            return
        }
        SortOptionsDialog(context, object : Any(), SortOptionsDialog.SortListener {
            override fun getIndex(): Int {
                val type = getCurrentType()
                // A rule saved for this tab's type name under media type 7 overrides the global
                // document sort. Without one, the defaults from getSortSettings apply.
                val rule = SortRuleStore.getInstance().getRule(type.name, 7)
                return if (rule == null) getSortSettings()[0] else rule.first!!.toInt()
            }

            override fun getSortType(): Int {
                val type = getCurrentType()
                val rule = SortRuleStore.getInstance().getRule(type.name, 7)
                return if (rule == null) getSortSettings()[1] else rule.second!!.toInt()
            }

            override fun isFoldersChecked(): Boolean {
                return PrefStore.getBoolean2("apply_to_all_folder_check_doc", true)
            }

            // With applyToAll, every per-type rule for media type 7 is deleted and the global sort
            // is stored. Otherwise only the current tab's type gets a rule. In both cases
            // updateFragmentVisibility then reloads the visible page and marks the others as
            // pending.
            override fun onConfirmed(i: Int, i2: Int, applyToAll: Boolean) {
                Analytics.trackEvent("Sortby", SortHelper.buildSortKey(i, "Document"))
                GlobalScope.launch(Dispatchers.Main) {
                    PrefStore.putBoolean2("apply_to_all_folder_check_doc", applyToAll)
                    if (applyToAll) {
                        withContext(Dispatchers.IO) {
                            SortRuleStore.getInstance().deleteByMediaType(7)
                            SortHelper.setDocSort(i)
                            SortHelper.setDocSubSort(i2)
                        }
                    } else {
                        // The current type is read on the main thread, before the switch to IO.
                        val currentType = getCurrentType()
                        withContext(Dispatchers.IO) {
                            SortRuleStore.getInstance().saveRule(currentType.name, 7, i, i2)
                        }
                    }
                    updateFragmentVisibility()
                }
            }
        })
    }

    class DocumentPagerAdapter(
        private val fragmentManager: FragmentManager,
        lifecycle: Lifecycle
    ) :
        FragmentStateAdapter(fragmentManager, lifecycle) {
        /**
         * Holds the page fragment instances that createFragment returns by position. It is kept
         * parallel to titles.
         */
        val fileItems: ArrayList<AppFragment> =
            ArrayList<AppFragment>()
        val titles: MutableList<String> = ArrayList<String>()

        override fun getItemCount(): Int {
            return fileItems.size
        }

        override fun createFragment(position: Int): Fragment {
            return fileItems.get(position)
        }

        fun getFragmentAt(i: Int): Fragment {
            // FragmentStateAdapter tags the fragments it attaches as "f" + position
            val fragmentByTag = fragmentManager.findFragmentByTag("f$i")
            // When no attached fragment has the tag, the instance from fileItems is returned,
            // which may not be attached yet.
            return fragmentByTag ?: createFragment(i)
        }
    }

    inner class PageChangeListener : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(i: Int) {
            super.onPageSelected(i)
            // Swallows only the first selection of page 0. After that, every selection, including
            // later returns to page 0, is tracked.
            if (i == 0 && this@DocumentsTypeFragment.ignoreNextPageSelect) {
                this@DocumentsTypeFragment.ignoreNextPageSelect = false
                return
            }
            // Reads the listed instance rather than the attached fragment. Only the document type
            // is taken from it.
            val item = pagerAdapter?.fileItems?.get(i)
            if (item !is DocumentsFragment) {
                return
            }
            val type = item.getDocumentType()
            var eventLabel: String
            when (type) {
                DocumentType.ALL -> eventLabel = "tab_all"
                DocumentType.WORD -> eventLabel = "tab_word"
                DocumentType.EXCEL -> eventLabel = "tab_excel"
                DocumentType.PPT -> eventLabel = "tab_ppt"
                DocumentType.PDF -> eventLabel = "tab_pdf"
                DocumentType.TXT -> eventLabel = "tab_txt"
                DocumentType.OTHERS -> eventLabel = "tab_others"
                else -> eventLabel = ""
            }
            Analytics.trackEvent("DocumentShortcutManage", eventLabel)
        }
    }

    private fun updateTabTitle(tab: TabLayout.Tab, i: Int) {
        // The position matches the index in titles, because titles is filled in step with
        // fileItems.
        tab.setText(this.pagerAdapter!!.titles.get(i))
    }

    private fun refreshCurrentPage() {
        // Like the helpers below, this throws if called before the pager and adapter exist. The
        // onOptionsItemSelected guard hasFiles makes sure the adapter holds pages first.
        val fragment = pagerAdapter!!.getFragmentAt(viewPager!!.getCurrentItem())
        if (fragment is DocumentsFragment) {
            fragment.refreshFiles(true)
        }
    }

    private fun clearSelectionOnCurrent() {
        val fragment = pagerAdapter!!.getFragmentAt(viewPager!!.getCurrentItem())
        if (fragment is DocumentsFragment) {
            fragment.selectItem(null)
        }
    }

    fun enableSwipe() {
        // Locks or unlocks the tabs and pager swiping together, so users cannot change pages
        // through either one while swiping is disabled.
        DimenUtils.setEnabled(this.tabLayout, true)
        viewPager?.setUserInputEnabled(true)
    }

    fun disableSwipe() {
        DimenUtils.setEnabled(this.tabLayout, false)
        viewPager?.setUserInputEnabled(false)
    }

    /**
     * Creates the list the first time a kind is seen, which is why a key in the map means at least
     * one file.
     */
    private fun addFileToType(type: DocumentType, item: FileItem, map: HashMap<DocumentType, MutableList<FileItem>>) {
        var list = map[type]
        if (list == null) {
            list = ArrayList()
            map[type] = list
        }
        list.add(item)
    }

    override fun getSelectionCount(): Int {
        // Both counters come from FileItemDefaults, which is given this host.
        return FileItemDefaults.getDefaultCount(this)
    }

    override fun getTitle2(): String? {
        return FileItemDefaults.getDefaultPath(this)
    }

    private fun reloadCurrentFragment() {
        val fragment = pagerAdapter!!.getFragmentAt(viewPager!!.getCurrentItem())
        if (fragment is DocumentsFragment) {
            fragment.openSelectedFilesPage()
        }
    }

    /**
     * Every handled action returns false when no pages exist yet, for example while the first scan
     * is still running. Otherwise the call goes on to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.xh -> {
                if (!hasFiles()) {
                    return false
                }
                Analytics.trackEvent("DocumentShortcutManage", "RefreshClick")
                refreshCurrentPage()
            }

            R.id.zf -> {
                if (!hasFiles()) {
                    return false
                }
                reloadCurrentFragment()
            }

            R.id.zu -> {
                if (!hasFiles()) {
                    return false
                }
                Analytics.trackEvent("DocumentShortcutManage", "Select")
                clearSelectionOnCurrent()
            }

            R.id.a0c -> {
                if (!hasFiles()) {
                    return false
                }
                // Flips the check mark, saves it as the hidden-files setting, and posts
                // FileHiddenEvent. This fragment receives that event in onFileHiddenChange and
                // rescans.
                item.isChecked = !item.isChecked()
                AppSettings.setShowHidden(item.isChecked())
                EventBus.getDefault().post(FileHiddenEvent())
            }

            R.id.a0x -> {
                if (!hasFiles()) {
                    return false
                }
                showSortDialog()
            }

            R.id.a6w -> {
                if (!hasFiles()) {
                    return false
                }
                // Any open layout popup is dismissed before a new choice dialog opens.
                LayoutChoiceDialog.dismissCurrentPopup()
                showViewTypeDialog()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun hasFiles(): Boolean {
        return (pagerAdapter?.fileItems?.size ?: 0) > 0
    }

    private fun showViewTypeDialog() {
        val hostActivity = getActivity()
        if (hostActivity == null) {
            return
        }
        LayoutChoiceDialog(hostActivity, object : Any(), LayoutChoiceDialog.ChoiceListener {
            override fun getSelection(): Int {
                val index = getIndex()
                // The default icon size depends on the saved view type: type 0 uses the size from
                // ViewConfig, and any other type uses 1.
                val default: Int = if (index == 0) {
                    ViewConfig.instance.viewIconSize
                } else {
                    1
                }
                return PrefStore.getInt2("view_icon_size_doc", default)
            }

            override fun getIndex(): Int {
                return PrefStore.getInt2("view_type_doc", 0)
            }

            override fun onChoiceConfirmed(viewType: Int, size: Int) {
                // For example, viewType 1 with size 0 logs "Grid_Smaller_Document", and viewType 0
                // with size 1 logs "List_Bigger_Document".
                Analytics.trackEvent("View", (if (viewType == 1) "Grid" else "List") + '_' + (if (size == 0) "Smaller" else "Bigger") + "_Document")
                PrefStore.putInt2("view_type_doc", viewType)
                PrefStore.putInt2("view_icon_size_doc", size)
                updateViewTypeIcon(viewType)
            }
        }, true)
    }

    private fun updateViewTypeIcon(i: Int) {
        // This requires onCreateOptionsMenu to have run, because the menu item is force-unwrapped.
        val menuItem = viewTypeMenuItem!!
        menuItem.setIcon(if (i == 0) R.drawable.mp else R.drawable.mq)
        val itemCount = pagerAdapter!!.getItemCount()
        // Every page rebuilds its adapter, not only the visible one, so all tabs show the new
        // layout.
        for (i2 in 0 until itemCount) {
            val fragment = pagerAdapter!!.getFragmentAt(i2)
            if (fragment is DocumentsFragment) {
                fragment.recreateAdapter()
            }
        }
    }

    /**
     * Shows data in the current page at once and marks every other page as pending. Those pages
     * are expected to reload when they become visible, which spares them work while hidden.
     */
    private fun updateFragmentVisibility() {
        val pager = viewPager
        if (pager == null) {
            return
        }
        val pagerAdapter = pagerAdapter!!
        val itemCount = pagerAdapter.getItemCount()
        for (i in 0 until itemCount) {
            val isCurrent = i == pager.getCurrentItem()
            val fragment = pagerAdapter.getFragmentAt(i)
            if (fragment is DocumentsFragment) {
                if (isCurrent) {
                    fragment.showData()
                } else {
                    fragment.setPendingRefresh(true)
                }
            }
        }
    }

    /**
     * code matches the declared order, 0 for ALL through 6 for OTHERS.
     */
    enum class DocumentType(i: Int) {
        ALL(0), WORD(1), EXCEL(2), PPT(3), PDF(4), TXT(5), OTHERS(6);

        val code: Int = i

        companion object {
            /**
             * Codes 0 to 5 map to their types. Any other value, including 6, negative numbers and
             * unknown codes, gives OTHERS.
             */
            fun fromCode(i: Int): DocumentType {
                if (i == 0) {
                    return ALL
                }
                if (i == 1) {
                    return WORD
                }
                if (i == 2) {
                    return EXCEL
                }
                if (i == 3) {
                    return PPT
                }
                if (i == 4) {
                    return PDF
                }
                if (i == 5) {
                    return TXT
                }
                return OTHERS
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Each view registers the page callback again during setup, so it is removed here to avoid
        // duplicate callbacks on a recreated view.
        viewPager?.unregisterOnPageChangeCallback(this.pageChangeListener)
        // Setting this back makes the next scan result build a fresh adapter and tab mediator for
        // the new view.
        needsPagerSetup = true
        CacheCleaner.getDocCategory().removeListener(this)
        EventBus.getDefault().unregister(this)
    }
}
