package event;

import java.util.List;

import app.model.FileItem;

/**
 * Posted when a batch rename failed; the items are shown in the failure dialog.
 */
public class BatchFailEvent {
    private final List<FileItem> items;

    public BatchFailEvent(List<FileItem> items) {
        this.items = items;
    }

    public List<FileItem> getItems() {
        return items;
    }
}
