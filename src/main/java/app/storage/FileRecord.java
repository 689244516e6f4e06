/*
 * Holds a name, an integer kind, a size and a mutable selected flag on top of BaseEntity.
 */
package app.storage;

public class FileRecord extends BaseEntity {
    public String name;
    public long size;
    public int kind;
    public boolean selected;

    public FileRecord(String name, int kind, long size) {
        this.name = name;
        this.kind = kind;
        this.size = size;
    }
}
