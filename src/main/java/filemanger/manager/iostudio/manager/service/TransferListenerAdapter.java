/*
 * Abstract TransferListener with empty bodies for every callback, so a subclass overrides only the
 * transfer events it handles. Because the class is abstract, it cannot be created directly, only
 * extended.
 */
package filemanger.manager.iostudio.manager.service;

public abstract class TransferListenerAdapter implements TransferListener {
    @Override public void onTaskQueued(FileCopyTask task) {}
    @Override public void onTaskRemoved(FileCopyTask task) {}
    @Override public void onTaskError(TransferError type, FileCopyTask task) {}
    @Override public void onTaskPaused(FileCopyTask task) {}
    @Override public void onTaskFinished(FileCopyTask task) {}
    @Override public void onTaskReady(FileCopyTask task) {}
    @Override public void onTaskProgress(FileCopyTask task) {}
    @Override public void onTaskCanceled(FileCopyTask task) {}
    @Override public void onTaskStarted(FileCopyTask task) {}
}
