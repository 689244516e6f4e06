/*
 * Callbacks for a file conflict that was resolved with an option or skipped.
 */
package fragment;

import app.model.FileItem;

public interface ConflictListener {
    void onConflictResolved(FileItem fileItem, FileItem fileItem2, int option);
    void onConflictSkipped(FileItem fileItem, FileItem fileItem2);
}
