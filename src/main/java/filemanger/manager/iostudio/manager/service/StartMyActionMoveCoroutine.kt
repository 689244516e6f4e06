/*
 * On the main thread, opens the progress dialog, posts a 0% notification for the current task id,
 * then hands the job to startMyActionPost for background work.
 */
package filemanger.manager.iostudio.manager.service

internal class StartMyActionMoveCoroutine(
    private val service: CopyService,
    private val mode: Int,
    private val urlList: ArrayList<String>?,
    private val target: String
) {
    suspend fun run() {
        service.showDialog(mode)
        service.updateProgressNotification(service.taskId, mode, 0L, 100L)
        service.startMyActionPost(urlList, mode, target)
    }
}
