package event;

import java.util.List;

import app.model.FileItem;

/**
 * Posted when an operation failed for lack of access; files are the ones to ask access for.
 */
public class ExtraPermissionEvent {
    public final int code;
    public List<FileItem> files;
    /** For a rename (-4): the new names of the failed items, in their order. */
    public List<FileItem> targets;

    public ExtraPermissionEvent(int code, List<FileItem> files) {
        this.code = code;
        this.files = files;
    }
}
