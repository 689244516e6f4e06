/*
 * Runs the deletion once the user confirms. When the checkbox is unchecked, the recycle bin is
 * enabled and the fragment is not in its special mode, files go to the recycle bin asynchronously
 * behind a progress dialog. startDelete then clears cache categories and hidden and favorite
 * records on success, hides the dialog, shows a toast and refreshes the fragment. Otherwise the
 * paths go to TaskService with code 3. Up to 500 paths travel as an intent extra; larger
 * selections travel through the shared TaskQueue.
 */
package fragment

import android.content.Context
import android.content.Intent
import android.widget.CheckBox
import analytics2.NewUserFlow
import app.db.FavoriteDb
import app.db.HideDb
import app.dialog.SizedDialog
import app.dialog2.MultiOptionDialog
import app.filecache.CacheCleaner
import app.model.FileItem
import app.recyclebin.RecycleBin
import app.util.FileUtils
import app.util.RatingHelper
import filemanger.manager.iostudio.manager.MyApplication
import filemanger.manager.iostudio.manager.operations.TaskService
import format2.ToastUtils2
import files.fileexplorer.filemanager.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.ArrayList
import task.TaskQueue

/**
 * Dialog callback for deleting selected files. Depending on recycle bin settings,
 * either sends files to the recycle bin or deletes them directly via a background service.
 */
class DeleteDialogCallback(
    private val items: List<FileItem>,
    private val checkBox: CheckBox,
    private val useRecycleBin: Boolean,
    private val fragment: CommonControlFragment,
    private val context: Context
) : MultiOptionDialog.ActionListener() {
    override fun onPositiveClick(dialog: SizedDialog) {
        // The copy keeps the list handed to the asynchronous callback independent of later changes
        // to items.
        val list = ArrayList(items)
        if (!checkBox.isChecked
            && useRecycleBin
            && !fragment.isSpecialModeOf()
        ) {
            NewUserFlow.trackNewUserFlow("Operate/delete")
            getProgressDialog(fragment)?.apply {
                val app = MyApplication.instance
                setMessage(
                    String.format(
                        app.locale,
                        "%s...",
                        app.getString(R.string.f9)
                    )
                )
            }

            // The message is set before scheduling the show; both steps are skipped if the
            // fragment has no progress dialog.
            getProgressDialog(fragment)?.scheduleShow()
            RecycleBin.getInstance()
                .recycleAsync(FileUtils.toFiles(list), object : RecycleBin.RecycleCallback {
                    override fun onResult(success: Boolean) {
                        // Cleanup, the toast and refresh all depend on whether recycling
                        // succeeded.
                        startDelete(list, fragment, success)
                    }
                })

        } else {
            val intent = Intent(context, TaskService::class.java)
            intent.action = "com.filemamager.action_start"
            val paths = ArrayList<String>(10)
            for (fileInfo in list) {
                paths.add(fileInfo.absolutePath)
            }
            // Large selections avoid intent extras, whose size is bounded by the binder
            // transaction limit; with 501 paths the intent carries only the action and code.
            if (paths.size > 500) {
                // Clearing first leaves only this selection's paths in the queue.
                TaskQueue.clear()
                TaskQueue.setPaths(paths)
            } else {
                intent.putStringArrayListExtra("list", ArrayList(paths))
            }
            intent.putExtra("code", 3)
            context.startService(intent)
        }
        // Runs in both branches, right after the deletion has been started and before it finishes.
        super.onPositiveClick(dialog)
    }

    companion object {
        private fun startDelete(list: ArrayList<FileItem>, fragment: CommonControlFragment, success: Boolean) {
            val list1: MutableList<String> = ArrayList()
            for (item in list) {
                list1.add(item.absolutePath)
            }
            // Database and cache cleanup run on the callback's thread, and only after a successful
            // recycle.
            if (success) {
                CacheCleaner.clearCategories(list1)
                HideDb.getInstance().unhideAll(list1)
                FavoriteDb.getInstance().deleteByPaths(list1)
            }
            // UI work is posted to the main dispatcher because the recycle callback may arrive on
            // another thread.
            GlobalScope.launch(Dispatchers.Main) {
                val progressDialog1 = getProgressDialog(fragment)
                if (progressDialog1 != null) progressDialog1.hideWhenReady()
                if (success) {
                    RatingHelper.increaseRateAttempts()
                    NewUserFlow.trackNewUserFlow("Operate/delete/success")
                    ToastUtils2.show(R.string.m0)
                    // The refresh receives the FileItem list itself, not the path strings.
                    fragment.refreshAfterDelete(list)
                } else {
                    NewUserFlow.markNewFlowEnd()
                    ToastUtils2.show(R.string.fa)
                }
            }
        }
    }
}
