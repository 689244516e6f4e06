package filemanger.manager.iostudio.manager.service

import analytics2.Analytics
import analytics.RateAnalytics
import files.fileexplorer.filemanager.R

/**
 * Handles a failed task: logs the failure rate, deletes the paths mapped from failed ids, reports
 * the failure, then refreshes.
 */
internal class DoFinishFailCoroutine(
    private val record: FileCopyTask,
    private val toSafeFolder: Boolean,
    private val service: CopyService
) {
    suspend fun run() {
        Analytics.onFailure()
        if (record.getMode() == 2) {
            if (toSafeFolder) {
                RateAnalytics.logRate("MovetoSafeFolderRate", "MoveFailed")
            } else if (record.isCopyHere()) {
                RateAnalytics.logRate("CutRate", "CutFailed")
            } else {
                RateAnalytics.logRate("MoveRate", "MoveFailed")
            }
        } else {
            if (record.isCopyHere()) {
                RateAnalytics.logRate("CopyhereRate", "CopyhereFailed")
            } else {
                RateAnalytics.logRate("CopyRate", "CopyFailed")
            }
        }
        if (record.getFailedPaths() != null && record.getFailedPaths()!!.isNotEmpty()) {
            val paths = ArrayList<String>()
            // Failed ids are turned into paths through the path mapping. Ids with no mapping are
            // skipped.
            val failedIds = record.getFailedPaths()!!.toList()
            val srcParents = record.getPathMapping().toList()
            for (id in failedIds) {
                for (node in srcParents) {
                    if (id == node.first) {
                        paths.add(node.second)
                        break
                    }
                }
            }
            service.deleteItems(service.filterChildren(paths))
            // A remote access denial shows a single message instead of the list of failed paths.
            if (record.errorReason == CopyError.SizeSelector.REMOTE_ACCESS_DENY) {
                service.showFailToast(
                    R.string.p1
                )
            } else {
                service.showFailDialog(record.getFailedPaths()!!)
            }
        }
        // The error toast is shown even when no failed paths were recorded.
        service.sendErrorToast()
        service.postRefreshEvent(record)
        service.removeTask(record.id)
    }
}
