package task;

/**
 * A background job that a service runs on a worker thread: run() does the work, cancel() asks it
 * to stop before its next item.
 */
public interface Task extends Runnable {
    void cancel();
}
