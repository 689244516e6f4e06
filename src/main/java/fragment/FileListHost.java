package fragment;

import app.model.FileItem;

import java.util.List;

/**
 * Host screen exposing its items, selection state and item replacement.
 */
public interface FileListHost {
    boolean canRestore();

    FileItem getFirstItem();

    List<FileItem> getItems();

    int getSelectionCount();

    List<FileItem> getSelectedItems();

    String getTitle2();

    boolean isAllSelected();

    void replaceItem(FileItem original, FileItem replacement);
}
