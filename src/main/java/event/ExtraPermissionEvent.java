package event;

import java.util.List;

import app.model.FileItem;

/**
 * Posted when an operation failed for lack of access; files are the ones to ask access for.
 */
public class ExtraPermissionEvent {
    public final int code;
    public List<FileItem> files;

    public ExtraPermissionEvent(int code, List<FileItem> files) {
        this.code = code;
        this.files = files;
    }
}
