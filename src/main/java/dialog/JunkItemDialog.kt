/*
 * Wraps an AlertDialog built from the Builder's fields. show creates and displays it, the confirm
 * button forwards to the Callback, and dismiss closes whatever show last created.
 */
package dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog
import files.fileexplorer.filemanager.R

/**
 * Details of a junk entry (its name and path); confirming keeps the app's cache out of later
 * cleans (the screen adds it to the whitelist).
 */
class JunkItemDialog(private val builder: Builder) {

    interface Callback {
        fun onConfirm()
    }

    class Builder(val context: Context) {
        var name: String? = null
        var description: String? = null
        var packageName: String? = null

        fun setName(name: String?): Builder = apply { this.name = name }

        fun setDescription(description: String?): Builder = apply { this.description = description }

        fun setPackageName(packageName: String?): Builder = apply { this.packageName = packageName }
    }

    private var callback: Callback? = null
    private var dialog: AlertDialog? = null

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    fun show() {
        // The message falls back to the package name when no description is set. The callback is
        // read at click time, so setCallback may also come after show; with none set, the button
        // only closes the dialog.
        dialog = AlertDialog.Builder(builder.context)
            .setTitle(builder.name)
            .setMessage(builder.description ?: builder.packageName)
            .setPositiveButton(R.string.junk_item_ignore) { _, _ -> callback?.onConfirm() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    fun dismiss() {
        dialog?.dismiss()
    }
}
