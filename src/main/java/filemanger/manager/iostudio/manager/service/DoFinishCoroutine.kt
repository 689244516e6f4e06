/*
 * Finishes a completed task on an IO coroutine. It counts a rating attempt, deletes the sources of
 * a move, logs the outcome by kind, and shows a success toast or the safe-folder snackbar. It then
 * removes the session and posts a refresh event.
 */
package filemanger.manager.iostudio.manager.service

import analytics2.Analytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.util.RatingHelper

internal class DoFinishCoroutine(
    private val record: FileCopyTask,
    private val service: CopyService,
    private val toSafeFolder: Boolean
) {
    suspend fun run(scope: CoroutineScope) {
        RatingHelper.increaseRateAttempts()
        // For moves, the completed source paths are passed through filterChildren and deleted once
        // the copy has finished.
        if (record.getMode() == 2 && record.getCompletedPaths().size > 0) {
            service.deleteItems(service.filterChildren(record.getCompletedPaths()))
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
        // Cancelable tasks and safe-folder moves get no toast; an empty destination gets the
        // generic message instead of the path.
        if (!record.isCancelable() && !toSafeFolder) {
            if (record.getDestination() == null || record.getDestination()!!.isEmpty()) {
                scope.launch(Dispatchers.Main) { DoFinishToastCoroutine().run() }
            } else {
                service.sendSuccessToast(record.getDestination()!!)
            }
        }
        if (toSafeFolder) {
            service.showMoveSnackBar()
        }
        service.removeTask(record.taskId)
        service.postRefreshEvent(record)
    }
}
