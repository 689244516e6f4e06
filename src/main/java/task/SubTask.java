package task;

import app.model.FileItem;

/**
 * One file of a file operation (delete, rename...): the file, its size, and the path shown while
 * it is worked on.
 */
public class SubTask {
    private final FileItem source;
    private long size;
    private String displayPath;

    public SubTask(FileItem source) {
        this.source = source;
    }

    public FileItem getSource() {
        return source;
    }

    public FileItem getFile() {
        return source;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getDisplayPath() {
        return displayPath;
    }

    public void setDisplayPath(String displayPath) {
        this.displayPath = displayPath;
    }
}
