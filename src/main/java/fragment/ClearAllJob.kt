/*
 * Walks the given files with FileUtils.traverseFiles and shows a running count, total and
 * formatted size in a TextView. Each update is posted through the caller's scope on the main
 * dispatcher, so the view is only touched on the main thread.
 */
package fragment

import android.widget.TextView

import callback.ProgressCallback
import app.model.LocalFile
import app.util.FileUtils

import files.fileexplorer.filemanager.R

import format2.CommonUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ClearAllJob(private val items: List<LocalFile>, private val textView: TextView, private val fragment: FileExploreFragment) {
    fun run(scope: CoroutineScope) {
        FileUtils.traverseFiles(items, object : ProgressCallback<Int, Int, Long> {
            override fun onProgress(count: Int, total: Int, size: Long) {
                scope.launch(Dispatchers.Main) {
                    textView.setText(fragment.getString(R.string.i5, count.toString(), total.toString(), CommonUtils.formatFileSize(size)))
                }
            }
            // The final result uses the same format as progress, so the last text shown is the
            // closing count, total and size.
            override fun onResult(count: Int, total: Int, size: Long) {
                scope.launch(Dispatchers.Main) {
                    textView.setText(fragment.getString(R.string.i5, count.toString(), total.toString(), CommonUtils.formatFileSize(size)))
                }
            }
        })
    }
}
