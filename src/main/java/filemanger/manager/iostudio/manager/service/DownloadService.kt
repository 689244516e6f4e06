/*
 * Runs as a started and bound Android service that copies LAN files, archive entries and cloud
 * files into a cache directory, then opens, shares or hands off the result according to the
 * requested operation. onStartCommand picks a source from the intent and registers a
 * TransferSummary in taskMap under a new id. It then starts one GlobalScope coroutine that checks
 * free space and the existing cache files, downloads the items one by one and ends in doFinish.
 * taskMap is the shared state: progress callbacks look their task up there on every update,
 * cancelTask removes an entry to abort that task, and stopIfIdle stops the service whenever the
 * map is empty. Progress reaches bound clients through ProgressListener and through a per-task
 * notification whose id is the task id, while the foreground notification uses id 2000.
 */
package filemanger.manager.iostudio.manager.service

import android.accounts.Account
import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import app.util.AppSettings
import app.util.FileOpener
import app.util.FileUtil
import app.util.IntentLauncher
import app.util.IoUtils
import app.util.RatingHelper
import app.util.StorageUtils

import app.archive.ArchiveEntry
import app.cloud.CloudStorage
import app.dialog.ZipHelper
import app.model.FileItem
import app.model.LocalFile

import analytics2.Analytics
import analytics2.NewUserFlow

import filesystem.FileSystem

import lan.LanConnection
import lan.LanRegistry

import base.FileActivity

import files.fileexplorer.filemanager.R

import filemanger.manager.iostudio.manager.ChoosePathActivity
import filemanger.manager.iostudio.manager.MyApplication
import filemanger.manager.iostudio.manager.func.doc.DocViewActivity
import filemanger.manager.iostudio.manager.service.dialog.DownloadDialog

