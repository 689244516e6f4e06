/*
 * Hosts two pager pages and feeds them from the video cache. initViews registers as the cache's
 * listener and requests a scan, onResult stores the delivered list in mediaList and asks each page
 * to reload from it, and onDestroyView unregisters. The FileListHost queries are answered by
 * whichever page is current. lockPaging hides the tabs and stops swiping, and unlockPaging
 * restores both.
 */
package fragment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import app.filecache.CacheCleaner
import app.filecache.CacheListener
import app.model.FileItem
import app.storage.Tracklist
import app.util.DimenUtils
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import files.fileexplorer.filemanager.R
import filemanger.manager.iostudio.manager.MyApplication
import kotlinx.coroutines.launch

/**
 * Videos shortcut (SortedActivity type 1): two pages as AudioFragment and ImageFragment have,
 * index 0 every video (VideoListFragment) and index 1 the folders (VideoFolderFragment). Both pages
 * load from the media list the video cache delivers through onResult.
 */
class VideoFragment : ScopedToolbarFragment(), FileListHost, CacheListener {
    private var tabLayout: TabLayout? = null
    private var viewPager: ViewPager2? = null
    /**
     * Built in initViews; before that, onResult stores the list but reloads no page.
     */
    private var pagerAdapter: VideoPagerAdapter? = null

    /** Latest list delivered by the video cache. */
    var mediaList: List<Tracklist>? = null
        private set

    override fun getLayoutId(): Int = R.layout.d2

    override fun initViews(view: View) {
        tabLayout = view.findViewById(R.id.f1)
        viewPager = view.findViewById(R.id.a6x)
        pagerAdapter = VideoPagerAdapter(this)
        // With two pages, a limit of one keeps the other page alive too, so both stay created for
        // reloads.
        viewPager?.offscreenPageLimit = 1
        viewPager?.adapter = pagerAdapter
        val tl = tabLayout
        val vp = viewPager
        // Tabs are labelled from the adapter's titles in page order, and only when both views were
        // found.
        if (tl != null && vp != null) {
            TabLayoutMediator(tl, vp) { tab, i -> tab.text = pagerAdapter?.titles?.get(i) }.attach()
        }
        // The listener is added before the scan is requested, so this scan's result reaches
        // onResult.
        CacheCleaner.getVideoCategory().addListener(this)
        CacheCleaner.getVideoCategory().requestScanInternal(true, true)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.setTitle(R.string.vi)
    }

    override fun onDestroyView() {
        // Removed before the view goes, matching the add in initViews.
        CacheCleaner.getVideoCategory().removeListener(this)
        super.onDestroyView()
    }

    override fun onResult(changed: Boolean, items: List<Tracklist>) {
        launch {
            mediaList = items
            // mediaList is stored even when no adapter exists yet, so a page reading it later
            // still sees the list.
            val adapter = pagerAdapter ?: return@launch
            for (i in 0 until adapter.itemCount) {
                val f = adapter.getFragmentAt(i)
                // Any page that isn't a VideoListFragment is cast to VideoFolderFragment; a page
                // not yet tagged by the pager is reached through its prebuilt instance.
                if (f is VideoListFragment) f.loadDataByFolderInfo() else (f as VideoFolderFragment).loadDataByFolderInfo()
            }
        }
    }

    /** Hides the tabs and blocks swiping while a page has a selection. */
    fun lockPaging() {
        DimenUtils.setVisible(tabLayout, false)
        viewPager?.isUserInputEnabled = false
    }

    fun unlockPaging() {
        DimenUtils.setVisible(tabLayout, true)
        viewPager?.isUserInputEnabled = true
    }

    /**
     * Maps the pager's current index to its page, e.g. index 1 gives the folder page.
     */
    private fun currentPage(): Fragment? = viewPager?.let { pagerAdapter?.getFragmentAt(it.currentItem) }

    /**
     * Forwarded to the current page when it is a FileListHost; otherwise Boolean queries give
     * false, getSelectionCount gives 1, item queries give null and replaceItem does nothing.
     */
    override fun canRestore(): Boolean = (currentPage() as? FileListHost)?.canRestore() == true

    override fun getFirstItem(): FileItem? = (currentPage() as? FileListHost)?.getFirstItem()

    override fun getItems(): List<FileItem>? = (currentPage() as? FileListHost)?.getItems()

    /** The video list page reports 1 and the folder page reports 1 as well (both hold files). */
    override fun getSelectionCount(): Int = (currentPage() as? FileListHost)?.getSelectionCount() ?: 1

    override fun getSelectedItems(): List<FileItem>? = (currentPage() as? FileListHost)?.getSelectedItems()

    override fun getTitle2(): String? = (currentPage() as? FileListHost)?.getTitle2()

    override fun isAllSelected(): Boolean = (currentPage() as? FileListHost)?.isAllSelected() == true

    override fun replaceItem(original: FileItem, replacement: FileItem) {
        (currentPage() as? FileListHost)?.replaceItem(original, replacement)
    }

    class VideoPagerAdapter(private val fragment: Fragment) : FragmentStateAdapter(fragment) {
        /**
         * Created once per adapter, so createFragment returns the same instance for a position
         * each time; list order sets page order.
         */
        private val fragments: List<AppFragment> = listOf(VideoListFragment(), VideoFolderFragment())
        /**
         * Same order as fragments.
         */
        val titles: List<String> = listOf(
            MyApplication.getAppContext().getString(R.string.vi),
            MyApplication.getAppContext().getString(R.string.i6)
        )

        /** The pager tags its pages "f" + position; before that the prebuilt instance is returned. */
        fun getFragmentAt(position: Int): Fragment =
            fragment.childFragmentManager.findFragmentByTag("f$position") ?: createFragment(position)

        override fun getItemCount(): Int = fragments.size

        override fun createFragment(position: Int): Fragment = fragments[position]
    }
}
