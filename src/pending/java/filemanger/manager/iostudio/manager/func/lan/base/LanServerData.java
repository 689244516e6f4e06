/*
 * Defines the contract each remote server backend must meet: connection details such as host,
 * port, credentials and root path, plus operations for listing, reading, writing, downloading,
 * creating, deleting and renaming remote paths. Every remote operation reports failures as
 * LanNetworkException, so callers can catch the LAN subtypes or any IOException. Because the class
 * is Parcelable, each subclass must also supply writeToParcel, describeContents and a CREATOR.
 */
package filemanger.manager.iostudio.manager.func.lan.base;

import android.os.Parcelable;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * 远程服务器统一抽象。
 */
public abstract class LanServerData implements Parcelable {

    /**
     * The four backend kinds a subclass can report from getProtocol.
     */
    public enum Protocol { SMB, FTP, SFTP, WebDAV }

    /** 协议类型。 */
    public abstract Protocol getProtocol();

    public abstract String getHost();

    public abstract int getPort();

    public abstract String getUsername();

    public abstract String getPassword();

    public abstract String getRootPath();

    public abstract long getTotalSpace();

    public abstract boolean isConnected();

    /**
     * 列出目录下的文件/文件夹。
     */
    public abstract List<LanFileEntry> listFiles(String path) throws LanNetworkException;

    public abstract LanFileInfo getFileInfo(String path) throws LanNetworkException;

    public abstract InputStream openRead(String path) throws LanNetworkException;

    public abstract OutputStream openWrite(String path) throws LanNetworkException;

    /**
     * Takes the destination stream and a listener from the caller; progress goes through
     * ProgressListener.onProgress.
     */
    public abstract void download(String path, java.io.FileOutputStream fos, ProgressListener listener) throws LanNetworkException;

    public abstract Integer getIntProperty(String key) throws LanNetworkException;

    /**
     * 创建文件或目录。
     */
    public abstract boolean createFile(String path, boolean directory, String name)
            throws LanNetworkException;

    /**
     * 删除文件或目录。
     */
    public abstract boolean delete2(String path) throws LanNetworkException;

    public abstract boolean setWritable(String path, boolean writable) throws LanNetworkException;

    /**
     * 重命名文件或目录。
     *
     * @param oldPath 原路径
     * @param newPath 新路径
     * @return 是否成功
     */
    public abstract boolean rename(String oldPath, String newPath) throws LanNetworkException;

    /** 下载进度回调。 */
    public static abstract class ProgressListener {
        public abstract void onProgress(long downloaded);
    }
}
