package filemanger.manager.iostudio.manager.func.lan.smb;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import filemanger.manager.iostudio.manager.func.lan.base.LanFileEntry;
import filemanger.manager.iostudio.manager.func.lan.base.LanFileInfo;
import filemanger.manager.iostudio.manager.func.lan.base.LanNetworkException;
import filemanger.manager.iostudio.manager.func.lan.base.LanServerData;
import filemanger.manager.iostudio.manager.func.lan.extens.LanAccessDeniedException;
import filemanger.manager.iostudio.manager.func.lan.extens.LanAuthException;
import filemanger.manager.iostudio.manager.func.lan.extens.LanConnectException;
import filemanger.manager.iostudio.manager.utils.IoUtils;
import filemanger.manager.iostudio.manager.utils.SettingsUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.util.transport.TransportException;

import analytics2.Analytics;

public final class SmbLanData extends LanServerData {
    /**
     * Compared with getNtStatus() of jcifs exceptions to tell an access-denied result apart from
     * other auth failures; mapException, getIntProperty and listFiles all check it first.
     */
    private static final int NT_STATUS_ACCESS_DENIED = 0xC0000022;

    private int port;
    private String host;
    private String domain;
    /**
     * Read and written through getPassword() and setPassword(); buildUrl URL-encodes it as the
     * user part before the colon.
     */
    private String username;   // 用户名
    /**
     * Read through getPassword2(); buildUrl encodes it after the colon of the URL credentials.
     */
    private String password;
    /**
     * Returned by getTotalSpace() and placed before the @ in getHost().
     */
    private long shareId;
    /**
     * Returned by isConnected(); when true, buildUrl leaves out path and credentials, and
     * openSmbFile picks createAnonymousFile unless useGuest is set.
     */
    private boolean anonymous;
    /**
     * When non-empty and isConnected() is false, buildUrl puts it, URL-encoded with a trailing
     * semicolon, ahead of the credentials.
     */
    private String path;

    /**
     * Delegates with null host and domain, so every other field is zero, null or false.
     */
    public SmbLanData() {
        this(null, null);
    }

    /**
     * Not set by any constructor and not parcelled, so a recreated instance starts with false;
     * once true, nothing in this class sets it back, and every later openSmbFile call uses
     * createGuestFile.
     */
    private boolean useGuest;

    public final String getPath() {
        return path;
    }

    public final void setPath(String path) {
        this.path = path;
    }

    /**
     * Adapts the ProgressListener given to download into the callback IoUtils.copy expects,
     * passing each count on unchanged.
     */
    static class ProgressForwarder implements IoUtils.ProgressCallback {
        final ProgressListener listener;

        ProgressForwarder(ProgressListener listener) {
            this.listener = listener;
        }

        @Override
        public void onProgress(long p) {
            this.listener.onProgress(p);
        }
    }

    public SmbLanData(long shareId, String host, int port, String domain, String userName, String password, boolean anonymous, String path) {
        this.shareId = shareId;
        this.host = host;
        this.port = port;
        this.domain = domain;
        this.username = userName;
        this.password = password;
        this.anonymous = anonymous;
        this.path = path;
    }

    /**
     * Delegates with shareId and port 0, no credentials, anonymous false and no path.
     */
    public SmbLanData(String host, String domain) {
        this(0, host, 0, domain, null, null, false, null);
    }

    @Override
    public long getTotalSpace() {
        return shareId;
    }

    public void setShareId(long shareId) {
        this.shareId = shareId;
    }

    /**
     * Lists the root through getIntProperty. On failure it releases the root URL in
     * SmbFileFactory, rethrows LanAuthException, retries once as guest for
     * LanAccessDeniedException when getPassword() is empty, and wraps anything else in
     * LanConnectException. The retry cannot repeat, because useGuest is already true on the second
     * pass.
     */
    public boolean testConnection() throws LanNetworkException {
        try {
            getIntProperty("/");
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            SmbFileFactory.release(buildUrl("/"));

            if (e instanceof LanAuthException) {
                throw e;
            } else if (e instanceof LanAccessDeniedException) {
                // 用户名为空时改用guest重试
                if (!useGuest && TextUtils.isEmpty(getPassword())) {
                    useGuest = true;
                    return testConnection();
                }
                throw e;
            } else {
                throw new LanConnectException(e);
            }
        }
    }


