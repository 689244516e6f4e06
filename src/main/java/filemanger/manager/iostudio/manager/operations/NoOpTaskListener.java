/*
 * TaskListener whose callbacks all do nothing, so it can fill a required listener slot or be
 * subclassed to override only the events of interest.
 */
package filemanger.manager.iostudio.manager.operations;

/**
 * 无操作的 TaskListener 实现
 */
public class NoOpTaskListener implements TaskListener {

    @Override
    public void onTaskQueued(FileTask task) {
    }

    @Override
    public void onTaskProgress(FileTask task) {
    }

    @Override
    public void onTaskReady(FileTask task) {
    }

    @Override
    public void onTaskFinished(FileTask task) {
    }

    @Override
    public void onTaskError(TaskError error, FileTask task) {
    }

    @Override
    public void onTaskStarted(FileTask task) {
    }
}
