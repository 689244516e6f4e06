package filemanger.manager.iostudio.manager.service

import analytics2.Analytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.util.RatingHelper

/**
 * Handles a completed task. For moves, only the top-level moved paths are deleted, since
 * filterChildren drops entries under an already kept path.
 */
internal class DoFinishCoroutine(
    private val record: FileCopyTask,
    private val service: CopyService,
    private val toSafeFolder: Boolean
) {
    suspend fun run(scope: CoroutineScope) {
        RatingHelper.recordSuccess()
        if (record.getMode() == 2 && record.getMovedPaths().size > 0) {
            service.deleteItems(service.filterChildren(record.getMovedPaths()))
        }
        if (record.getMode() == 2) {
            if (toSafeFolder) {
                Analytics.logEvent("Operate/movetosafefolder/success")
            } else if (record.isCopyHere()) {
                Analytics.logEvent("Operate/cut/success")
            } else {
                Analytics.logEvent("Operate/Move/success")
            }
        } else {
            if (record.isCopyHere()) {
                Analytics.logEvent("Operate/Copyhere/success")
            } else {
                Analytics.logEvent("Operate/Copy/success")
            }
        }
        // Silent tasks and moves into the safe folder get no toast; a safe folder move shows the
        // snackbar instead.
        if (!record.isSilent() && !toSafeFolder) {
            if (record.getTargetPath() == null || record.getTargetPath()!!.isEmpty()) {
                scope.launch(Dispatchers.Main) { DoFinishToastCoroutine().run() }
            } else {
                service.sendSuccessToast(record.getTargetPath()!!)
            }
        }
        if (toSafeFolder) {
            service.showMoveSnackBar()
        }
        // removeTask is posted, so the refresh event below is sent before the service can stop.
        service.removeTask(record.id)
        service.postRefreshEvent(record)
    }
}
