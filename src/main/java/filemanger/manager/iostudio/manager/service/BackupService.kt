/*
 * Backs up installed apps' APK files into a "backups/apps" folder on primary storage as a
 * foreground service. A start intent creates a FileCopyTask with the next numeric id, stores it in
 * taskMap, posts a progress notification, opens BackupDialog, and then fills the task's subtasks
 * on an IO coroutine. backupApp then copies one subtask per call and calls itself for the next,
 * telling listeners and the notification after each file. When no subtask is left it scans the new
 * paths, drops the task from taskMap and shows a Snackbar. taskMap is the shared state that
 * decides when the service stops itself.
 */
package filemanger.manager.iostudio.manager.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.PendingIntent.FLAG_IMMUTABLE
import android.app.PendingIntent.FLAG_UPDATE_CURRENT
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.view.View

import androidx.core.app.NotificationCompat

import com.blankj.utilcode.util.FileUtils

import app.util.FileUtil
import app.util.MediaScanUtils
import app.util.StorageUtils

import files.fileexplorer.filemanager.R

import filemanger.manager.iostudio.manager.MyApplication
import filemanger.manager.iostudio.manager.service.dialog.BackupDialog

import app.storage.AppEntry

import event.RefreshEvent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import app.model.FileItem
import app.model.LocalFile

import org.greenrobot.eventbus.EventBus

import com.google.android.material.snackbar.Snackbar

import java.io.File
import java.io.IOException

class BackupService : Service() {

    /**
     * Callbacks keyed by the numeric task id: onProgress fires after each finished subtask,
     * onFileCopied fires when a target already exists and the conflict mode needs a decision, and
     * onTaskFinished fires once no subtask remains.
     */
    interface BackupListener {
        fun onProgress(taskId: Int)
        fun onFileCopied(taskId: Int, file: File)
        fun onTaskFinished(taskId: Int)
    }

    /**
     * Plain list notified in insertion order; adding the same listener twice makes it receive each
     * callback twice, and callbacks run on whatever thread calls backupApp.
     */
    private val listeners: ArrayList<BackupListener> by lazy {
        ArrayList()
    }
    /**
     * Holds only tasks still in progress; when it is empty, stopIfIdle stops the service, and
     * updateProgressNotification ignores any id missing from it.
     */
    private val taskMap: HashMap<Int, FileCopyTask> by lazy {
        HashMap()
    }
    private val binder = LocalBinder()

    /**
     * Gives clients in the same process a direct reference to the service, so they can register
     * listeners, look up tasks and drive backupApp.
     */
    inner class LocalBinder : Binder() {
        fun getService(): BackupService = this@BackupService
    }


    /**
     * Built as the group summary for the backup group, so each per-task progress notification
     * posted with the same group nests under it.
     */
    private fun buildForegroundNotification(): Notification =
        NotificationCompat.Builder(this,  "Backup")
            .setContentTitle(getString(R.string.c8))
            .setStyle(NotificationCompat.BigTextStyle().bigText(getString(R.string.c8)))
            .setSmallIcon(R.drawable.lw)
            .setAutoCancel(false)
            .setGroup("com.filemamager.notify_backup_group")
            .setGroupSummary(true)
            .build()


    fun addListener(listener: BackupListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: BackupListener) {
        listeners.remove(listener)
    }


    /**
     * Removes the task before marking it CANCELED, so backupApp's isCanceled check ends further
     * copying; an unknown id skips setState but still cancels that notification id.
     */
    fun cancelTask(taskId: Int) {
        taskMap.remove(taskId)?.setState(FileCopyTask.TaskState.CANCELED)
        cancelNotification(taskId)
        stopIfIdle()
    }

    private fun stopIfIdle() {
        if (taskMap.isEmpty()) {
            stopForeground(true)
            stopSelf()
        }
    }

