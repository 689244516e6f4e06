package event;

import java.util.List;

import app.model.FileItem;

/**
 * Posted through EventBus after a file operation; lists reload the folder at path or apply
 * actionFiles (the files the operation touched; for RENAME the old and the new item).
 */
public class RefreshEvent {
    public enum EventAction {
        COPY, MOVE, DELETE, RENAME, BATCH_RENAME, OPEN, REFRESH, PARTIAL_SUCCESS, COMPRESS
    }

    public EventAction action;
    public String path;
    public String extraTag;
    public List<FileItem> actionFiles;

    public RefreshEvent() {
    }

    public RefreshEvent(EventAction action) {
        this.action = action;
    }
}
