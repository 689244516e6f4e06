package filemanger.manager.iostudio.manager.service

import files.fileexplorer.filemanager.R
import toast.ToastUtils

/**
 * Shown after a successful task that has no target path to name.
 */
internal class DoFinishToastCoroutine {
    suspend fun run() {
        ToastUtils.show(R.string.r4)
    }
}
