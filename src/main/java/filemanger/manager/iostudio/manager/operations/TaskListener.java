/*
 * Callback contract for FileTask lifecycle events sent by TaskDispatcher. TaskError names the
 * failure kinds carried by onTaskError and FileTask.getError().
 */
package filemanger.manager.iostudio.manager.operations;

public interface TaskListener {

    void onTaskQueued(FileTask task);

    void onTaskProgress(FileTask task);

    void onTaskReady(FileTask task);

    void onTaskFinished(FileTask task);

    void onTaskError(TaskError error, FileTask task);

    void onTaskStarted(FileTask fileCopyTask);

    enum TaskError {
        EXT_PERMISSION,
        SPACE_INSUFFICIENT,
        MOVE_TO_SUB_DIR,
        DOCUMENT_NULL,
        REMOTE_ACCESS_DENY,
        UNKNOWN
    }
}