    @Override
    public Protocol getProtocol() {
        return Protocol.SMB;
    }

    @Override
    public String getRootPath() {
        return host;
    }

    /**
     * Counts the folder's children, skipping hidden ones unless the setting shows hidden files; a
     * null path gives null. An access-denied status becomes LanAccessDeniedException. Other auth
     * failures retry once as guest only when isConnected() is true and useGuest was false,
     * otherwise they become LanAuthException. Transport, connect or timeout causes become
     * LanConnectException carrying that cause, and the rest become LanNetworkException.
     */
    @Override
    public Integer getIntProperty(String relativePath) throws LanNetworkException {
        if (relativePath == null) {
            return null;
        }
        try (SmbFile f = openSmbFile(relativePath)) {
            // 2 * 2500 gives a 5000 ms connect timeout, set before listFiles opens the connection.
            f.setConnectTimeout(2 * 2500);
            int count = 0;
            for (SmbFile file : f.listFiles()) {
                boolean isValidFile = !file.isHidden() || SettingsUtils.isShowHiddenFiles();  // 判断有没有打开 显示隐藏文件
                if (isValidFile) {
                    count++;
                }
            }
            return count;
        } catch (SmbException e) {
            if (e instanceof SmbAuthException) {
                if (((SmbAuthException) e).getNtStatus() == NT_STATUS_ACCESS_DENIED) {
                    throw new LanAccessDeniedException(e);
                }

                if (useGuest) {
                    throw new LanAuthException(e);
                } else {
                    if (isConnected()) {
                        // 改用guest重试
                        useGuest = true;
                        return getIntProperty(relativePath);
                    } else {
                        throw new LanAuthException(e);
                    }
                }
            }

            // 底下是连接异常
            Throwable cause = e.getCause();
            if (cause == null) {
                throw new LanNetworkException(e);
            }

            if (cause instanceof TransportException ||
                    cause instanceof ConnectException ||
                    cause instanceof SocketTimeoutException) {
                throw new LanConnectException(e.getCause());
            }
            throw new LanNetworkException(e);
        } catch (NullPointerException e) {
            throw new LanNetworkException(e.getCause());
        }
    }

    @Override
    public void download(String relativePath, FileOutputStream outputStream, ProgressListener listener) throws LanNetworkException {
        try (InputStream inputStream = openRead(relativePath)) {
            IoUtils.copy(inputStream, outputStream, listener == null ? null : new ProgressForwarder(listener));
        } catch (IOException e) {
            e.printStackTrace();
            if (!(e instanceof LanAuthException)) {
                throw new LanConnectException(e);
            }
            throw (LanAuthException) e;
        }
    }

    @Override
    public InputStream openRead(String relativePath) throws LanNetworkException {
        try {
            SmbFile file = openSmbFile(relativePath);
            // The buffer is 1 << 20 = 1,048,576 bytes; the returned stream is the caller's to
            // close.
            return new BufferedInputStream(file.getInputStream(), 1 << 20);
        } catch (IOException e) {
            throw mapException(e);
        }
    }

    @Override
    public OutputStream openWrite(String relativePath) throws LanNetworkException {
        try {
            SmbFile file = openSmbFile(relativePath);
            return new BufferedOutputStream(file.getOutputStream(), 1 << 20);
        } catch (IOException e) {
            throw mapException(e);
        }
    }

    @Override
    public boolean rename(String relativePath, String newRelativePath) throws LanNetworkException {
        try {
            // Both paths go through openSmbFile, so source and target share the same guest,
            // anonymous or auth choice.
            openSmbFile(relativePath).renameTo(openSmbFile(newRelativePath));
            return true;
        } catch (IOException e) {

            if (e instanceof SmbException) {
                // A null message counts as no match; a match logs an analytics event, and the
                // exception is then mapped like any other.
                boolean b = e.getMessage() == null ? false : e.getMessage().contains("The parameter is incorrect");
                if (b) Analytics.logEvent("LocalnetworkRenameFailed", "MacRenameFailed");
            }

            throw mapException(e);
        }
    }

    @Override
    public boolean setWritable(String relativePath, boolean writable) throws LanNetworkException {
        // The writable flag is not read; the call deletes the file at relativePath and returns
        // true whenever delete() throws nothing.
        try {
            openSmbFile(relativePath).delete();
            return true;
        } catch (IOException e) {
            throw mapException(e);
        }
    }

