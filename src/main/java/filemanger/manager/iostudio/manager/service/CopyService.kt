/*
 * Runs copy and move jobs as a service: onStartCommand reads sources, destination and mode from
 * the intent, assigns the next TaskIdCounter id and starts StartMyActionCoroutine on an IO
 * coroutine. Unless a direct rename finishes the job, control comes back through startMyActionPost
 * to startMyActionMain. That method builds a FileCopyTask, registers it in the binder's sessions,
 * walks the sources for an entry count and byte total, checks free space and queues one sub-task
 * per entry. The TransferDispatcher listener from onCreate turns progress into notifications and
 * passes finished tasks to onCopyEnd. Its DoFinish coroutines clean up, post refresh events and
 * call removeTask, which stops the service once no session remains.
 */
package filemanger.manager.iostudio.manager.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.provider.DocumentsContract
import android.text.TextUtils
import android.util.Log
import android.view.View
import androidx.core.app.NotificationCompat
import androidx.core.util.Pair
import app.fileexplore.SessionBinder
import task.TaskQueue
import app.cloud.CloudStorage
import app.util.FileUtils
import com.google.android.material.snackbar.Snackbar
import safefolder.db.SafeFolderDao
import event.RefreshEvent
import filemanger.manager.iostudio.manager.MyApplication
import app.model.CloudFile
import app.model.FileItem
import app.model.NetworkFile
import app.model.LocalFile
import app.model.UriDocumentFile
import filemanger.manager.iostudio.manager.func.safe.folder.SafeFolderActivity
import filemanger.manager.iostudio.manager.service.dialog.CopyDialog
import files.fileexplorer.filemanager.R
import java.io.File
import java.io.IOException
import java.util.LinkedList
import java.util.Queue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import lan.LanConnection
import lan.LanRegistry
import org.greenrobot.eventbus.EventBus
import app.filecache.CacheCleaner
import storage.UriStorage
import app.storage.ParsedPathNode
import app.storage.PathNode
import app.storage.TreeNode
import app.util.FileUtil
import app.util.MediaScanUtils
import app.util.NetworkUtils
import app.util.FileUtils as PathUtils
import app.util.PermissionUtils
import app.util.FileOps
import app.util.StorageUtils

class CopyService : Service() {
    /**
     * Holds the sessions map, keyed by task id string, that markCanceled and removeTask use. It is
     * returned from onBind and set to null in onDestroy; after that, removeTask no longer reaches
     * stopSelf.
     */
    private var binder: SessionBinder? = null
    /**
     * The task most recently built by startMyActionMain. The collect functions read it on every
     * loop pass to stop on cancellation, so it must be set before they run.
     */
    private var task: FileCopyTask? = null
    /**
     * Id of the latest start request, written in onStartCommand before any work is launched. It is
     * read later by showDialog, StartMyActionMoveCoroutine and startMyActionMain; a second start
     * overwrites it, so those readers see the newest id.
     */
    internal var taskId: Int = 0
        private set

    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        binder = SessionBinder()
        MyApplication.createNotificationChannels(this)
        // One listener serves every task: a removal callback refreshes that task's progress
        // notification, and a ready callback ends the task.
        TransferDispatcher.addListener(object : TransferListenerAdapter() {
            override fun onTaskRemoved(record: FileCopyTask) {
                super.onTaskRemoved(record)

                // Bytes are converted to KiB before the percentage is computed: 1,572,864 of
                // 4,194,304 bytes gives 1536 of 4096, shown as 37.5%. A total under 1024 bytes
                // becomes 0, which updateProgressNotification ignores.
                updateProgressNotification(
                    record.taskId!!.toInt(),
                    record.getMode(),
                    (record.getBytesCopied() * 1.0f / 1024).toLong(),
                    (record.getSize() * 1.0f / 1024).toLong()
                )
            }

            override fun onTaskReady(record: FileCopyTask) {
                super.onTaskReady(record)
                onCopyEnd(record)
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        binder = null
        TransferDispatcher.clearListeners()
        TransferDispatcher.reset()
        stopForegroundCompat()
    }

    private fun stopForegroundCompat() {
        stopForeground(true)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The foreground notification is posted only on API 24 and later. On API 33 and later with
        // notification permission denied, the method returns here and the intent is not processed
        // at all, so no copy starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val notificationDenied = PermissionUtils.isNotificationDenied(this)
                if (notificationDenied) {
                    return super.onStartCommand(intent, flags, startId)
                }
            }
            // Uses id 1000, while task notifications use TaskIdCounter ids, which start at 1001
            // and are only incremented here, so a task notification does not replace this one.
            startForeground(1000, buildForegroundNotification())
        }

        if (intent == null) return super.onStartCommand(intent, flags, startId)
        val action = intent.action
        if (ACTION_START == action) {
            // Takes the next id and advances the counter; the counter is a process-wide object, so
            // ids keep growing across service instances.
            val beginId = TaskIdCounter.nextId
            TaskIdCounter.nextId = beginId + 1
            taskId = beginId
            // A missing or empty list extra falls back to a copy of the TaskQueue paths; if both
            // are absent, null is passed on.
            var paths = intent.getStringArrayListExtra(EXTRA_LIST)
            if (paths == null || paths.size == 0) {
                if (TaskQueue.getPaths() != null) {
                    paths = ArrayList(TaskQueue.getPaths())
                }
            }
            val mode = intent.getIntExtra(EXTRA_CODE, 0)
            val targetPath = intent.getStringExtra(EXTRA_DESTINATION)
            // A missing destination becomes an empty string, which skips the free-space check and
            // makes resolveItems look up each source's safe-folder origin.
            startMyAction(paths, mode, targetPath ?: "")
            return super.onStartCommand(intent, flags, startId)
        } else if (ACTION_CANCEL == action) {
            // Cancelling only marks the session; running work notices it through isCanceled.
            val cancelTaskId = intent.getStringExtra(KEY_TASK_ID)
            if (cancelTaskId != null) markCanceled(cancelTaskId)
            return super.onStartCommand(intent, flags, startId)
        }
        return super.onStartCommand(intent, flags, startId)
    }

