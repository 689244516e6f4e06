/*
 * Shows a dialog listing the failed entries, one per line, half a second after the failure is
 * reported, on top of the current activity.
 */
package filemanger.manager.iostudio.manager.service

import android.text.TextUtils
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.dialog2.MultiOptionDialog
import filemanger.manager.iostudio.manager.MyApplication
import files.fileexplorer.filemanager.R
import kotlinx.coroutines.delay
import app.util.DlgUtils

internal class ShowFailDialogCoroutine(
    private val failedList: List<String>
) {
    suspend fun run() {
        delay(500)

        var currentActivity = MyApplication.getCurrentActivity()
        // Gives up unless the current activity is an AppCompatActivity at this first check.
        if (currentActivity !is AppCompatActivity) return

        val view = LayoutInflater.from(currentActivity).inflate(R.layout.cl, null, false)
        val text = view.findViewById<TextView>(R.id.ll)!!
        text.setText(TextUtils.join("\n", failedList))
        // More than ten lines make the text view scroll.
        if (failedList.size > 10) {
            text.movementMethod = ScrollingMovementMethod.getInstance()
        }

        // Re-reads the current activity up to three times, with no delay, until one is neither
        // finishing nor destroyed; a null result skips the dialog.
        var i = 0
        while (i < 3) {
            if (currentActivity != null && !currentActivity.isFinishing && !currentActivity.isDestroyed) break
            currentActivity = MyApplication.getCurrentActivity()
            i++
        }
        if (currentActivity == null) return

        val dlgUtils = DlgUtils
        val builder = MultiOptionDialog(currentActivity).setTitleRes(R.string.u9)
            .setMessage(dlgUtils.getStringRes(R.string.ht))
        dlgUtils.show(builder.setCustomView(view).setPositiveButton(dlgUtils.getStringRes(R.string.o8)))
    }
}