    @Override
    public boolean createFile(String relativePath, boolean isDir, String fileName) throws LanNetworkException {
        try {
            // The name is always joined with a slash, e.g. "/docs/" and "a.txt" give
            // "/docs//a.txt".
            SmbFile file = openSmbFile(relativePath + "/" + fileName);
            // Creation and the onFileCreated notice happen only when exists() is false. The method
            // returns true either way.
            if (!file.exists()) {
                if (isDir) {
                    file.mkdir();
                } else {
                    file.createNewFile();
                }
                IoUtils.INSTANCE.onFileCreated(file);
            }
            return true;
        } catch (SmbException e) {
            throw mapException(e);
        }
    }

    @Override
    public boolean delete2(String relativePath) throws LanNetworkException {
        try {
            // Returns only whether the file exists; this call removes nothing.
            return openSmbFile(relativePath).exists();
        } catch (IOException e) {
            throw mapException(e);
        }
    }

    @Override
    public LanFileInfo getFileInfo(String relativePath) throws LanNetworkException {
        try {
            SmbFile file = openSmbFile(relativePath);

            // Name, directory flag, modification time and length all come from the same SmbFile;
            // the read and write flags are set afterwards.
            LanFileInfo info = new LanFileInfo(file.getName(), file.isDirectory(), file.getLastModified(), file.length());
            info.setCanRead(file.canRead());
            info.setCanWrite(file.canWrite());
            return info;
        } catch (IOException e) {
            throw mapException(e);
        }
    }

    @Override
    public String getUsername() {
        // Returns the domain field, which setUsername writes.
        return domain;
    }

    public void setUsername(String domain) {
        this.domain = domain;
    }

    @Override
    public String getPassword() {
        // Returns the username field; buildUrl uses it as the URL user, and testConnection and
        // listFiles test it for emptiness before a guest retry.
        return username;
    }

    public void setPassword(String username) {
        this.username = username;
    }

    public String getPassword2() {
        return password;
    }

    public void setPassword2(String password) {
        this.password = password;
    }

    @Override
    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public String getHost() {
        return "smb://" + getTotalSpace() + "@" + getRootPath() + ":" + getPort();
    }

    public void setHost(String host) {
        this.host = host;
    }

    private String buildUrl(String relativePath) {
        try {
            StringBuilder sb = new StringBuilder("smb://");
            // 对路径也进行编码
            if (!isConnected() && !TextUtils.isEmpty(path)) {
                sb.append(URLEncoder.encode(path + ";", "UTF-8"));
            }
            // 用户名和密码转码
            if (!isConnected()) {
                sb.append(URLEncoder.encode(getPassword(), "UTF-8")).append(":").append(URLEncoder.encode(getPassword2(), "UTF-8")).append("@");
            }
            sb.append(getRootPath()).append(relativePath);
            if (!sb.toString().endsWith("/")) {
                // 确保以斜杠结尾
                sb.append("/");
            }
            // A user named GUEST in any letter case with an empty password turns useGuest on as a
            // side effect of building any URL.
            if ("GUEST".equalsIgnoreCase(getPassword()) && TextUtils.isEmpty(getPassword2())) {
                useGuest = true;
            }
            String str = sb.toString();
            return str;
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform supports, so this only rethrows the checked
            // exception unwrapped.
            throw sneakyThrow(e);
        }
    }

    /**
     * Checks useGuest first, then isConnected() for createAnonymousFile, otherwise createAuthFile.
     * The URL is rebuilt on each call, so a change to useGuest or to the credentials applies to
     * the next operation.
     */
    private SmbFile openSmbFile(String relativePath) {
        String fullPath = buildUrl(relativePath);
        return useGuest ? SmbFileFactory.createGuestFile(fullPath) :
                isConnected() ? SmbFileFactory.createAnonymousFile(fullPath) : SmbFileFactory.createAuthFile(fullPath);
    }

