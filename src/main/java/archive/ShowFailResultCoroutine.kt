/*
 * Shows the given failure messages, one per line, in a dialog on the current activity after a
 * half-second delay. The layout is inflated from the first activity found. The activity is then
 * looked up again, up to three times, if it is missing or closing, before DlgUtils shows the
 * dialog.
 */
package archive

import android.app.Activity
import android.text.TextUtils
import android.text.method.ScrollingMovementMethod
import android.widget.TextView
import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import app.dialog2.MultiOptionDialog
import app.util.DlgUtils
import files.fileexplorer.filemanager.R
import filemanger.manager.iostudio.manager.MyApplication
import kotlinx.coroutines.delay

suspend fun showFailResult(list: List<String>) {
    delay(500L)
    var activity : Activity? = MyApplication.getCurrentActivity()
    // Without a current AppCompatActivity activity no dialog is shown.
    if (activity !is AppCompatActivity) {
        return
    }

    val view = LayoutInflater.from(activity).inflate(R.layout.cl, null, false)
    val dialogMessage: TextView = view.findViewById(R.id.ll)
    dialogMessage.setText(TextUtils.join("\n", list))
    // More than ten lines make the message text scrollable.
    if (list.size > 10) {
        dialogMessage.movementMethod = ScrollingMovementMethod.getInstance()
    }
    // Look up the current activity again while it is missing or closing, at most three times
    var count = 0
    while (count < 3) {
        if (activity == null || activity.isFinishing || activity.isDestroyed()) {
            activity = MyApplication.getCurrentActivity()
        }
        ++count
    }

    if (activity == null) {
        return
    }
    // The title and the positive button text both come from string resources.
    DlgUtils.show(MultiOptionDialog(activity).setTitleRes(R.string.u9).setCustomView(view).setPositiveButton(DlgUtils.getStringRes(R.string.o8)))
}
