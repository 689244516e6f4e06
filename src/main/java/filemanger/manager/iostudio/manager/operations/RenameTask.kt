/*
 * Renames each path in one list to the path at the same position in a second list, covering cloud,
 * SMB/FTP, content URI and local files. execute() turns the path pairs into RenameSubItem entries
 * and sets the total count; runTask() then renames them one by one and reports progress through
 * TaskDispatcher. runTask() fills successPairs and failedPairs and sets the error state;
 * onFinish() reads them to choose which events to post. Each successful rename also starts
 * onSingleFinish(), which updates caches, stores and the media index in the background, so
 * execute() must run before runTask(), and runTask() before onFinish().
 */
package filemanger.manager.iostudio.manager.operations

import analytics2.Analytics
import analytics2.NewUserFlow
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import app.media2.FileListCache
import com.blankj.utilcode.util.FileUtils
import app.db.FavoriteDb
import app.db.PinToTopStore
import app.db.SortRuleStore
import event.BatchFailEvent
import event.CloseDialogEvent
import event.ExitEvent
import event.ExtraPermissionEvent
import event.RefreshEvent
import org.greenrobot.eventbus.EventBus
import filemanger.manager.iostudio.manager.MyApplication
import files.fileexplorer.filemanager.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.model.CloudFile
import app.model.FileItem
import app.model.LocalFile
import app.model.NetworkFile
import app.model.UriDocumentFile
import task.SubTask
import format2.ToastUtils2
import app.util.DlgUtils
import app.util.FileUtil
import app.util.MediaScanUtils
import app.util.MediaStoreHelper
import app.util.NetworkUtils
import app.util.FileOps
import app.util.StorageUtils
import java.io.File

/**
 * fileList and desList are paired by index, so desList needs at least as many entries as fileList
 * or execute() throws.
 */
