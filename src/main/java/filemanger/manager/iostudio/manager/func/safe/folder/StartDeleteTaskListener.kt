/*
 * Handles the confirm button by starting TaskService with code 3 and the selected items' paths.
 * The paths travel in the intent's list extra, or, for large selections, through the shared
 * TaskQueue. The queue is cleared first so it holds only this selection.
 */
package filemanger.manager.iostudio.manager.func.safe.folder

import android.content.Intent

import androidx.fragment.app.FragmentActivity

import app.dialog.SizedDialog
import app.dialog2.MultiOptionDialog
import app.model.FileItem
import filemanger.manager.iostudio.manager.operations.TaskService
import task.TaskQueue

internal class StartDeleteTaskListener(
    private val activity: FragmentActivity,
    private val files: List<FileItem>
) : MultiOptionDialog.ActionListener() {

    override fun onPositiveClick(dialog: SizedDialog) {
        val context = activity
        val intent = Intent(activity, TaskService::class.java)
        intent.action = "com.filemamager.action_start"
        // Null paths from absolutePath2 are kept, so the list size always equals the number of
        // files.
        val list = ArrayList<String?>(files.size)
        for (file in files) {
            list.add(file.absolutePath2)
        }
        // Large selections go through the task queue instead of the intent extras
        if (list.size > 500) {
            TaskQueue.clear()
            TaskQueue.enqueue(list)
        } else {
            intent.putStringArrayListExtra("list", ArrayList(list))
        }
        intent.putExtra("code", 3)
        context.startService(intent)
        // The base click handling runs only after the service start has been requested.
        super.onPositiveClick(dialog)
    }
}
