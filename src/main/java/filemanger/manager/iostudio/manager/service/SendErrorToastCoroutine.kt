/*
 * Shows the fixed error toast that DoFinishFailCoroutine posts for every failed task.
 */
package filemanger.manager.iostudio.manager.service

import files.fileexplorer.filemanager.R
import format2.ToastUtils2

internal class SendErrorToastCoroutine {
    suspend fun run() {
        ToastUtils2.show(R.string.oo)
    }
}
