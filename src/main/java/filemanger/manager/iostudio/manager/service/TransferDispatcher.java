/*
 * Static event hub for FileCopyTask transfer events, following the same pattern as TaskDispatcher
 * but with extra queued, canceled, paused and removed events. Each post method hands its event to
 * the application's runOnMainThread, where it reaches every registered listener in registration
 * order. Queued, ready and error events are also kept, so registerAndReplay can deliver them once
 * to a listener that joins later. Each kept task is cleared after it is replayed, and reset()
 * clears them all without notifying.
 */
package filemanger.manager.iostudio.manager.service;

import filemanger.manager.iostudio.manager.MyApplication;

import java.util.ArrayList;
import java.util.List;

public class TransferDispatcher {
    /**
     * A list, not a set: adding the same listener twice doubles its callbacks, and removeListener
     * drops only one entry.
     */
    private static final List<TransferListener> listeners = new ArrayList<>();
    private static FileCopyTask queuedTask;
    private static FileCopyTask errorTask;
    private static FileCopyTask readyTask;

    public static void postQueued(FileCopyTask task) {
        MyApplication.requireApp().runOnMainThread(() -> notifyQueued(task));
    }

    public static void postStarted(FileCopyTask task) {
        MyApplication.requireApp().runOnMainThread(() -> notifyStarted(task));
    }

    public static void postProgress(FileCopyTask task) {
        MyApplication.requireApp().runOnMainThread(() -> notifyProgress(task));
    }

    public static void postFinished(FileCopyTask task) {
        MyApplication.requireApp().runOnMainThread(() -> notifyFinished(task));
    }

    public static void postCanceled(FileCopyTask task) {
        MyApplication.requireApp().runOnMainThread(() -> notifyCanceled(task));
    }

    public static void postPaused(FileCopyTask task) {
        MyApplication.requireApp().runOnMainThread(() -> notifyPaused(task));
    }

    public static void postRemoved(FileCopyTask task) {
        MyApplication.requireApp().runOnMainThread(() -> notifyRemoved(task));
    }

    public static void removeListener(TransferListener l) {
        listeners.remove(l);
    }

    public static void addListener(TransferListener l) {
        listeners.add(l);
    }

    /**
     * 注册监听者，并在主线程回放已保存的状态
     */
    public static void registerAndReplay(TransferListener l) {
        // The listener is added at once while the replay runs later through runOnMainThread. An
        // event dispatched in between reaches it live and, if kept, again by replay.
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
     * Replay order is queued, error, ready. The error passed is the task's failReason field read
     * at replay time, rather than the value that was given to postError.
     */
    private static void replayStates(TransferListener l) {
        if (queuedTask != null) {
            l.onTaskQueued(queuedTask);
            queuedTask = null;
        }
        if (errorTask != null) {
            l.onTaskError(errorTask.failReason, errorTask);
            errorTask = null;
        }
        if (readyTask != null) {
            l.onTaskReady(readyTask);
            readyTask = null;
        }
    }

    /**
     * Keeps the task before notifying. A newer ready event overwrites a kept task that was never
     * replayed.
     */
    private static void notifyReady(FileCopyTask task) {
        readyTask = task;
        for (TransferListener l : listeners) {
            l.onTaskReady(task);
        }
    }

    private static void notifyError(FileCopyTask task, TransferListener.TransferError error) {
        errorTask = task;
        for (TransferListener l : listeners) {
            l.onTaskError(error, task);
        }
    }

    /**
     * Same as ready: kept first, then delivered, with a newer queued event replacing an unreplayed
     * one.
     */
    private static void notifyQueued(FileCopyTask task) {
        queuedTask = task;
        for (TransferListener l : listeners) {
            l.onTaskQueued(task);
        }

    }

    private static void notifyStarted(FileCopyTask task) {
        for (TransferListener l : listeners) {
            l.onTaskStarted(task);
        }
    }

    private static void notifyProgress(FileCopyTask task) {
        for (TransferListener l : listeners) {
            l.onTaskProgress(task);
        }
    }

    private static void notifyFinished(FileCopyTask task) {
        for (TransferListener l : listeners) {
            l.onTaskFinished(task);
        }
    }

    private static void notifyCanceled(FileCopyTask task) {
        for (TransferListener l : listeners) {
            l.onTaskCanceled(task);
        }
    }

    private static void notifyPaused(FileCopyTask task) {
        for (TransferListener l : listeners) {
            l.onTaskPaused(task);
        }
    }

    private static void notifyRemoved(FileCopyTask task) {
        for (TransferListener l : listeners) {
            l.onTaskRemoved(task);
        }
    }

    public static void postReady(FileCopyTask task) {
        MyApplication.requireApp().runOnMainThread(() -> notifyReady(task));
    }

    public static void postError(TransferListener.TransferError error, FileCopyTask task) {
        MyApplication.requireApp().runOnMainThread(() -> notifyError(task, error));
    }

}