    /**
     * Builds one LanFileEntry per visible child. Error handling follows getIntProperty, except
     * that the URL is released first and an access-denied status also retries once as guest when
     * getPassword() is empty.
     */
    @Override
    public List<LanFileEntry> listFiles(String relativePath) throws LanNetworkException {
        try (SmbFile f = openSmbFile(relativePath)) {
            f.setConnectTimeout(2 * 2500);
            List<LanFileEntry> list = new ArrayList<>();

            for (SmbFile file : f.listFiles()) {
                LanFileEntry entry = null;
                boolean isValidFile = !file.isHidden() || SettingsUtils.isShowHiddenFiles();  // 判断有没有打开 显示隐藏文件

                if (isValidFile) {
                    // 去掉文件夹名结尾的斜杠
                    String name = (file.isDirectory() && file.getName().endsWith("/")) ? file.getName().substring(0, file.getName().length() - 1) : file.getName();
                    // Joins with exactly one slash, e.g. relativePath "/a" and name "photos" give
                    // "/a/photos", while "/a/" gives the same.
                    String fullPath = (relativePath.endsWith("/") ? relativePath + name : relativePath + "/" + name);
                    entry = new LanFileEntry(this, fullPath);
                    boolean isRoot = "/".equals(relativePath);
                    // Only at the root, entries whose locator isIPC() holds get -1 instead of a
                    // timestamp.
                    entry.setLastModified(isRoot && file.getLocator().isIPC() ? -1 : file.getLastModified());

                    entry.setDirectory(file.isDirectory());
                    // Size is set only for files; directories keep whatever size LanFileEntry
                    // starts with.
                    if (!entry.isDirectory()) {
                        entry.setSize(file.length());
                    }

                    entry.setName(name);
                }

                // entry stays null only for hidden children filtered out above.
                if (entry != null) {
                    list.add(entry);
                }
            }

            return list;
        } catch (SmbException e) {
            SmbFileFactory.release(buildUrl(relativePath));
            if (e instanceof SmbAuthException) {
                if (((SmbAuthException) e).getNtStatus() == NT_STATUS_ACCESS_DENIED) {
                    if (!useGuest && TextUtils.isEmpty(getPassword())) {
                        // 再试一次
                        useGuest = true;
                        return listFiles(relativePath);
                    }

                    throw new LanAccessDeniedException(e);
                }
                if (useGuest) {
                    throw new LanAuthException(e);
                } else {
                    if (isConnected()) {
                        // 改用guest重试
                        useGuest = true;
                        return listFiles(relativePath);
                    } else {
                        throw new LanAuthException(e);
                    }
                }
            }

            // 底下是连接异常
            Throwable cause = e.getCause();
            if (cause == null) {
                throw new LanNetworkException(e);
            }

            if (cause instanceof TransportException ||
                    cause instanceof ConnectException ||
                    cause instanceof SocketTimeoutException) {
                throw new LanConnectException(e.getCause());
            }
            throw new LanNetworkException(e);
        }
    }

    @Override
    public boolean isConnected() {
        // Returns the anonymous field, which setAnonymous and the constructors set.
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    /**
     * Checks the access-denied status first, so an SmbAuthException with that status becomes
     * LanAccessDeniedException. Other SmbAuthException becomes LanAuthException, other
     * SmbException becomes LanConnectException, and a non-SMB IOException becomes
     * LanNetworkException.
     */
    private LanNetworkException mapException(IOException e) {
        return e instanceof SmbException ? (
                ((SmbException) e).getNtStatus() == NT_STATUS_ACCESS_DENIED ?
                        new LanAccessDeniedException(e) : (
                        e instanceof SmbAuthException ? new LanAuthException(e) : new LanConnectException(e)
                )
        ) : new LanNetworkException(e);
    }

    // 以非受检方式重新抛出原异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This write order must match the constructor argument order read in createFromParcel;
        // useGuest is not written.
        out.writeLong(shareId);
        out.writeString(host);
        out.writeInt(port);
        out.writeString(domain);
        out.writeString(username);
        out.writeString(password);
        out.writeInt(anonymous ? 1 : 0);
        out.writeString(path);
    }

    public static final Parcelable.Creator<SmbLanData> CREATOR
            = new Parcelable.Creator<SmbLanData>() {
        public SmbLanData createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the reads follow writeToParcel's order;
            // anonymous comes back from the int 1 or 0.
            return new SmbLanData(in.readLong(), in.readString(), in.readInt(), in.readString(), in.readString(), in.readString(), in.readInt() != 0, in.readString());
        }

        public SmbLanData[] newArray(int size) {
            return new SmbLanData[size];
        }
    };
}
