/*
 * Walks the given local files with FileUtils.traverseFiles and reports each step through a
 * DeleteProgressCallback, which writes the counts into the supplied TextView.
 */
package filemanger.manager.iostudio.manager.func.safe.folder

import android.widget.TextView

import app.model.LocalFile
import app.util.FileUtils

import kotlinx.coroutines.CoroutineScope

internal class DeleteCoroutine(
    private val scope: CoroutineScope,
    private val files: List<LocalFile>,
    private val view: TextView,
    private val fragment: SafeFileFragment
) {
    fun run() {
        FileUtils.traverseFiles(files, DeleteProgressCallback(scope, view, fragment))
    }
}
