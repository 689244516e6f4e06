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

    /**
     * The item a single-item action (rename, favorite) acts on: the host's first selected item.
     */
    default FileItem getCurrentItem() {
        return getFirstItem();
    }

    /**
     * The items an operation acts on: the selection unless the host narrows it.
     */
    default List<FileItem> getCheckedItems() {
        return getSelectedItems();
    }

    default void refreshCurrentFragment() {
    }

    /** The page a paste is started from, kept by TaskQueue; 1 unless a host tells another. */
    default int getPageType() {
        return 1;
    }

    /**
     * Hosts whose rename handles one item at a time.
     */
    default boolean requiresSingleSelection() {
        return false;
    }
}
