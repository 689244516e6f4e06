/*
 * Mutable entry for one child in a listing, tied to the FileSystem it came from; its path is built
 * from that system's root rather than stored.
 */
package filesystem;

public class FileNode {
    private long size, lastModified;
    private String mimeType,name;
    private boolean checked;
    /**
     * Stays -1 until setIndex assigns a position.
     */
    private int index=-1;
    private FileSystem fileSystem;
    public  FileNode(FileSystem fileSystem,String name){
        this.name=name;
        this.fileSystem= fileSystem;
    }

    /**
     * Adds no separator: root "/share/" with name "a.txt" gives "/share/a.txt", while root
     * "/share" would give "/sharea.txt".
     */
    public String getPath(){
        return fileSystem.getRootPath()+name;
    }
    public FileSystem getFileSystem(){
        return fileSystem;
    }
    public long getSize() {
        return size;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getName() {
        return name;
    }

    public long getLastModified() {
        return lastModified;
    }

    public int getIndex() {
        return index;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
