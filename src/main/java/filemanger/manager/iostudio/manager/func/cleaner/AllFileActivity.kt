/*
 * Hosts a file browser whose pages are AllFileFragment instances in container R.id.mi. When
 * started with the isFromCleaner extra, it also adds a clean button that deletes the current
 * page's items. onCreate picks a start path, from the initPath extra or from the mounted non-USB
 * volumes, and shows the first page; openExplorePath stacks further pages, and onBackStackChanged
 * re-reads currentPath from the "explore" fragment. Selection counts arrive through
 * notifyListeners, which passes them to registered IndexListener objects and relabels the clean
 * button with a computed size. Cleaning runs through doClean, with a possible write-permission
 * detour via PermissionUI, then DeleteOperation on IO, with CleanDeleteListener posting events,
 * clearing caches and records, and finishing the activity.
 */
package filemanger.manager.iostudio.manager.func.cleaner

import duplicate.StorageAnalyst
import analytics2.Analytics
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import androidx.fragment.app.FragmentManager
import app.res.BannerActivity
import app.res.IndexListener
import app.media2.FileListCache
import app.filecache.CacheCleaner
import app.binding.AdBannerBinding
import app.db.FavoriteDb
import app.db.HideDb
import app.dialog.PermissionUI
import app.dialog.SizedDialog
import event.AudioPlayerAttachedEvent
import event.ControllerRemoveEvent
import event.CleanerFileDeleteEvent
import event.RefreshEvent
import analytics.CleanerAds
import filemanger.manager.iostudio.manager.MyApplication
import files.fileexplorer.filemanager.R
import format2.CommonUtils
import fragment.AllFileFragment
import fragment.CommonControlFragment
import fragment.DeleteListener
import fragment.DeleteOperation
import fragment.FileExploreFragment
import fragment.FileItemDefaults
import fragment.FileListHost
import fragment.MusicControllerFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.model.FileItem
import listener.BackPressHandler
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import player.PlaybackController
import app.dialog2.MultiOptionDialog
import app.util.DlgUtils
import app.util.FileUtils
import app.util.RatePrompter
import app.util.StorageUtils

/**
 * Serves as the FileListHost for its fragments by delegating item queries to the fragment tagged
 * "explore", and receives EventBus events between onCreate and release.
 */
class AllFileActivity : BannerActivity(), FragmentManager.OnBackStackChangedListener, FileListHost, PermissionUI.ResultListener {
    /**
     * Start path from the "initPath" extra; when missing or empty, onCreate replaces it with "/"
     * or a volume path, and showExplorePath compares it with "/" to decide on the clean button.
     */
    private var initPath: String? = null
    /**
     * Consulted in insertion order on back press; the first handler returning true consumes the
     * press, and the cleaner exit prompt depends on exactly one being registered.
     */
    private val backHandlers = ArrayList<BackPressHandler>()
    private var selectedCount: Int = 0
    private var selectedSize: Long = 0L
    private val selectionListeners = ArrayList<IndexListener>()
    private lateinit var binding: AdBannerBinding
    /**
     * Created on first use, so the PermissionUI and its listener link exist only once
     * onActivityResult or a blocked clean needs them.
     */
    private val lazyOperator = lazy {
        PermissionUI(this).apply { listener = this@AllFileActivity }
    }
    /**
     * Path of the page last shown; getItems looks the explore fragment up by it, and
     * onBackStackChanged resets it to the fragment's browsing path after a push or pop.
     */
    private var currentPath: String? = null
    private val operator: PermissionUI get() = lazyOperator.value

    /**
     * Kept while write access is requested so onPermissionGranted can rerun doClean with the same
     * list.
     */
    private var selectedFiles: List<FileItem>? = null
    /**
     * Keeps the EventBus unregister to one call, since release can run from both onPause and
     * onDestroy.
     */
    private var registered = false

    override fun isBannerEnabled(): Boolean  {
        return false
    }

    override fun getFirstItem(): FileItem? {
        return null
    }

    override fun getItems(): List<FileItem>? {
        // Null when no path has been shown yet or findFragmentForPath finds no suitable fragment.
        return (currentPath?.let { findFragmentForPath(it) })?.getItems()
    }

    fun addBackHandler(handler: BackPressHandler?) {
        if (handler != null) backHandlers.add(handler)
    }