class RenameTask(
    id: String, val fileList: List<String>,
    private val desList: ArrayList<String>
) : FileTask(id, 4) {
    private val successPairs = ArrayList<Pair<FileItem, FileItem>>()
    /**
     * Created on first use; runTask() always touches it through its isNotEmpty() check.
     */
    private val failedPairs by lazy { ArrayList<Pair<FileItem, FileItem>>() }

    /**
     * Set by execute() when more than one sub-item was built; it selects the analytics event and
     * the refresh action.
     */
    private var batchMode = false

    private fun toFileEntry(path: String): FileItem {
        if (path.contains("*")) {
            return CloudFile.companion.fromPath(path)
        } else if (NetworkUtils.isSmbOrFtpPath(path)) {
            return NetworkFile.companion.fromPath(path)
        } else if (path.startsWith("content://")) {
            return UriDocumentFile(Uri.parse(path))
        } else {
            return LocalFile(path)
        }
    }

    /**
     * Tries several ways in turn and returns true at the first one that works. Example:
     * "/a/Photo.jpg" to "/a/photo.jpg" is equal when case is ignored, so it goes through
     * "/a/Photo.jpg-temp". A plain rename is tried first only when the two paths differ beyond
     * case.
     */
    private fun renameItem(src: FileItem, des: FileItem): Boolean {
        if (src.absolutePath.startsWith("/")) {
            if (src.absolutePath.equals(des.absolutePath, true)) {
                // A name that differs only in letter case is renamed through a temporary name
                val temp: FileItem = LocalFile(File(src.parent, src.name + "-temp"))
                // When both direct renames through the temporary name fail, the same two steps are
                // retried through FileOps. The temporary name is the old name plus "-temp".
                return src.renameTo(temp) && temp.renameTo(des) ||
                        FileOps.renameFile(src.toJavaFile(), temp.name) &&
                        FileOps.renameFile(temp.toJavaFile(), des.name)
            }
        }
        if (src.renameTo(des)) {
            return true
        }
        // For a content URI only the new name is passed, so the file stays in its parent document.
        if (src.absolutePath.startsWith("content://")) {
            return FileOps.renameUri(Uri.parse(src.absolutePath), des.name)
        }

        // A false from renameTo still counts as success when the source is gone and the
        // destination exists.
        if (!src.exists() && des.exists()) {
            return true
        }
        // On removable or primary volume paths the rename is retried through FileOps with only the
        // target name. Other paths that reach the end return false.
        if (StorageUtils.isUnderRemovableStorage(src.absolutePath) ||
            StorageUtils.isPrimaryVolumePath(src)
        ) {
            if (!FileOps.renameFile(src.toJavaFile(), des.name)) {
                return false
            }
            return true
        }
        return false
    }

    override fun bindHeaderViews(
        tvTitle: TextView?,
        tvSrcPath: TextView?,
        tvDesPath: TextView?,
        tvCount: TextView?,
        linePathTag: TextView?,
        linePathContent: TextView?,
    ) {
        tvTitle?.text = String.format("%s:", DlgUtils.getStringRes(R.string.n4))
        tvDesPath?.text = MyApplication.instance.getString(R.string.uu, "")
        // completedCount holds the total number of items here, not the number done, so the plural
        // form depends on the batch size.
        tvCount?.text = MyApplication.instance.getString(
            if (completedCount > 1)
                R.string.h
            else
                R.string.f, completedCount)
        linePathTag?.visibility = View.GONE
        linePathContent?.visibility = View.GONE

        // Up to the first 100 source names are URI-decoded and reduced to file names off the main
        // thread, then set on the main thread.
        GlobalScope.launch(Dispatchers.Main) {
            val content = withContext(Dispatchers.Default) {
                TextUtils.join(
                    ",",
                    fileList.take(100).map { FileUtils.getFileName(Uri.decode(it)) }
                )
            }
            tvSrcPath?.text = content
        }
    }

    override fun bindProgressView(
        progressBar: ProgressBar?,
        tvProgress: TextView?,
    ) {
        // Percentage of items processed. Example: index 3 of 8 gives 37.5, shown as "37.5%", and
        // the bar gets 37.
        val progress = if (completedCount == 0) {
            0f
        } else (index * 100f / completedCount)
        tvProgress?.text =
            String.format(MyApplication.instance.locale, "%.1f", progress) + "%"
        progressBar?.progress = progress.toInt()
    }

    override fun bindFooterViews(tvSpeed: TextView?, tvRemaining: TextView?) {
        val now = System.currentTimeMillis()
        val remainingCount = completedCount - index
        // Average milliseconds per processed item. The division is done in Long before the float
        // conversion. Example: 10,500 ms over 4 items gives 2625, so 4 remaining items show 10,500
        // ms.
        val perTaskTime = (now - startTime) / index * 1f
        val remaining = remainingCount * perTaskTime
        tvRemaining?.text = timeFormat.format(remaining.toLong())
    }

    /**
     * Only the state changes; runTask() checks isCanceled before each item, so a rename that has
     * already started still finishes.
     */
    override fun cancel() {
        state = FileTask.TaskState.CANCELED
    }

    override fun getTitle(): String {
        return DlgUtils.getStringRes(R.string.qp)
    }

    override fun runTask() {
        val subTaskList = items ?: return
        var isEXTError = false
        for (index in 0 until subTaskList.size) {
            // On cancel, ready is posted without an error being set, and later items are left
            // untouched.
            if (isCanceled) {
                TaskDispatcher.postReady(this)
                return
            }
            val src = subTaskList[index].source
            // The cast holds because execute() only puts RenameSubItem into items.
            val des = (subTaskList[index] as RenameSubItem).des

            var success: Boolean
            try {
                success = renameItem(src, des)
                if (success) {
                    successPairs.add(Pair(src, des))
                } else {
                    failedPairs.add(Pair(src, des))
                }
            } catch (e: Exception) {
                success = false
                // Any SecurityException marks the whole task as a permission error, even when
                // other items failed for other reasons.
                if (e is SecurityException) {
                    isEXTError = true
                }
                // Only failures that throw are recorded through addPath; a plain false result
                // lands only in failedPairs.
                addPath(src)
                failedPairs.add(Pair(src, des))
                e.printStackTrace()
            }
            // Caches and stores are updated only for renames that worked.
            if (success) {
                onSingleFinish(subTaskList[index])
            }
            // The task's own index counts every processed item, failed ones included, so progress
            // reaches 100%.
            this.index = this.index.inc()
            TaskDispatcher.postStarted(this)
            TaskDispatcher.postFinished(this)
        }
        // A single failed item puts the whole task in ERROR.
        if (failedPairs.isNotEmpty()) {
            state = FileTask.TaskState.ERROR
            error = if (isEXTError) {
                TaskListener.TaskError.EXT_PERMISSION
            } else {
                TaskListener.TaskError.UNKNOWN
            }
            TaskDispatcher.postError(error, this)
        } else {
            // Analytics are recorded only when every item succeeded.
            if (batchMode) {
                Analytics.trackEvent("BatchRename", "RenameSuccess")
            } else {
                Analytics.trackEvent("RenameRate", "RenameSuccess")
            }
        }
        TaskDispatcher.postReady(this)
    }

    override fun getProgress(): Pair<Long, Long> {
        return Pair(index.toLong(), completedCount.toLong())
    }

    override fun getSourcePath(): String {
        return DlgUtils.getStringRes(R.string.qk)
    }

    /**
     * Builds one sub-item per source path. For a cloud file, the destination is a clone of the
     * source entry with only its name set to the file name of the matching desList path. If the
     * entry is null, that pair is skipped and not counted, so completedCount can be smaller than
     * fileList.
     */
    override fun execute() {
        val renameItemList = ArrayList<SubTask>()
        var fileCount = 0
        for (index in fileList.indices) {
            val srcFileInfo = toFileEntry(fileList[index])
            val desFileInfo =
                if (srcFileInfo is CloudFile) {
                    srcFileInfo.entry?.clone()
                        ?.let { CloudFile(it.apply { name = FileUtils.getFileName(desList[index]) }) }
                } else toFileEntry(desList[index])
            desFileInfo?.run {
                renameItemList.add(RenameSubItem(srcFileInfo, this))
                fileCount++
            }
        }
        batchMode = fileCount > 1
        items = renameItemList
        completedCount = fileCount
    }

    /**
     * Runs on an IO coroutine that nobody waits for. The file list cache, pin, favorite and
     * sort-rule stores are updated for every file type. The MediaStore row delete and the media
     * scan happen only when both paths start with "/".
     */
    fun onSingleFinish(subTask: SubTask) {
        GlobalScope.launch(Dispatchers.IO) {
            if (subTask is RenameSubItem) {
                val src = subTask.source
                val des = subTask.des
                FileListCache.getInstance().replaceItemAsync(src, des)
                if (PinToTopStore.getInstance().isPinned(src.absolutePath)) {
                    PinToTopStore.getInstance().updatePath(src.absolutePath, des.absolutePath)
                }
                FavoriteDb.getInstance().rename(src.absolutePath, des.absolutePath)
                SortRuleStore.getInstance().updatePath(src.absolutePath, des.absolutePath)

                var paths = ArrayList<String>()
                if (src.absolutePath.startsWith("/")
                    && des.absolutePath.startsWith("/")
                ) {
                    try {
                        // The old MediaStore row is kept when the paths differ only in letter
                        // case. A failed delete is logged, and the scan below still runs.
                        if (!src.absolutePath.equals(des.absolutePath, true)) {
                            MyApplication.instance.contentResolver.delete(
                                MediaStoreHelper.getFilesUri(),
                                "_data= ?",
                                arrayOf(src.absolutePath)
                            )
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    return@launch
                }
                // For a destination that is not a file, every file under it found by
                // listFilesRecursive is scanned; otherwise only the destination path is scanned.
                if (!des.isFile) {
                    FileUtil.listFilesRecursive(des.toJavaFile()).let {
                        if (it.size > 0) {
                            paths.addAll(it.map {
                                it.absolutePath
                            })
                        }
                    }
                } else {
                    paths.add(des.absolutePath)
                }
                if (paths.isNotEmpty()) {
                    MediaScanUtils.scanPaths(paths)
                }
            }
        }
    }

    /**
     * src is passed to SubTask as its source, which runTask() reads back through source.
     */
    data class RenameSubItem(val src: FileItem, val des: FileItem) : SubTask(src)

    /**
     * Runs on the main thread, with one branch each for failure, cancel and success.
     */
    override fun onFinish() {
        GlobalScope.launch(Dispatchers.Main) {
            if (isFailed) {
                if (error == TaskListener.TaskError.EXT_PERMISSION) {
                    // The targets are the destinations of every failed pair, not only those that
                    // threw SecurityException.
                    ExtraPermissionEvent(-4, paths).also { eventObj ->
                        val items = ArrayList<FileItem>()
                        failedPairs.forEach {
                            items.add(it.second)
                        }
                        eventObj.targets = items
                    }.let {
                        EventBus.getDefault().post(it)
                    }
                } else {
                    // Other errors show a failure toast and close the dialog. In batch mode they
                    // also post the failed paths and a batch refresh.
                    NewUserFlow.markNewFlowEnd()
                    ToastUtils2.show(R.string.qm)
                    EventBus.getDefault().post(ExitEvent())
                    EventBus.getDefault().post(CloseDialogEvent())
                    if (batchMode) {
                        EventBus.getDefault().post(BatchFailEvent(paths))
                        EventBus.getDefault().post(RefreshEvent().apply {
                            action = RefreshEvent.EventAction.BATCH_RENAME
                        })
                    }
                }
            } else if (isCanceled) {
                // For a single rename, the refresh carries the old and new file of the first
                // success so the list can swap that entry.
                RefreshEvent().apply {
                    if (batchMode) {
                        action = RefreshEvent.EventAction.BATCH_RENAME
                    } else {
                        action = RefreshEvent.EventAction.RENAME
                        if (!successPairs.isEmpty()) {
                            actionFiles = ArrayList<FileItem>().apply {
                                add(successPairs[0].first)
                                add(successPairs[0].second)
                            }
                        }
                    }
                }.let {
                    EventBus.getDefault().post(it)
                }
                EventBus.getDefault().post(ExitEvent())
                EventBus.getDefault().post(CloseDialogEvent())
            } else {
                RefreshEvent().apply {
                    if (batchMode) {
                        action = RefreshEvent.EventAction.BATCH_RENAME
                    } else {
                        action = RefreshEvent.EventAction.RENAME
                        if (!successPairs.isEmpty()) {
                            actionFiles = ArrayList<FileItem>().apply {
                                add(successPairs[0].first)
                                add(successPairs[0].second)
                            }
                        }
                    }
                }.let {
                    EventBus.getDefault().post(it)
                }
                // Same refresh as on cancel, plus a success toast.
                ToastUtils2.show(R.string.qo)
                EventBus.getDefault().post(ExitEvent())
                EventBus.getDefault().post(CloseDialogEvent())
            }
        }
    }

    /**
     * Retry only closes the dialog; nothing is run again.
     */
    override fun onRetry(taskDialog: TaskDialog) {
        taskDialog.finish()
    }
}
