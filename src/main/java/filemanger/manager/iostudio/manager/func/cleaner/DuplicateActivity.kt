/*
 * Shows groups of duplicate files taken from DuplicateFileFinder, lets the user pick copies to
 * remove, and deletes them. loadData builds one flat adapter list in which each group is followed
 * by a Transfer(false) entry, and smartCheckWithTime walks that list to preselect all but one copy
 * per group. The isFromCleaner intent extra chooses the path at many steps: the analytics names,
 * whether missing files are filtered out, and whether deletion runs here through DeleteOperation
 * or is handed to TaskService. When the first selected path is not writable, the files wait in
 * pendingFiles until the PermissionUI callback reruns launchClean. EventBus events are received on
 * the main thread between onCreate and onDestroy.
 */
package filemanger.manager.iostudio.manager.func.cleaner

import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import app.adapter.DuplicateAdapter
import analytics2.Analytics
import app.res.BaseActivity
import app.filecache.CacheCleaner
import format2.CommonUtils
import format2.ToastUtils2
import app.binding.ButtonListBinding
import app.db.FavoriteDb
import app.db.HideDb
import app.dialog.DelayedProgressDialog
import app.dialog.PermissionUI
import app.dialog.RecyclerViewHelper
import app.dialog.SizedDialog
import app.dialog.ZipHelper
import duplicate.DuplicateFileFinder
import app.storage.Transfer
import event.ChangeEvent
import event.CleanerFileDeleteEvent
import event.ExtraPermissionEvent
import event.RefreshEvent
import filemanger.manager.iostudio.manager.FileExploreActivity
import filemanger.manager.iostudio.manager.MyApplication
import filemanger.manager.iostudio.manager.operations.TaskService
import files.fileexplorer.filemanager.R
import history.DeletionRegistry
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.model.FileItem
import app.model.LocalFile
import fragment.DeleteListener
import fragment.DeleteOperation
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.dialog2.MultiOptionDialog
import task.TaskQueue
import app.util.ApkInstaller
import app.util.DlgUtils
import app.util.RatePrompter
import app.util.StorageUtils

/**
 * Serves as its own permission, zip password and click listener, so the callbacks below all run
 * against this activity's state.
 */
class DuplicateActivity : BaseActivity(), PermissionUI.ResultListener, ZipHelper.PasswordListener, View.OnClickListener {

    private lateinit var binding: ButtonListBinding
    private var adapter: DuplicateAdapter? = null
    private val permissionUi by lazy { PermissionUI(this) }
    val apkInstaller by lazy { ApkInstaller(this) }
    private var zipHelper: ZipHelper? = null
    /**
     * Files waiting for write access. They are set by onExtraPermission or launchClean, consumed
     * by onPermissionGranted, and cleared once a delete succeeds.
     */
    private var pendingFiles: List<FileItem>? = null
    /**
     * Set only by refreshSummary, and only when opened from the cleaner. It is passed to
     * JunkCleaningActivity at delete start, which falls back to 0 while it is still null.
     */
    private var totalSize: Long? = null
    private var selectedCount: Int? = null
    private val progressDialog by lazy {
        DelayedProgressDialog(this).apply { setCanceledOnTouchOutside(false) }
    }