import format2.ToastUtils2

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class DownloadService : Service() {
    /**
     * onStartCommand selects a constant by matching the intent's "code" extra against each
     * ordinal, so declaration order is part of the intent protocol: code 1 means FILE_OPEN and
     * code 4 means SHARE. Reordering the constants changes what callers' codes mean.
     */
    enum class OperationType {
        DEFAULT, FILE_OPEN, OPEN_WITH, OPEN_AS, SHARE
    }

    /**
     * Callbacks are keyed by task id (mode). notifyProgress posts onProgressChanged to the main
     * thread, but onSubTaskChanged and onTaskFinished are called directly from the IO coroutine
     * that runs the task.
     */
    interface ProgressListener {
        fun onProgressChanged(mode: Int, subTaskIndex: Int)
        fun onTaskFinished(mode: Int)
        fun onSubTaskChanged(mode: Int, subTaskIndex: Int)
    }

    private val binder = LocalBinder()
    /**
     * Bound clients register here through addListener, and the list is iterated from both the IO
     * coroutines and the main thread.
     */
    private val listeners: ArrayList<ProgressListener> by lazy { ArrayList() }
    /**
     * Holds live tasks by id. An entry's presence is what keeps a task running: progress callbacks
     * and doFinish treat a missing entry as a cancellation, and stopIfIdle stops the service when
     * the map is empty.
     */
    private val taskMap: HashMap<Int, TransferSummary> by lazy { HashMap() }
    /**
     * Starts at 2001 because task ids double as notification ids in showProgressNotification and
     * cancelTask, and id 2000 is taken by the foreground notification.
     */
    private var nextTaskId = 2001 // 自增模式ID

    /**
     * Returned from onBind so in-process clients can reach the service and call addListener,
     * getTask or cancelTask directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): DownloadService = this@DownloadService
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Android N 及以上启动前台服务
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Runs on every start command, including cancel requests, before the action is read.
            startForeground(2000, buildForegroundNotification())
        }
        intent?.let {
            when (it.action) {
                "com.filemamager.action_download_start" -> {
                    // 开始下载
                    val files =
                        it.getParcelableArrayListExtra<TransferSummary.TransferItem>("fileList")
                    if (files != null) {
                        val mode = it.getIntExtra("code", 0)
                        var type: OperationType? = null
                        // Maps the code to a constant by ordinal. For example, code 2 gives
                        // OPEN_WITH, while code 7 or a negative code matches nothing and falls
                        // back to DEFAULT, which downloads without opening anything.
                        for (enu in OperationType.values()) {
                            if (enu.ordinal == mode) {
                                type = enu
                                break
                            }
                        }
                        if (type == null) {
                            type = OperationType.DEFAULT
                        }
                        val account = it.getParcelableExtra<Account?>("account")
                        // The account is kept for openFile, which uses it to build the cloud
                        // netPath. A later request replaces it; one without an account clears it.
                        this.account = account
                        if (account != null) {
                            // When the factory yields no CloudStorage for the account, no task is
                            // registered, and the stopIfIdle call below may stop the service.
                            val cloudStorage = CloudStorage.factory.create(account)
                            if (cloudStorage != null) {
                                var summary = TransferSummary(nextTaskId++, files)
                                taskMap[summary.mode] = summary
                                downloadCloudFile(summary, cloudStorage, type)
                            }
                        } else if (files.isNotEmpty()) {
                            if (files.get(0).name.contains("archive://")) {
                                // 解压 操作全部到缓存路径
                                var summary = TransferSummary(nextTaskId++, files)
                                taskMap[summary.mode] = summary
                                downloadCompressedFile(summary, type)
                            } else {
                                var summary = TransferSummary(nextTaskId++, files)
                                taskMap[summary.mode] = summary
                                downloadLanFile(summary, type)
                            }
                        }
                        // The new summary is already in taskMap at this point, so this stops the
                        // service only when nothing was registered, such as for an empty list or
                        // an unusable account.
                        stopIfIdle()
                    }
                }

                "com.filemamager.action_download_cancel" -> {
                    // 取消任务
                    val id = it.getIntExtra("taskId", 0)
                    // A missing extra gives id 0, which matches no task because ids start at 2001,
                    // so the map is left unchanged.
                    cancelTask(id)
                    stopIfIdle()
                }

                else -> stopIfIdle()
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * 下载局域网的文件
     */
    private fun downloadLanFile(summary: TransferSummary, type: OperationType) {
        // Runs the whole task on an IO thread: the space check, cache check, sequential
        // sub-downloads and doFinish happen in that order within one coroutine.
        GlobalScope.launch(Dispatchers.IO) {
            var downloadPath: File? = null
            // Above Android Q the cache comes from FileUtil.getCacheDir(); otherwise it is the
            // app's external cache dir, which can be null. In that case the space check is skipped
            // and each sub-download returns null.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                downloadPath = File(FileUtil.getCacheDir())
            } else {
                downloadPath = MyApplication.getInstance().externalCacheDir
            }
            downloadPath?.let {
                val availFileSize =
                    StorageUtils.getAvailableSpace(it.getAbsolutePath()) // 查看剩余存储空间
                // Compares the task's summed size with free space. For example, 5 GB requested
                // with 3 GB free marks the summary finished and shows the dialog without
                // downloading; the summary stays in taskMap.
                if (summary.totalBytes > availFileSize) {
                    summary.setFinished(true) // 可用空间不足
                    withContext(Dispatchers.Main) {
                        openDownloadDialog(summary.mode)
                    }
                    return@launch
                }
                // label holds this task's cache directory path.
                summary.label = it.getAbsolutePath()
            }
            // When every item already sits complete in the cache, no dialog is shown and no delay
            // is taken; each sub-download below then returns the cached file immediately.
            val flag = checkAllFile(downloadPath, summary)
            if (!flag) {
                delay(500) // 缓存文件不完整，等待500ms
            }

            // 循环下载 单个子文件
            val files = ArrayList<File>()
            var exception = false
            // skippedBytes is set to the start time in ms here. The progress callbacks divide by
            // the time elapsed since it to get a bytes-per-second rate, which they store in
            // failedBytes.
            summary.skippedBytes = System.currentTimeMillis()
            // Items download one after another. A failed item sets exception but the loop
            // continues, so later items are still fetched and the task ends as failed.
            for ((index, item) in summary.items.withIndex()) {
                var rstFile = downloadLanSubFile(downloadPath, item, index)
                if (rstFile == null) {
                    exception = true
                } else {
                    files.add(rstFile)
                }
                listeners.forEach {
                    it.onSubTaskChanged(summary.mode, index)
                }
            }
            // doFinish receives only the files that were returned successfully.
            doFinish(summary, files, type, !exception)
        }
    }

    /**
     * Downloads one LAN item into cacheDir/item.path and returns that file, or null on failure.
     */
    private fun downloadLanSubFile(
        cacheDir: File?,
        item: TransferSummary.TransferItem?,
        subTaskIndex: Int
    ): File? {
        if (cacheDir == null || item == null) {
            return null
        }
        // Rejects paths that resolve outside the cache directory; for example, a path of "../x"
        // yields null and the item counts as failed.
        var cacheFile = resolveCacheFile(cacheDir, item.path) ?: return null
        // An existing file is returned as is, without checking its length. isFileListComplete is
        // what deletes short files, and it stops at the first missing or short one.
        if (cacheFile.exists()) {
            return  cacheFile
        }
        var fileOutputStream: FileOutputStream? = null
        try {
            if (cacheFile.parentFile != null && !cacheFile.parentFile.exists()) {
                cacheFile.parentFile.mkdirs()
            }
            cacheFile.createNewFile()
            fileOutputStream = FileOutputStream(cacheFile) // 写入缓存文件
            // parsePath splits item.name into a pair: the first part locates the registered
            // endpoint and the second is the path on that endpoint. A null result makes the item
            // fail.
            var parsedPath = LanConnection.parsePath(item.name)
                ?: return null

            var fileProvider =
                LanRegistry.findEndpoint(parsedPath.first)
            // Only a LanConnection endpoint can serve the file. Anything else raises IOException,
            // which the catch turns into a deleted cache file and a null result.
            if (fileProvider is LanConnection) {
                fileProvider.fileSystem.downloadFile(
                    parsedPath.second,
                    fileOutputStream,
                    object : FileSystem.ProgressListener() {
                        override fun onProgress(progress: Long) {
                            val nowTime = System.currentTimeMillis()
                            // lastUpdateTime is one field for the whole service, so the 500 ms
                            // throttle is shared by every task and sub-file running at once.
                            // Callbacks inside the window are dropped entirely, including the
                            // cancellation check below; the file's last one always comes through.
                            if (nowTime - lastUpdateTime <= 500 && progress < item.size) {
                                return
                            }
                            lastUpdateTime = nowTime
                            // The callback reports a running total for this file, so the summary
                            // advances by the difference; for example, totals of 300 then 800
                            // bytes add 300 and then 500.
                            val step = progress - item.transferred
                            item.setTransferred(progress)
                            val summary = taskMap.get(item.mode)
                            summary?.let {
                                it.transferredBytes += step
                                // Computes the rate in bytes per second over the whole task; for
                                // example, 2,000,000 bytes 4,000 ms after the start gives 500,000.
                                it.failedBytes =
                                    (it.transferredBytes.toDouble() * 1000 / (lastUpdateTime - it.skippedBytes)).toLong()
                                // The fraction is over the task's total rather than this file's,
                                // so the bar advances across all items; for example, 500 of 2,000
                                // bytes gives 0.25.
                                notifyProgress(
                                    item.mode,
                                    subTaskIndex,
                                    it.transferredBytes.toDouble() / it.totalBytes
                                )
                            } ?: run {
                                // A missing summary means cancelTask removed the task. The stream
                                // is closed and the partial file deleted, so a later run does not
                                // find it and return it as already downloaded.
                                IoUtils.closeQuietly(fileOutputStream)
                                cacheFile.delete() // 任务被取消了
                                stopIfIdle()
                            }
                        }
                    },

                    )
            } else throw IOException("No server registered for " + parsedPath.first)
            // Reached when downloadFile returns without throwing.
            return  cacheFile
        } catch (exc: IOException) {
            exc.printStackTrace()
            // Removes the partial file so a later attempt does not find it and return it
            // unchecked.
            cacheFile.delete()
            return  null
        } finally {
            // Closes the stream on every path, including after a cancel has already closed it.
            IoUtils.closeQuietly(fileOutputStream)
        }
    }

    /**
     *  下载压缩包内的文件
     */
    private fun downloadCompressedFile(summary: TransferSummary, type: OperationType) {
        // Follows the same flow as downloadLanFile, but extracts entries from archives instead of
        // fetching them over LAN.
        GlobalScope.launch(Dispatchers.IO) {
            var downloadPath: File? = null
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                downloadPath = File(FileUtil.getCacheDir())
            } else {
                downloadPath = MyApplication.getInstance().externalCacheDir
            }
            downloadPath?.let {
                val availFileSize =
                    StorageUtils.getAvailableSpace(it.getAbsolutePath()) // 查看剩余存储空间
                if (summary.totalBytes > availFileSize) {
                    summary.setFinished(true) // 可用空间不足
                    withContext(Dispatchers.Main) {
                        openDownloadDialog(summary.mode)
                    }
                    return@launch
                }
                summary.label = it.getAbsolutePath()
            }
            val flag = checkAllFile(downloadPath, summary)
            if (!flag) {
                delay(500) // 缓存文件不完整，等待500ms
            }
            // 循环下载 单个子文件  返回子文件路径
            val files = ArrayList<File>()
            var exception = false
            summary.skippedBytes = System.currentTimeMillis()
            for ((index, item) in summary.items.withIndex()) {
                var rstFile = downloadCompressedSubFile(
                    downloadPath,
                    item,
                    index
                )
                if (rstFile == null) {
                    exception = true
                } else {
                    files.add(rstFile)
                }
                listeners.forEach {
                    it.onSubTaskChanged(summary.mode, index)
                }
            }
            doFinish(summary, files, type, !exception)
        }
    }

    /**
     * 从压缩包中解出文件
     */
    private fun downloadCompressedSubFile(
        cacheDir: File?,
        item: TransferSummary.TransferItem?,
        subIndex: Int
    ): File? {
        // Extracts one archive entry into cacheDir/item.path and returns that file, or null on
        // failure.
        if (cacheDir == null || item == null) {
            return null
        }
        var cacheFile = resolveCacheFile(cacheDir, item.getPath()) ?: return null
        if (cacheFile.exists()) {
            return cacheFile
        }
        var fileOutputStream: FileOutputStream? = null
        try {
            if (cacheFile.parentFile != null && !cacheFile.parentFile.exists()) {
                cacheFile.parentFile.mkdirs()
            }
            cacheFile.createNewFile()
            fileOutputStream = FileOutputStream(cacheFile) // 写入缓存文件
            var archiveEntry = ArchiveEntry.factory.parseArchivePath(item.name)
            if (archiveEntry == null) {
                return null
            }
            var entryPath = archiveEntry.entryName
            if (entryPath == null) {
                return null
            }
            val inputStream = archiveEntry.openStream(entryPath)
            // With no stream, the newly created empty cache file is returned as the item's result.
            if (inputStream == null) {
                return cacheFile
            }
            inputStream.use { input ->
                IoUtils.copyWithProgress(input, fileOutputStream, object : IoUtils.ProgressListener {
                    override fun onProgress(progress: Long) {
                            var nowTime = System.currentTimeMillis()
                            // Unlike the LAN path, there is no exception for the file's final
                            // callback, so any callback within 500 ms of the previously accepted
                            // one, from this task or another, is dropped.
                            if (nowTime - lastUpdateTime <= 500) {
                                return  // 小于500毫秒，不更新界面
                            }
                            lastUpdateTime = nowTime
                            item.setTransferred(progress)
                            var summary = taskMap.get(item.mode)
                            summary?.let {
                                // The summary's byte count is set to this file's progress rather
                                // than added to, so with several items it reflects only the
                                // current file.
                                it.transferredBytes = progress
                                // 计算下载速率(B/s)
                                it.failedBytes =  (it.transferredBytes.toDouble() * 1000 / (lastUpdateTime - it.skippedBytes)).toLong()
                                notifyProgress(
                                    item.mode,
                                    subIndex,
                                    it.transferredBytes.toDouble() / it.totalBytes
                                )
                            }?: run {
                                // 已经不存在了，任务取消了
                                IoUtils.closeQuietly(fileOutputStream)
                                cacheFile.delete();
                                stopIfIdle()
                            }
                    }
                }
                )
            }
            return  cacheFile
        } catch (exc: IOException) {
            exc.printStackTrace()
            cacheFile.delete();
            return  null;
        } finally {
            IoUtils.closeQuietly(fileOutputStream);
        }
    }

    /**
     * Follows the same flow as downloadLanFile, but fetches each item through the given
     * CloudStorage.
     */
    private fun downloadCloudFile(summary: TransferSummary, cloudStorage: CloudStorage, type: OperationType) {
        GlobalScope.launch(Dispatchers.IO) {
            var downloadPath: File? = null
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                downloadPath = File(FileUtil.getCacheDir())
            } else {
                downloadPath = MyApplication.getInstance().externalCacheDir
            }
            downloadPath?.let {
                val availFileSize =
                    StorageUtils.getAvailableSpace(it.getAbsolutePath()) // 查看剩余存储空间
                if (summary.totalBytes > availFileSize) {
                    summary.setFinished(true) // 可用空间不足
                    withContext(Dispatchers.Main) {
                        openDownloadDialog(summary.mode)
                    }
                    return@launch
                }
                summary.label = it.getAbsolutePath()
            }
            val flag = checkAllFile(downloadPath, summary)
            if (!flag) {
                delay(500) // 缓存文件不完整，等待500ms
            }

            // 循环下载 单个子文件
            val files = ArrayList<File>()
            var exception = false
            summary.skippedBytes = System.currentTimeMillis()
            for ((index, item) in summary.items.withIndex()) {
                var rstFile = downloadCloudSubFile(
                    downloadPath,
                    item,
                    index,
                    cloudStorage
                )
                if (rstFile == null) {
                    exception = true
                } else {
                    files.add(rstFile)
                }
                listeners.forEach {
                    it.onSubTaskChanged(summary.mode, index)
                }
            }
            doFinish(summary, files, type, !exception)
        }
    }

    /**
     * 下载网络文件
     */
    private fun downloadCloudSubFile(
        cacheDir: File?,
        item: TransferSummary.TransferItem?,
        subIndex: Int,
        cloudStorage: CloudStorage
    ): File? {
        // Downloads the cloud item named item.name into cacheDir/item.path and returns that file,
        // or null on failure.
        if (cacheDir == null || item == null) {
            return null
        }
        var cacheFile = resolveCacheFile(cacheDir, item.getPath()) ?: return null
        if (cacheFile.exists()) {
            return cacheFile
        }
        var fileOutputStream: FileOutputStream? = null
        try {
            if (cacheFile.getParentFile() != null && !cacheFile.getParentFile().exists()) {
                cacheFile.getParentFile().mkdirs()
            }
            cacheFile.createNewFile()
            fileOutputStream = FileOutputStream(cacheFile) // 写入缓存文件

            // callback 接口下载网络文件 监听进度
            cloudStorage.downloadFile(
                item.name,
                fileOutputStream, object: CloudStorage.ProgressListener() {
                    // Cloud callbacks are not throttled: every byte or percent report updates the
                    // summary and posts a notification update.
                    override fun onBytes(totalTransferred: Long) {
                        if (taskMap.containsKey(item.mode)) {
                            var summary = taskMap.get(item.mode)
                            summary?.let {
                                reportBytes(totalTransferred, it)
                            }
                        } else {
                            // 已经不存在了，任务取消了
                            IoUtils.closeQuietly(fileOutputStream)
                            cacheFile.delete();
                            stopIfIdle()
                        }
                    }

                    override fun onPercent(percent: Double) {
                        if (taskMap.containsKey(item.mode)) {
                            var summary = taskMap.get(item.mode)
                            summary?.let {
                                // Converts a fraction into bytes of this file; for example, 0.25
                                // on a 1,000-byte item gives 250, which reportBytes treats like a
                                // byte total.
                                var totalTransferred = (item.size * percent).toLong()
                                reportBytes(totalTransferred, it)
                            }
                        } else {
                            // 已经不存在了，任务取消了
                            IoUtils.closeQuietly(fileOutputStream)
                            cacheFile.delete();
                            stopIfIdle()
                        }
                    }

                    // Both callbacks share this step: it adds only the growth since the last
                    // report to the task, then recomputes the rate and the task-wide fraction.
                    private fun reportBytes(totalTransferred: Long, summary: TransferSummary) {
                        var transferred = totalTransferred - item.transferred // 新增
                        item.transferred = totalTransferred
                        summary.transferredBytes += transferred
                        summary.failedBytes =
                            (summary.transferredBytes * 1000.0f / (System.currentTimeMillis() - summary.skippedBytes)).toLong()
                        notifyProgress(
                            item.mode, subIndex,
                            (summary.transferredBytes * 1.0f / summary.totalBytes).toDouble()
                        );
                    }
                }
            )
            return cacheFile
        } catch (exc: IOException) {
            exc.printStackTrace()
            // The error is passed to the CloudStorage before its message is inspected.
            cloudStorage.onError(exc)
            // A "416 Requested range not satisfiable" message makes the cache file count as a
            // successful download instead of being deleted.
            if (exc.message?.contains("416 Requested range not satisfiable") == true) {
                return  cacheFile
            } else {
                cacheFile.delete();
                return  null;
            }
        } finally {
            IoUtils.closeQuietly(fileOutputStream);
        }
    }
