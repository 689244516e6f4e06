/*
 * Deletes a list of local, network, cloud and content-URI paths, or moves them to the recycle bin,
 * as a background file task with progress reporting. `execute` must run before `runTask`: it
 * expands the selection into per-item subtasks and sets the totals that the progress and time
 * views read. `runTask` works through those subtasks and records each success in `deletedItems`
 * and each failure in `paths`. `onFinish` then reports the result over EventBus and, when the task
 * was cancelled or fully succeeded, clears cache, hidden and favorite records for the deleted
 * paths.
 */
package filemanger.manager.iostudio.manager.operations

import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import app.recyclebin.RecycleBin
import app.util.FileOps
import app.util.FileUtils
import app.util.MediaStoreHelper
import app.util.NetworkUtils
import app.util.RatingHelper
import app.util.DlgUtils
import files.fileexplorer.filemanager.R
import filemanger.manager.iostudio.manager.MyApplication
import analytics2.Analytics
import analytics2.NewUserFlow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import event.ExtraPermissionEvent
import event.RefreshEvent
import app.model.CloudFile
import app.model.FileItem
import app.model.LocalFile
import app.model.NetworkFile
import app.model.UriDocumentFile
import format2.ToastUtils2
import org.greenrobot.eventbus.EventBus
import app.db.FavoriteDb
import app.db.HideDb
import app.media2.FileListCache
import app.filecache.CacheCleaner
import task.SubTask
import java.util.Stack

class DeleteTask(id: String, private val fileList: List<String>, private val recycle: Boolean = false) : FileTask(id, 3) {
    /**
     * Items actually removed so far; filled by `runTask` and read by `onFinish`, so a cancelled or
     * failed run still reports the part that succeeded.
     */
    private val deletedItems: MutableList<FileItem> = ArrayList()

    fun pathList(): List<String> {
        return fileList
    }

    /**
     * Runs a media store rescan of each removed path off the main thread, so media listings stop
     * showing the item.
     */
    fun onSingleFinish(subTask: SubTask) {
        GlobalScope.launch(Dispatchers.IO) {
            MediaStoreHelper.scanPath(subTask.file.absolutePath)
        }
    }

    /**
     * Drops the deleted items from the list cache and posts a DELETE refresh carrying the
     * processed byte count as text in `extraTag`.
     */
    private fun notifyDeleted(deletedItems: List<FileItem>) {
        FileListCache.getInstance().removeMatchingAsync(deletedItems)
        val event = RefreshEvent()
        event.action = RefreshEvent.EventAction.DELETE
        event.actionFiles = deletedItems
        event.extraTag = totalSize.toString()
        EventBus.getDefault().post(event)
    }

    /**
     * Used only on the permission-failure path; posts the partial result without touching caches.
     */
    private fun notifyPartial(deletedItems: List<FileItem>) {
        val partial = RefreshEvent()
        partial.action = RefreshEvent.EventAction.PARTIAL_SUCCESS
        partial.actionFiles = deletedItems
        EventBus.getDefault().post(partial)
    }

    override fun bindHeaderViews(
        tvType: TextView?,
        tvFrom: TextView?,
        tvTo: TextView?,
        tvSpeed: TextView?,
        tvLeft: TextView?,
        tvTime: TextView?
    ) {
        tvType?.text = String.format("%s:", DlgUtils.getStringRes(R.string.n4))
        tvLeft?.visibility = View.GONE
        tvTime?.visibility = View.GONE
        // The file names are decoded and joined on a background dispatcher, and only the text
        // assignment happens on the main thread.
        GlobalScope.launch(Dispatchers.Main) {
            val joinedNames = withContext(Dispatchers.Default) {
                // only the first 100 names are shown
                val items = pathList().take(100).map {
                    com.blankj.utilcode.util.FileUtils.getFileName(Uri.decode(it))
                }

                TextUtils.join(",", items)
            }
            tvFrom?.text = joinedNames
        }

        // Shows the display path of the next pending subtask, if there is one, in the speed slot.
        val nextItem = nextItem()
        if (nextItem != null) {
            // description
            val source = nextItem.displayPath
            if (!TextUtils.isEmpty(source)) {
                tvSpeed?.text = source
            }
        }
    }

