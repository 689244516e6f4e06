/*
 * Reads a name from the input and has the fragment check it against the current folder. Only if
 * the check passes does it close the dialog and ask the fragment's move/copy helper to create the
 * entry.
 */
package fragment

import android.widget.EditText
import android.widget.TextView

import app.dialog.SizedDialog
import app.model.LocalFile
import app.model.UriDocumentFile
import app.util.FileUtil

import java.io.File

class CreateNewConfirmJob(private val fragment: FileExploreFragment, private val editText: EditText, private val errorView: TextView, private val dialog: SizedDialog) {
    suspend fun run() {
        val name = editText.text.toString()
        val absolutePath = fragment.getCurrentPath()
        if (fragment.checkFileNameEntry(name, errorView, absolutePath)) {
            dialog.dismiss()
            val mover = fragment.getMoveCopyHelper()
            if (mover != null) {
                val file = File(fragment.getCurrentPath(), editText.text.toString())
                // Restricted Android directories are wrapped as a document URI and other paths as
                // a plain LocalFile. Both go to startCreate with a null first argument.
                if (FileUtil.isRestrictedAndroidDir(file.absolutePath)) {
                    mover.startCreate(null, UriDocumentFile(FileUtil.getDocumentUri(file.absolutePath)))
                } else {
                    mover.startCreate(null, LocalFile(file))
                }
            }
        }
    }
}
