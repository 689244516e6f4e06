/*
 * Shows the files of one document type in a list or a four-column grid, and runs its selection and
 * search. A page inside DocumentsTypeFragment reloads its files from the parent's filesByType on
 * every showData; otherwise files keeps whatever was set on it, which is how a search page shows
 * the files it was given and filters them in afterTextChanged. selectItem turns on the adapter's
 * selection mode, stops the parent's swipe and opens SortedActivity's control fragment;
 * onBackPressed undoes the same three steps. The FileListHost methods map adapter entries to their
 * file for the host's actions.
 */
package fragment

import android.os.Bundle
import android.text.Editable
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.DocAdapter
import app.filecache.CacheCleaner
import app.storage.FileItem
import app.util.PrefStore
import filemanger.manager.iostudio.manager.SortedActivity
import listener.BackPressHandler
import listener.FileChangeListener

/**
 * One tab of DocumentsTypeFragment: the documents of one DocumentType, taken from the parent's
 * filesByType. With "isSearch" it is the search page opened over SortedActivity, filtering the
 * files it was given by the search text. Layout follows "view_type_doc" (1 grid, else list).
 */
class DocumentsFragment : ScopedListFragment(), FileListHost, BackPressHandler, FileChangeListener {
    private var adapter: DocAdapter? = null
    private var files: List<FileItem>? = null
    /**
     * Set through setPendingRefresh; onResume consumes it with a single showData.
     */
    private var pendingRefresh = false

    /**
     * Missing arguments or a missing "type" both give code 0.
     */
    fun getDocumentType(): DocumentsTypeFragment.DocumentType =
        DocumentsTypeFragment.DocumentType.fromCode(arguments?.getInt("type", 0) ?: 0)

    private fun isSearch(): Boolean = arguments?.getBoolean("isSearch", false) == true

    override fun createLayoutManager(): RecyclerView.LayoutManager =
        if (PrefStore.getInt2("view_type_doc", 0) == 1) GridLayoutManager(activity, 4) else LinearLayoutManager(activity)

    /**
     * The new adapter is also kept in the field, so recreateAdapter's instance replaces the old
     * one.
     */
    override fun createAdapter(): RecyclerView.Adapter<*> = DocAdapter(this).also { adapter = it }

    override fun initViews(view: View) {
        super.initViews(view)
        val host = activity as? SortedActivity
        host?.addBackPressHandler(this)
        // Only a search page becomes the file change listener; onDestroyView removes it under the
        // same condition.
        if (isSearch()) host?.setFileChangeListener(this)
        showData()
    }

    override fun onDestroyView() {
        val host = activity as? SortedActivity
        host?.removeBackPressHandler(this)
        if (isSearch()) host?.setFileChangeListener(null)
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        if (pendingRefresh) {
            pendingRefresh = false
            showData()
        }
    }

    override fun loadData() {
        refreshFiles(true)
    }

    /**
     * Pull-to-refresh and the refresh menu rescan the document category without its cache; the
     * parent's onResult then hands every page the new lists.
     */
    fun refreshFiles(force: Boolean) {
        // Only a page inside DocumentsTypeFragment asks for a rescan; showData then redraws with
        // the lists it has now, before the scan's result arrives.
        if (force && parentFragment is DocumentsTypeFragment) {
            CacheCleaner.getDocCategory().requestScan(false)
        }
        showData()
    }

    /** Shows the files of this page's type; a search page keeps the files it was given. */
    fun showData() {
        val parent = parentFragment as? DocumentsTypeFragment
        // Without such a parent, files keeps its previous value.
        if (parent != null) files = parent.filesByType[getDocumentType()]
        setRefreshing(false)
        // The adapter gets its own copy; null files show an empty page.
        adapter?.setItems(ArrayList(files ?: emptyList()))
        adapter?.notifyDataSetChanged()
    }

    fun setPendingRefresh(pending: Boolean) {
        pendingRefresh = pending
    }

    fun recreateAdapter() {
        recyclerView?.layoutManager = createLayoutManager()
        recyclerView?.adapter = createAdapter()
        showData()
    }

    /** Search: opens a search page over this page's files. */
    fun openSelectedFilesPage() {
        val host = activity as? SortedActivity ?: return
        val search = newInstance(getDocumentType())
        search.arguments?.putBoolean("isSearch", true)
        // The files are set on the new instance directly rather than through its arguments.
        search.files = files
        host.pushBackFragment(search)
        host.setSearchMode(true)
    }

    /** Enters selection mode, with the long-pressed item selected (null: none yet). */
    fun selectItem(item: FileItem?) {
        val a = adapter ?: return
        a.setSelectionMode(true)
        if (item != null) a.selectItem(item)
        // Every row is rebound so all of them show their check state.
        a.notifyItemRangeChanged(0, a.itemCount)
        (parentFragment as? DocumentsTypeFragment)?.disableSwipe()
        (activity as? SortedActivity)?.openCommonFragmentWithType(null, true)
        updateSelectionCount(a.selectedItems.size, null)
    }

    /**
     * Only the count is forwarded; the second parameter is not read.
     */
    fun updateSelectionCount(count: Int, ignored: Any?) {
        (activity as? SortedActivity)?.setSortType(count)
    }

    fun scrollToPosition(position: Int) {
        recyclerView?.startDragSelect(true, position)
    }

    override fun onBackPressed(): Boolean {
        val a = adapter ?: return false
        // Returning false when no selection is active lets the back press go on to other handlers.
        if (!a.isSelectionMode) return false
        a.setSelectionMode(false)
        a.clearSelection()
        a.notifyItemRangeChanged(0, a.itemCount)
        (parentFragment as? DocumentsTypeFragment)?.enableSwipe()
        (activity as? SortedActivity)?.removeCommonFragment()
        return true
    }

    override fun afterTextChanged(s: Editable?) {
        val text = s?.toString().orEmpty()
        // Case-insensitive substring match: "rep" keeps "Report.pdf"; empty text keeps every file.
        adapter?.setItems(files.orEmpty().filter { it.name.contains(text, ignoreCase = true) })
        adapter?.notifyDataSetChanged()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    /**
     * True only for a search page.
     */
    override fun canRestore(): Boolean = isSearch()

    override fun getFirstItem(): app.model.FileItem? = adapter?.selectedItems?.firstOrNull()?.file

    override fun getItems(): List<app.model.FileItem>? = adapter?.items?.map { it.file }

    override fun getSelectionCount(): Int = 1

    override fun getSelectedItems(): List<app.model.FileItem>? = adapter?.selectedItems?.map { it.file }

    override fun getTitle2(): String? = null

    /**
     * With no items and none selected, 0 equals 0, so this returns true.
     */
    override fun isAllSelected(): Boolean = adapter?.let { it.selectedItems.size == it.itemCount } == true

    override fun replaceItem(original: app.model.FileItem, replacement: app.model.FileItem) {
        // Only the first entry whose file equals original is changed; with no match the items stay
        // as they are but are still redrawn.
        adapter?.items?.firstOrNull { it.file == original }?.file = replacement
        adapter?.notifyDataSetChanged()
    }

    companion object {
        /**
         * Lets Java callers call newInstance without going through Companion.
         */
        @JvmStatic
        fun newInstance(type: DocumentsTypeFragment.DocumentType): DocumentsFragment =
            DocumentsFragment().apply { arguments = Bundle().apply { putInt("type", type.code) } }
    }
}
