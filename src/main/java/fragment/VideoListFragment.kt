package fragment

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.VideoGridAdapter
import app.model.LocalFile
import app.storage.FileItem
import filemanger.manager.iostudio.manager.SortedActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import listener.BackPressHandler

/**
 * Video grid: every video as the first page of VideoFragment, or one folder's videos (set by
 * setDataList from VideoFolderFragment, or by the "mediaPath" argument from SortedActivity).
 * Long press starts the selection, which SortedActivity shows with its common control fragment.
 */
class VideoListFragment : ScopedListFragment(), FileListHost, BackPressHandler {
    var mediaPath: String? = null
    private var dataList: List<FileItem>? = null
    private var adapter: VideoGridAdapter? = null

    fun setDataList(list: List<FileItem>?) {
        dataList = list
    }

    fun getHostActivity(): Activity? = activity

    override fun createLayoutManager(): RecyclerView.LayoutManager = GridLayoutManager(activity, 3)

    override fun createAdapter(): RecyclerView.Adapter<*> = VideoGridAdapter(this).also { adapter = it }

    override fun initViews(view: View) {
        if (mediaPath == null) mediaPath = arguments?.getString("mediaPath")
        super.initViews(view)
        (activity as? SortedActivity)?.addBackPressHandler(this)
        loadData()
    }

    override fun onDestroyView() {
        (activity as? SortedActivity)?.removeBackPressHandler(this)
        super.onDestroyView()
    }

    /**
     * A folder list shows its own files; the page of VideoFragment takes every video of the
     * cache's media list; a "mediaPath" alone lists that folder's videos.
     */
    override fun loadData() {
        launch {
            val host = parentFragment as? VideoFragment
            val list = withContext(Dispatchers.IO) {
                dataList ?: host?.mediaList?.flatMap { t -> t.items.orEmpty().map { FileItem(LocalFile(it.path)) } }
                ?: mediaPath?.let { p ->
                    (java.io.File(p).listFiles() ?: emptyArray()).filter { f -> isVideo(f.name) }
                        .map { FileItem(LocalFile(it.absolutePath)) }
                }
            }
            setRefreshing(false)
            adapter?.setItems(list ?: emptyList())
            adapter?.notifyDataSetChanged()
        }
    }

    /** Called by VideoFragment when the cache delivers a new media list. */
    fun loadDataByFolderInfo() {
        if (adapter != null) loadData()
    }

    private fun isVideo(name: String): Boolean =
        android.webkit.MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())?.startsWith("video/") == true

    /** Long press: enters selection mode with this item selected. */
    fun selectFile(item: FileItem) {
        val a = adapter ?: return
        a.setSelectionMode(true)
        a.selectItem(item)
        a.notifyItemRangeChanged(0, a.itemCount, 101)
        (parentFragment as? VideoFragment)?.lockPaging()
        (activity as? SortedActivity)?.openCommonFragment(mediaPath)
        updateSelectedCount(a.selectedItems.size)
    }

    /** Starts a drag selection from the long-pressed position. */
    fun setColumnCount(position: Int) {
        recyclerView?.startDragSelect(true, position)
    }

    fun updateSelectedCount(count: Int) {
        (activity as? SortedActivity)?.setSortType(count)
    }

    private fun exitSelection() {
        val a = adapter ?: return
        a.setSelectionMode(false)
        a.clearSelection()
        a.notifyItemRangeChanged(0, a.itemCount, 101)
        (parentFragment as? VideoFragment)?.unlockPaging()
        (activity as? SortedActivity)?.removeCommonFragment()
    }

    override fun onBackPressed(): Boolean {
        if (adapter?.isSelectionMode == true) {
            exitSelection()
            return true
        }
        return false
    }

    override fun canRestore(): Boolean = dataList != null

    override fun getFirstItem(): app.model.FileItem? = adapter?.selectedItems?.firstOrNull()?.file

    override fun getItems(): List<app.model.FileItem>? = adapter?.items?.map { it.file }

    override fun getSelectionCount(): Int = 1

    override fun getSelectedItems(): List<app.model.FileItem>? = adapter?.selectedItems?.map { it.file }

    override fun getTitle2(): String? = mediaPath?.substringAfterLast('/')

    override fun isAllSelected(): Boolean = adapter?.let { it.selectedItems.size == it.itemCount } == true

    override fun replaceItem(original: app.model.FileItem, replacement: app.model.FileItem) {
        adapter?.items?.firstOrNull { it.file == original }?.file = replacement
        adapter?.notifyDataSetChanged()
    }
}
