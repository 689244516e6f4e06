/*
 * Keeps the rename dialog's save button in step with the edit field. After each edit it hides any
 * shown error and enables save only for non-empty raw text whose trimmed form differs from the
 * account's trimmed name.
 */
package fragment

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import app.storage.CloudAccount

class NameChangeWatcher(
    private val saveButton: TextView?,
    private val account: CloudAccount,
    private val errorView: TextView,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }

    override fun afterTextChanged(s: Editable) {
        val newName = s.toString().trim()
        saveButton?.isEnabled = !TextUtils.isEmpty(s) && newName.trim() != account.name.trim()
        errorView.visibility = View.GONE
    }
}
