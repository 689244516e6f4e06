/*
 * Cleans up a canceled task: each written-file entry is matched to the created item whose first
 * element equals it, and the second elements of those matches are filtered and deleted. The
 * session is then removed and a refresh event posted.
 */
package filemanger.manager.iostudio.manager.service

internal class DoFinishCancelCoroutine(
    private val record: FileCopyTask,
    private val service: CopyService
) {
    suspend fun run() {
        if (record.getWrittenFiles() != null && record.getWrittenFiles()!!.isNotEmpty()) {
            val paths = ArrayList<String>()
            val failedPaths = record.getWrittenFiles()
            if (failedPaths != null) {
                for (id in failedPaths) {
                    for (node in record.getCreatedItems()) {
                        if (id == node.first) {
                            paths.add(node.second)
                            break
                        }
                    }
                }
            }
            service.deleteItems(service.filterChildren(paths))
        }
        service.removeTask(record.taskId)
        service.postRefreshEvent(record)
    }
}
