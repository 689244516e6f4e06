/*
 * Callbacks for one delete run: its start, each removed item, full success, or partial failure
 * with a code.
 */
package fragment;

import java.util.List;

import app.model.FileItem;

public interface DeleteListener {
    void onDeleteStart(List<FileItem> items);

    void onItemDeleted(FileItem file);

    void onDeleteSucceeded(List<FileItem> items);

    void onDeleteFinished(List<FileItem> deleted, List<FileItem> failed, int code);
}