    fun removeBackHandler(handler: BackPressHandler?) {
        if (handler != null) backHandlers.remove(handler)
    }

    fun addSelectionListener(listener: IndexListener) {
        selectionListeners.add(listener)
    }

    override fun getSelectionCount(): Int {
        return FileItemDefaults.getDefaultCount(this)
    }

    /**
     * The page is added on top and the transaction put on the back stack, so back press pops to
     * the previous folder; addCleanButton returns early when its container already has a child, so
     * repeated opens add no second button.
     */
    fun openExplorePath(path: String?) {
        currentPath = path
        val frag = AllFileFragment()
        frag.setCurrentPath(path)
        val transaction = supportFragmentManager.beginTransaction()
        transaction.addToBackStack("explore")
        transaction.add(R.id.mi, frag, "explore").commit()
        if (isFromCleaner()) {
            addCleanButton()
        }
    }

    fun refreshExplore() {
        val fragment = supportFragmentManager.findFragmentById(R.id.mi)
        if (fragment is AllFileFragment) {
            fragment.finishActionMode()
        }
    }

    fun getInitPath(): String? {
        return initPath
    }

    /**
     * May run twice, from onPause while finishing and again from onDestroy; clearing and listener
     * removal are harmless the second time and the flag guards the unregister.
     */
    private fun release() {
        backHandlers.clear()
        supportFragmentManager.removeOnBackStackChangedListener(this)
        if (registered) {
            registered = false
            EventBus.getDefault().unregister(this)
        }
    }

    private fun showMusicFragment() {
        val fm = supportFragmentManager
        // Returns when a controller is already present, so the playing check in onCreate and later
        // attach events never add a second one.
        if (fm.findFragmentByTag("music") != null) return
        fm.beginTransaction().replace(R.id.t0, MusicControllerFragment(), "music").commit()
    }

    fun isFromCleaner(): Boolean {
        return intent.getBooleanExtra("isFromCleaner", false)
    }

    /**
     * The button with id R.id.h0 exists only after addCleanButton inflates it; it is enabled for
     * any count above zero and its label recomputed. The size is summed on Dispatchers.Default
     * over every item from getItems, files by length and folders via StorageAnalyst.getFolderSize;
     * for example a 1,000-byte file and a folder reported as 4,000 bytes give 5,000, formatted
     * after the label text.
     */
    fun notifyListeners(count: Int) {
        selectedCount = count
        selectionListeners.forEach { listener ->
            listener.onIndexChanged(count)
        }
        val cleanBtn: Button? = findViewById(R.id.h0)
        if (cleanBtn != null) {
            cleanBtn.setEnabled(count > 0)
            launch {
                var totalSize = 0L
                withContext(Dispatchers.Default) {
                    getItems()?.forEach { item ->
                        totalSize += if (item.isFile()) {
                            item.length()
                        } else {
                            StorageAnalyst.instance.getFolderSize(item.absolutePath)
                        }
                    }
                }
                selectedSize = totalSize
                val cleanText = getString(R.string.di)
                val sizeText = CommonUtils.formatFileSize(totalSize)
                val fullText = String.format(MyApplication.getInstance().getLocale(), "%s %s", cleanText, sizeText).format()
                val spannable = SpannableString(fullText)
                // Only the first cleanText.length characters, the label part, are drawn at 88%
                // size; the size figure keeps the full size.
                spannable.setSpan(
                    RelativeSizeSpan(0.88f),
                    0, cleanText.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                cleanBtn.text = spannable
            }
        }
    }

    fun onSelectionChanged(files: List<FileItem>?) {
        notifyListeners(files?.size ?: 0)
    }

    /**
     * Answers whether a "common" fragment existed and removes it as a side effect.
     */
    override fun isAllSelected(): Boolean {
        return hideCommonFragment()
    }

    fun hideCommonFragment(): Boolean {
        val fm = supportFragmentManager
        // Returns false when nothing tagged "common" is present; otherwise commits its removal and
        // returns true.
        val fragment = fm.findFragmentByTag("common") ?: return false
        fm.beginTransaction().remove(fragment).commit()
        return true
    }

    override fun onPermissionFailed() {
    }

    fun removeSelectionListener(listener: IndexListener) {
        selectionListeners.remove(listener)
    }

    // The names the control fragment calls these jobs by.
    fun registerControlFragment(listener: IndexListener) = addSelectionListener(listener)

    fun unregisterControlFragment(listener: IndexListener) = removeSelectionListener(listener)

    /**
     * Ends the explore fragment's action mode before removing the control fragment.
     */
    fun exitSelectMode() {
        refreshExplore()
        hideCommonFragment()
    }

    /**
     * Unlike openExplorePath, replaces the page without a back stack entry and never adds the
     * clean button.
     */
    fun replaceExplorePath(path: String?) {
        currentPath = path
        val frag = AllFileFragment()
        frag.setCurrentPath(path)
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.mi, frag, "explore").commit()
    }