/**
 * Holds the time in ms of the last progress callback that was let through; starting at 0 means the
 * first callback always passes.
 */
private var lastUpdateTime:Long = 0

    /**
     *  任务下载结束后的处理
     */
    private suspend fun doFinish(
        summary: TransferSummary,
        files: ArrayList<File>,
        type: OperationType,
        isSuccess: Boolean
    ) = coroutineScope {
        // A task missing from the map was cancelled, so no listener call, toast or open step runs.
        if (!taskMap.containsKey(summary.mode)) {
            stopIfIdle()
            return@coroutineScope
        }
        listeners.forEach {
            it.onTaskFinished(summary.mode)
        }
        // Waits 800 ms after onTaskFinished before the toast or open step.
        delay(800)
        // Any failed item shows the failure toast even if other items succeeded, and then nothing
        // is opened.
        if (files.isEmpty() || !isSuccess) {
            GlobalScope.launch(Dispatchers.Main) {
                ToastUtils2.show(R.string.u9)
            }
        } else {
            // launchOpenTask returns at once, and the task is removed below without waiting for
            // it.
            launchOpenTask(files, type, summary)
        }
        // Removing the task after the open step is launched lets stopIfIdle stop the service once
        // no other task remains.
        taskMap.remove(summary.mode)
        stopIfIdle()
    }

    private var account: Account? = null

    /**
     * 根据操作类型处理下载好的文件
     */
    private fun launchOpenTask(files: ArrayList<File>, type: OperationType, summary: TransferSummary): Job {
        // Runs on the main thread because it starts activities and dialogs. FILE_OPEN, OPEN_AS and
        // OPEN_WITH open only the first file; SHARE passes the whole list.
        return GlobalScope.launch(Dispatchers.Main) {
            if (files.isEmpty()) {
                return@launch
            }
            var localFile = LocalFile(files.get(0))
            // With no current activity, nothing is opened, whatever the type.
            var activity = MyApplication.getCurrentActivity()
            if (activity != null) {
                when (type) {
                    OperationType.FILE_OPEN -> openFile(activity, localFile, summary)
                    OperationType.OPEN_AS -> FileOpener.showOpenAsDialog(
                        activity,
                        localFile,
                        "CloudFileManage"
                    )

                    OperationType.OPEN_WITH -> {
                        val extension = FileUtil.getFileExtension(localFile.absolutePath)
                        FileOpener.openFileWithChooser(
                            localFile,
                            FileUtil.getMimeType(localFile.absolutePath),
                            activity,
                            "jar".equals(extension, ignoreCase = true),
                            "CloudFileManage"
                        )
                    }

                    OperationType.SHARE -> IntentLauncher.shareFiles(files, activity)
                    OperationType.DEFAULT -> return@launch
                }
            }
        }
    }

    /**
     * Chooses how to open a downloaded local file, checking in this order: APK install, several
     * archive routes, the built-in text viewer, then the generic opener.
     */
    private fun openFile(
        activity: Activity,
        item: LocalFile,
        summary: TransferSummary
    ) {
        NewUserFlow.trackNewUserFlow("Operate/Open")
        // Lazily checks whether the activity is a FileActivity; only the APK and archive branches
        // read it.
        val activityRef = lazy { asFileActivity(activity) }
        // APKs go to the installer only when the activity is a FileActivity; otherwise nothing
        // opens, though the rating attempt is still counted at the end.
        if (FileUtil.isApk(item.absolutePath)) {
            (activityRef.value as? FileActivity)?.apkInstaller()?.installApk(item.absolutePath)
        } else if (FileUtil.isArchive(item.absolutePath) && !item.absolutePath
                .contains(FileUtil.getRecycleBinDir().getAbsolutePath())
        ) {
            // When this returns true, the method returns at once without counting a rating
            // attempt. Archives under the recycle bin directory never reach this branch and fall
            // through to the text and generic checks.
            if (ZipHelper.showOpenMethodDialogIfNeeded(activityRef.value as Context?)) {
                return
            }
            // Compressed files use the in-app zip picker when zip is enabled and the zip viewer is
            // not chosen. The attempt is counted even when no ZipHelper is available.
            if (FileUtil.isCompressedFile(item.absolutePath) && !AppSettings.isOpenWithZipViewer() && AppSettings.isUseZip()) {
                val zipHelper = (activityRef.value as? FileActivity)?.zipHelper()
                if (zipHelper != null) {
                    NewUserFlow.trackNewUserFlow("Operate/Open/success")
                    openZipInPicker(
                        zipHelper,
                        activity, item
                    )
                }
                RatingHelper.increaseRateAttempts()
                return
            }
            // With the zip viewer chosen and enabled, the archive opens in the file explorer
            // screen at its archive path.
            if (FileUtil.isCompressedFile(item.absolutePath) && AppSettings.isOpenWithZipViewer()
                && AppSettings.isUseZipViewer()
            ) {
                val intent = Intent("files.fileexplorer.filemanager.action.file_explore")
                // NEW_TASK is needed because the activity is started from the service context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtra("path", ArchiveEntry.factory.buildArchivePath(item, null, null))
                startActivity(intent)
                RatingHelper.increaseRateAttempts()
                return
            }
            // Other archives go to the generic opener; the last flag is true only for archives
            // that are not compressed files.
            FileOpener.openFile(
                item,
                FileUtil.getMimeType(item.absolutePath),
                activity,
                !FileUtil.isCompressedFile(item.absolutePath)
            )
            RatingHelper.increaseRateAttempts()
            return
        } else if (FileUtil.isTextFile(item.absolutePath) && AppSettings.isUseEditor()) {
            val intent = Intent(this, DocViewActivity::class.java)
            intent.putExtra("file", item)
            if (!summary.items.isNullOrEmpty()) {
                var text: String? = null
                account?.let {
                    var mode = summary.items[0]
                    text =
                        "cloud://" + it.name + "*" + it.type + "*" + mode.name + ":" + mode.path
                } ?: run {
                    var name = summary.items[0].name
                    if (!name.contains("archive://")) {
                        text = summary.items[0].name
                    }
                }
                intent.putExtra("netPath", text)
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } else {
            FileOpener.openFile(item, null, activity)
        }
        RatingHelper.increaseRateAttempts()
    }

    /**
     * Returns Any? so callers cast the result; it is null when the activity is not a FileActivity.
     */
    private fun asFileActivity(activity: Activity): Any? =
        if (activity is FileActivity) activity else null

    /**
     * Points the ZipHelper at the archive, logs the archive's extension, and opens
     * ChoosePathActivity with code 4, isCacheZip set and a one-element list holding the archive
     * path. The activity, not the service, starts it.
     */
    fun openZipInPicker(
        zipHelper: ZipHelper,
        activity: Activity,
        file: FileItem
    ) {
        zipHelper.zipPath = file.absolutePath
        Analytics.trackEvent("OpenFileFormat", com.blankj.utilcode.util.FileUtils.getFileExtension(file.absolutePath))
        val toList = ArrayList(mutableListOf(file.absolutePath))
        activity.startActivity(
            IntentLauncher.createInAppIntent(
                this@DownloadService,
                ChoosePathActivity::class.java
            )
                .putExtra("code", 4)
                .putExtra("isCacheZip", true)
                .putStringArrayListExtra("list", toList)
        )
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    /**
     * Listeners are held until removeListener is called; a listener added twice is called twice.
     */
    fun addListener(listener: ProgressListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: ProgressListener) {
        listeners.remove(listener)
    }

    /**
     * Returns null for ids removed by doFinish or cancelTask, or never issued.
     */
    fun getTask(taskId: Int): TransferSummary? = taskMap.get(taskId)

    /** 创建前台通知 */
    private fun buildForegroundNotification() =
        NotificationCompat.Builder(this, "Download")
            .setContentTitle(getString(files.fileexplorer.filemanager.R.string.ft))
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(getString(files.fileexplorer.filemanager.R.string.ft))
            )
            .setSmallIcon(R.drawable.lw)
            .setAutoCancel(false)
            .setGroup("com.filemamager.notify_download_group")
            .setGroupSummary(true)
            .build()

    override fun onCreate() {
        super.onCreate()
        MyApplication.registerService(this)
    }

    /**
     * 取消某个任务
     */
    fun cancelTask(taskId: Int) {
        // Removes the task's progress notification, then the task itself. In-flight callbacks
        // notice the missing entry on their next update and delete the partial file.
        val notificationManager: NotificationManager =
            this.applicationContext?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(taskId)
        taskMap.remove(taskId)
        stopIfIdle()
    }

    /**
     * 没有任务时停止服务
     */
    private fun stopIfIdle() {
        // Called after every registration, cancel and finish; an empty map stops the service.
        if (taskMap.size == 0) {
            stopSelf()
        }
    }

    private fun notifyProgress(taskId: Int, subIndex: Int, progress: Double) {
        // Posts to the main thread so the notification update and onProgressChanged run off the IO
        // coroutine. For example, progress 0.4567 shows a bar at 45 and the text "45.7%".
        GlobalScope.launch(Dispatchers.Main) {
            showProgressNotification(taskId, progress)
            listeners.forEach {
                it.onProgressChanged(taskId, subIndex)
            }
        }
    }

    private fun showProgressNotification(taskId: Int, progress: Double) {
        val notificationManager =
            applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The request code is the task id, so each task keeps its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes its taskId extra, and API 23+ adds FLAG_IMMUTABLE.
        val pendingIntent = PendingIntent.getActivity(
            this, taskId, Intent(this, DownloadDialog::class.java)
                .putExtra("taskId", taskId)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
        )
        // 该对象用于构建通知实例，构建出的通知可供notify调用
        val builder: NotificationCompat.Builder = NotificationCompat.Builder(this, "Download")
            .setContentIntent(pendingIntent)
            .setProgress(
                100,
                (progress * 100).toInt(),
                false
            )
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setSmallIcon(R.drawable.lw)
            .setGroup("com.filemamager.notify_download_group")
            .setContentTitle(getString(files.fileexplorer.filemanager.R.string.ft))
            .setContentText(String.format("%.1f%%", progress * 100))

        // Posting with the task id replaces the task's previous progress notification instead of
        // stacking new ones.
        notificationManager.notify(taskId, builder.build())
    }

    /**
     * Opens DownloadDialog for the task from the service context, hence NEW_TASK.
     */
    private fun openDownloadDialog(taskId: Int) {
        startActivity(
            Intent(this, DownloadDialog::class.java)
                .putExtra("taskId", taskId)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /**
     * 检查缓存文件是否都已完整，不完整时显示下载对话框
     */
    private suspend fun checkAllFile(downloadPath: File?, summary: TransferSummary): Boolean {
        return coroutineScope {
            // Shows a 0% notification and the dialog only when the cache is incomplete, so a fully
            // cached task finishes without either.
            val resp = isFileListComplete(downloadPath, summary.items)
            if (!resp) {
                // 显示操作进度通知
                withContext(Dispatchers.Main) {
                    showProgressNotification(summary.mode, 0.0)
                    openDownloadDialog(summary.mode)
                }
            }
            return@coroutineScope resp
        }
    }

    /**
     * 没有下载完成的进行删除
     */
    private fun isFileListComplete(downloadPath: File?, files: List<TransferSummary.TransferItem>): Boolean {
        // Stops at the first missing or short file and returns false, leaving the items after it
        // unchecked. A null directory also returns false.
        downloadPath?.let {
            for (item in files) {
                val file = resolveCacheFile(downloadPath, item.path) ?: return false
                if (!file.exists()) {
                    return false
                }
                if (item.size > file.length()) {
                    // Deletes a file shorter than the item's size so the sub-download fetches it
                    // again rather than returning it as complete; a file longer than the size
                    // passes.
                    file.delete()
                    return false
                }
            }
        } ?: run {
            return false
        }
        return true
    }

    /**
     * 解析缓存文件路径，路径不在缓存目录内时返回 null
     */
    private fun resolveCacheFile(cacheDir: File, path: String?): File? {
        return try {
            // Canonical paths resolve ".." and symlinks before the prefix test. For example, with
            // base /c, "a/b" gives /c/a/b, while "../x" gives /x, which fails.
            val base = cacheDir.canonicalFile
            val target = File(cacheDir, path).canonicalFile
            // Appending the separator stops a sibling such as /c2/f from matching base /c; it also
            // means the base directory itself never matches.
            val prefix = if (base.path.endsWith(File.separator)) base.path else base.path + File.separator
            if (target.path.startsWith(prefix)) target else null
        } catch (exc: IOException) {
            null
        }
    }

    companion object
}
