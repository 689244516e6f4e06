package filemanger.manager.iostudio.manager.func.safe.folder

import android.app.Activity
import android.view.View
import app.dialog.LayoutChoiceDialog
import files.fileexplorer.filemanager.R
import kotlinx.coroutines.delay

/**
 * Shows the view-type hint under the view menu item (R.id.a6w) after a short delay.
 */
suspend fun Activity?.hideKeyboardAfterDelay() {
    // The 500 ms wait comes before the null check. A null receiver returns after the delay and
    // shows nothing.
    delay(500)
    if (this == null) return
    val view: View? = this.findViewById<View?>(R.id.a6w)
    if (view != null) {
        LayoutChoiceDialog.hideKeyboard(this, view)
    }
}
