/*
 * An activity shown as a translucent dialog that follows one copy task run by CopyService, picked
 * by the "id" extra of its launching intent. It binds to CopyService to read task state through a
 * SessionBinder and registers with TransferDispatcher to get task callbacks, most of which ignore
 * tasks with another id. The callbacks refresh the progress views, show errors, and close the
 * screen when the task is ready. A queued callback opens a conflict dialog whose choice sets the
 * task's conflict mode and continues the copy on a background thread. The listener is removed in
 * onDestroy, or earlier in onPause when the activity is finishing, and the service is unbound in
 * onDestroy.
 */
package filemanger.manager.iostudio.manager.service.dialog

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.IBinder
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.Barrier
import app.res.BaseActivity
import app.fileexplore.SessionBinder
import callback.TaskCallback
import app.dialog2.FileActionDialog
import files.fileexplorer.filemanager.R
import filemanger.manager.iostudio.manager.MyApplication
import filemanger.manager.iostudio.manager.service.CopyService
import filemanger.manager.iostudio.manager.service.FileCopyTask
import filemanger.manager.iostudio.manager.service.TransferDispatcher
import filemanger.manager.iostudio.manager.service.TransferListener
import format2.CommonUtils
import java.text.SimpleDateFormat
import java.util.TimeZone
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.util.DlgUtils
import app.util.MediaStoreHelper

/**
 * Implements the listener, connection and callback interfaces itself, so the same instance is
 * passed to TransferDispatcher, bindService and the click listeners.
 */
