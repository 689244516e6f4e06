package filemanger.manager.iostudio.manager.service

import files.fileexplorer.filemanager.R
import toast.ToastUtils

/**
 * Generic error toast shown at the end of every failed task.
 */
internal class SendErrorToastCoroutine {
    suspend fun run() {
        ToastUtils.show(R.string.oo)
    }
}