    override fun getLayoutId(): Int = R.layout.a5

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ButtonListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupToolbar()
        setTitle(R.string.fx)
        setHomeButtonEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.hl)
        // Registration happens before the early return below, so onDestroy's unregister is
        // balanced even when the activity finishes at once.
        EventBus.getDefault().register(this)
        permissionUi.listener = this
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = DuplicateAdapter(this)
        binding.recyclerView.adapter = adapter
        RecyclerViewHelper.attach(binding.recyclerView)
        binding.actionButton.setOnClickListener(this)
        progressDialog.setDimAmount(0f)
        // With no duplicate groups, the activity goes straight to a result screen and never loads
        // the list.
        val groups = DuplicateFileFinder.getInstance().groups
        if (groups.isNullOrEmpty()) {
            finishWithResult()
            return
        }
        loadData()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.clear()
        menuInflater.inflate(R.menu.b, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        zipHelper?.reset()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onExtraPermission(bus: ExtraPermissionEvent) {
        val files = bus.files
        // Only the first file's path is shown in the explanation; the whole list is kept for the
        // retry after permission is granted.
        if (!files.isNullOrEmpty()) {
            pendingFiles = files
            permissionUi.showExplanation(files[0].absolutePath)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFileDelete(bus: RefreshEvent) {
        if (bus.action === RefreshEvent.EventAction.DELETE) {
            if (!this.isDestroyed || !this.isFinishing) {
                RatePrompter.maybeShowRate(this)
            }
            // Outside the cleaner, the list is rebuilt after a delete. loadData then drops paths
            // that no longer exist and groups left with fewer than two files, so removed copies
            // disappear from view.
            if (!isFromCleaner()) {
                adapter?.selectedItems?.clear()
                loadData()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.a0q -> applyKeepStrategy(KeepStrategy.KEEP_NEWEST)
            R.id.a0r -> applyKeepStrategy(KeepStrategy.KEEP_OLDEST)
            // This item only records analytics; the selection changes come from the other two
            // items.
            R.id.a0p -> {
                if (isFromCleaner()) {
                    Analytics.trackEvent("DuplicateFiles", "SmartChoice/cleaner")
                } else {
                    Analytics.trackEvent("DuplicateFiles", "Smart Choice")
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPermissionGranted(treeUri: Uri) {
        // Nothing happens when no files are pending, for example when the grant arrives after a
        // successful delete has cleared pendingFiles.
        if (pendingFiles != null) {
            val list = pendingFiles!!
            launchClean(list)
        }
    }

    override fun onPermissionFailed() {
        ToastUtils2.show(R.string.fa)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are routed in a fixed order: the APK installer's request code first, then a zip
        // helper that can submit, and only then PermissionUI, which is skipped when no data came
        // back.
        if (requestCode == ApkInstaller.requestCode) {
            apkInstaller.handleActivityResult(requestCode, resultCode, data)
            return
        }
        val zipHelper = this.zipHelper
        if (zipHelper != null && zipHelper.canSubmit()) {
            zipHelper.onActivityResult(requestCode, resultCode, data)
            return
        }
        if (data != null) {
            permissionUi.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onResume() {
        super.onResume()
        if (isFromCleaner()) {
            Analytics.trackPageView("DuplicateFiles/cleaner")
        } else {
            Analytics.trackPageView("DuplicateFiles")
        }
        val zipHelper = this.zipHelper
        // The password dialog is shown again on return when the helper is still waiting for input
        // and its dialog is not already open.
        if (zipHelper != null && zipHelper.canSubmit() && !zipHelper.dialogShowing) {
            zipHelper.showPasswordDialog()
        }
    }

    override fun onBackPressed() {
        // The exit handler is consulted only for the cleaner flow; otherwise back behaves
        // normally.
        if (isFromCleaner() && Analytics.getExitHandler() != null) {
            confirmExit()
        } else {
            super.onBackPressed()
        }
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.h0) {
            doClean()
        }
    }

    companion object {
        enum class KeepStrategy {
            KEEP_NEWEST,
            KEEP_OLDEST
        }
    }

    private fun doClean() {
        if (isFromCleaner()) {
            Analytics.trackEvent("DuplicateFiles", "CleanUp/cleaner")
        } else {
            Analytics.trackEvent("DuplicateFiles", "CleanUp")
        }
        // The adapter's selected transfers are turned back into their source FileItems. A null
        // adapter or selection list yields null, and then no confirm dialog appears.
        val files = adapter?.selectedItems?.map { it.source!! }
        if (files != null) {
            DlgUtils.show(
                MultiOptionDialog(this)
                    .setTitleRes(R.string.di)
                    .setMessage(DlgUtils.getStringRes(R.string.de))
                    .setPositiveNegativeButtons(
                        DlgUtils.getStringRes(R.string.di),
                        DlgUtils.getStringRes(R.string.d1)
                    )
                    .setListener(object : MultiOptionDialog.ActionListener() {
                        override fun onPositiveClick(dialog: SizedDialog) {
                            // In the cleaner flow, deletion runs in this activity. Otherwise the
                            // paths go to TaskService with code 3, and the activity is not
                            // finished here.
                            if (isFromCleaner()) {
                                launchClean(files)
                            } else {
                                val service = Intent(this@DuplicateActivity, TaskService::class.java)
                                service.action = "com.filemamager.action_start"
                                val stringArrayList = ArrayList(files.map { it.absolutePath })
                                // More than 500 paths are put into TaskQueue instead of the intent
                                // extra, so the service starts without a "list" extra. For
                                // example, 501 files take the queue path and 500 take the extra.
                                if (files.size > 500) {
                                    TaskQueue.prepare()
                                    TaskQueue.enqueue(stringArrayList)
                                } else {
                                    service.putStringArrayListExtra("list", ArrayList(stringArrayList))
                                }
                                service.putExtra("code", 3)
                                startService(service)
                            }
                            super.onPositiveClick(dialog)
                        }
                    })
            )
        }
    }

    private fun launchClean(list: List<FileItem>) = launch {
        // Only the first path is checked, and the check runs off the main thread. When it is not
        // reported as writable, the list is kept in pendingFiles and the permission explanation
        // is shown; onPermissionGranted then calls this again with that list. An empty list skips
        // the check.
        if (list.isNotEmpty() && withContext(Dispatchers.IO) {
                !StorageUtils.isWritablePath(list[0].absolutePath)
            }
        ) {
            pendingFiles = list
            permissionUi.showExplanation(list[0].absolutePath)
            return@launch
        }
        // Media rescanning is turned off in DeleteOperation because handleDeleted rescans the
        // removed paths itself through deleteFiles.
        DeleteOperation().apply {
            setRefreshMedia(false)
            setListener(object : DeleteListener {
                override fun onDeleteStart(data: List<FileItem>) {
                    // Progress is shown with the size and count that refreshSummary stored.
                    // Outside the cleaner flow these are still null, so 0 and 0 are passed.
                    JunkCleaningActivity.startWithoutFolderCount(
                        this@DuplicateActivity,
                        6,
                        totalSize ?: 0,
                        selectedCount ?: 0,
                        null,
                        System.currentTimeMillis()
                    )
                }

                override fun onItemDeleted(file: FileItem) {}

                override fun onDeleteSucceeded(success: List<FileItem>) {
                    pendingFiles = null
                    // The sticky post lets a cleaner screen that registers later still receive the
                    // delete notice.
                    EventBus.getDefault().postSticky(CleanerFileDeleteEvent())
                    EventBus.getDefault().post(ChangeEvent())
                    handleDeleted(success)
                    // The cache, hide and favorite records for the deleted paths are cleared on an
                    // IO thread in GlobalScope, so this work is not tied to the activity that
                    // finishes right after. The list is copied before iterating.
                    GlobalScope.launch(Dispatchers.IO) {
                        val paths = ArrayList<String>()
                        for (fileItem in ArrayList(success)) {
                            paths.add(fileItem.absolutePath)
                        }
                        CacheCleaner.clearCategories(paths)
                        HideDb.getInstance().unhideAll(paths)
                        FavoriteDb.getInstance().deleteByPaths(paths)
                    }
                    finish()
                }

                override fun onDeleteFinished(success: List<FileItem>, failed: List<FileItem>, deleteState: Int) {}
            })
        }.startDelete(list, null)
    }

    /**
     * The deletions are recorded and then broadcast as a DELETE RefreshEvent. This activity
     * receives its own event through onFileDelete, which reloads only outside the cleaner flow.
     */
    private fun handleDeleted(list: List<FileItem>) {
        DeletionRegistry.getInstance().record(list)
        val event = RefreshEvent()
        event.action = RefreshEvent.EventAction.DELETE
        event.actionFiles = list
        EventBus.getDefault().post(event)
        deleteFiles(list)
    }

    // Rescans the removed paths so the media store drops them
    private fun deleteFiles(list: List<FileItem>) {
        // An empty list skips the scan call.
        if (list.isNotEmpty()) {
            val paths = Array(list.size) { list[it].absolutePath }
            MediaScannerConnection.scanFile(MyApplication.getInstance(), paths, null, null)
        }
    }

    private fun applyKeepStrategy(keepStrategy: KeepStrategy) {
        when (keepStrategy) {
            KeepStrategy.KEEP_NEWEST -> {
                if (isFromCleaner()) {
                    Analytics.trackEvent("DuplicateFiles", "KeepNewest/cleaner")
                } else {
                    Analytics.trackEvent("DuplicateFiles", "KeepNewest")
                }
                // Selection is made purely by position within each group; no timestamps are read
                // here.
                smartCheckWithTime(true)
            }
            KeepStrategy.KEEP_OLDEST -> {
                if (isFromCleaner()) {
                    Analytics.trackEvent("DuplicateFiles", "KeepOldest/cleaner")
                } else {
                    Analytics.trackEvent("DuplicateFiles", "KeepOldest")
                }
                smartCheckWithTime(false)
            }
        }
    }

    private fun smartCheckWithTime(keepNewest: Boolean) = launch {
        // A copy of the adapter items is scanned on a background dispatcher, and the shared
        // selection set is changed only afterwards, back on the launching context.
        val allItems = adapter?.items?.toMutableList() ?: ArrayList()
        val selectedItems = ArrayList<Transfer>()
        withContext(Dispatchers.Default) {
            // Items of a group are collected until its separator; all but the kept one
            // (the last when keeping the newest, else the first) get selected
            val bucket = ArrayList<Transfer>()
            for (transfer in allItems) {
                if (transfer.isResumable) {
                    bucket.add(transfer)
                    continue
                }
                // Example for a group of three, indices 0 to 2: keeping the newest selects 0 and 1
                // because i < 2, while keeping the oldest selects 1 and 2 because i != 0. A group
                // of one selects nothing in either mode.
                val size = bucket.size - 1
                var i = 0
                while (bucket.isNotEmpty() && i <= size) {
                    val transfer2 = bucket[i]
                    if (if (keepNewest) i < bucket.size - 1 else i != 0) {
                        selectedItems.add(transfer2)
                    }
                    i++
                }
                bucket.clear()
            }
        }
        // The old selection is replaced, not merged, so picks made by hand before a smart choice
        // are dropped.
        adapter?.selectedItems?.clear()
        adapter?.selectedItems?.addAll(selectedItems)
        // Every row is redrawn with a non-null payload so rows can update their check state.
        adapter?.notifyItemRangeChanged(0, adapter?.items?.size ?: 0, true)
        refreshSummary()
    }

    private fun loadData() = launch {
        progressDialog.setMessageRes(R.string.kr)
        // The progress dialog is scheduled rather than shown right away, and it is hidden through
        // hideWhenReady once the list is set.
        progressDialog.scheduleShow()
        // These totals are mutated inside the IO block and read only after await, so the header
        // text below sees the final values.
        var totalSize = 0L
        var totalFiles = 0

        val deferred = async(Dispatchers.IO) {
            val items = ArrayList<Transfer>()
            val groups = DuplicateFileFinder.getInstance().groups
            // Cleaner groups are used as they are. Elsewhere, each group keeps only paths that
            // still exist, and a group survives only with at least two. For example, [a, b, c]
            // with b gone becomes [a, c], while [a, b] with b gone is dropped.
            val validGroups = if (isFromCleaner()) {
                groups?.toList()
            } else {
                groups?.mapNotNull { group ->
                    if (!this.isActive) return@async items
                    val existing = ArrayList(group.filter { path -> File(path).exists() })
                    if (existing.size > 1) existing else null
                }
            }
            validGroups?.forEach { group ->
                group.forEach { path ->
                    val file = LocalFile(path)
                    val fileLength = file.length()
                    totalFiles++
                    totalSize += fileLength
                    // Each file's length is stored through withOffset, and refreshSummary adds
                    // those offsets up as the selected size.
                    items.add(Transfer(file).withOffset(fileLength))
                }
                // One Transfer(false) is added after every group; smartCheckWithTime ends a group
                // at any item whose isResumable is false.
                items.add(Transfer(false))
            }
            items
        }
        val finalList = deferred.await()

        // When no group has survived filtering, a result screen with a clean size of 0 replaces
        // this activity.
        if (finalList.isEmpty()) {
            startActivity(
                Intent(this@DuplicateActivity, JunkResultActivity::class.java)
                    .putExtra("titleId", R.string.fx)
                    .putExtra("cleanSize", 0)
            )
            finish()
            return@launch
        }

        binding.emptyText.text = String.format(
            MyApplication.getInstance().locale,
            "%s: %d  %s: %s",
            getString(R.string.fx),
            totalFiles,
            getString(R.string.t1),
            CommonUtils.formatFileSize(totalSize)
        )
        adapter?.setItems(finalList)
        adapter?.notifyDataSetChanged()
        refreshSummary()
        progressDialog.hideWhenReady()
    }

    fun refreshSummary() {
        val selectedItems = adapter?.selectedItems ?: return
        // Example: two selected copies with offsets of 1 MB and 3 MB give 4 MB on the button. An
        // empty selection gives 0 and disables the button.
        val sizeSelected = selectedItems.sumOf { it.offset }
        if (selectedItems.size > 0) {
            setActionBarTitle(getString(R.string.n, selectedItems.size))
            binding.actionButton.isEnabled = true
        } else {
            setActionBarTitle(getString(R.string.fx))
            binding.actionButton.isEnabled = false
        }
        if (isFromCleaner()) {
            totalSize = sizeSelected
            selectedCount = selectedItems.size
        }
        val clean = getString(R.string.di)
        val format = String.format(
            MyApplication.getInstance().locale,
            "%s %s",
            clean,
            CommonUtils.formatFileSize(sizeSelected)
        ).format()
        val spannableString = SpannableString(format)
        // Only the leading label text, up to its length, is drawn at 0.88 of the size, so the size
        // figure stands out.
        spannableString.setSpan(RelativeSizeSpan(0.88f), 0, clean.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        binding.actionButton.text = spannableString
    }

    private fun finishWithResult() {
        if (isFromCleaner()) {
            // The cleaner flow reports a finished clean of zero bytes and zero files; the other
            // flow opens the junk result screen with a clean size of 0.
            CleanFinishActivity.startSimple(this, 6, 0L, 0, null, System.currentTimeMillis())
            finish()
        } else {
            startActivity(
                Intent(this, JunkResultActivity::class.java)
                    .putExtra("titleId", R.string.fx)
                    .putExtra("cleanSize", 0)
            )
            finish()
        }
    }

    private fun confirmExit() {
        // With no exit handler set, nothing happens; onBackPressed only calls this after checking
        // that one exists.
        Analytics.getExitHandler()?.show(
            this,
            ::finishIfDeclined,
            ::finishActivity
        )
    }

    /**
     * Passed to the exit handler as its boolean callback, and it closes the activity only on a
     * false result.
     */
    private fun finishIfDeclined(granted: Boolean) {
        if (!granted) finish()
    }

    private fun finishActivity() {
        finish()
    }

    private fun isFromCleaner(): Boolean {
        return intent.getBooleanExtra("isFromCleaner", false)
    }

    fun obtainZipHelper(): ZipHelper {
        // The helper is created on first use and cached; onPasswordResult clears it, so the next
        // call builds a new one.
        return zipHelper ?: ZipHelper(this, this).also { zipHelper = it }
    }

    override fun onPasswordResult(s: String) {
        // The returned path is opened in the file browser unless this activity is already
        // finishing. The helper is reset and dropped either way.
        if (!this.isFinishing) {
            startActivity(
                Intent(this, FileExploreActivity::class.java)
                    .putExtra("path", s)
            )
        }
        zipHelper?.reset()
        zipHelper = null
    }
}