class CopyDialog : BaseActivity(), View.OnClickListener, TransferListener, ServiceConnection,
  TaskCallback   {

   /**
    * Asks the user how to handle the current sub-task, and keeps the dialog in conflictDialog so
    * onConfigurationChanged can show it again until ConflictChoice clears it.
    */
   override fun onTaskQueued(item: FileCopyTask) {
        if (item.taskId != taskId) return
        val task = item.currentSubTask ?: return
        val sourceName = task.source?.name ?: ""
        // More than one sub-task is treated as a folder, so a task with 3 sub-tasks passes true
        // and a task with 1 passes false.
        val isFolder = item.subTasks.size > 1
        conflictDialog = FileActionDialog(this, sourceName, isFolder).apply {
            setListener(ConflictChoice(item, this@CopyDialog))
        }
        DlgUtils.showSafely(conflictDialog)

    }

   /**
    * Redraws percent, bar, size, names, speed and remaining time from the task's byte counters.
    */
   override fun onTaskRemoved(item: FileCopyTask) {
        if (item.taskId != taskId) return
        val totalBytes = item.size
        val completeNum = item.bytesCopied
        // A task of zero bytes shows a fixed string instead of dividing by zero.
        if (totalBytes == 0L) percentView?.setText(R.string.v4) else {
            // For example 512 of 2048 bytes copied gives 25.0, shown as "25.0%" with the bar at
            // 25.
            val progress = completeNum * 100f / totalBytes
            percentView?.text = String.format("%s%%", String.format(MyApplication.app.locale, "%.1f", progress))
            progressBar?.progress = progress.toInt()
        }
        sizeView?.setText(CommonUtils.formatFileSize(totalBytes))
        val name = item.currentName
        if (!TextUtils.isEmpty(name)) detailView?.text = name
        val task = item.currentSubTask
        if (task != null) {
            if (!TextUtils.isEmpty(task.label)) pathView?.text = task.label
            // Runs after currentName was written, so a non-empty default destination wins in
            // detailView.
            if (!TextUtils.isEmpty(task.defaultDestination)) detailView?.text = task.defaultDestination
        }
        speedView?.text = String.format("%s/s", CommonUtils.formatFileSize(item.speed))
        // Remaining seconds at the current speed
        val remain = (totalBytes - completeNum) * 1.0 / item.speed
        // Skipped when speed is zero, where the double division gives Infinity or NaN. For example
        // 1,048,576 bytes left at 524,288 bytes/s gives 2.0 s, 2000 ms, formatted as "0:00:02".
        if (item.speed > 0) remainView?.text = timeFormat.format((remain * 1000).toLong())

    }

   /**
    * Shows the final progress and an error state for this task; EXT_PERMISSION leaves the screen
    * unchanged.
    */
   override fun onTaskError(errorCode: TransferListener.TransferError, item: FileCopyTask) {
        if (item.taskId != taskId) return
        when (errorCode) {
            TransferListener.TransferError.EXT_PERMISSION -> return
            else -> {
                val completeNum = item.bytesCopied
                val totalBytes = item.size
                if (totalBytes == 0L) percentView?.setText(R.string.v4) else {
                    val progress = completeNum * 100f / totalBytes
                    percentView?.text = String.format(MyApplication.app.locale, "%.1f", progress) + "%"
                }
                sizeView?.text = CommonUtils.formatFileSize(totalBytes)
                val name = item.currentName
                if (!TextUtils.isEmpty(name)) detailView?.text = name
                val task = item.currentSubTask
                if (task != null) {
                    fileNameView?.text = task.source!!.name
                    if (!TextUtils.isEmpty(task.label)) pathView?.text = task.label
                    if (!TextUtils.isEmpty(task.defaultDestination)) detailView?.text = task.defaultDestination
                }
                // Only the close button is disabled and dimmed; the cancel button stays usable.
                closeButton?.isEnabled = false
                closeButton?.setAlpha(0.5f)
                hintView?.visibility = View.VISIBLE
                titleView?.setText(R.string.u9)
                // Known causes get a hint text, and any other error hides the hint again after it
                // was made visible above.
                when (errorCode) {
                    TransferListener.TransferError.MOVE_TO_SUB_DIR -> {
                        hintView?.setText(R.string.lz)
                    }
                    TransferListener.TransferError.SPACE_INSUFFICIENT -> {
                        hintView?.setText(R.string.ni)
                    }
                    else -> {
                        hintView?.visibility = View.GONE
                    }
                }

            }
        }

    }

   /**
    * Refreshes size and names only; percent and bar keep their last values.
    */
   override fun onTaskPaused(item: FileCopyTask) {
        if (item.taskId != taskId) return
        sizeView?.text = CommonUtils.formatFileSize(item.size)
        val name = item.currentName
        if (!TextUtils.isEmpty(name)) detailView?.text = name
        val task = item.currentSubTask
        if (task != null) {
            if (!TextUtils.isEmpty(task.label)) pathView?.text = task.label
            if (!TextUtils.isEmpty(task.defaultDestination)) detailView?.text = task.defaultDestination
        }
    }

   override fun onTaskFinished(item: FileCopyTask) {
        if (item.taskId != taskId) return
        val task = item.currentSubTask ?: return
        fileNameView?.text = task.source!!.name
    }

   /**
    * The task is done, so the screen closes; onPause and onDestroy then unregister the listener.
    */
   override fun onTaskReady(item: FileCopyTask) {
        if (item.taskId != taskId) return
        Log.i("fjpwepfe", "onEnd: ")
        finish()
    }

   /**
    * Has no task id check, so the current source path of any task is passed to the media scanner.
    */
   override fun onTaskProgress(item: FileCopyTask) {
        val task = item.currentSubTask ?: return
        MediaStoreHelper.scanPath(task.source!!.absolutePath2)
    }

    /**
     * These three wrappers are run by ConflictChoice on a background thread and act only on the
     * task's current item.
     */
    private fun resumeCopy(item: FileCopyTask) {
        item.processCurrent()
    }

    private fun renameCopy(item: FileCopyTask) {
        item.moveCurrent()
    }

    private fun skipCopy(item: FileCopyTask) {
        item.skipCurrentItem()
    }

    /**
     * The close button only hides this screen and leaves the task running; the cancel button sends
     * the cancel action with the task id to CopyService before closing.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.ej -> {
                finish()
            }
            R.id.fx -> {
                startService(Intent(this, CopyService::class.java).putExtra("taskId", taskId).setAction("com.filemamager.action_copy_cancel"))
                finish()

            }
        }

    }

   /**
    * Shows a pending conflict dialog again 500 ms after a configuration change; launch is called
    * on the activity, so BaseActivity supplies the coroutine scope.
    */
   override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (conflictDialog != null) {
            launch {
                delay(500)
                DlgUtils.showSafely(conflictDialog)
            }
        }
    }

   override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // With UTC, a count of milliseconds formats as an elapsed duration with no time zone
        // offset added.
        timeFormat.timeZone = TimeZone.getTimeZone("UTC")
        titleView = findViewById<TextView>(files.fileexplorer.filemanager.R.id.title)?.apply {
            this.setText(R.string.os)
        }
        findViewById<TextView>(R.id.a0j)!!.text = String.format("%s:", getString(R.string.t1))
        sizeView = findViewById(R.id.a0h)
        findViewById<Barrier>(R.id.em)!!.setReferencedIds(intArrayOf(R.id.mm, R.id.a4j))
        pathView = findViewById(R.id.ml)
        detailView = findViewById(R.id.a4i)
        percentView = findViewById(R.id.a53)
        countView = findViewById(R.id.wf)
        speedView = findViewById(R.id.a1b)
        progressBar = findViewById(R.id.a54)
        fileNameView = findViewById(R.id.iz)
        remainView = findViewById(R.id.xj)
        hintView = findViewById<TextView>(R.id.a19)
        findViewById<View>(R.id.fx)?.setOnClickListener(this)
        closeButton = findViewById<View>(R.id.ej)?.apply {
            this.setOnClickListener(this@CopyDialog)
        }

        var intent = intent
        // Every id check in the callbacks compares against this value; it stays null when the
        // extra is absent.
        taskId = intent.getStringExtra("id")
        intent = Intent(this, CopyService::class.java)
        // BIND_AUTO_CREATE creates the service if needed; the binder arrives later in
        // onServiceConnected.
        bindService(intent, this, BIND_AUTO_CREATE)

        TransferDispatcher.registerAndReplay(this)


    }

   override fun onDestroy() {
        super.onDestroy()
        // The dispatcher is reset before this listener is removed, matching the order used in
        // onPause.
        TransferDispatcher.reset()
        TransferDispatcher.removeListener(this)
        unbindService(this)
    }

   override fun onPause() {
        super.onPause()
        // Unregisters as soon as the activity is finishing, so no callbacks reach it between pause
        // and destroy.
        if (isFinishing) {
            TransferDispatcher.reset()
            TransferDispatcher.removeListener(this)

        }
    }

   /**
    * Reads the current state straight from the service, since callbacks may have been missed while
    * paused; it does nothing before the binder is connected.
    */
   override fun onResume() {
        super.onResume()
        binder?.let {
            val item: FileCopyTask?
            val total: Int
            val completed: Int
            val task = taskId
            val groups = it.sessions
            if (groups != null) {
                item = groups[task]
                if (item != null) {
                    total = item.fileCount
                    completed = item.completedCount
                    // The count is formatted as "completed / total", e.g. "3 / 10", and inserted
                    // into the R.string.m template.
                    countView?.text = String.format(MyApplication.app.locale, getString(R.string.m), String.format(MyApplication.app.locale, "%d / %d", completed, total))
                    val completeNum = item.bytesCopied
                    val totalBytes = item.size
                    // No zero check here: for 0 of 0 bytes the float division gives NaN, which
                    // toInt turns into 0.
                    val progress = completeNum * 100f / totalBytes
                    progressBar?.progress = progress.toInt()
                    sizeView?.text = CommonUtils.formatFileSize(totalBytes)
                    val name = item.currentName
                    if (!TextUtils.isEmpty(name)) detailView?.text = name
                    val task = item.currentSubTask
                    if (task != null) {
                        fileNameView?.text = task.source!!.name
                        if (!TextUtils.isEmpty(task.label)) pathView?.text = task.label
                        if (!TextUtils.isEmpty(task.defaultDestination)) detailView?.text = task.defaultDestination
                    }
                }
            }
        }

    }

   /**
    * Accepts only a SessionBinder, and closes right away if the session is already COMPLETED or
    * CANCELED; a missing session leaves the screen open.
    */
   override fun onServiceConnected(name: ComponentName, service: IBinder) {
        if (service is SessionBinder) binder = service
        binder?.let {
            val item: FileCopyTask?
            val task = taskId
            val groups = it.sessions
            if (groups != null) {
                item = groups[task]
                if (item != null) if (item.state == FileCopyTask.TaskState.COMPLETED || item.state == FileCopyTask.TaskState.CANCELED) finish()
            }
        }

    }

   /**
    * Cleared so onResume stops reading from a dead service.
    */
   override fun onServiceDisconnected(name: ComponentName) {
        binder = null
    }

    /**
     * Only shows the source name; the screen is not closed here.
     */
    override fun onTaskCanceled(item: FileCopyTask) {

        if (item.taskId != taskId) return
        val task = item.currentSubTask?:return
        fileNameView?.text = task.source!!.name
    }

   override fun onTaskStarted(task: FileCopyTask) {
        if (task.taskId != taskId) return
        val total = task.fileCount
        val completed = task.completedCount
        // The count is updated before the sub-task check, so it shows even when no sub-task is
        // current.
        countView?.text = String.format(MyApplication.app.locale, getString(R.string.m), String.format(MyApplication.app.locale, "%d / %d", completed, total))
        val job = task.currentSubTask?:return
        fileNameView?.text = job.source!!.name

    }

    /**
     * Maps the three outcomes of the conflict dialog to the copy; when the flag is true the choice
     * is also stored as the task's conflictMode. Each outcome clears conflictDialog so it is not
     * shown again after rotation.
     */
    class ConflictChoice internal constructor(private val item: FileCopyTask, private val dialog: CopyDialog) : FileActionDialog.ActionListener {
        override fun onDismissed(keptWithCurrent: Boolean) {
            // Dismissing means overwrite: the current item is processed again.
            if (keptWithCurrent) item.conflictMode = FileCopyTask.ConflictMode.OVERWRITE
            MyApplication.app.runOnBackground { dialog.resumeCopy(item) }
            dialog.conflictDialog = null
        }

        override fun onConfirmed(retainedWithCurrent: Boolean) {
            // Confirming means skip the current item.
            if (retainedWithCurrent) item.conflictMode = FileCopyTask.ConflictMode.SKIP
            MyApplication.app.runOnBackground { dialog.skipCopy(item) }
            dialog.conflictDialog = null
        }

        override fun onOptionSelected(retainedWithCurrent: Boolean) {
            // The option means rename, carried out by moveCurrent.
            if (retainedWithCurrent) item.conflictMode = FileCopyTask.ConflictMode.RENAME
            MyApplication.app.runOnBackground { dialog.renameCopy(item) }
            dialog.conflictDialog = null
        }

    }

    /**
     * The time zone is set to UTC in onCreate before any remaining time is formatted.
     */
    private val timeFormat = SimpleDateFormat("H:mm:ss", MyApplication.app.locale)
    private var titleView: TextView? = null
    private var pathView: TextView? = null
    private var detailView: TextView? = null
    private var fileNameView: TextView? = null
    private var sizeView: TextView? = null
    private var percentView: TextView? = null
    private var countView: TextView? = null
    private var speedView: TextView? = null
    private var remainView: TextView? = null
    private var hintView: TextView? = null
    private var closeButton: View? = null
    private var progressBar: ProgressBar? = null
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected.
     */
    private var binder: SessionBinder? = null
    private var taskId: String? = null
    /**
     * Holds the open conflict dialog until the user chooses; non-null means onConfigurationChanged
     * shows it again.
     */
    private var conflictDialog: FileActionDialog? = null

    override fun getLayoutId()=R.layout.bc







}
