package util

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

/**
 * Shows or hides the soft keyboard.
 */
object KeyboardUtils {
    /** Shows the keyboard for the view, which takes the focus, or hides it. */
    @JvmStatic
    fun setKeyboardVisible(view: View, visible: Boolean) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager? ?: return
        if (visible) {
            view.requestFocus()
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        } else {
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /** Hides the keyboard of the activity's focused view. */
    @JvmStatic
    fun hide(activity: Activity) {
        val view = activity.currentFocus ?: activity.window.decorView
        setKeyboardVisible(view, false)
    }
}
