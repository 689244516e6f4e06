/*
 * Keeps a button enabled only while the watched text is non-empty, checking on every change; the
 * before and after callbacks do nothing.
 */
package app.util

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

class ButtonEnableWatcher(private val button: TextView) : TextWatcher {
    override fun afterTextChanged(s: Editable) {
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        val str = s.toString()
        button.isEnabled = str.isNotEmpty()
    }
}
