package fragment

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.TextView

class NameInputWatcher(private val button: TextView?, private val errorView: TextView) : TextWatcher {
    override fun afterTextChanged(s: Editable) {
        // Empty text disables the button; a null button is skipped.
        button?.isEnabled = !TextUtils.isEmpty(s)
        // Any edit hides the stale error.
        errorView.visibility = View.GONE
    }
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
}
