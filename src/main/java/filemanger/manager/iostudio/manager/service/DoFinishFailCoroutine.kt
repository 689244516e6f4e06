/*
 * Finishes a failed task: lowers the rating counter and logs the failure by kind. It deletes
 * partial outputs, found by matching written-file entries to created items, and reports the error
 * before posting a refresh event and removing the session.
 */
package filemanger.manager.iostudio.manager.service

import analytics2.Analytics
import app.util.RatingHelper
import files.fileexplorer.filemanager.R

internal class DoFinishFailCoroutine(
    private val record: FileCopyTask,
    private val toSafeFolder: Boolean,
    private val service: CopyService
) {
    suspend fun run() {
        RatingHelper.decreaseRateAttempts()
        if (record.getMode() == 2) {
            if (toSafeFolder) {
                Analytics.trackEvent("MovetoSafeFolderRate", "MoveFailed")
            } else if (record.isCopyHere()) {
                Analytics.trackEvent("CutRate", "CutFailed")
            } else {
                Analytics.trackEvent("MoveRate", "MoveFailed")
            }
        } else {
            if (record.isCopyHere()) {
                Analytics.trackEvent("CopyhereRate", "CopyhereFailed")
            } else {
                Analytics.trackEvent("CopyRate", "CopyFailed")
            }
        }
        if (record.getWrittenFiles() != null && record.getWrittenFiles()!!.isNotEmpty()) {
            val paths = ArrayList<String>()
            val failedIds = record.getWrittenFiles()!!.toList()
            val srcParents = record.getCreatedItems().toList()
            for (id in failedIds) {
                for (node in srcParents) {
                    if (id == node.first) {
                        paths.add(node.second)
                        break
                    }
                }
            }
            service.deleteItems(service.filterChildren(paths))
            // A dialog appears only when partial outputs existed: a fixed message for
            // REMOTE_ACCESS_DENY, otherwise the list of written-file entries. The error toast
            // below is shown in every case.
            if (record.failReason == TransferListener.TransferError.REMOTE_ACCESS_DENY) {
                service.showFailToast(
                    R.string.p1
                )
            } else {
                service.showFailDialog(record.getWrittenFiles()!!)
            }
        }
        service.sendErrorToast()
        service.postRefreshEvent(record)
        service.removeTask(record.taskId)
    }
}
