/*
 * Abstract contract for a remote file store reached over one of four protocols; implementations
 * fill it in and can pass it between Android components as a Parcelable. Callers list a directory
 * into FileNode objects, fetch FileInfo for a path, and move data through streams or downloadFile.
 * During downloadFile, a ProgressListener reports the bytes received so far. Most operations
 * report failures as FileException, but openOutputStream and the connection getters declare none.
 */
package filesystem;

import android.os.Parcelable;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public abstract class FileSystem implements Parcelable {
    public abstract String getRootPath();
    public abstract FileInfo getFileInfo(String path) throws FileException;
    public abstract Protocol getProtocol();
    public abstract List<FileNode> listFiles2(String path) throws FileException;

    public abstract boolean exists(String remoteFilePath) throws FileException;

    public abstract void downloadFile(String remoteFilePath, FileOutputStream outputStream, ProgressListener listener) throws FileException;
    public abstract InputStream openInputStream(String remoteFilePath) throws FileException;
    public abstract OutputStream openOutputStream(String remoteFilePath);

    public abstract boolean renameFile(final String oldName, final String newName) throws FileException;
    public abstract boolean deleteFile(String remoteFilePath, boolean isDirectory) throws FileException;
    public abstract boolean createFile(String remoteFilePath, boolean isDirectory, final String name) throws FileException;
    public abstract boolean isAnonymous();
    public abstract Integer getChildCount(String directoryPath) throws FileException;
    public abstract long getConnectionId();
    public abstract String getHost();
    public abstract String getUsername();
    public abstract String getPassword();
    public abstract int getPort();

    public enum Protocol {
        SMB,
        FTP,
        SFTP,
        WebDAV;

        /**
         * Kotlin's list of enum entries, holding the four values and built once when the class
         * loads.
         */
        private static final kotlin.enums.EnumEntries<Protocol> entries = kotlin.enums.EnumEntriesKt.enumEntries(values());
    }
    public abstract static class ProgressListener {
        public abstract void onProgress(long downloadedBytes);
    }
}
