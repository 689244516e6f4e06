/*
 * Callback contract for FileCopyTask transfer events sent by TransferDispatcher. TransferError
 * lists the failure kinds passed to onTaskError. TransferListenerAdapter supplies empty defaults
 * for all nine callbacks.
 */
package filemanger.manager.iostudio.manager.service;

public interface TransferListener {
    void onTaskQueued(FileCopyTask task);
    void onTaskRemoved(FileCopyTask task);
    void onTaskError(TransferError error, FileCopyTask task);
    void onTaskPaused(FileCopyTask task);
    void onTaskFinished(FileCopyTask task);

    void onTaskReady(FileCopyTask task);

    void onTaskProgress(FileCopyTask task);

    void onTaskCanceled(FileCopyTask task);

    void onTaskStarted(FileCopyTask task);
    enum TransferError {
        EXT_PERMISSION,
        SPACE_INSUFFICIENT,
        MOVE_TO_SUB_DIR,
        DOCUMENT_NULL,
        REMOTE_ACCESS_DENY,
        UNKNOWN
    }
}
