/*
 * Shows the progress of one file task, chosen by the intent's "id" extra, and lets the user cancel
 * it or send it to the background. Two sources feed the views. The first is the bound TaskService,
 * whose TaskStore binder yields a map of tasks that onServiceConnected and onResume read to redraw
 * everything through refreshTaskView. The second is TaskDispatcher callbacks, which update parts
 * of the screen as the task runs. Each callback with a body ignores tasks whose id differs from
 * taskId. onCreate binds the service and registers the listener, and both are undone when the
 * activity finishes or is destroyed.
 */
package filemanger.manager.iostudio.manager.operations

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.Barrier
import analytics2.Analytics
import callback.TaskCallback
import app.dialog2.FileActionDialog
import filemanger.manager.iostudio.manager.MyApplication
import files.fileexplorer.filemanager.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.res.BaseActivity
import task.SubTask
import binder.TaskStore
import app.util.DlgUtils
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class TaskDialog : BaseActivity(), View.OnClickListener, TaskListener,
    ServiceConnection, TaskCallback {
    private var titleText: TextView? = null
    private var subtitleText: TextView? = null
    private var nameText: TextView? = null
    private var progressText: TextView? = null
    private var percentText: TextView? = null
    private var speedText: TextView? = null
    private var sizeText: TextView? = null
    private var countText: TextView? = null
    private var progressBar: ProgressBar? = null
    private var backgroundButton: View? = null
    private var taskId: String? = null
    private var serviceBinder: TaskStore? = null
    private var adContainer: FileActionDialog? = null
    /**
     * The time zone is set to UTC in onCreate, so a millisecond count formats with no zone offset:
     * 3725000 gives "1:02:05".
     */
    private val timeFormat: SimpleDateFormat =
        SimpleDateFormat("H:mm:ss", MyApplication.getInstance().getLocale())
    private var extraText: TextView? = null
    private var firstLabelText: TextView? = null
    private var secondLabelText: TextView? = null
    private var titleLabelText: TextView? = null
    private var labelText: TextView? = null

    protected override fun getLayoutId(): Int =
        R.layout.bc

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Color int 0 is fully transparent, so only the layout's own views are drawn over the
        // screen behind.
        this.getWindow().setBackgroundDrawable(ColorDrawable(0))
        this.timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"))
        this.titleText = this.findViewById<TextView?>(files.fileexplorer.filemanager.R.id.title)
        this.titleLabelText = this.findViewById<TextView?>(R.id.a0j) as TextView?
        if (this.titleLabelText != null) {
            // The label is the string resource followed by a colon, as "%s:" builds it.
            this.titleLabelText!!.setText(
                String.format("%s:", this.getString(R.string.t1))
            )
        }

        this.labelText = this.findViewById<TextView?>(R.id.a0h)
        // The cast is non-null, so a layout without this view throws here. The barrier is pointed
        // at the two label views set just below.
        val barrier: Barrier = this.findViewById<Barrier?>(R.id.em) as Barrier
        barrier.setReferencedIds(intArrayOf(R.id.mm, R.id.a4j))
        this.firstLabelText = this.findViewById<TextView?>(R.id.mm)
        this.secondLabelText = this.findViewById<TextView?>(R.id.a4j)
        this.countText = this.findViewById<TextView?>(R.id.ml)
        this.sizeText = this.findViewById<TextView?>(R.id.a4i)
        this.percentText = this.findViewById<TextView?>(R.id.a53)
        this.progressText = this.findViewById<TextView?>(R.id.wf)
        this.speedText = this.findViewById<TextView?>(R.id.a1b)
        this.progressBar = this.findViewById<ProgressBar?>(R.id.a54) as ProgressBar?
        this.nameText = this.findViewById<TextView?>(R.id.iz)
        this.extraText = this.findViewById<TextView?>(R.id.xj)
        this.subtitleText = this.findViewById<TextView?>(R.id.a19)
        this.findViewById<View>(R.id.fx)?.setOnClickListener(this)
        this.backgroundButton = this.findViewById<View?>(R.id.ej)
        if (this.backgroundButton != null) {
            this.backgroundButton!!.setOnClickListener(this)
        }

        this.taskId = this.getIntent().getStringExtra("id")
        // Flag value 1 is Context.BIND_AUTO_CREATE, so the service is created if it is not already
        // running. The task map is only read once onServiceConnected stores the binder.
        this.bindService(Intent(this, TaskService::class.java), this, 1)
        // After this call the dispatcher delivers task events to the listener methods below until
        // removeListener is called.
        TaskDispatcher.registerAndReplay(this as TaskListener)
    }

    protected override fun onDestroy() {
        super.onDestroy()
        // The same reset and removal also run in onPause when finishing. Doing it here covers the
        // path where onPause did not see isFinishing. unbindService pairs with the bindService in
        // onCreate.
        TaskDispatcher.reset()
        TaskDispatcher.removeListener(this as TaskListener)
        this.unbindService(this as ServiceConnection)
    }

    protected override fun onPause() {
        super.onPause()
        // Unregistering as soon as the activity is leaving for good stops task callbacks from
        // reaching views between finish and onDestroy.
        if (this.isFinishing()) {
            TaskDispatcher.reset()
            TaskDispatcher.removeListener(this as TaskListener)
        }
    }

    protected override fun onResume() {
        super.onResume()
        // Redraws from the task's current state each time the screen returns. Before the service
        // connects the binder is null and nothing is drawn. A task id missing from the map also
        // leaves the views as they are.
        if (this.serviceBinder != null && this.serviceBinder != null) {
            val tasks: Map<*, *>? = this.serviceBinder!!.tasksMap()
            var task: FileTask? = null
            if (tasks != null) {
                task = tasks.get(this.taskId) as FileTask?
                if (task != null) {
                    this.refreshTaskView(task)
                }
            }
        }
    }

    public override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (this.adContainer != null) {
            // Runs in the activity's coroutine scope. It waits 500 ms after the configuration
            // change, then reshows the dialog through DlgUtils.showSafely.
            launch {
                delay(500)
                DlgUtils.showSafely(this@TaskDialog.adContainer)
            }
        }
    }

    public override fun onClick(v: View) {
        val viewId: Int = v.getId()

        var notify = false

        // The R.id.ej view sends the task to the background: analytics get "Background" and the
        // dialog closes while the task runs on. The R.id.fx view cancels: analytics get "Cancel",
        // the service gets the cancel action with taskId, and the dialog closes. Other views do
        // nothing.
        if (viewId != R.id.ej) {
            if (viewId == R.id.fx) {
                notify = false
                this.notifyTaskAction(notify)
                // notifyTaskAction runs first, while the binder still lists the task, so its type
                // can be read before the cancel request goes out.
                this.startService(
                    Intent(this, TaskService::class.java).putExtra("taskId", this.taskId)
                        .setAction("com.filemamager.action_cancel")
                )
                this.finish()
            }
        } else {
            notify = true
            this.notifyTaskAction(notify)
            this.finish()
        }
    }

    public override fun onServiceConnected(name: ComponentName, iBinder: IBinder) {
        // Only a TaskStore binder is kept. Otherwise serviceBinder keeps its earlier value and the
        // block below may do nothing.
        if (iBinder is TaskStore) {
            this.serviceBinder = iBinder
        }

        if (this.serviceBinder != null && this.serviceBinder != null) {
            val tasks: Map<*, *>? = this.serviceBinder!!.tasksMap()
            var task: FileTask? = null
            if (tasks != null) {
                task = tasks.get(this.taskId) as FileTask?
                if (task != null) {
                    // A task already COMPLETED or CANCELED when the service connects closes the
                    // dialog at once rather than showing finished progress. A task id absent from
                    // the map leaves the dialog open and blank.
                    if (task.getState() != FileTask.TaskState.COMPLETED && task.getState() != FileTask.TaskState.CANCELED) {
                        this.refreshTaskView(task)
                    } else {
                        this.finish()
                    }
                }
            }
        }
    }

    public override fun onServiceDisconnected(name: ComponentName) {
        this.serviceBinder = null
    }

    /**
     * Picks the analytics action from the task's class: DeleteTask gives "Deleting" and RenameTask
     * gives "renaming". A missing binder, a missing task or any other type sends no event. For
     * example, backgrounding a delete logs ("Deleting", "Background").
     */
    private fun notifyTaskAction(isBackground: Boolean) {
        var action: String? = null
        if (this.serviceBinder != null) {
            val tasks: Map<*, *>? = this.serviceBinder!!.tasksMap()
            if (tasks != null) {
                val task: FileTask? = tasks.get(this.taskId) as FileTask?
                if (task != null) {
                    if (task is DeleteTask) {
                        action = "Deleting"
                    } else if (task is RenameTask) {
                        action = "renaming"
                    }
                }
            }
        }

        if (action != null) {
            val label: String = if (isBackground) "Background" else "Cancel"
            Analytics.trackEvent(action, label)
        }
    }

    public override fun onTaskQueued(task: FileTask) {
    }

    /**
     * A ready event for this task closes the dialog.
     */
    public override fun onTaskReady(task: FileTask) {
        if (task.getTaskId() == this.taskId) {
            this.finish()
        }
    }

    public override fun onTaskStarted(task: FileTask) {
        if (task.getTaskId() == this.taskId) {
            // With no current item the method returns before touching any view, including the
            // header views.
            val item: SubTask = task.nextItem() ?: return
            if (this.nameText != null) {
                this.nameText!!.setText(item.getSource().getName() ?: "")
            }

            val completedCount: Int = task.getCompletedCount()
            val index: Int = task.getIndex()
            if (this.progressText != null) {
                val locale: Locale? = MyApplication.getInstance().getLocale()
                // Index comes first and completed count second. Index 3 with completed count 10
                // gives "3 / 10", which is then placed into the R.string.m format.
                val counter: String = String.format(
                    MyApplication.getInstance().getLocale(),
                    "%d / %d",
                    index,
                    completedCount
                )
                this.progressText!!.setText(String.format(locale, this.getString(R.string.m), counter))
            }

            task.bindHeaderViews(
                this.titleLabelText,
                this.labelText,
                this.firstLabelText,
                this.countText,
                this.secondLabelText,
                this.sizeText
            )
        }
    }

    /**
     * Progress events refresh only the header views. The bar and footer are updated in
     * onTaskFinished and refreshTaskView.
     */
    public override fun onTaskProgress(task: FileTask) {
        if (task.getTaskId() != this.taskId) {
            return
        }

        task.bindHeaderViews(
            this.titleLabelText,
            this.labelText,
            this.firstLabelText,
            this.countText,
            this.secondLabelText,
            this.sizeText
        )
    }

    /**
     * Binds the progress bar, percent text, speed text and extra text for this task.
     */
    public override fun onTaskFinished(task: FileTask) {
        if (task.getTaskId() != this.taskId) {
            return
        }

        task.bindProgressView(this.progressBar, this.percentText)
        task.bindFooterViews(this.speedText, this.extraText)
    }

    public override fun onTaskError(error: TaskListener.TaskError, task: FileTask) {
        if (task.getTaskId() == this.taskId) {
            // Errors for this task are handed back to the task with this activity, so the task
            // drives any retry prompt. Errors for other tasks are ignored.
            task.onRetry(this)
        }
    }

    /**
     * Full redraw used when the service connects and on resume. In the activity's scope it sets
     * the title and the "index / completed" counter, binds the progress and header views, and
     * shows the current item's name, or an empty string when the source name is null. The returned
     * Job lets a caller wait for or cancel the redraw.
     */
    private fun refreshTaskView(task: FileTask): Job {
        return launch {
            val completedCount = task.getCompletedCount()
            val index = task.getIndex()

            val titleLabel: TextView? = this@TaskDialog.titleText
            if (titleLabel != null) {
                titleLabel.setText(task.getTitle())
            }

            if (this@TaskDialog.progressText != null) {
                val locale: Locale? = MyApplication.getInstance().getLocale()
                val counter: String = String.format(
                    MyApplication.getInstance().getLocale(),
                    "%d / %d",
                    index,
                    completedCount
                )

                val progressLabel: TextView? = this@TaskDialog.progressText
                val formattedProgress: String = String.format(locale, this@TaskDialog.getString(R.string.m), counter)

                progressLabel?.setText(formattedProgress)
            }
            task.bindProgressView(this@TaskDialog.progressBar, this@TaskDialog.percentText)
            task.bindHeaderViews(
                this@TaskDialog.titleLabelText,
                this@TaskDialog.labelText,
                this@TaskDialog.firstLabelText,
                this@TaskDialog.countText,
                this@TaskDialog.secondLabelText,
                this@TaskDialog.sizeText
            )
            val item: SubTask? = task.nextItem()
            if (item != null && this@TaskDialog.nameText != null) {
                this@TaskDialog.nameText!!.setText(item.getSource().getName() ?: "")
            }
        }
    }
}
