package fragment

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import app.model.FileItem

/**
 * Text watcher for name input dialog.
 * Enables the OK button only for a non-empty name that differs from the item's current name,
 * and hides the hint text on every change.
 */
class NameInputWatcher(
    private val okView: TextView?,
    private val item: FileItem,
    private val hintView: TextView
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) {
        // With no OK button only the hint is hidden below; the name check is skipped entirely.
        if (okView != null) {
            okView.isEnabled = if (!TextUtils.isEmpty(s)) {
                val nameStr = s.toString()
                // Case-insensitive, so a rename that only changes letter case (e.g. "a.txt" to
                // "A.txt") leaves OK disabled.
                if (!nameStr.equals(item.name, ignoreCase = true)) {
                    true
                } else {
                    false
                }
            } else {
                false
            }
        }
        // Runs on every edit, whether or not OK ends up enabled.
        hintView.visibility = View.GONE
    }
}
