package filemanger.manager.iostudio.manager

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.SearchView
import app.model.FileItem
import app.res.BaseActivity
import app.res.IndexListener
import files.fileexplorer.filemanager.R
import fragment.CommonControlFragment
import fragment.FileListHost
import fragment.SearchFragment

/**
 * Hosts SearchFragment (the search box and results). Opened from the main toolbar, or by the file
 * picker with "code" 5, where only files may be chosen and EXTRA_ALLOW_MULTIPLE allows several.
 * The bottom slot holds the control fragment while results are selected.
 */
class SearchActivity : BaseActivity(), FileListHost {
    private val indexListeners = ArrayList<IndexListener>()
    private var actionListener: IndexListener? = null

    override fun getLayoutId(): Int = R.layout.file_explore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHomeButtonEnabled(true)
        if (savedInstanceState == null) {
            val fragment = SearchFragment()
            fragment.arguments = intent.extras
            supportFragmentManager.beginTransaction().replace(R.id.mi, fragment, "search").commit()
        }
        // The query box in the action bar: each submitted text is searched by SearchFragment.
        val searchView = SearchView(this)
        searchView.setIconifiedByDefault(false)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                if (query.isNullOrBlank()) return false
                searchFragment()?.setQuery(query)
                searchView.clearFocus()
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean = false
        })
        setCustomViewEnabled(true)
        supportActionBar?.customView = searchView
    }

    private fun searchFragment(): SearchFragment? = supportFragmentManager.findFragmentByTag("search") as? SearchFragment

    fun allowsMultipleChoice(): Boolean = intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)

    /** Picking for another app: folders can't be chosen. */
    fun isFilesOnlyMode(): Boolean = intent.getIntExtra("code", 0) == 5

    // Invisible, not gone: the selection bar lies over the toolbar (windowActionModeOverlay), and the list stays below it.
    fun hideAppBar() {
        findViewById<View>(R.id.a4l).visibility = View.INVISIBLE
    }

    fun showAppBar() {
        supportActionBar?.show()
    }

    fun showCommonFragment() {
        if (supportFragmentManager.findFragmentByTag("common") != null) return
        supportFragmentManager.beginTransaction().replace(R.id.id, CommonControlFragment(), "common").commitAllowingStateLoss()
    }

    fun registerControlFragment(listener: IndexListener) {
        if (listener !in indexListeners) indexListeners.add(listener)
    }

    fun unregisterControlFragment(listener: IndexListener) {
        indexListeners.remove(listener)
    }

    /** The picker bar's listener (FilePickerFragment); null removes it. */
    fun setActionListener(listener: IndexListener?) {
        actionListener = listener
    }

    /** The number of selected results changed. */
    fun notifyAction(count: Int) {
        indexListeners.toList().forEach { it.onIndexChanged(count) }
        actionListener?.onIndexChanged(count)
    }

    fun exitSelectMode() {
        searchFragment()?.clearSelection()
        val common = supportFragmentManager.findFragmentByTag("common") ?: return
        indexListeners.remove(common as? IndexListener)
        supportFragmentManager.beginTransaction().remove(common).commitAllowingStateLoss()
    }

    override fun onBackPressed() {
        if (searchFragment()?.onBackPressed() == true) return
        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun canRestore(): Boolean = false

    override fun getFirstItem(): FileItem? = searchFragment()?.getFirstItem()

    override fun getItems(): List<FileItem>? = searchFragment()?.getItems()

    override fun getSelectionCount(): Int = searchFragment()?.getSelectionCount() ?: 0

    override fun getSelectedItems(): List<FileItem>? = searchFragment()?.getSelectedItems()

    override fun getTitle2(): String? = searchFragment()?.getTitle2()

    override fun isAllSelected(): Boolean = searchFragment()?.isAllSelected() ?: false

    override fun replaceItem(original: FileItem?, replacement: FileItem?) {
        searchFragment()?.replaceItem(original!!, replacement!!)
    }
}