    override fun bindProgressView(mProgress: ProgressBar?, mProgressText: TextView?) {
        // Percentage of subtasks processed, for example 3 of 12 gives 25.0; a zero total shows 0
        // instead of dividing.
        val percent = if (this.completedCount == 0) 0f else (index * 100f) / (1.0f * completedCount)
        if (mProgressText != null) {
            val mProgressText1 =
                String.format(MyApplication.getInstance().locale, "%.1f", percent)
            mProgressText.text = String.format("%s%%", mProgressText1)
        }
        mProgress?.progress = percent.toInt()
    }

    override fun bindFooterViews(tvTime: TextView?, tvLeftTime: TextView?) {
        val timeMills = System.currentTimeMillis()
        val leftCount = completedCount - index
        // Average milliseconds per processed item, scaled by the items left: 4 items in 2000 ms
        // with 6 left gives 500 × 6 = 3000 ms.
        val perItemTime = (timeMills - startTime) / index * 1.0f
        tvLeftTime?.text = timeFormat.format((perItemTime * leftCount).toLong())
    }

    override fun getTitle(): String {
        return DlgUtils.getStringRes(R.string.fg)
    }

    override fun getSourcePath(): String {
        return DlgUtils.getStringRes(R.string.f9)
    }

    override fun getProgress(): Pair<Long, Long> {
        // Both values are converted from bytes to KiB, so 5,242,880 bytes becomes 5120; the pair
        // is (processed, total).
        val duration = (duration * 1.0f / (1024)).toLong()
        val totalSize = (totalSize * 1.0f / (1024)).toLong()
        return Pair(totalSize, duration)
    }

    override fun cancel() {
        // Only sets the state; `runTask` checks it before each subtask and stops there.
        state = FileTask.TaskState.CANCELED
    }

    override fun onRetry(dialog: TaskDialog) {
        dialog.finish()
    }

    override fun onFinish() {
        GlobalScope.launch(Dispatchers.Main) {
            // A permission failure asks for extra access and reports only the partial success.
            // Other failures still report what was deleted and show the failure message.
            if (isFailed) {
                if (error === TaskListener.TaskError.EXT_PERMISSION) {
                    val event1 = ExtraPermissionEvent(-1, paths)
                    EventBus.getDefault().post(event1)
                    notifyPartial(deletedItems)
                } else {
                    NewUserFlow.markNewFlowEnd()
                    notifyDeleted(deletedItems)
                    ToastUtils2.show(R.string.fa)
                }
            } else if (isCanceled) {
                // items deleted before cancelling are still reported and removed from the records
                notifyDeleted(deletedItems)
                // Record cleanup runs on IO inside the main-thread coroutine, after the refresh
                // event has been posted.
                launch(Dispatchers.IO) {
                    val paths: MutableList<String?> = ArrayList(deletedItems.size)
                    for (item in deletedItems) {
                        paths.add(item.absolutePath)
                    }

                    CacheCleaner.clearCategories(paths)
                    HideDb.getInstance().unhideAll(paths)
                    FavoriteDb.getInstance().deleteByPaths(paths)
                }
            } else {
                ToastUtils2.show(R.string.fe)
                RatingHelper.increaseRateAttempts()
                notifyDeleted(deletedItems)

                // remove hidden and favorite records of the deleted files
                launch(Dispatchers.IO) {
                    val paths: MutableList<String?> = ArrayList(deletedItems.size)
                    for (item in deletedItems) {
                        paths.add(item.absolutePath)
                    }

                    CacheCleaner.clearCategories(paths)
                    HideDb.getInstance().unhideAll(paths)
                    FavoriteDb.getInstance().deleteByPaths(paths)
                }
            }
        }
    }

