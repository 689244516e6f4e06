/*
 * Handles the buttons of the text dialog built by DlgUtils.showRenameDialog. The positive button
 * sends the typed text as feedback, with the provider's source label and string hj formatted with
 * bu as the action, then runs the default handling. The negative button runs the default handling,
 * then the cancel listener.
 */
package app.util

import android.app.Activity
import android.content.DialogInterface
import android.widget.EditText
import app.dialog.SizedDialog
import app.dialog2.MultiOptionDialog
import files.fileexplorer.filemanager.R

class RenameDialogCallback(
    private val text: EditText,
    private val activity: Activity,
    private val sourceProvider: DlgUtils.SourceLabelProvider?,
    private val cancelListener: DialogInterface.OnCancelListener?
) : MultiOptionDialog.ActionListener() {

    override fun onNegativeClick(dialog: SizedDialog) {
        super.onNegativeClick(dialog)
        cancelListener?.onCancel(dialog)
    }

    override fun onPositiveClick(dialog: SizedDialog) {
        val feedback = text.text.toString()
        DlgUtils.sendFeedback(activity, feedback, sourceProvider?.getSource(), activity.resources.getString(R.string.hj, activity.resources.getString(R.string.bu)))
        super.onPositiveClick(dialog)
    }
}
