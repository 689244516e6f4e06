/*
 * Holds one entry for a list screen: an id, size, name, path, hidden flag and count given at
 * construction, plus a label and a marked flag set later. isDirectory, getLastModified and
 * getChildCount return the hidden, size and count fields under other names.
 */
package app.storage;

public class MediaItem {
    private String label;
    /**
     * Boxed so it can stay null until setMarked is called; isMarked treats null as false.
     */
    private Boolean marked;
    private long id;
    private long size;
    private String name;
    private String path;
    private boolean hidden;
    private int count;

    /**
     * With this constructor, count stays 0.
     */
    public MediaItem(long id, long size, String name, String path, boolean hidden) {
        this.id = id;
        this.size = size;
        this.name = name;
        this.path = path;
        this.hidden = hidden;
    }

    public MediaItem(long id, long size, String name, String path, boolean hidden, int count) {
        this.id = id;
        this.size = size;
        this.name = name;
        this.path = path;
        this.hidden = hidden;
        this.count = count;
    }

    /**
     * Name only: id and size are 0, and path and label are null.
     */
    public MediaItem(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public boolean isMarked() {
        return marked != null && marked;
    }

    public long getSize() {
        return size;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public long getId() {
        return id;
    }

    public int getCount() {
        return count;
    }

    public boolean isHidden() {
        return hidden;
    }

    // The listing pages build an entry as (length, lastModified, path, name, isDirectory,
    // childCount); these read the last three under those names.
    public boolean isDirectory() {
        // Shares the hidden field, so isHidden and isDirectory always agree.
        return hidden;
    }

    public long getLastModified() {
        // Shares the size field, so setSize also changes this value.
        return size;
    }

    public int getChildCount() {
        return count;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setMarked(Boolean marked) {
        this.marked = marked;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
