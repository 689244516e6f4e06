/*
 * Describes one transfer of a LocalFile, with a starting byte offset and a flag for whether it may
 * resume.
 */
package app.storage;

import app.model.LocalFile;

public class Transfer {
    private long offset;
    private LocalFile source;
    private boolean resumable;

    /**
     * Resumable by default.
     */
    public Transfer(LocalFile source) {
        this(source, true);
    }

    public Transfer(LocalFile source, boolean resumable) {
        this.source = source;
        this.resumable = resumable;
    }

    public Transfer(boolean resumable) {
        this(null, resumable);
    }

    public LocalFile getSource() {
        return source;
    }

    public long getOffset() {
        return offset;
    }

    public boolean isResumable() {
        return resumable;
    }

    /**
     * Sets the offset on this same instance and returns it for chaining; the offset is 0 until
     * this is called.
     */
    public Transfer withOffset(long offset) {
        this.offset = offset;
        return this;
    }
}
