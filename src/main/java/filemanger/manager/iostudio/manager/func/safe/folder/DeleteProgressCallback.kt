/*
 * Turns traversal reports into one status line. Each callback launches a coroutine on
 * Dispatchers.Main in the given scope, because a TextView may only be changed on the main thread.
 */
package filemanger.manager.iostudio.manager.func.safe.folder

import android.widget.TextView

import files.fileexplorer.filemanager.R

import format2.CommonUtils

import callback.ProgressCallback

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DeleteProgressCallback(
    private val scope: CoroutineScope,
    private val view: TextView,
    private val fragment: SafeFileFragment
) : ProgressCallback<Int, Int, Long> {

    /**
     * Count, total and a human-readable byte size fill the three arguments of string resource i5.
     */
    override fun onProgress(count: Int, total: Int, size: Long) {
        scope.launch(Dispatchers.Main) {
            view.text = fragment.getString(
                R.string.i5, count.toString(), total.toString(),
                CommonUtils.formatFileSize(size)
            )
        }
    }

    /**
     * The final report uses the same text as progress, so the view ends on the last count, total
     * and size.
     */
    override fun onResult(count: Int, total: Int, size: Long) {
        scope.launch(Dispatchers.Main) {
            view.text = fragment.getString(
                R.string.i5, count.toString(), total.toString(),
                CommonUtils.formatFileSize(size)
            )
        }
    }
}
