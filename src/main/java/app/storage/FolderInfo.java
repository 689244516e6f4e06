/*
 * Collects statistics for one folder: its path, items, running total size, largest size seen and
 * last item. addSize adds to the total while setSize replaces it.
 */
package app.storage;

import java.io.File;
import java.util.HashSet;
import java.util.List;

public class FolderInfo {
    public String path;
    private long maxSize;
    public List<FileItem> items;
    private long size;
    private FileItem lastItem;

    public void addSize(long size) {
        this.size += size;
    }

    public long getSize() {
        return this.size;
    }

    /**
     * Returns the last path segment via File.getName, or "" when no path is set.
     */
    public String getName3() {
        if (path == null){
            return "";
        }
        File file = new File(this.path);
        return file.getName();
    }

    public FileItem getLastItem() {
        return this.lastItem;
    }

    public long getMaxSize() {
        return this.maxSize;
    }

    /**
     * Keeps only the largest value seen. Because the field starts at 0, negative sizes never
     * replace it.
     */
    public void updateMaxSize(long newSize) {
        if (newSize > this.maxSize) {
            this.maxSize = newSize;
        }
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setLastItem(FileItem mFileItem) {
        this.lastItem = mFileItem;
    }

    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Returns null, not an empty set, when there are no items. Items that share a path collapse
     * into one entry.
     */
    public HashSet<String> getItemPaths() {
        if (this.items == null || this.items.isEmpty()) {
            return null;
        }
        HashSet<String> paths = new HashSet<>();
        for (FileItem item : this.items) {
            paths.add(item.getPath());
        }
        return paths;
    }

}
