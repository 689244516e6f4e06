/*
 * Reacts to the outcome of a compress task run for a fragment. On success it turns a
 * scoped-storage document URI into a plain path, has the media scanner index the new archive and
 * asks the fragment to refresh that directory. Cancel refreshes the directory as given. Error code
 * -100 stores the items, dir and path in a fresh pending result with pending action -2, then shows
 * a permission explanation on the main thread. Any other failure ends the new-user flow.
 */
package fragment

import analytics2.NewUserFlow
import app.dialog.PermissionUI
import app.model.FileItem
import app.util.FileUtil
import app.util.MediaScanUtils
import filemanger.manager.iostudio.manager.MyApplication
import java.io.File
import java.util.ArrayList

/**
 * Listener for a compress task started from the fragment.
 */
class CompressTaskCallback(
    private val dir: String,
    private val path: String,
    private val fragment: CommonControlFragment,
    private val items: ArrayList<FileItem>
) : CompressTask.CompressListener {
    override fun onSuccess() {
        NewUserFlow.trackNewUserFlow("Operate/Compress/success")
        val targetDir = if (FileUtil.isScopedStorageUri(dir)) {
            // The !! requires the document URI to resolve to a path.
            FileUtil.getPathFromDocumentUri(dir)!!
        } else dir
        val newPath = File(targetDir, path).absolutePath
        MediaScanUtils.scanFiles(arrayOf<String?>(newPath))
        postCompressAndRefreshOf(targetDir)
    }

    override fun onFailed(errCode: Int) {
        if (errCode == -100) {
            fragment.assignPendingResult(ItemBundle())
            fragment.getPendingResult()!!.items = items
            fragment.getPendingResult()!!.title = dir
            fragment.getPendingResult()!!.path = path
            fragment.assignPendingAction(-2)
            MyApplication.instance.runOnMainThread({
                openFirstItem(fragment, items)
            })
        } else {
            NewUserFlow.markNewFlowEnd()
        }
    }

    override fun onCancel() {
        // Unlike onSuccess, dir is passed unconverted, so it may still be a document URI here.
        postCompressAndRefreshOf(dir)
    }

    private fun postCompressAndRefreshOf(dir: String) {
        fragment.postCompressAndRefreshOf(dir)
    }

    companion object {
        private fun openFirstItem(fragment: CommonControlFragment, items: ArrayList<FileItem>) {
            val controller: PermissionUI? = fragment.getController()
            // Only the first item's path is shown, so items must be non-empty and the fragment
            // must already hold a controller.
            controller!!.showExplanation(items[0].absolutePath)
        }
    }
}
