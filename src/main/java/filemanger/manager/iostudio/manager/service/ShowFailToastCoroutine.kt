/*
 * Shows a one-button dialog with the given message resource. It first waits 500 ms and makes up to
 * three tries to find a live activity; with no activity, nothing is shown.
 */
package filemanger.manager.iostudio.manager.service

import app.dialog2.MultiOptionDialog
import filemanger.manager.iostudio.manager.MyApplication
import files.fileexplorer.filemanager.R
import kotlinx.coroutines.delay
import app.util.DlgUtils

internal class ShowFailToastCoroutine(
    private val messageRes: Int
) {
    suspend fun run() {
        delay(500)

        var currentActivity = MyApplication.getCurrentActivity()
        var i = 0
        while (i < 3) {
            if (currentActivity != null && !currentActivity.isFinishing() && !currentActivity.isDestroyed()) break
            currentActivity = MyApplication.getCurrentActivity()
            i++
        }
        if (currentActivity == null) return

        val dlgUtils = DlgUtils
        val builder = MultiOptionDialog(currentActivity).setTitleRes(R.string.u9)
            .setMessage(dlgUtils.getStringRes(messageRes))
        dlgUtils.show(builder.setPositiveButton(dlgUtils.getStringRes(R.string.o8)))
    }
}