    override fun execute() {
        // delete files first and then folders
        val tmpList = Stack<FileItem>()
        val deleteList: MutableList<SubTask> = ArrayList()
        var count = 0
        var length = 0L

        var info: FileItem?
        for (path in fileList) {
            info = null
            // Paths are classified in this order: a `*` marks a cloud path, then SMB/FTP, then
            // content URIs; anything else is treated as a local path.
            if (path.contains("*")) {
                info = CloudFile.companion.fromPath(path)
            } else if (NetworkUtils.isSmbOrFtpPath(path)) {
                info = NetworkFile.companion.fromPath(path)
            } else if (path.startsWith("content://")) {
                val uri = Uri.parse(path)
                info = UriDocumentFile(uri)
            } else {
                val file = LocalFile(path)
                // Recycling moves a selected folder as a whole.
                if (file.isFile() || recycle) {
                    info = file
                } else {
                    tmpList.add(file)
                }
            }

            // Only a resolved item adds to the count and byte length; folders on the stack are
            // counted later.
            if (info != null) {
                count++
                val size = info.length()
                length += size

                val task = SubTask(info)
                task.size = size
                task.displayPath = resolveDisplayPath(info.absolutePath, true)
                deleteList.add(task)
            }
        }

        val folders: MutableList<FileItem> = ArrayList()
        // Depth-first walk: each directory is remembered and its children are pushed, while each
        // plain file becomes a subtask with its size.
        while (!tmpList.isEmpty()) {
            val item = tmpList.pop()
            if (item.isDirectory) {
                folders.add(item)
                val files = item.listFiles()
                files?.forEach { tmpList.push(it) }
            } else {
                count++
                val size = item.length()
                length += size

                val task = SubTask(item)
                task.size = size
                task.displayPath = resolveDisplayPath(item.absolutePath, true)
                deleteList.add(task)
            }
        }

        // Folder subtasks are appended after every file subtask and carry no size, so they add
        // nothing to the byte total.
        for (folder in folders) {
            val task: SubTask = SubTask(folder)
            task.displayPath = resolveDisplayPath(FileUtils.getDirNameWithoutSlash(folder.absolutePath), false)
            deleteList.add(task)
        }

        // The total counts files and folders alike, matching the number of subtasks built.
        count += folders.size

        // These fields drive progress: `completedCount` is the denominator for `index`, and
        // `duration` holds the total bytes.
        this.items = deleteList
        this.completedCount = count
        this.duration = length
    }

    override fun runTask() {
        // Nothing happens if `execute` has not produced the subtask list.
        val tasks = items ?: return

        NewUserFlow.trackNewUserFlow("Operate/delete")
        Analytics.trackEvent("DeleteRate", "DeleteStart")

        var permissionError = 0

        for (task in tasks) {
            val item = task.file
            // Cancellation is checked before each item, so an item already in progress always
            // finishes.
            if (isCanceled) {
                TaskDispatcher.postReady(this)
                return
            }

            val isLocal = item is LocalFile
            // Deletion route: the recycle bin when recycling, the utility delete for local items,
            // otherwise the item's own `delete`.
            var deleted = if (recycle) {
                RecycleBin.getInstance().moveFilesToRecycle(listOf(item.toJavaFile()))
            } else if (isLocal) {
                com.blankj.utilcode.util.FileUtils.delete((item as LocalFile).toJavaFile())
            } else {
                item.delete()
            }

            // A local delete that failed gets a second attempt through `FileOps`; a
            // SecurityException there marks the run as a permission failure.
            if (!deleted && isLocal && !recycle) {
                try {
                    val file = (item as LocalFile).toJavaFile()
                    deleted = FileOps.deleteFile(file)
                } catch (e: Exception) {
                    e.printStackTrace()
                    if (e is SecurityException) {
                        permissionError = 1
                    }
                    addPath(item)
                }
            }

            // update and report the task status.
            index += 1
            totalSize += task.size
            TaskDispatcher.postStarted(this)
            TaskDispatcher.postFinished(this)

            // Failures go to `paths` for error handling; successes are kept for reporting and
            // trigger a media rescan.
            if (!deleted) {
                addPath(item)
            } else {
                deletedItems.add(item)

                onSingleFinish(task)
            }
        }

        // finally handle error.
        if (!this.paths.isNullOrEmpty()) {
            this.state = FileTask.TaskState.ERROR
            this.error = if (permissionError != 0) TaskListener.TaskError.EXT_PERMISSION
            else TaskListener.TaskError.UNKNOWN

            // The failure analytics event is sent only for non-permission errors.
            if (permissionError == 0) {
                Analytics.trackEvent("DeleteRate", "DeleteFailed")
            }

            TaskDispatcher.postError(this.error, this)
        }

        // The ready signal is posted after the normal end of the loop, including when errors
        // occurred.
        TaskDispatcher.postReady(this)
    }
}