    private fun cancelNotification(taskId: Int) {
        (applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .cancel(taskId)
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onCreate() {
        super.onCreate()
        MyApplication.helper.registerService(this)
    }

    /**
     * A null intent only enters the foreground; the result is whatever the base Service returns.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 进入前台
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Id 2000 lies below the task ids, which start at 3001, so cancelling a task's
            // notification never removes the foreground one.
            startForeground(2000, buildForegroundNotification())
        }

        if (intent != null) {
            val action = intent.action
            if ("com.filemamager.action_backup_start" == action) {
                val apps = intent.getParcelableArrayListExtra<AppEntry>("appList")
                if (apps != null) {
                    val task = FileCopyTask()
                    // The id is kept as a string and parsed back to Int wherever it is used; the
                    // first task gets "3001", the next "3002".
                    task.taskId = (nextTaskId++).toString()

                    val taskId = task.taskId!!.toInt()
                    taskMap.put(taskId, task)
                    startBackupTask(task, apps)

                    // The new task was just put into taskMap, so this check does not stop the
                    // service here.
                    stopIfIdle()
                }
            } else if ("com.filemamager.action_backup_cancel" == action) {
                // When the extra is missing, the id defaults to 0, which matches no task created
                // here.
                cancelTask(intent.getIntExtra("taskId", 0))

                stopIfIdle()
            } else {
                stopIfIdle()
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Per-instance counter, so a newly created service starts again at 3001.
     */
    private var nextTaskId = 3001

    private fun startBackupTask(taskRecord: FileCopyTask, appList: java.util.ArrayList<AppEntry>) {
        // Runs after the task is put into taskMap; otherwise updateProgressNotification would
        // return without posting the 0% notification.
        updateProgressNotification(taskRecord.taskId!!.toInt(), 0.0)

        // The dialog opens before the coroutine below has built the subtasks, so anything reading
        // the task right away can see no subtasks and a size that is not set yet.
        startActivity(Intent(this, BackupDialog::class.java)
            .putExtra("taskId", taskRecord.taskId!!.toInt())
            .setFlags(FLAG_ACTIVITY_NEW_TASK))

        GlobalScope.launch(Dispatchers.IO) {
            taskRecord.setDestination(StorageUtils.getPrimaryStoragePath()+"/backups/apps")
            taskRecord.setConflictMode(FileCopyTask.ConflictMode.NORMAL)
            var totalSize = 0L
            for (appEntry in appList) {
                val pm = MyApplication.helper.getInstance().packageManager
                var packageInfo: PackageInfo? = null
                try {
                    // A package that cannot be found is only logged and adds no subtask.
                    packageInfo = pm.getPackageInfo(appEntry.packageName, 0)
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                }

                if (packageInfo != null) {
                    val versionName = packageInfo.versionName
                    val label = packageInfo.applicationInfo!!.loadLabel(pm)
                    val subApkPaths: Array<String>? = packageInfo.applicationInfo!!.splitPublicSourceDirs
                    // 是否存在子APK
                    val hasSubApk = !subApkPaths.isNullOrEmpty()
                    // With split APKs every file goes into its own folder: label "Maps", version
                    // "1.2" and package "com.x" give the folder "Maps 1.2" holding
                    // "Maps_1.2(com.x).apk" plus each split under its own file name.
                    if (hasSubApk) {
                        // 存在子APK，放入单独的文件夹
                        val destinationPath = File(taskRecord.getDestination(), label.toString() + " " + versionName)

                        // 主包
                        val subTask = FileCopyTask.SubTask()
                        val srcPackageSize = appEntry.length()
                        subTask.setSource(LocalFile(appEntry.path))
                        subTask.setSize(srcPackageSize)
                        subTask.setDestination(FileCopyTask.Destination(destinationPath.absolutePath, label.toString() + "_" + versionName + "(" + packageInfo.packageName + ").apk"))
                        taskRecord.addSubTask(subTask)
                        // Each size is added to totalSize, which later divides the bytes copied to
                        // give the progress fraction.
                        totalSize += srcPackageSize

                        // 子包
                        for (subApkPath in subApkPaths!!) {
                            val subTask = FileCopyTask.SubTask()
                            val srcSubPackageSize = File(subApkPath).length()
                            subTask.setSource(LocalFile(subApkPath))
                            subTask.setSize(srcSubPackageSize)
                            subTask.setDestination(FileCopyTask.Destination(destinationPath.absolutePath, FileUtils.getFileName(subApkPath)))
                            taskRecord.addSubTask(subTask)
                            totalSize += srcSubPackageSize
                        }
                    } else {
                        // 不存在子APK
                        val subTask = FileCopyTask.SubTask()
                        val srcPackageSize = appEntry.length()
                        subTask.setSource(LocalFile(appEntry.path))
                        subTask.setSize(srcPackageSize)
                        subTask.setDestination(FileCopyTask.Destination(taskRecord.getDestination(), label.toString() + "_" + versionName + "(" + packageInfo.packageName + ").apk"))
                        taskRecord.addSubTask(subTask)
                        totalSize += srcPackageSize
                    }
                }
            }

            // The count includes split APKs, so one app with two splits counts as three files.
            taskRecord.setFileCount(taskRecord.getSubTasks().size)
            taskRecord.setSize(totalSize)
        }
    }


    /**
     * Handles only the current subtask and then calls itself for the next. It stops early when
     * copyTaskFile returns false, so the caller must call it again once the conflict is settled.
     * The recursion ends when getCurrentSubTask returns null or a subtask without a destination.
     */
    fun backupApp(taskRecord: FileCopyTask) {
        if (taskRecord.isCanceled()) return

        // Moves IDLE to COPYING only once; any other state is left as it is.
        if (taskRecord.getState() == FileCopyTask.TaskState.IDLE) {
            taskRecord.setState(FileCopyTask.TaskState.COPYING)
        }

        // 正在处理的任务
        val subTask = taskRecord.getCurrentSubTask()
        if (subTask?.getDestination() != null) {
            val target = subTask.getDestination()
            val parentPath = target?.getPath()
            val name = target?.getName()

            // 逐个处理文件。继续子任务
            val finish = copyTaskFile(taskRecord, subTask, File(parentPath, name))
            if (!finish) return

            // 一个子任务结束
            taskRecord.setCompletedCount(taskRecord.getCompletedCount() + 1)

            // 广播任务完成进度
            for (listener in listeners) {
                listener.onProgress(taskRecord.taskId!!.toInt())
            }

            // 通知栏任务完成进度（给正在进行的通知添加内容）
            val progress = taskRecord.getBytesCopied().toDouble() / taskRecord.getSize()
            updateProgressNotification(taskRecord.taskId!!.toInt(), progress)

            backupApp(taskRecord)
        } else {
            // 核心任务已完成

            // 广播任务完成
            for (listener in listeners) {
                listener.onTaskFinished(taskRecord.taskId!!.toInt())
            }

            // 刷新数据
            MediaScanUtils.scanPathsWithCallback(taskRecord.getCreatedPaths()) {
                EventBus.getDefault().post(RefreshEvent())
            }

            // 修改处理中的任务队列
            taskMap.remove<Int, FileCopyTask>(taskRecord.taskId!!.toInt())

            // 任务完成
            GlobalScope.launch(Dispatchers.Main) {
                // 取消通知栏显示
                cancelNotification(taskRecord.taskId!!.toInt())

                // 延迟500ms后再显示提示
                delay(500)

                // With no current activity the completion message is simply not shown.
                val topActivity = MyApplication.getCurrentActivity()
                if (topActivity != null) {
                    val view = topActivity.findViewById<View>(android.R.id.content)

                    // 任务完成
                    Snackbar.make(view!!, "", Snackbar.LENGTH_LONG)
                        .setText(getString(R.string.bo, taskRecord.getDestination()))
                        .setAction(getString(R.string.am)) {
                            topActivity.startActivity(
                                Intent("files.fileexplorer.filemanager.action.file_explore")
                                    .putExtra("path", taskRecord.getDestination()))
                        }
                        .show()
                }
            }

            // Runs right away, not after the 500 ms delay; the GlobalScope coroutine is not tied
            // to the service and still shows the Snackbar.
            stopIfIdle()
        }
    }

    /**
     * Returns false only when the target exists and the conflict mode is none of SKIP, OVERWRITE
     * or RENAME; copy errors are logged and still return true, so the subtask counts as done.
     */
    private fun copyTaskFile(
        task: FileCopyTask,
        sTask: FileCopyTask.SubTask,
        target: File
    ): Boolean {
        if (target.exists()) { // 目标存在
            // startBackupTask sets the mode to NORMAL, so an existing target reaches the else
            // branch below unless the mode is changed first.
            when (task.getConflictMode()) {
                // Nothing is copied, but the method still returns true, so the completed count
                // moves on.
                FileCopyTask.ConflictMode.SKIP -> {
                    // 跳过
                }

                FileCopyTask.ConflictMode.OVERWRITE -> try {
                    task.copyToLocalFile(sTask.getSource(), target)
                    task.getCreatedItems().add(Pair(sTask.getSource()!!.getAbsolutePath2(), target.absolutePath))
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                FileCopyTask.ConflictMode.RENAME -> copyWithUniqueName(task, sTask.getSource()!!, target)
                else -> { //询问用户如何处理冲突

                    for (listener in listeners) {
                        listener.onFileCopied(task.taskId!!.toInt(), target)
                    }
                    return false
                }
            }
        } else {// 目标不存在

            // 创建目标
            var b = false
            val targetParent = target.parentFile
            if (targetParent != null && !targetParent.exists()) {
                b = targetParent.mkdirs()
            }
            try {
                b = target.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            // 复制到目标
            if (b) {
                try {
                    task.copyToLocalFile(sTask.getSource(), target)
                    task.getCreatedItems().add(Pair(sTask.getSource()!!.getAbsolutePath2(), target.absolutePath))
                } catch (e: Exception) {
                    e.printStackTrace()
                    target.delete()
                }
            }
        }
        return true
    }

    /**
     * 复制文件（文件）
     */
     fun copyWithUniqueName(taskRecord: FileCopyTask, originFile: FileItem, targetFile: File) {
        val extension = FileUtil.getFileExtension(targetFile.absolutePath) ?: "apk"

        var number = 0
        var uniquePath: String?
        var newTarget: LocalFile
        do {
            // 文件重命名
            val targetName = stripParenthesisSuffix(FileUtils.getFileNameNoExtension(targetFile.absolutePath))
            uniquePath = FileUtils.getDirName(targetFile.absolutePath) + targetName + "(" + ++number + ")." + extension

            // 生成候选目标
            newTarget = LocalFile(uniquePath)
        } while (newTarget.exists())

        try {
            taskRecord.copyToLocalFile(originFile, newTarget.toJavaFile())
            taskRecord.getCreatedItems().add(Pair(originFile.getAbsolutePath2(), newTarget.getAbsolutePath2()))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Cuts everything from the first "(" on when a ")" comes after it: "a(b)c" gives "a", while
     * "a)b(c" is returned as it is.
     */
    private fun stripParenthesisSuffix(name: String): String {
        if (name.contains("(") && name.contains(")")) {
            val start = name.indexOf("(")
            val end = name.indexOf(")")
            return if (start >= 0 && start < end && end >= 0) {
                name.substring(0, start)
            } else {
                name
            }
        }
        return name
    }


    /**
     * The task id is both the notification id and the PendingIntent request code, so each task
     * updates its own notification and keeps its own dialog intent. FLAG_UPDATE_CURRENT refreshes
     * the extras, and FLAG_IMMUTABLE is added from Android M on. Progress 0.256 shows 25 on the
     * bar and "25.6%" as text.
     */
    private fun updateProgressNotification(taskId: Int, progress: Double) {
        if (!taskMap.containsKey(taskId)) {
            // 如果任务Map中没有这个任务，直接返回
            return
        }

        val cancelIntent = PendingIntent.getActivity(
            this, taskId,
            Intent(this, BackupDialog::class.java)
                .putExtra("taskId", taskId)
                .setFlags(FLAG_ACTIVITY_NEW_TASK),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) FLAG_UPDATE_CURRENT or FLAG_IMMUTABLE
            else FLAG_UPDATE_CURRENT
        )

        val notification = NotificationCompat.Builder(this, "Backup")
            .setContentIntent(cancelIntent)
            .setProgress(100, (progress * 100).toInt(), false)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setSmallIcon(R.drawable.lw)
            .setGroup("com.filemamager.notify_backup_group")
            .setContentTitle(getString(R.string.c8))
            .setContentText(String.format("%.1f%%", progress * 100)).build()
        (applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(taskId, notification)
    }

    /**
     * Returns null once the task has finished or been cancelled, since both remove it from
     * taskMap.
     */
    fun getTask(taskId: Int): FileCopyTask? {
        return taskMap[taskId]
    }


    companion object
}
