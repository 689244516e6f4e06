/*
 * Shows the progress of one backup task, chosen by the "taskId" extra, in an activity styled as a
 * dialog that binds to BackupService. Once connected, it registers itself as the service's
 * listener, closes if the service has no such task, and starts an idle task on an IO coroutine.
 * When the service calls onFileCopied, it asks the user through FileActionDialog how to handle the
 * target file, then advances the counters and calls backupApp again so the task continues. The
 * listener is removed in onPause when finishing and again in onDestroy, where the service is also
 * unbound.
 */
package filemanger.manager.iostudio.manager.service.dialog

import app.res.BaseActivity
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.TextView
import app.util.DlgUtils
import filemanger.manager.iostudio.manager.MyApplication
import filemanger.manager.iostudio.manager.service.BackupService
import filemanger.manager.iostudio.manager.service.FileCopyTask
import files.fileexplorer.filemanager.R
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.binding.ProgressInfoBinding
import app.dialog2.FileActionDialog
import callback.TaskCallback

class BackupDialog : BaseActivity(),
    ServiceConnection,
    BackupService.BackupListener,
    OnClickListener,
    TaskCallback {

    private var backupService: BackupService? = null
    /**
     * Defaults to 0 when the extra is missing; callbacks carrying any other id are ignored.
     */
    private var taskId = 0
    private var titleView: TextView? = null
    private var infoText: TextView? = null
    private var closeButton: View? = null
    private lateinit var binding: ProgressInfoBinding

    override fun getLayoutId(): Int {
        return R.layout.dialog_backup
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = findViewById<View>(android.R.id.content) as? ViewGroup
        val innerView = view?.getChildAt(0)
        // The binding wraps the first child of the content frame, so super.onCreate must already
        // have inflated getLayoutId's layout; innerView!! throws if there is no child.
        binding = ProgressInfoBinding.bind(innerView!!)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        titleView = findViewById(R.id.title)
        titleView?.setText(R.string.backup_title)
        binding.detailLayout.visibility = View.GONE
        binding.progressBar.visibility = View.GONE
        binding.dateText.maxLines = 5
        infoText = findViewById(R.id.infoText)
        findViewById<View>(R.id.btnStopTask)?.setOnClickListener(this)
        closeButton = findViewById<View>(R.id.btnCloseDialog)
        closeButton?.setOnClickListener(this)
        taskId = intent.getIntExtra("taskId", 0)
        val intent = Intent(this, BackupService::class.java)
        // BIND_AUTO_CREATE creates the service if it is not running; the task is looked up only in
        // onServiceConnected.
        bindService(intent, this, BIND_AUTO_CREATE)
    }

    /**
     * Counts one finished file and its bytes, then hands the task back to backupApp so the service
     * moves on; the listener calls this from IO coroutines.
     */
    private fun addProgress(task: FileCopyTask, size: Long) {
        task.completedCount++
        task.bytesCopied += size
        backupService?.backupApp(task)
    }

    private inner class FileExistListener(
        private val task: FileCopyTask,
        private val subTask: FileCopyTask.SubTask,
        private val file: File
    ) : FileActionDialog.ActionListener {

        /**
         * A true point stores RENAME as the task's conflictMode; in either case this file is
         * copied under a unique name before progress advances.
         */
        override fun onOptionSelected(point: Boolean) {
            if (point) {
                task.conflictMode = FileCopyTask.ConflictMode.RENAME
            }
            GlobalScope.launch(Dispatchers.IO) {
                backupService?.copyWithUniqueName(task, subTask.source!!, file)
                addProgress(task, subTask.size)
            }
        }

        /**
         * A true point stores SKIP; nothing is copied, but the file and its size still count as
         * done.
         */
        override fun onConfirmed(point: Boolean) {
            if (point) {
                task.conflictMode = FileCopyTask.ConflictMode.SKIP
            }
            GlobalScope.launch(Dispatchers.IO) {
                addProgress(task, subTask.size)
            }
        }

        /**
         * A true point stores OVERWRITE; the source is copied onto the existing file and the
         * source/target path pair is added to createdItems. A failed copy is only printed, and
         * progress still advances so the task keeps going.
         */
        override fun onDismissed(point: Boolean) {
            if (point) {
                task.conflictMode = FileCopyTask.ConflictMode.OVERWRITE
            }
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    task.copyToLocalFile(subTask.source, file)
                    task.createdItems.add(Pair(subTask.source!!.absolutePath2, file.absolutePath))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                addProgress(task, subTask.size)
            }
        }
    }

    private fun showFileExistDialog(task: FileCopyTask, file: File) {
        // With no current sub-task no dialog is shown, so addProgress is never reached from here.
        val subTask = task.currentSubTask ?: return
        // The third argument is true only when the task has more than one sub-task.
        val dialog = FileActionDialog(
            this,
            file.name,
            task.subTasks.size > 1
        )
        val s = getString(R.string.backup_title)
        dialog.setTitle(s)
        dialog.setListener(FileExistListener(task, subTask, file))
        DlgUtils.showSafely(dialog)
    }

    private fun showBackupInfo(task: FileCopyTask) {
        GlobalScope.launch(Dispatchers.Main) {
            // 512 of 2048 bytes gives 25.0, shown as "25.0%"; a size of 0 gives NaN or infinity
            // with float division instead of throwing.
            val progress = task.bytesCopied * 100f / task.size

            binding.footerText.text = String.format("%.1f%%", progress)
            if (infoText != null) {
                val locale = MyApplication.instance.locale
                val msg = getString(R.string.progress_count)
                // Gives text such as "3 / 10", which is placed into the progress_count string.
                val taskStateInfo = String.format(
                    MyApplication.instance.locale,
                    "%d / %d",
                    task.completedCount,
                    task.fileCount
                )
                val taskInfo = String.format(
                    locale,
                    msg,
                    taskStateInfo
                )
                infoText?.text = taskInfo
            }

            val desc = getString(R.string.backup_destination, task.destination)
            binding.dateText.setText(desc)
        }
    }

    /**
     * showBackupInfo moves to the main thread on its own, so this can run on any thread.
     */
    override fun onProgress(id: Int) {
        if (taskId == id) {
            val task = backupService?.getTask(id)
            if (task != null) {
                showBackupInfo(task)
            }
        }
    }

    override fun onFileCopied(id: Int, targetFile: File) {
        if (taskId != id) {
            return
        }
        val task = backupService?.getTask(id) ?: return
        // The callback may arrive off the main thread, and the dialog must be built on it.
        runOnUiThread {
            showFileExistDialog(task, targetFile)
        }
    }

    override fun onTaskFinished(id: Int) {
        if (taskId == id) {
            finish()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnCloseDialog -> finish()
            R.id.btnStopTask -> {
                val task = backupService?.getTask(taskId)
                // The task is marked CANCELED before the service is asked to cancel it.
                task?.state = FileCopyTask.TaskState.CANCELED
                backupService?.cancelTask(taskId)
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        backupService?.removeListener(this)
        unbindService(this)
    }

    override fun onPause() {
        super.onPause()
        // Removing the listener here stops callbacks between finish and onDestroy.
        if (isFinishing) {
            backupService?.removeListener(this)
        }
    }

    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
        if (binder is BackupService.LocalBinder) {
            this@BackupDialog.backupService = binder.getService()
        }
        backupService?.addListener(this)
        val task = backupService?.getTask(taskId)
        // finish does not return, but a null task fails the check below, so nothing else runs.
        if (task == null) {
            finish()
        }
        if (task is FileCopyTask) {
            showBackupInfo(task)
            // A task that has not started yet is started from here
            if (task.state == FileCopyTask.TaskState.IDLE) {
                // backupApp runs off the main thread; a task that is not IDLE is only displayed.
                GlobalScope.launch(Dispatchers.IO) {
                    backupService?.backupApp(task)
                }
            }
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        backupService = null
    }
}