    private fun buildForegroundNotification(): Notification {
        return NotificationCompat.Builder(this, "Copy").setContentTitle(getString(R.string.os))
            .setStyle(NotificationCompat.BigTextStyle().bigText(getString(R.string.os))).setSmallIcon(R.drawable.lw)
            .setAutoCancel(false)
            .setGroup("com.filemamager.notify_copy_group")
            .setGroupSummary(true)
            .build()
    }

    private fun startMyAction(urlList: java.util.ArrayList<String>?, mode: Int, target: String) {
        // Moves the work off the main thread; GlobalScope ties the job to the process, not to this
        // service's lifecycle.
        GlobalScope.launch(Dispatchers.IO) {
            StartMyActionCoroutine(mode, target, urlList, this@CopyService).run(this)
        }
    }

    internal fun startMyActionPost(urlList: java.util.ArrayList<String>?, mode: Int, target: String) {
        // Called back from StartMyActionMoveCoroutine on the main thread; building and walking the
        // task is pushed to the app's background runner.
        MyApplication.getApp().runOnBackground { startMyActionMain(target, mode, urlList) }
    }

    private fun startMyActionMain(target: String, mode: Int, urlList: java.util.ArrayList<String>?) {
        // The new task is stored in the field before collectItems is called, because the collect
        // loops read task!! to check for cancellation.
        task = FileCopyTask()
        task!!.taskId = taskId.toString()
        task!!.setDestination(target)
        task!!.setMode(mode)

        task!!.setConflictMode(FileCopyTask.ConflictMode.NORMAL)

        // Registering the session lets markCanceled find the task by id and keeps removeTask from
        // stopping the service while this task runs.
        binder?.getSessions()?.put(task!!.taskId, task!!)

        // collectItems writes the entry count into result[0] and the byte total into result[1].
        val result = LongArray(2)
        // Only mode 2 records a tree of source paths as the task's dependency graph; sources
        // containing "*" (cloud paths) use ParsedPathNode nodes.
        val root: PathNode? = if (mode == 2) {
            if (urlList != null && urlList.isNotEmpty() && urlList[0].contains("*")) ParsedPathNode(
                ""
            )
            else PathNode("")
        } else null
        if (root != null) task?.setDependencyGraph(root)
        val list = collectItems(urlList, result, root)

        task!!.setFileCount(result[0].toInt())
        task!!.setSize(result[1])

        task!!.setPendingPaths(urlList)
        task!!.setCurrentName(displayPath(target))
        // A cancel that arrived during the walk ends the task here, before anything is posted or
        // queued.
        if (task!!.isCanceled()) {
            removeTask(task!!.taskId)
            return
        }
        // A pending TaskQueue marks this job as copy-here and is cleared, so the next start does
        // not see it.
        if (TaskQueue.isPending()) {
            task?.setCopyHere(true)
            TaskQueue.clear()
        }

        TransferDispatcher.postStarted(task)
        TransferDispatcher.postRemoved(task)

        var space = 0L
        var canCheckSpace = true
        // Empty targets, cloud paths containing "*" and SMB/FTP paths have no local free-space
        // figure.
        val isNetworkOrCloud =
            target.isEmpty() || target.contains("*") || NetworkUtils.isSmbOrFtpPath(
                target
            )
        // A move whose target and first source are both local also skips the space check.
        val isMoveToSafe =
            mode == 2 && StorageUtils.isLocalPath(target) && !list.isEmpty() && StorageUtils.isLocalPath(
                list[0].second.getAbsolutePath()
            )

        if (isNetworkOrCloud || FileUtil.isRestrictedAndroidDir(target) || isMoveToSafe) {
            // 跳过空间检查
            canCheckSpace = false
        } else {
            // SAF document URIs are measured through UriStorage and other targets through
            // StorageUtils; the value is read at once on the next line.
            val freeSpace by lazy {
                if (target.startsWith("content://") &&
                    StorageUtils.isSafDocument(UriDocumentFile(target))
                ) {
                    UriStorage.queryStats(Uri.parse(target)).available
                } else {
                    StorageUtils.getAvailableSpace(target)
                }
            }
            space = freeSpace
        }

        // Example: 5 GiB of sources against 3 GiB free fails here. The task gets at most one
        // sub-task naming the first source, state ERROR and reason SPACE_INSUFFICIENT, and nothing
        // is copied.
        if (canCheckSpace && task!!.getSize() > space) {
            if (!list.isEmpty()) {
                val subTask = FileCopyTask.SubTask()
                subTask.setSource(list[0].second)

                // The first element of each collected pair is the source URL it was found under,
                // and that URL is in the pending list, so the longest prefix match here is that
                // URL itself.
                for (root1 in task!!.getPendingPaths()!!) {
                    if (list[0].first != null && list[0].first.startsWith(root1)) {
                        if (root1.length > (subTask.getLabel()?.length ?: 0)) {
                            subTask.setLabel(root1)
                        }
                    }
                }
                var path = subTask.getLabel()
                // Converts the label to its directory-only display form; a null result becomes an
                // empty label.
                path = displayPath(path!!, true)
                if (path == null) path = ""
                subTask.setLabel(path)
                task!!.addSubTask(subTask)
            }
            task!!.setState(FileCopyTask.TaskState.ERROR)
            task!!.failReason = TransferListener.TransferError.SPACE_INSUFFICIENT
            TransferDispatcher.postError(task!!.failReason, task)
            return
        }
        // When there is enough space, or no check was possible, every collected entry becomes a
        // sub-task.
        resolveItems(list, task!!)
    }

