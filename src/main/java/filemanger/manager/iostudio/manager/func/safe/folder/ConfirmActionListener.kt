/*
 * Handles the confirm button of a multi-option dialog by passing the captured items to the
 * fragment's moveIn, and then letting the base listener finish the click.
 */
package filemanger.manager.iostudio.manager.func.safe.folder

import app.dialog.SizedDialog
import app.dialog2.MultiOptionDialog
import app.storage.MediaItem

class ConfirmActionListener(
    private val fragment: SafeFileFragment,
    private val files: List<MediaItem>
) : MultiOptionDialog.ActionListener() {

    override fun onPositiveClick(dialog: SizedDialog) {
        fragment.moveIn(files)
        super.onPositiveClick(dialog)
    }
}
