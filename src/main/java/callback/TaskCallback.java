package callback;

/**
 * A screen that follows a background task (copy, backup, download, file operation) while bound
 * to its service; each service delivers its own progress calls to it.
 */
public interface TaskCallback {
}