    override fun getTitle2(): String? {
        return FileItemDefaults.getDefaultPath(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result arriving with null data is not forwarded to PermissionUI.
        if (data != null) operator.onActivityResult(requestCode, resultCode, data)
    }

    @Subscribe
    fun onAudioPlayerAttached(event: AudioPlayerAttachedEvent) {
        showMusicFragment()
    }

    override fun onBackPressed() {
        for (handler in backHandlers) {
            if (handler.onBackPressed()) return
        }
        // With no handler consuming the press, a cleaner launch with exactly one handler asks
        // confirmExit before the default back behaviour still runs.
        if (isFromCleaner() && backHandlers.size == 1) {
            confirmExit()
        }
        super.onBackPressed()
    }

    override fun onBackStackChanged() {
        val fragment = supportFragmentManager.findFragmentByTag("explore")
        if (fragment is AllFileFragment) {
            // Keeps currentPath in step with the page now showing, and reloads that page if it
            // flagged a pending reload while covered.
            currentPath = fragment.getBrowsingPath()
            if (fragment.isReloadPending()) {
                fragment.refreshData()
            }
        }
    }

    @Subscribe
    fun onControlRemove(controllerRemoveBus: ControllerRemoveEvent) {
        // Events without needsRefresh are ignored; the others close the control fragment and end
        // action mode.
        if (controllerRemoveBus.needsRefresh) {
            hideCommonFragment()
            refreshExplore()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = AdBannerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupToolbar()
        initPath = intent.getStringExtra("initPath")
        // No start path gives a cleaner or plain title depending on the extra; a primary-storage
        // path gives R.string.jc and any other path R.string.s1.
        if (initPath == null || initPath!!.isEmpty()) {
            if (isFromCleaner()) {
                setTitle(R.string.tm)
            } else {
                setTitle(R.string.b9)
            }
        } else if (StorageUtils.isPrimaryPath(initPath)) {
            setTitle(R.string.jc)
        } else {
            setTitle(R.string.s1)
        }
        setHomeButtonEnabled(true)
        val fm = supportFragmentManager
        fm.addOnBackStackChangedListener(this)
        // Paired with release, which unregisters only while registered is true.
        EventBus.getDefault().register(this)
        registered = true
        if (PlaybackController.getInstance().isPlaying) {
            showMusicFragment()
        }
        // The volume query runs on IO; more than one non-USB volume makes "/" the start, otherwise
        // the first volume's path. The page is shown only after this, so showExplorePath sees the
        // final initPath.
        launch {
            if (initPath == null || initPath!!.isEmpty()) {
                val volumes = withContext(Dispatchers.IO) {
                    StorageUtils.getAllVolumes().filter { !it.isUsb }
                }
                initPath = if (volumes.size > 1) "/" else volumes[0].path
            }
            showExplorePath(initPath)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Cleared first so repeated calls do not duplicate menu items.
        menu.clear()
        menuInflater.inflate(R.menu.j, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        release()
    }

    @Subscribe
    fun onFileOperated(event: RefreshEvent?) {
        // A null event or an empty file list ends here, as do actions other than DELETE and MOVE.
        val files: List<FileItem> = event?.actionFiles ?: mutableListOf()
        if (files.size <= 0) return
        when (event?.action) {
            RefreshEvent.EventAction.DELETE -> {
                if (!isDestroyed || !isFinishing) {
                    RatePrompter.maybeShowRate(this)
                }
                // Only the first deleted file's parent directory is passed to StorageAnalyst, once
                // per event, whatever the number of files; MOVE passes each file's own path
                // instead.
                files[0].absolutePath
                    .let { com.blankj.utilcode.util.FileUtils.getDirName(it) }
                    .let { StorageAnalyst.instance.updateFileParentSize(it) }
            }

            RefreshEvent.EventAction.MOVE -> {
                for (file in files) {
                    file.absolutePath.let { StorageAnalyst.instance.updateFileParentSize(it) }
                }
            }
            else -> return
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Routes the home button through onBackPressed so handlers and the exit prompt apply.
        if (item.itemId == android.R.id.home) onBackPressed()
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Releasing here when finishing stops EventBus delivery before onDestroy runs.
        if (isFinishing) release()
    }

    override fun onResume() {
        super.onResume()
        if (isFromCleaner()) {
            Analytics.trackPageView("StorageManager")
        } else {
            Analytics.trackPageView("AllFiles")
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.a6
    }

    /**
     * Returns when a control fragment is already shown; otherwise places an ALL_FILE controller
     * tagged with the path into container R.id.id.
     */
    fun showCommonFragment(path: String?) {
        val fm = supportFragmentManager
        if (fm.findFragmentByTag("common") != null) return
        val fragment = CommonControlFragment()
        fragment.setControllerType(CommonControlFragment.ControllerType.ALL_FILE)
        fragment.setSourceTag(path)
        fm.beginTransaction()
            .replace(R.id.id, fragment, "common")
            .commit()
    }

    override fun canRestore(): Boolean {
        return FileItemDefaults.isDefaultHidden(this)
    }

    override fun replaceItem(oldItem: FileItem?, newItem: FileItem?) {
    }

    /**
     * Returns every item of the current page as a new list, the same set the clean button sizes
     * and the dialog deletes.
     */
    override fun getSelectedItems(): MutableList<FileItem?>? {
        return getItems()?.toMutableList<FileItem?>()
    }

    override fun onPermissionGranted(treeUri: Uri) {
        // Does nothing when no clean was waiting for access.
        selectedFiles?.let { doClean(it) }
    }

    /**
     * Only one button is ever inflated into nativeAdContainer; notifyListeners(0) starts it
     * disabled with a zero-size label, and a click opens a confirmation dialog whose positive
     * button runs ConfirmCleanListener.
     */
    private fun addCleanButton() {
        if (binding.nativeAdContainer.childCount != 0) return
        val view = LayoutInflater.from(this)
            .inflate(R.layout.b9, binding.nativeAdContainer, true)
        val cleanBtn: Button? = view.findViewById(R.id.h0)
        if (cleanBtn != null) {
            notifyListeners(0)
            cleanBtn.setOnClickListener {
                Analytics.trackEvent("StorageManager", "CleanUp")
                DlgUtils.show(
                    MultiOptionDialog(cleanBtn.getContext())
                        .setTitleRes(R.string.di)
                        .setMessage(DlgUtils.getStringRes(R.string.de))
                        .setPositiveNegativeButtons(
                            DlgUtils.getStringRes(R.string.di),
                            DlgUtils.getStringRes(R.string.d1)
                        )
                        .setListener(ConfirmCleanListener(this))
                )
            }
        }
    }

    /**
     * Writability is checked only on the first file's path. If it fails, the list is stored and
     * the flow resumes in onPermissionGranted; an empty list skips the check and goes straight to
     * counting.
     */
    private fun doClean(files: List<FileItem>) {
        launch {
            if (files.isNotEmpty()) {
                val needsPermission = withContext(Dispatchers.IO) {
                    !StorageUtils.isWritablePath(files[0].absolutePath)
                }
                if (needsPermission) {
                    // retried from onPermissionGranted once access is given
                    selectedFiles = files
                    operator.showExplanation(files[0].absolutePath)
                    return@launch
                }
            }
            // The counts from FileUtils.countItems are taken before deletion so the finish screen
            // can report them.
            val have = withContext(Dispatchers.IO) {
                FileUtils.countItems(files)
            }
            val listener = CleanDeleteListener(have)
            launch(Dispatchers.IO) {
                val operation = DeleteOperation()
                // Media refresh is off in the operation; scanFiles in CleanDeleteListener does the
                // media scan instead.
                operation.setRefreshMedia(false)
                operation.setListener(listener)
                operation.startDelete(files, null)
            }
        }
    }

    /**
     * Shows the first page by replacement with no back stack entry; the clean button is skipped
     * when the start path is the root "/".
     */
    private fun showExplorePath(path: String?) {
        currentPath = path
        val frag = AllFileFragment()
        frag.setCurrentPath(path)
        supportFragmentManager.beginTransaction()
            .replace(R.id.mi, frag, "explore").commit()
        if (this.isFromCleaner() && initPath != "/") {
            addCleanButton()
        }
    }

    /**
     * An AllFileFragment whose path matches ignoring case is returned first; otherwise any
     * "explore" fragment that is a FileListHost is returned regardless of path, and null only when
     * neither test passes.
     */
    private fun findFragmentForPath(path: String): FileListHost? {
        val baseFragment = supportFragmentManager.findFragmentByTag("explore")
        if (baseFragment is AllFileFragment) {
            if (baseFragment.getCurrentPath()
                    ?.equals(path, ignoreCase = true) == true
            ) {
                return baseFragment as FileListHost
            }
        }
        if (baseFragment is FileListHost) {
            return baseFragment
        }
        return null
    }

    private fun confirmExit() {
        // Does nothing without an exit handler; otherwise the activity finishes when the first
        // callback receives false or the second callback runs, and stays open when the first
        // receives true.
        val analytics: CleanerAds? = Analytics.getExitHandler()
        if (analytics == null) return
        analytics.show(this, { show ->
            if (show) return@show
            finish()
        }, { finish()
        })
    }

    private fun scanFiles(files: List<FileItem>?) {
        // A null or empty list skips the scan; otherwise absolute paths go to
        // MediaScannerConnection with no MIME types and no callback.
        if (!files.isNullOrEmpty()) {
            val list = arrayOfNulls<String>(files.size)
            for (i in files.indices) {
                list[i] = files[i].absolutePath
            }
            MediaScannerConnection.scanFile(
                MyApplication.getInstance(),
                list,
                null,
                null
            )
        }
    }

    inner class ConfirmCleanListener(private val activity: AllFileActivity) :
        MultiOptionDialog.ActionListener() {
        /**
         * Deletes all current items through doClean; when getItems is null, nothing is deleted and
         * only the dialog's default handling runs.
         */
        override fun onPositiveClick(dialog: SizedDialog) {
            activity.getItems()?.let { activity.doClean(it) }
            super.onPositiveClick(dialog)
        }
    }

    /**
     * The triple comes from FileUtils.countItems, and its values reach startCleanFinish in the
     * order third, first, second.
     */
    inner class CleanDeleteListener(private val triple: Triple<Int, Int, Long>) :
        DeleteListener {
        override fun onDeleteSucceeded(success: List<FileItem>) {
            // The RefreshEvent posted below reaches this activity's own onFileOperated, and the
            // GlobalScope job lets the media scan, category cache cleanup and hide and favorite
            // record removal continue after finish closes the activity.
            EventBus.getDefault().postSticky(CleanerFileDeleteEvent())
            FileListCache.getInstance().removeMatchingAsync(success)
            val refreshEvent = RefreshEvent()
            refreshEvent.action = RefreshEvent.EventAction.DELETE
            refreshEvent.actionFiles = success
            EventBus.getDefault().post(refreshEvent)
            GlobalScope.launch(Dispatchers.IO) {
                scanFiles(success)
                val paths = ArrayList<String>()
                for (file in ArrayList(success)) {
                    paths.add(file.absolutePath)
                }
                CacheCleaner.clearCategories(paths)
                HideDb.getInstance().unhideAll(paths)
                FavoriteDb.getInstance().deleteByPaths(paths)
            }
            finish()
        }

        override fun onDeleteStart(data: List<FileItem>) {
            // Opens the finish screen as soon as deletion starts, with the counted values and the
            // current time, without waiting for onDeleteSucceeded.
            JunkCleaningActivity.Companion.startCleanFinish(
                this@AllFileActivity,
                7,
                triple.third,
                triple.first,
                triple.second,
                null,
                System.currentTimeMillis()
            )
        }

        override fun onDeleteFinished(success: List<FileItem>, failed: List<FileItem>, type: Int) {
        }

        override fun onItemDeleted(file: FileItem) {
        }
    }
}
