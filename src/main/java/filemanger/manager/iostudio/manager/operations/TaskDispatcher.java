/*
 * Static event hub for FileTask lifecycle events. Each post method hands its event to the
 * application's runOnMainThread, where it reaches every registered listener in registration order.
 * Ready and error events are also kept in static fields, so a listener that joins later through
 * registerAndReplay receives them once. Replay clears each kept task after delivering it, and
 * reset() clears them without notifying anyone.
 */
package filemanger.manager.iostudio.manager.operations;

import filemanger.manager.iostudio.manager.MyApplication;

import java.util.ArrayList;
import java.util.List;

public class TaskDispatcher {

    /**
     * A list, not a set: a listener added twice gets each callback twice, and removeListener drops
     * only one entry.
     */
    private static final List<TaskListener> listeners = new ArrayList<>();

    private static FileTask queuedTask;
    private static FileTask errorTask;
    private static FileTask readyTask;

    public static void addListener(TaskListener l) {
        listeners.add(l);
    }

    /**
     * 注册监听者，并在主线程回放已保存的状态
     */
    public static void registerAndReplay(TaskListener l) {
        // The listener joins the list at once, but the replay runs later through runOnMainThread.
        // An event dispatched in between therefore reaches it both live and, if kept, again by
        // replay.
        listeners.add(l);
        MyApplication.requireApp().runOnMainThread(() -> replayStates(l));
    }
    public static void clearListeners() {
        listeners.clear();
    }
    public static void reset() {
        queuedTask = null;
        errorTask = null;
        readyTask = null;
    }

    /**
     * Replays in the order queued, error, ready. The error comes from the task's getError() at
     * replay time, not from the value originally posted.
     */
    private static void replayStates(TaskListener l) {
        if (queuedTask != null) {
            l.onTaskQueued(queuedTask);
            queuedTask = null;
        }
        if (errorTask != null) {
            l.onTaskError(errorTask.getError(), errorTask);
            errorTask = null;
        }
        if (readyTask != null) {
            l.onTaskReady(readyTask);
            readyTask = null;
        }
    }

    /**
     * Keeps the task before notifying. A later ready event overwrites a kept task that was never
     * replayed.
     */
    private static void notifyReady(FileTask task) {
        readyTask = task;
        for (TaskListener l : listeners) {
            l.onTaskReady(task);
        }
    }

    private static void notifyError(FileTask task, TaskListener.TaskError error) {
        errorTask = task;
        for (TaskListener l : listeners) {
            l.onTaskError(error, task);
        }
    }

    private static void notifyStarted(FileTask task) {
        for (TaskListener l : listeners) {
            l.onTaskStarted(task);
        }
    }

    private static void notifyProgress(FileTask task) {
        for (TaskListener l : listeners) {
            l.onTaskProgress(task);
        }
    }

    private static void notifyFinished(FileTask task) {
        for (TaskListener l : listeners) {
            l.onTaskFinished(task);
        }
    }

    public static void postReady(FileTask task) {
        MyApplication.requireApp().runOnMainThread(() -> notifyReady(task));
    }

    public static void postError(TaskListener.TaskError error, FileTask task) {
        MyApplication.requireApp().runOnMainThread(() -> notifyError(task, error));
    }

    public static void postStarted(FileTask task) {
        MyApplication.requireApp().runOnMainThread(() -> notifyStarted(task));
    }

    public static void postProgress(FileTask task) {
        MyApplication.requireApp().runOnMainThread(() -> notifyProgress(task));
    }

    public static void postFinished(FileTask task) {
        MyApplication.requireApp().runOnMainThread(() -> notifyFinished(task));
    }

    public static void removeListener(TaskListener l) {
        listeners.remove(l);
    }
}
