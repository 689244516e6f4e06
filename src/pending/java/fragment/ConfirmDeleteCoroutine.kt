/*
 * Counts the files, folders and total size of the items about to be deleted and writes the totals
 * into a text view. FileUtils.traverseFilesPruned reports through a ProgressCallback, and each
 * intermediate and final report formats the same string, so the view shows the latest numbers. The
 * traversal is flagged differently when the context is a SearchActivity.
 */
package fragment

import android.content.Context
import android.widget.TextView
import app.model.FileItem
import app.util.FileUtils
import filemanger.manager.iostudio.manager.SearchActivity
import format2.CommonUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import files.fileexplorer.filemanager.R
import callback.ProgressCallback

fun confirmDeleteCoroutine(
    scope: CoroutineScope,
    items: List<FileItem>,
    context: Context,
    view: TextView,
    fragment: CommonControlFragment
) {
    val callback = object :
        ProgressCallback<Int, Int, Long> {
        override fun onProgress(fileCount: Int, folderCount: Int, totalSize: Long) {
            // Each update is posted to the main dispatcher because the TextView may only be
            // changed there.
            scope.launch(Dispatchers.Main) {
                view.setText(
                    fragment.getString(
                        R.string.i5,
                        fileCount.toString(),
                        folderCount.toString(),
                        CommonUtils.formatFileSize(totalSize)
                    )
                )
            }
        }

        override fun onResult(fileCount: Int, folderCount: Int, totalSize: Long) {
            scope.launch(Dispatchers.Main) {
                view.setText(
                    fragment.getString(
                        R.string.i5,
                        fileCount.toString(),
                        folderCount.toString(),
                        CommonUtils.formatFileSize(totalSize)
                    )
                )
            }
        }
    }
    // The second argument is true only when the caller's context is a SearchActivity.
    FileUtils.traverseFilesPruned(items, context is SearchActivity, callback)
}
