/*
 * Handles the confirm button of the compress-name dialog. After hiding the keyboard it works out
 * "<name>.zip" beside the first selected item on the IO dispatcher. For a local file that is a
 * plain path. Otherwise it resolves the parent's document URI in the storage access framework and
 * looks for a child with that name. Back on the main thread, an existing file first shows a
 * file-action dialog whose dismissal continues the flow. A free name goes straight to the
 * fragment's target dialog and closes the name dialog.
 */
package fragment

import android.net.Uri
import android.provider.DocumentsContract
import android.widget.EditText
import androidx.documentfile.provider.DocumentFile
import com.blankj.utilcode.util.FileUtils
import app.dialog.SizedDialog
import app.dialog2.FileActionDialog
import app.dialog2.MultiOptionDialog
import app.model.FileItem
import app.model.LocalFile
import app.model.UriDocumentFile
import app.util.FileOps
import analytics2.NewUserFlow
import app.util.CommonUtils
import app.util.DlgUtils
import filemanger.manager.iostudio.manager.MyApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import files.fileexplorer.filemanager.R

/**
 * Dialog callback for compressing selected files into a zip archive.
 * Checks for duplicate names before creating the target compression dialog.
 */
class CompressDialogCallback(
    private val nameEdit: EditText,
    private val fragment: CommonControlFragment,
    private val items: List<FileItem>
) : MultiOptionDialog.ActionListener() {
    override fun onPositiveClick(dialog: SizedDialog) {
        NewUserFlow.trackNewUserFlow("Operate/Compress")
        CommonUtils.setKeyboardVisible(nameEdit, false)
        fragment.launch(Dispatchers.IO) {
            // The suffix is always appended: typing "photos" gives "photos.zip", and typing
            // "a.zip" gives "a.zip.zip".
            val name = nameEdit.text.toString() + ".zip"
            val first = items[0]
            var outFile: FileItem? = null
            if (first is LocalFile) {
                // getDirName keeps the trailing separator, so the name is appended directly, e.g.
                // "/sdcard/Download/" + "photos.zip".
                outFile = LocalFile(FileUtils.getDirName(first.toJavaFile()) + name)
            } else {
                val parentFile = first.parentFile
                // Resolve zip path in SAF tree
                var parentUri: Uri
                // With no parent, the first item's own path is read as a tree URI and used as the
                // directory to search.
                if (parentFile == null) {
                    val safFile = DocumentFile.fromTreeUri(MyApplication.instance, Uri.parse(first.absolutePath))
                    parentUri = safFile!!.uri
                } else {
                    val parentPath = parentFile.absolutePath
                    val docFile = DocumentFile.fromSingleUri(MyApplication.instance, Uri.parse(parentPath))
                    val realFile = DocumentFile.fromTreeUri(MyApplication.instance, Uri.parse(parentPath))
                    // A path that is not a document URI is resolved as a tree; a document URI goes
                    // through fromSingleUri instead.
                    parentUri = if (!DocumentsContract.isDocumentUri(MyApplication.instance, Uri.parse(parentPath))) {
                        realFile!!.uri
                    } else {
                        docFile!!.uri
                    }
                }
                // If no child with this name is found, outFile stays null and the name counts as
                // free.
                val child = FileOps.findFileByPath(parentUri, name)
                child?.let {
                    outFile = UriDocumentFile(it)
                }
            }

            // exists() is evaluated here on the IO dispatcher, so only a boolean is carried into
            // the main-thread block.
            val exit = outFile?.exists() ?: false
            launch(Dispatchers.Main) {
                // Stops quietly if the fragment was detached while the background lookup ran.
                val context = fragment.context ?: return@launch
                if (exit) {
                    val fileActionDialog = FileActionDialog(context, name, false)
                    fileActionDialog.setTitle(context.getString(R.string.qy))
                    fileActionDialog.hideOptionButton()
                    fileActionDialog.setListener(object : FileActionDialog.ActionListener {
                        override fun onConfirmed(applyToAll: Boolean) {}
                        override fun onOptionSelected(checked: Boolean) {}
                        // Confirm and option callbacks do nothing, so dismissing the warning
                        // always proceeds with the same name.
                        override fun onDismissed(hadOption: Boolean) {
                            fragment.showTargetDialog(items, name)
                            DlgUtils.dismissSafely(dialog)
                        }
                    })
                    DlgUtils.showSafely(fileActionDialog)
                } else {
                    fragment.showTargetDialog(items, name)
                    DlgUtils.dismissSafely(dialog)
                }
            }
        }
    }
}
