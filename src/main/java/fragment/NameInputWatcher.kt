package fragment

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import app.model.FileItem

class NameInputWatcher(private val button: TextView?, private val errorView: TextView) : TextWatcher {
    private var item: FileItem? = null

    /**
     * Text watcher for name input dialog.
     * Enables the OK button only for a non-empty name that differs from the item's current name,
     * and hides the hint text on every change.
     */
    constructor(okView: TextView?, item: FileItem, hintView: TextView) : this(okView, hintView) {
        this.item = item
    }

    override fun afterTextChanged(s: Editable) {
        // Empty text disables the button; a null button is skipped.
        // Case-insensitive, so a rename that only changes letter case (e.g. "a.txt" to
        // "A.txt") leaves OK disabled.
        button?.isEnabled = !TextUtils.isEmpty(s) && !s.toString().equals(item?.name, ignoreCase = true)
        // Any edit hides the stale error.
        errorView.visibility = View.GONE
    }
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
}
