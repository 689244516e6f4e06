/*
 * Holds one file's name, directory flag, modification time and size as fixed values, plus two
 * mutable UI flags, selected and highlighted. Equality, hashing and toString use only the four
 * fixed values. Toggling a flag therefore never changes how instances compare or where they sit in
 * a hash set.
 */
package filesystem;

import kotlin.jvm.internal.Intrinsics;

/***
 * A class to store file details in a single place.
 * <p>
 * Only getName() returns an object, the others return primitives.
 * </p>
 */
public final class FileInfo {
    private final String fileName;
    private final boolean directory;
    private final long lastModified;
    private final long size;
    private boolean selected;
    private boolean highlighted;

    public FileInfo(String fileName, boolean directory, long lastModified, long size) {
        // A null name fails here with an exception naming the parameter "name", so fileName is
        // never null, which hashCode relies on.
        Intrinsics.checkNotNullParameter(fileName, "name");
        this.fileName = fileName;
        this.directory = directory;
        this.lastModified = lastModified;
        this.size = size;
    }

    public final boolean isSelected() {
        return selected;
    }

    public final long getLastModified() {
        return lastModified;
    }

    public final String getName() {
        return fileName;
    }

    public final long getSize() {
        return size;
    }
    public final boolean isDirectory() {
        return directory;
    }


    public final void setSelected(boolean selected) {
        this.selected = selected;
    }
    public final boolean isHighlighted() {
        return highlighted;
    }

    public final void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }
    @Override
    public boolean equals(Object arg) {
        if (this == arg) {
            return true;
        } else if (!(arg instanceof FileInfo)) {
            return false;
        } else {
            FileInfo other = (FileInfo) arg;
            if (!Intrinsics.areEqual(this.fileName, other.fileName)) {
                return false;
            } else if (this.directory != other.directory) {
                return false;
            } else if (this.lastModified != other.lastModified) {
                return false;
            } else {
                return this.size == other.size;
            }
        }
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares, using multiplier 31, so equal
        // objects always hash alike.
        int resultHash = this.fileName.hashCode();
        resultHash = resultHash * 31 + java.lang.Boolean.hashCode(this.directory);
        resultHash = resultHash * 31 + java.lang.Long.hashCode(this.lastModified);
        resultHash = resultHash * 31 + java.lang.Long.hashCode(this.size);
        return resultHash;
    }

    @Override
    public String toString() {
        // The printed labels differ from the field names, for example "isDir=false" for directory.
        return "FileInformation(name=" + this.fileName + ", isDir=" + this.directory + ", lastModifiedTime=" + this.lastModified + ", size=" + this.size + ")";
    }


}