    private fun markCanceled(taskId: String) {
        // Only sets the state; an unknown id or a null binder leaves everything unchanged.
        binder?.getSessions()?.get(taskId)?.setState(FileCopyTask.TaskState.CANCELED)
    }

    internal fun removeTask(taskId: String?) {
        // Runs on the main thread. A null or empty id skips the removal and the notification
        // cancel but still stops the service when the sessions map is empty, as in the
        // removeTask(null) call from StartMyActionCoroutine.
        MyApplication.getApp().runOnMainThread {
            if (!TextUtils.isEmpty(taskId)) {
                binder?.getSessions()?.remove(taskId)
                cancelNotification(taskId)
            }
            if (binder?.getSessions()?.isEmpty() == true) {
                stopSelf()
            }
        }
    }

    private fun cancelNotification(taskId: String?) {
        val notificationManager =
            applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The id string is parsed back to the Int that updateProgressNotification used for notify;
        // a non-numeric id throws here.
        notificationManager.cancel(taskId!!.toInt())
    }

    // Keeps only the paths that do not lie inside another path of the list.
    fun filterChildren(mData: ArrayList<String>, move: Boolean = false): ArrayList<String> {
        // Order decides what is dropped: a path goes only when a path kept earlier in the loop is
        // its parent, and with move false the caller's list is first reversed in place. Example:
        // with move true, ["/a", "/a/b", "/c"] keeps "/a" and "/c"; with move false it becomes
        // ["/c", "/a/b", "/a"] and all three are kept.
        val arrayList = ArrayList<String>()
        if (!move) mData.reverse()
        for (path in mData) {
            var item = path

            // Cloud paths are compared by their account-relative part and SMB/FTP paths by their
            // display form, while the original string is what gets added to the result.
            if (item.contains("*")) {
                item = accountName(item) ?: ""
            } else if (NetworkUtils.isSmbOrFtpPath(item)) {
                val fileInfo = NetworkFile.companion.fromPath(item)
                val server = if (fileInfo != null) displayPath(item) else null
                if (server != null) item = server
            }

            var isCreatedChild = false
            for (parent in arrayList) {
                var pIt: String = parent
                if (pIt.contains("*")) pIt = accountName(pIt) ?: ""
                else if (NetworkUtils.isSmbOrFtpPath(pIt)) {
                    val fileInfo = NetworkFile.companion.fromPath(pIt)
                    val server = if (fileInfo != null) displayPath(pIt) else null
                    if (server != null) pIt = server
                }
                // The "%2F" check covers content URIs, where the separator is percent-encoded.
                // Requiring a separator keeps "/ab" from counting as inside "/a".
                if (item.startsWith(pIt + "/") ||
                    item.startsWith(pIt + "%2F")) {
                    isCreatedChild = true
                    break
                }
            }
            if (!isCreatedChild) arrayList.add(path)
        }
        return arrayList
    }

