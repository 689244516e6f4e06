/*
 * Runs file delete and rename jobs inside an Android service that goes foreground on API 24 and
 * above. onStartCommand handles either a start or a cancel intent. A start builds a task on an IO
 * coroutine, stores it in the TaskStore map under a generated id, announces it through
 * TaskDispatcher, opens TaskDialog and runs it. A listener registered in onCreate completes tasks
 * that become ready and refreshes the notification of finished ones. stopServiceBySelf removes an
 * id and its notification, then stops the service once the map is empty.
 */
package filemanger.manager.iostudio.manager.operations

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.text.TextUtils

import androidx.core.app.NotificationCompat

import filemanger.manager.iostudio.manager.MyApplication

import files.fileexplorer.filemanager.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import binder.TaskStore
import task.TaskQueue

class TaskService : Service() {
    /**
     * Process-wide counter: each start action takes the current value and then increments it, so
     * ids run "10001", "10002", and so on. Ids are later parsed with toInt as notification ids and
     * request codes, so they must stay numeric.
     */
    object TaskIdGenerator {
        var nextId = 10001
    }

    /**
     * Null before onCreate and after onDestroy. Every access uses safe calls, so coroutines that
     * finish after destruction leave the map alone and never call stopSelf.
     */
    private var tasks: TaskStore? = null

    companion object {
    }

    override fun onBind(intent: Intent): IBinder? {
        return tasks
    }


    override fun onCreate() {
        super.onCreate()
        tasks = TaskStore()
        MyApplication.helper.createNotificationChannels(this)
        // On ready, runTask calls the task's onFinish and then releases its id. On finished,
        // progress is read on IO and the notification is rebuilt on the Default dispatcher.
        TaskDispatcher.addListener(object : NoOpTaskListener() {
            override fun onTaskReady(task: FileTask) {
                super.onTaskReady(task)
                runTask(task)
                stopServiceBySelf(task.taskId)
            }

            override fun onTaskFinished(task: FileTask) {
                super.onTaskFinished(task)
                GlobalScope.launch {
                    // task.progress is destructured as the transferred count followed by the total
                    // count.
                    val (transferredInFiles, totalInFiles) = withContext(Dispatchers.IO) {
 task.progress
         }
                    updateProgressNotification(task, transferredInFiles, totalInFiles)
                }
            }
        })
    }

