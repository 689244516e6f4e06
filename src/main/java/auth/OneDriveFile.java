package auth;

import app.cloud.CloudFile;

/** A OneDrive item as Graph lists it, under the names the OneDrive code gives its fields. */
public class OneDriveFile extends CloudFile {
    public String getTitle() {
        return getName();
    }

    public void setTitle(String title) {
        setName(title);
    }

    public boolean isDir() {
        return isDirectory();
    }

    public void setDir(boolean dir) {
        setDirectory(dir);
    }

    public String getMime() {
        return getMimeType();
    }

    public void setMime(String mime) {
        setMimeType(mime);
    }

    public long getTime() {
        return getModifiedTime();
    }

    public void setTime(long time) {
        setModifiedTime(time);
    }

    public String getRevisionId() {
        return getVersion();
    }

    public void setRevisionId(String revisionId) {
        setVersion(revisionId);
    }

    /** A folder's child count. */
    public int getRevision() {
        return getSortOrder();
    }

    public void setRevision(int revision) {
        setSortOrder(revision);
    }
}
