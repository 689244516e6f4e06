package task;

import java.util.ArrayList;
import java.util.List;

/**
 * Paths handed from a screen to the task that will act on them, kept in memory instead of in
 * intent extras (long lists): the copy/cut clipboard with its mode (1 copy, 2 cut), the source
 * and target lists of a batch, and the page that queued them.
 */
public class TaskQueue {

    private static ArrayList<String> paths;
    private static ArrayList<String> extraPaths;
    private static int mode;
    private static int pageType;
    private static int target;
    private static boolean extract;

    private TaskQueue() {
    }

    private static ArrayList<String> copy(List<String> list) {
        return list == null ? null : new ArrayList<>(list);
    }

    public static synchronized void clear() {
        paths = null;
        extraPaths = null;
        mode = 0;
        pageType = 0;
        target = 0;
        extract = false;
    }

    public static void clearTasks() {
        clear();
    }

    public static void prepare() {
        clear();
    }

    public static synchronized void setPaths(List<String> list) {
        paths = copy(list);
    }

    public static void putPaths(List<String> list) {
        setPaths(list);
    }

    public static void enqueue(List<String> list) {
        setPaths(list);
    }

    public static void enqueueAll(List<String> list) {
        setPaths(list);
    }

    public static void setSelectedPaths(List<String> list) {
        setPaths(list);
    }

    public static void setSources(List<String> list) {
        setPaths(list);
    }

    /** The second list of a batch: rename targets, or extra paths of a copy. */
    public static synchronized void setExtraPaths(List<String> list) {
        extraPaths = copy(list);
    }

    public static void setTargets(List<String> list) {
        setExtraPaths(list);
    }

    public static synchronized ArrayList<String> getPaths() {
        return paths;
    }

    public static ArrayList<String> getItems() {
        return getPaths();
    }

    public static ArrayList<String> pendingList() {
        return getPaths();
    }

    public static ArrayList<String> getPendingPaths() {
        return getPaths();
    }

    public static ArrayList<String> getCurrentTask() {
        return getPaths();
    }

    public static synchronized ArrayList<String> pendingExtraList() {
        return extraPaths;
    }

    public static synchronized boolean isPending() {
        return paths != null && !paths.isEmpty();
    }

    public static boolean hasPending() {
        return isPending();
    }

    public static boolean hasPendingTask() {
        return isPending();
    }

    /** Queued entries of an archive wait to be extracted (ZipViewerFragment), not copied. */
    public static boolean hasPendingTasks() {
        return isExtract() && isPending();
    }

    public static boolean isActive() {
        return isPending();
    }

    /** 1 copy, 2 cut. */
    public static synchronized void setMode(int value) {
        mode = value;
    }

    public static void setOperation(int value) {
        setMode(value);
    }

    public static synchronized int getMode() {
        return mode;
    }

    public static int getPosition() {
        return getMode();
    }

    public static synchronized void setPageType(int value) {
        pageType = value;
    }

    public static synchronized int getPageType() {
        return pageType;
    }

    public static synchronized void setTarget(int value) {
        target = value;
    }

    public static synchronized int getTarget() {
        return target;
    }

    public static synchronized void setExtract(boolean value) {
        extract = value;
    }

    public static synchronized boolean isExtract() {
        return extract;
    }
}