    /**
     * The dispatcher's listeners and state are cleared here, so a newly created service starts
     * with only its own listener.
     */
    override fun onDestroy() {
        super.onDestroy()
        tasks = null
        TaskDispatcher.clearListeners()
        TaskDispatcher.reset()
        stopForegroundService()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This runs before the null-intent check, so a restart with no intent still goes
        // foreground under notification id 1001. Below API 24 it never does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
startForeground(1001, buildNotification())
        }
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId)
        }
        val action = intent.action
         if("com.filemamager.action_start" == action) {
             val id = TaskIdGenerator.nextId++.toString()

             var list: ArrayList<String>? = intent.getStringArrayListExtra("list")
            var extraList: ArrayList<String>? = intent.getStringArrayListExtra("extraList")


        // An empty or missing list falls back to a new ArrayList copied from TaskQueue's pending
        // list. The extra list below follows the same rule.
        if ((list == null || list.size == 0) && TaskQueue.pendingList() != null) {
                list = ArrayList(TaskQueue.pendingList()!!)
        }
        if ((extraList == null || extraList.size == 0) && TaskQueue.pendingExtraList() != null) {
                extraList = ArrayList(TaskQueue.pendingExtraList()!!)
        }
        // A missing code gives 0, which startMyAction maps to no task, so the fresh id is released
        // at once.
        val code = intent.getIntExtra("code", 0)

            val path = intent.getStringExtra("path")

            startMyAction(id, code, list, extraList, path, intent.getBooleanExtra("recycle", false))
         } else if("com.filemamager.action_cancel" == action)
        {
         val id = intent.getStringExtra("taskId")
         id?.let {
             cancelTask(it)
         }
        }

        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * stopServiceBySelf runs even when the id is unknown, which can stop an idle service.
     */
    private fun cancelTask(id: String) {
        tasks?.tasksMap()?.get(id)?.cancel()
        stopServiceBySelf(id)
    }

    private fun runTask(task: FileTask) {
        task.onFinish()
    }

    private fun buildNotification(): Notification {
        val sb = NotificationCompat.Builder(
            this, "Task"
        ).setContentTitle(this.getString(R.string.u8)).setStyle(
            NotificationCompat.BigTextStyle().bigText(this.getString(R.string.u8))
        ).setSmallIcon(R.drawable.lw).setAutoCancel(false).setGroup("com.filemamager.notify_group").setGroupSummary(
            true
        )
        return sb.build()
    }

    private fun stopForegroundService() {
        stopForeground(true)
    }

    private fun showTaskDialog(task: FileTask) {
        val intent = Intent(this, TaskDialog::class.java).putExtra("id", task.taskId)
        val activity = MyApplication.getCurrentActivity()
        if (activity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            MyApplication.helper.app.startActivity(intent)
        } else {
            activity.startActivity(intent)
        }
    }

    private fun updateProgressNotification(task: FileTask, transferredInFiles: Long, totalInFiles: Long) {
        // Returns early on a zero total, which avoids dividing by zero. Example: 3 of 12 files
        // gives progress 25.0, text "25.0%", and a bar at 25.
        if (totalInFiles == 0L) return
        val notificationManager = applicationContext
            .getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The task id is the request code, so each task gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes its extras.
        val pendingIntent = PendingIntent.getActivity(
                this,
                task.taskId.toInt(),
                Intent(this, TaskDialog::class.java).putExtra("id", task.taskId)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
        )
        val progress = transferredInFiles * 100f / totalInFiles
        val builder = NotificationCompat.Builder(
                this, "Task"
        )
                .setContentIntent(pendingIntent)
                .setProgress(100, progress.toInt(), false)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setSmallIcon(R.drawable.lw)
                .setGroup("com.filemamager.notify_group")
                .setContentTitle(task.sourcePath)
                .setContentText(String.format("%.1f", progress) + "%")
        val notification: Notification? = builder.build()
        // Reusing the task id replaces that task's previous notification rather than adding a new
        // one.
        notificationManager.notify(task.taskId.toInt(), notification)
    }

    private fun startMyAction(id: String, code: Int, _list: ArrayList<String>?, _extra: ArrayList<String>?, _path: String?, recycle: Boolean) {
        GlobalScope.launch(Dispatchers.IO) {
            val task = when (code) {
                3 -> if (_list != null) DeleteTask(id, _list, recycle) else null
                // Rename needs the list and extra list paired one-to-one, so their sizes must
                // match. Any other code yields null.
                4 -> if (_list != null && _extra != null && _extra.size == _list.size) {
                    RenameTask(id, _list, _extra)
                } else null
                else -> null
            }

            task?.execute()
            // A task that is canceled or pausable after execute is dropped without being
            // registered.
            if (task == null || task.isCanceled || task.isPausable) {
                stopServiceBySelf(id)
                return@launch
            }
            // The task is registered before the main-thread announcements, so a cancel arriving
            // during them finds it. The initial notification is 0 of 100, which shows 0%.
            tasks?.tasksMap()?.put(id, task)
            launch(Dispatchers.Main) {
                TaskDispatcher.postProgress(task)
                TaskDispatcher.postStarted(task)
                showTaskDialog(task)
                updateProgressNotification(task, 0, 100)
                task.startTime = System.currentTimeMillis()
                // The state is set and run starts on IO only after startTime is recorded.
                launch(Dispatchers.IO) {
                    task.state = FileTask.TaskState.PROGRESSING
                    task.run()
                }
            }
        }
    }

    /**
     * Runs on the main thread. An empty id skips removal, but the service still stops if the map
     * is empty.
     */
    private fun stopServiceBySelf(taskId: String) = GlobalScope.launch(Dispatchers.Main) {
        if (!TextUtils.isEmpty(taskId)) {
            tasks?.tasksMap()?.remove(taskId)
            cancelNotificationById(taskId)
        }
        val list = tasks?.tasksMap()
        if (list != null && list.isEmpty()) {
            stopSelf()
        }
    }

    private fun cancelNotificationById(id: String) {
        val m = applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        m.cancel(Integer.parseInt(id))
    }
}