    internal fun showDialog(mode: Int) {
        Log.i("fjowejfle", "showDialog: $mode")
        // Opens the progress dialog for the latest task id. Without a current activity, the
        // application context needs FLAG_ACTIVITY_NEW_TASK to start it.
        val intent = Intent(MyApplication.getApp(), CopyDialog::class.java).putExtra("id", this.taskId.toString())
        val currentActivity = MyApplication.getCurrentActivity()
        if (currentActivity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            MyApplication.getApp().startActivity(intent)
        } else {
            currentActivity.startActivity(intent)
        }
    }

    internal fun showFailToast(stringId: Int) {
        GlobalScope.launch(Dispatchers.Main) { ShowFailToastCoroutine(stringId).run() }
    }

    internal fun showFailDialog(failedList: List<String>) {
        GlobalScope.launch(Dispatchers.Main) { ShowFailDialogCoroutine(failedList).run() }
    }

    internal fun sendErrorToast() {
        GlobalScope.launch(Dispatchers.Main) { SendErrorToastCoroutine().run() }
    }

    internal fun sendSuccessToast(path: String) {
        GlobalScope.launch(Dispatchers.Main) { SendSuccessToastCoroutine(path, this@CopyService).run() }
    }

    internal fun updateProgressNotification(taskId: Int, mode: Int, progress: Long, total: Long) {
        // A zero total returns before dividing, so empty jobs post no notification.
        if (total == 0L) return
        val notificationManager =
            applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The request code is the task id, so each task gets its own PendingIntent that reopens
        // the dialog for that task. FLAG_IMMUTABLE is added on API 23 and later.
        val intent = PendingIntent.getActivity(
            this,
            taskId, Intent(this, CopyDialog::class.java).putExtra("id", taskId.toString())
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Example: progress 1536 of 4096 gives 37.5, drawn as 37 on the 0–100 bar and written as
        // "37.5%", with the decimal separator taken from the default locale.
        val circleData = progress * 100.0f / total
        val builder = NotificationCompat.Builder(this, "Copy").setContentIntent(intent).setProgress(
            100, circleData.toInt(),
            false
        ).setAutoCancel(false).setOngoing(true).setSmallIcon(R.drawable.lw).setGroup("com.filemamager.notify_copy_group").setContentTitle(
            getString(if (mode == 1) R.string.eq else R.string.ls)
        )
        val p = String.format("%.1f", circleData)
        builder.setContentText("$p%")
        val notification = builder.build()
        // Posting with the same task id replaces that task's previous progress notification.
        notificationManager.notify(taskId, notification)
    }

    internal fun showMoveSnackBar() {
        GlobalScope.launch(Dispatchers.Main) {
            // Waits half a second, then re-reads the current activity up to three times with no
            // pause until one is neither finishing nor destroyed. If it is still null, the
            // snackbar is skipped.
            delay(500)
            var currentActivity = MyApplication.getCurrentActivity()
            for (tryCount in 0..2) {
                if (currentActivity != null && !currentActivity.isFinishing && !currentActivity.isDestroyed) {
                    break
                }
                currentActivity = MyApplication.getCurrentActivity()
            }
            val activity = currentActivity ?: return@launch
            val rootView =
                activity.findViewById<View>(android.R.id.content)!!
            val snackbar = Snackbar.make(rootView, R.string.lu, Snackbar.LENGTH_LONG).setAction(
                R.string.vj
            ) { v: View? ->
                val intent = Intent(activity, SafeFolderActivity::class.java)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The action starts the safe-folder screen from the service context, which is why
                // NEW_TASK is set above.
                startActivity(intent)
            }
            snackbar.show()
        }
    }


    private fun onCopyEnd(record: FileCopyTask?) {
        Log.i("CopyService", "Copy end")
        if (record == null) return
        // Throws if the task has no destination. A destination inside the safe folder changes the
        // analytics, toast and snackbar handling downstream.
        val toSafeFolder = record.getDestination()!!.startsWith(FileUtil.safeFolderDir)
        // The TaskQueue is cleared whatever the outcome.
        TaskQueue.clear()
        // Each final state gets its own IO coroutine. Any other state does nothing here, so the
        // session stays registered.
        when (record.getState()) {
            FileCopyTask.TaskState.COMPLETED -> GlobalScope.launch(Dispatchers.IO) {
                DoFinishCoroutine(
                    record,
                    this@CopyService,
                    toSafeFolder
                ).run(this)
            }

            FileCopyTask.TaskState.ERROR -> GlobalScope.launch(Dispatchers.IO) {
                DoFinishFailCoroutine(
                    record,
                    toSafeFolder,
                    this@CopyService
                ).run()
            }

            FileCopyTask.TaskState.CANCELED -> GlobalScope.launch(Dispatchers.IO) {
                DoFinishCancelCoroutine(
                    record,
                    this@CopyService
                ).run()
            }

            else -> {}
        }
    }

    private fun resolveItems(list: ArrayList<Pair<String, FileItem>>, task: FileCopyTask) {
        // Stops adding sub-tasks once the task is canceled; the sub-tasks already added are still
        // submitted below.
        for (i in list) {
            if (task.isCanceled()) {
                break
            }
            val parentPath = i.first
            val file = i.second
            val subTask = FileCopyTask.SubTask()
            subTask.setSource(file)
            subTask.setSize((if (file != null) file.length() else 0L))
            // The base path is the top-level source URL the entry was found under, which the label
            // search below matches against.
            subTask.setBasePath(parentPath)
            if (task.getPendingPaths() != null) {
                for (root in task.getPendingPaths()!!) {
                    if (subTask.getBasePath() != null && subTask.getBasePath()!!.startsWith(root)) {
                        if (root.length > (subTask.getLabel()?.length ?: 0)) {
                            subTask.setLabel(root)
                        }
                    }
                }
            }

            var path = subTask.getLabel()
            path = displayPath(path ?: "", true)
            if (path == null) path = ""
            subTask.setLabel(path)
            // With no destination, the source's origin path is looked up in SafeFolderDao; if
            // found, its directory becomes the sub-task's default destination.
            if (task.getDestination() == null || task.getDestination()!!.isEmpty()) {
                val pathEntity: String? =
                    SafeFolderDao.getInstance().findOriginPath(subTask.getSource()!!.getAbsolutePath())
                if (pathEntity != null) {
                    subTask.setDefaultDestination(displayPath(pathEntity, true))
                }
            }
            task.addSubTask(subTask)
        }
        // Posts the start again with the sub-tasks filled in, then submitStep begins the transfer.
        TransferDispatcher.postStarted(this.task)
        task.submitStep()
    }

    // Walks the sources breadth-first, counting entries and the total size of the files.
    private fun collectItems(
        urls: java.util.ArrayList<String>?,
        result: LongArray,
        root: PathNode?
    ): ArrayList<Pair<String, FileItem>> {
        // Only the first URL decides the kind: a "*" sends the whole list to collectCloudItems and
        // an SMB/FTP path sends it to collectLanItems, so mixed lists are read as that first kind.
        if (urls != null && !urls.isEmpty()) {
            if (urls[0].contains("*")) return collectCloudItems(urls, result, root)
            else if (NetworkUtils.isSmbOrFtpPath(urls[0])) return collectLanItems(
                urls,
                result,
                root
            )
        }
        val resultList = ArrayList<Pair<String, FileItem>>()
        // A null list yields an empty result and leaves result at its initial zeros.
        if (urls == null) return resultList
        val stack: Queue<Pair<String, FileItem>> = LinkedList()
        for (url in urls) {
            stack.offer(Pair.create(url, if (url.startsWith("content://")) UriDocumentFile(Uri.parse(url)) else LocalFile(url)))
            if (root != null) root.addChild(PathNode(url))
        }
        var numCurrent = 0
        var totalSize = 0L
        var currentPair = stack.poll()
        while (currentPair != null) {
            val t = task!!
            // A cancel stops the walk; the partial counts are still written to result.
            if (t.isCanceled()) {
                break
            }
            val currentItem = currentPair.second
            // Files and directories both count as entries, but only files add to the size.
            // Example: a folder holding files of 10 and 20 bytes gives 3 entries and 30 bytes.
            if (currentItem!!.isFile()) {
                resultList.add(currentPair)
                numCurrent++
                totalSize += currentItem.length()
            } else {
                resultList.add(currentPair)
                numCurrent++
                val children = currentItem.listFiles()
                // Empty or unlistable directories stay in the list but add no children.
                if (children == null || children.isEmpty()) {
                    currentPair = stack.poll()
                    continue
                }
                // Children are attached under the graph node whose value equals the directory's
                // absolute path. They keep the top-level URL as the first element of their pair.
                val parentRoot: TreeNode<String>? = if (root != null) root.findByValue(currentPair.second.getAbsolutePath()) else null
                for (child in children) {
                    stack.offer(Pair.create(currentPair.first, child))
                    parentRoot?.addChild(PathNode(child.getAbsolutePath()))
                }
            }
            currentPair = stack.poll()
        }
        result[0] = numCurrent.toLong()
        result[1] = totalSize
        return resultList
    }

    private fun collectCloudItems(
        urls: java.util.ArrayList<String>,
        result: LongArray,
        root: PathNode?
    ): ArrayList<Pair<String, FileItem>> {
        val resultList = ArrayList<Pair<String, FileItem>>()
        var numCurrent = 0
        var totalSize = 0L
        val stack: Queue<Pair<String, FileItem>> = LinkedList()
        for (url in urls) {
            // Each URL is split into account and path parts. Unparsable sources, or sources whose
            // account has no storage, are skipped silently; an IOException goes to handleError and
            // that source is skipped too, so neither case is counted.
            val path = CloudFile.splitCloudPath(url)
            if (path != null && path.first != null) {
                val cloudStorage = CloudStorage.factory(path.first)
                if (cloudStorage != null) {
                    try {
                        val remote = cloudStorage.getFile(path.second)
                        remote!!.setAccount(path.first)
                        remote.setDescription(PathUtils.getDirNameWithoutSlash(path.third))
                        stack.offer(Pair.create(url, CloudFile(remote)))
                        if (root != null) root.addChild(ParsedPathNode(url))
                    } catch (e: IOException) {
                        e.printStackTrace()
                        cloudStorage.handleError(e)
                    }
                }
            }
        }
        var currentPair = stack.poll()
        while (currentPair != null) {
            val t = task!!
            if (t.isCanceled()) {
                break
            }
            val currentItem = currentPair.second
            // Items that are not CloudFile are dropped without being counted.
            if (currentItem is CloudFile) {
                val parentRoot: TreeNode<String>? = if (root != null) root.findByValue(currentItem.getAbsolutePath()) else null
                val cloudItem = currentPair.second as CloudFile
                resultList.add(currentPair)
                numCurrent++
                if (cloudItem.isDirectory()) {
                    // Directory listings go straight into the queue; only non-directories add to
                    // totalSize.
                    for (child in cloudItem.listFiles()) {
                        stack.offer(Pair.create(currentPair.first, child))
                        if (parentRoot != null) parentRoot.addChild(ParsedPathNode(child.getAbsolutePath()))
                    }
                } else {
                    totalSize += (currentPair.second as CloudFile).length()
                }
            }
            currentPair = stack.poll()
        }
        result[0] = numCurrent.toLong()
        result[1] = totalSize
        return resultList
    }

    private fun collectLanItems(
        urls: java.util.ArrayList<String>,
        result: LongArray,
        root: PathNode?
    ): ArrayList<Pair<String, FileItem>> {
        val resultList = ArrayList<Pair<String, FileItem>>()
        var numCurrent = 0
        var totalSize = 0L
        val stack: Queue<Pair<String, FileItem>> = LinkedList()
        for (url in urls) {
            // SMB/FTP paths that do not resolve to a NetworkFile are dropped before the walk.
            val item = NetworkFile.companion.fromPath(url)
            if (item != null) {
                stack.offer(Pair(url, item))
                if (root != null) root.addChild(PathNode(url))
            }
        }
        var currentPair = stack.poll()
        while (currentPair != null) {
            val t = task!!
            if (t.isCanceled()) {
                break
            }
            if (currentPair.second is NetworkFile) {
                val parentRoot: TreeNode<String>? = if (root != null) root.findByValue((currentPair.second as NetworkFile).getAbsolutePath()) else null
                val lanItem = currentPair.second as NetworkFile
                resultList.add(currentPair)
                numCurrent++
                if (lanItem.isDirectory()) {
                    val children = lanItem.listFiles()
                    // A null listing is treated like an empty directory.
                    if (children != null) {
                        for (child in children) {
                            stack.offer(Pair(currentPair.first, child))
                            if (parentRoot != null) parentRoot.addChild(PathNode(child.getAbsolutePath()))
                        }
                    }
                } else {
                    totalSize += (currentPair.second as NetworkFile).length()
                }
            }
            currentPair = stack.poll()
        }
        result[0] = numCurrent.toLong()
        result[1] = totalSize
        return resultList
    }

    /**
     * Returns the third part of the split cloud path, which filterChildren compares and
     * SendSuccessToastCoroutine displays. Null or unsplittable input gives null.
     */
    internal fun accountName(path: String?): String? {
        if (path == null) {
            return null
        }
        val account = CloudFile.splitCloudPath(path)
        if (account == null) {
            return null
        }
        return account.third
    }

    /**
     * Produces the user-facing form of a path, or only its directory part when dirOnly is set.
     * Every safe-folder path maps to one fixed string, and as a side effect the folder and its
     * .nomedia file are created if missing.
     */
    private fun displayPath(path: String, dirOnly: Boolean = false): String? {
        val safeFolderPath = FileUtil.safeFolderDir
        if (path.startsWith(safeFolderPath)) {
            val folder = File(safeFolderPath)
            if (!folder.exists()) {
                folder.mkdirs()
            }
            // keeps media scanners out of the safe folder
            val noMedia = File(folder, ".nomedia")
            if (!noMedia.exists()) {
                try {
                    noMedia.createNewFile()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            return getString(R.string.rn)
        }
        if (path.contains("*")) {
            val account = CloudFile.splitCloudPath(path)
            if (account == null || account.first == null) {
                return path
            }
            val name = account.first!!.name
            val cloudPath = "cloud://" + name + account.third
            if (dirOnly) {
                return if (PathUtils.getDirNameWithoutSlash(account.third).isEmpty()) "cloud://$name/" else PathUtils.getDirNameWithoutSlash(cloudPath)
            }
            return cloudPath
        }
        if (NetworkUtils.isSmbOrFtpPath(path)) {
            val parseResult = LanConnection.parsePath(path) ?: return null
            val serverPart = parseResult.first
            val remotePath = parseResult.second
            var result: String? = null
            val server = LanRegistry.findEndpoint(serverPart)
            if (server is LanConnection) {
                result = "smb://" + server.config.host + ":" + server.config.port + remotePath
                if (dirOnly) {
                    result = if (PathUtils.getDirNameWithoutSlash(remotePath).isEmpty()) {
                        "smb://" + server.config.host + ":" + server.config.port + "/"
                    } else {
                        PathUtils.getDirNameWithoutSlash(result)
                    }
                }
            }
            return result
        }
        if (path.startsWith("content://")) {
            // Scoped-storage document URIs are turned back into file paths. Other content URIs go
            // through resolveUsbPath, and a bare "Usb:" directory gets a trailing slash.
            if (FileUtil.isScopedStorageUri(path)) {
                val resolved = FileUtil.getPathFromDocumentUri(path)
                return if (dirOnly) PathUtils.getDirNameWithoutSlash(resolved) else resolved
            }
            var display = PathUtils.resolveUsbPath(path)
            if (dirOnly) {
                display = PathUtils.getDirNameWithoutSlash(display)
                if ("Usb:" == display) {
                    display = "Usb:/"
                }
            }
            return display
        }
        return if (dirOnly) PathUtils.getDirNameWithoutSlash(path) else path
    }

    internal fun postRefreshEvent(i: FileCopyTask) {
        // Tells listeners through EventBus what changed and queues media scans. For moves, the
        // event carries the sources and the created items as LocalFile objects, and the scan list
        // also gets the sources and the first source's parent directory.
        val event = RefreshEvent()
        event.path = i.getDestination()
        event.action =
            if (i.getMode() == 2) RefreshEvent.EventAction.MOVE else RefreshEvent.EventAction.COPY
        val scanPaths = java.util.ArrayList<String>()
        val sourceList = i.getPendingPaths()
        if (i.getMode() == 2 && sourceList != null) {
            scanPaths.addAll(sourceList)
            val fileResult = java.util.ArrayList<FileItem>()
            if (sourceList.size > 0) {
                fileResult.addAll(ArrayList(sourceList.map { LocalFile(it) }))
                val parentPath = com.blankj.utilcode.util.FileUtils.getDirName(sourceList[0])
                scanPaths.add(parentPath)
            }
            if (i.getCreatedPaths().size > 0) {
                fileResult.addAll(ArrayList(i.getCreatedPaths()
                    .map { LocalFile(it) }))
            }
            event.actionFiles = fileResult
        }
        // Created paths are always added to the scan list and handed to CacheCleaner. The scan
        // itself is skipped for safe-folder destinations, and a null destination throws at the !!
        // below.
        scanPaths.addAll(i.getCreatedPaths())
        CacheCleaner.addFiles(i.getCreatedPaths())
        EventBus.getDefault().post(event)
        val copyPath = i.getDestination()!!
        if (!copyPath.startsWith(FileUtil.safeFolderDir)) MediaScanUtils.scanPaths(
            scanPaths
        )
    }

    internal fun deleteItems(items: List<String?>?) {
        // Deletes each path by its kind: "*" paths through their cloud storage, SMB/FTP paths
        // through NetworkFile, content: URIs only when they are document URIs, and the rest as
        // local files. Failures are logged or passed to handleError, and the loop carries on.
        if (items == null) {
            return
        }
        // Iterates over a copy, so changes to the caller's list during the loop do not affect it.
        for (path in java.util.ArrayList<String?>(items)) {
            if (path!!.contains("*")) {
                val account = CloudFile.splitCloudPath(path)
                if (account != null) {
                    val cloudStorage = CloudStorage.factory(account.first)
                    if (cloudStorage != null) {
                        try {
                            cloudStorage.delete(account.second)
                        } catch (e: IOException) {
                            e.printStackTrace()
                            cloudStorage.handleError(e)
                        }
                    }
                }
                continue
            } else if (NetworkUtils.isSmbOrFtpPath(path)) {
                val item = NetworkFile.companion.fromPath(path)
                if (item != null) item.delete()
                continue
            } else if (path.startsWith("content:")) {
                val uri = Uri.parse(path)
                if (DocumentsContract.isDocumentUri(MyApplication.getApp(), uri)) {
                    val document = UriDocumentFile(uri)
                    document.delete()
                }
                continue
            }

            val file = File(path)
            if (file.isFile()) {
                // If FileUtils.delete (files or folders) returns false,
                // FileOps.deleteFile is tried, and its errors are only logged.
                if (!com.blankj.utilcode.util.FileUtils.delete(file)) {
                    try {
                        FileOps.deleteFile(File(path))
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
            } else {
                // Directories and missing paths go through the path-based delete, with the same
                // FileOps fallback.
                if (!com.blankj.utilcode.util.FileUtils.delete(path)) {
                    try {
                        FileOps.deleteFile(File(path))
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Process-wide source of task and notification ids; in this code, onStartCommand is the only
     * writer.
     */
    object TaskIdCounter {
        var nextId: Int = 1001
    }

    /**
     * Intent action and extra keys read by onStartCommand; EXTRA_CODE carries the mode and
     * defaults to 0.
     */
    companion object {
        private const val ACTION_START: String = "com.filemamager.action_copy_start"
        private const val EXTRA_LIST: String = "list"
        private const val EXTRA_CODE: String = "code"
        private const val EXTRA_DESTINATION: String = "path"
        private const val ACTION_CANCEL: String = "com.filemamager.action_copy_cancel"
        private const val KEY_TASK_ID: String = "taskId"

    }
}
