/*
 * Describes one listed file backed by either an app.model.FileItem or a bare Uri, with optional
 * metadata and cached modification time and length. When both are set, the file takes precedence
 * for the name, path, length and modification time. getSize reads only metadata, so it is
 * independent of length(), which asks the file.
 */
package app.storage;

import android.net.Uri;

import app.archive.ArchiveEntry;
import app.model.CloudFile;
import app.model.NetworkFile;

import java.io.Serializable;

public class FileItem implements Serializable {
    public Uri uri;
    public app.model.FileItem file;
    public FileMetadata metadata;
    /**
     * Null means no value is cached, so getLastModified asks the file. A Long is used so that a
     * cached 0 can still be told apart from nothing cached.
     */
    private Long cachedLastModified;
    /**
     * Zero doubles as "not yet computed", so a file whose real length is 0 is queried again on
     * every length() call.
     */
    private long cachedLength;

    public FileItem() {}

    public FileItem(Uri uri) {
        this.uri = uri;
    }

    public FileItem(app.model.FileItem uri) {
        this.file = uri;
    }

    public long getSize() {
        if (metadata == null) {
            return 0;
        }

        return metadata.size;
    }

    public void setCachedLastModified(Long cachedLastModified) {
        this.cachedLastModified = cachedLastModified;
    }

    public void setCachedLength(long cachedLength) {
        this.cachedLength = cachedLength;
    }

    public long getLastModified() {
        if (cachedLastModified == null) {
            return file == null ? 0 : file.lastModified();
        }
        return cachedLastModified;
    }

    public String getName(){
        // Uses the file's own name when present. Otherwise it decodes the Uri string and takes its
        // file name, and returns "" when neither is set.
        String name = file == null ? uri == null ? "" : com.blankj.utilcode.util.FileUtils.getFileName(Uri.decode(uri.toString())) : file.getName();
        return name;
    }

    /**
     * Override paths win for cloud and network files, and an alias wins for archive entries.
     * Without those it uses getAbsolutePath2, and it returns null when neither file nor uri is
     * set.
     */
    public String getPath(){
        if (file == null){
            return uri == null ? null : uri.toString();
        } else if (file instanceof CloudFile && ((CloudFile) file).getPathOverride() != null){
            return ((CloudFile) file).getPathOverride();
        } else if (file instanceof NetworkFile && ((NetworkFile) file).getPathOverride() != null){
            return ((NetworkFile) file).getPathOverride();
        } else if (file instanceof ArchiveEntry && ((ArchiveEntry) file).getAlias() != null){
            return ((ArchiveEntry) file).getAlias();
        } else {
            return file.getAbsolutePath2();
        }
    }

    public long length() {
        if (cachedLength == 0) {
            cachedLength = file == null ? 0 : file.length();
        }
        return cachedLength;
    }

    public static class FileMetadata implements Serializable {
        public String name;
        public String path;
        public long size;
        public String mimeType;
    }
}
