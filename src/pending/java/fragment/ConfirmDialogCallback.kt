/*
 * Handles a multi-option dialog's buttons. Negative shows toast c2 and positive runs the
 * fragment's uninstallAction. Both then call the base listener.
 */
package fragment

import app.dialog.SizedDialog
import app.dialog2.MultiOptionDialog
import files.fileexplorer.filemanager.R
import format2.ToastUtils2

class ConfirmDialogCallback internal constructor(private val fragment: FileExploreFragment) : MultiOptionDialog.ActionListener() {
  override fun onNegativeClick(dialog: SizedDialog) {
    ToastUtils2.show(R.string.c2)
    super.onNegativeClick(dialog)
  }

  override fun onPositiveClick(dialog: SizedDialog) {
    fragment.uninstallAction()
    super.onPositiveClick(dialog)
  }
}
