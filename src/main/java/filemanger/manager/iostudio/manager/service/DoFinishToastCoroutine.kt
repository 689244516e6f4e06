/*
 * Shows a fixed success toast, used when a finished task has no destination.
 */
package filemanger.manager.iostudio.manager.service

import files.fileexplorer.filemanager.R
import format2.ToastUtils2

internal class DoFinishToastCoroutine {
    suspend fun run() {
        ToastUtils2.show(R.string.r4)
    }
}
