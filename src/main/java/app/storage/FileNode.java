/*
 * A node in a file-tree listing that holds a name, size, directory flag, depth level and an index
 * that can be assigned later.
 */
package app.storage;

public class FileNode {
    private String name;
    private long size;
    private boolean directory;
    private int level;
    private int index;

    /**
     * Shortcut for a directory node, with size 0 and index -1 until setIndex assigns one.
     */
    public FileNode(String name, int level) {
        this(name, 0, true, level, -1);
    }

    public FileNode(String name, long size, boolean directory, int level, int index) {
        this.name = name;
        this.size = size;
        this.directory = directory;
        this.level = level;
        this.index = index;
    }

    public long getSize() {
        return size;
    }

    public int getLevel() {
        return level;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public boolean isDirectory() {
        return directory;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
