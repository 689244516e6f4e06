package storage.smb;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.util.AppSettings;
import app.util.IoUtils;

import kotlin.jdk7.AutoCloseableKt;

import kotlin.io.CloseableKt;

import smb.SmbAuthException;
import smb.SmbConnectException;
import smb.SmbDenyException;

import filesystem.FileException;
import filesystem.FileInfo;
import filesystem.FileNode;
import filesystem.FileSystem;

import analytics2.Analytics;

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

import jcifs.smb.SmbException;
import smbclient.SmbRemoteFile;

import kotlin.text.StringsKt;

import jcifs.util.transport.TransportException;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * SMB-backed file system. Accessors return fields under other names: getUsername returns share and
 * getPassword returns domain.
 */
public final class SmbRemoteStorage extends FileSystem {
    /**
     * Echoed into getRootPath; buildUrl does not read it.
     */
    private long connectionId;
    private String host;
    /**
     * Read through getRootPath2; buildUrl puts it, with ';' appended, ahead of the user part of
     * the URL, and it takes no part in the path.
     */
    private String rootPath;
    private int port;
    /**
     * Returned by both getShare and getUsername; buildUrl never reads it.
     */
    private String share;
    /**
     * Returned by getPassword, and buildUrl sends that value as the user name in the URL.
     */
    private String domain;
    /**
     * Read through getPassword2 and sent as the password part of the URL.
     */
    private String password;
    /**
     * When true, buildUrl leaves out both the prefix and the user:password@ part, and openSmbFile
     * uses anonymous access unless guestMode is set.
     */
    private boolean anonymous;
    /**
     * Starts false and is only ever set to true. writeToParcel does not save it, so an object
     * rebuilt from a Parcel starts outside guest mode.
     */
    private boolean guestMode;

    /**
     * The two-string constructor below leaves host and share null here; every other setting starts
     * as null, zero or false.
     */
    public SmbRemoteStorage() {
        this(null, null);
    }

    /**
     * The parameter order matches the order writeToParcel writes and SmbCreator reads.
     */
    public SmbRemoteStorage(long connectionId, String host, int port, String share, String domain, String password, boolean anonymous, String rootPath) {
        this.connectionId = connectionId;
        this.host = host;
        this.port = port;
        this.share = share;
        this.domain = domain;
        this.password = password;
        this.anonymous = anonymous;
        this.rootPath = rootPath;
    }

    /**
     * Port 0 makes buildUrl leave the port out of the URL.
     */
    public SmbRemoteStorage(String host, String share) {
        this(0L, host, 0, share, null, null, false, null);
    }

    private String buildUrl(String relativePath) {
        try {
            StringBuilder sb = new StringBuilder();

            sb.append("smb://");

            if (!isAnonymous() && !TextUtils.isEmpty(getRootPath2())) {
                sb.append(URLEncoder.encode(getRootPath2() + ";", "UTF-8"));
            }
            // A null password becomes an empty string, giving user:@host when not anonymous.
            String p = getPassword2() != null ? URLEncoder.encode(getPassword2(), "UTF-8") : "";

            // spaces must be encoded as %20 rather than '+'
            if (getPassword2() != null && StringsKt.contains(getPassword2(), " ", false)) {
                // URLEncoder already turned any literal '+' in the password into %2B, so only the
                // '+' signs that stand for spaces are replaced.
                p = StringsKt.replace(p, "+", "%20", false);
            }

            if (!isAnonymous()) {
                // getPassword supplies the user name that goes before the colon.
                sb.append(URLEncoder.encode(getPassword(), "UTF-8"));
                sb.append(":");
                sb.append(p);
                sb.append("@");
            }

            sb.append(getHost());
            // The port the user gave (0: the SMB default).
            if (getPort() > 0) {
                sb.append(":").append(getPort());
            }
            sb.append(relativePath);

            // Every URL is made to end in '/': path "/docs" gives ".../docs/", and path "/" is
            // left as it is.
            if (!StringsKt.endsWith(sb, "/", false)) {
                sb.append("/");
            }

            // A user of GUEST, in any letter case, with no password switches this object to guest
            // mode as a side effect of building any URL.
            if (StringsKt.equals("GUEST", getPassword(), true) && TextUtils.isEmpty(getPassword2())) {
                guestMode = true;
            }

            return sb.toString();
        } catch (UnsupportedEncodingException e) {
            // sneakyThrow passes the checked exception on without a throws clause; UTF-8 is a
            // charset every JVM must support.
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns the handle for a relative path, choosing guest, then anonymous, then user access, in
     * that order of priority.
     */
    private SmbRemoteFile openSmbFile(String relativePath) {
        // building the url may switch on guest mode, so it comes first
        String url = buildUrl(relativePath);
        return guestMode
                ? PathSelector.guestFile(url)
                : isAnonymous() ? PathSelector.anonymousFile(url) : PathSelector.userFile(url);
    }

    /**
     * Checks the NT status first, so an auth exception that carries this status becomes
     * SmbDenyException rather than SmbAuthException. Other SmbExceptions become
     * SmbConnectException, and non-SMB failures become a plain FileException.
     */
    private FileException wrapException(IOException e) {
        if (e instanceof SmbException) {
            if (((SmbException) e).getNtStatus() == -1073741790) {
                return new SmbDenyException(e);
            }

            if (e instanceof jcifs.smb.SmbAuthException) {
                return new SmbAuthException(e);
            }

            return new SmbConnectException(e);
        }

        return new FileException(e);
    }

    public long getConnectionId() {
        return connectionId;
    }

    public boolean getAnonymous() {
        return anonymous;
    }

    public String getShare() {
        return share;
    }

    public String getDomain() {
        return domain;
    }

    public void setConnectionId(long id) {
        this.connectionId = id;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setShare(String share) {
        this.share = share;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Counts a successful root listing as a working connection. On failure it clears the root URL
     * in PathSelector and rethrows auth failures unchanged. A denial with an empty user switches
     * to guest mode and tries once more; that second attempt cannot recurse again because
     * guestMode is then true. Any other failure is wrapped in SmbConnectException.
     */
    public boolean testConnection() throws FileException {
        try {
            getChildCount("/");

            return true;
        } catch (IOException e) {
            e.printStackTrace();

            PathSelector.clearCache(buildUrl("/"));

            if (e instanceof SmbAuthException) {
                throw e;
            } else if (e instanceof SmbDenyException) {
                if (!guestMode) {
                    if (TextUtils.isEmpty(getPassword())) {
                        guestMode = true;
                        return testConnection();
                    } else {
                        throw e;
                    }
                }

                throw e;
            } else {
                throw new SmbConnectException(e);
            }
        }
    }

    @Override
    public String getRootPath() {
        return "smb://" + getConnectionId() + "@" + getHost() + ":" + getPort();
    }

    /**
     * Counts the entries of a folder and skips hidden ones unless AppSettings shows hidden files.
     * A null path returns null without opening anything.
     */
    @Override
    public Integer getChildCount(String relativePath) throws FileException {
        if (relativePath != null) {
            try {
                SmbRemoteFile smbFile = openSmbFile(relativePath);
                smbFile.setConnectTimeout(5000);
                int count = 0;

                try {
                    SmbRemoteFile[] ciFiles = smbFile.listFiles();
                    for (SmbRemoteFile file : ciFiles) {
                        if (file.isHidden() && !AppSettings.isShowHidden()) {
                            continue;
                        }
                        count++;
                    }
                } catch (Throwable e) {
                    // Closes the handle with the failure attached, as Kotlin's use does, then
                    // rethrows; the success path closes with null below.
                    try {
                        throw e;
                    } finally {
                        AutoCloseableKt.closeFinally(smbFile, e);
                    }
                }
                AutoCloseableKt.closeFinally(smbFile, null);

                return count;
            } catch (SmbException e) {
                if (e instanceof jcifs.smb.SmbAuthException) {
                    // This NT status is reported as a denial even though jcifs classed it as an
                    // auth failure.
                    if (((jcifs.smb.SmbAuthException) e).getNtStatus() == -1073741790) {
                        throw new SmbDenyException(e);
                    }

                    // When anonymous access is rejected, it retries once as guest. The recursive
                    // call sees guestMode true, so a second failure throws SmbAuthException
                    // instead of looping.
                    if (!guestMode) {
                        if (isAnonymous()) {
                            guestMode = true;
                            return getChildCount(relativePath);
                        } else {
                            throw new SmbAuthException(e);
                        }
                    }

                    throw new SmbAuthException(e);
                } else {
                    // Network-level causes become SmbConnectException carrying the cause itself;
                    // any other failure keeps the whole SmbException inside a FileException.
                    if (e.getCause() != null) {
                        if (e.getCause() instanceof TransportException ||
                                e.getCause() instanceof ConnectException ||
                                e.getCause() instanceof SocketTimeoutException) {
                            throw new SmbConnectException(e.getCause());
                        } else {
                            throw new FileException(e);
                        }
                    } else {
                        throw new FileException(e);
                    }
                }
            } catch (NullPointerException e) {
                throw new FileException(e.getCause());
            }
        }

        return null;
    }

    /**
     * Creates the entry at relativePath + "/" + name, so "/docs" and "a.txt" give "/docs/a.txt".
     * Nothing happens when the target already exists, and true is returned in both cases.
     */
    @Override
    public boolean createFile(String relativePath, boolean isFile, String name) throws FileException {
        try {
            SmbRemoteFile file = openSmbFile(relativePath + "/" + name);
            if (!file.exists()) {
                // Callers pass true for a file and false for a folder.
                if (!isFile) {
                    file.mkdir();
                } else {
                    file.createNewFile();
                }
                IoUtils.INSTANCE.closeAutoQuietly(file);
            }
        } catch (SmbException e) {
            throw wrapException(e);
        }

        return true;
    }

    /**
     * The same delete call is made whatever isDirectory says. Success returns true, and any
     * IOException is mapped by wrapException.
     */
    @Override
    public boolean deleteFile(String relativePath, boolean isDirectory) throws FileException {
        try {
            SmbRemoteFile file = openSmbFile(relativePath);
            file.delete();
        } catch (IOException e) {
            throw wrapException(e);
        }

        return true;
    }

    /**
     * Copies the remote file into the caller's stream and closes only the input side; outputStream
     * stays open for the caller. Progress goes through a ProgressForwarder when a listener is
     * given; otherwise null is passed to the copy. SmbAuthException is rethrown as it is, and
     * every other IOException becomes SmbConnectException.
     */
    @Override
    public void downloadFile(String relativePath, FileOutputStream outputStream, ProgressListener listener) throws FileException {
        try {
            InputStream is = openInputStream(relativePath);

            try {
                IoUtils.copyWithProgress(
                        is,
                        outputStream,
                        listener != null ? new ProgressForwarder(listener) : null);
            } catch (Throwable e) {
                try {
                    // The same close-with-failure pattern as getChildCount, applied to the
                    // buffered input stream.
                    throw e;
                } finally {
                    CloseableKt.closeFinally(is, e);
                }
            }
            CloseableKt.closeFinally(is, null);
        } catch (IOException e) {
            e.printStackTrace();

            if (e instanceof SmbAuthException) {
                throw (SmbAuthException) e;
            } else {
                throw new SmbConnectException(e);
            }
        }
    }

    @Override
    public boolean exists(String relativePath) throws FileException {
        try {
            return openSmbFile(relativePath).exists();
        } catch (IOException e) {
            throw wrapException(e);
        }
    }

    /**
     * Reads the name, directory flag, modification time and length into a FileInfo. Readability is
     * stored through setSelected and writability through setHighlighted.
     */
    @Override
    public FileInfo getFileInfo(String relativePath) throws FileException {
        try {
            SmbRemoteFile smbFile = openSmbFile(relativePath);
            FileInfo fileInfo = new FileInfo(
                    smbFile.getName(),
                    smbFile.isDirectory(),
                    smbFile.getLastModified(),
                    smbFile.length()
            );

            fileInfo.setSelected(smbFile.canRead());
            fileInfo.setHighlighted(smbFile.canWrite());

            return fileInfo;
        } catch (IOException e) {
            throw wrapException(e);
        }
    }

    @Override
    public String getHost() {
        return host;
    }

    /**
     * Wraps the remote stream in a 64 KiB (65536-byte) buffer; the caller owns the returned stream
     * and closes it.
     */
    @Override
    public InputStream openInputStream(String remotePath) throws FileException {
        try {
            SmbRemoteFile smbFile = openSmbFile(remotePath);
            return new BufferedInputStream(smbFile.getInputStream(), 64 * 1024);
        } catch (IOException e) {
            throw wrapException(e);
        }
    }

    @Override
    public FileSystem.Protocol getProtocol() {
        return FileSystem.Protocol.SMB;
    }

    /**
     * The method declares no checked exception, so the wrapped FileException is rethrown through
     * sneakyThrow and still reaches callers at run time.
     */
    @Override
    public OutputStream openOutputStream(String remotePath) {
        try {
            SmbRemoteFile smbFile = openSmbFile(remotePath);
            return new BufferedOutputStream(smbFile.getOutputStream(), 64 * 1024);
        } catch (IOException e) {
            throw sneakyThrow(wrapException(e));
        }
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public String getUsername() {
        return share;
    }

    @Override
    public String getPassword() {
        return domain;
    }

    @Override
    public boolean isAnonymous() {
        return anonymous;
    }

    /**
     * Lists a folder as FileNode entries, skips hidden children unless AppSettings shows them, and
     * closes the handle as getChildCount does. Each child path joins the parent and the name with
     * one '/': parent "/" and "photos" give "/photos", and parent "/docs" gives "/docs/photos".
     */
    @Override
    public List<FileNode> listFiles2(String relativePath) throws FileException {
        try {
            SmbRemoteFile smbFile = openSmbFile(relativePath);
            smbFile.setConnectTimeout(5000);

            ArrayList<FileNode> fileNodeList = new ArrayList<>();

            try {
                SmbRemoteFile[] ciFiles = smbFile.listFiles();
                for (SmbRemoteFile file : ciFiles) {
                    if (file.isHidden() && !AppSettings.isShowHidden()) {
                        continue;
                    }
                    // A directory name ending in '/' loses that slash, so "photos/" becomes
                    // "photos" and joined paths get no doubled separator.
                    String name = file.isDirectory() ? (StringsKt.endsWith(file.getName(), "/", false) ? StringsKt.dropLast(file.getName(), 1) : file.getName()) : file.getName();

                    FileNode fileNode = new FileNode(
                            this,
                            StringsKt.endsWith(relativePath, "/", false) ? relativePath + name : relativePath + "/" + name
                    );

                    // At the top path "/", entries whose locator reports a share get -1 through
                    // setSize. All other entries get their modification time there.
                    if ("/".equals(relativePath) && file.getLocator().getShare() != null) {
                        fileNode.setSize(-1L);
                    } else {
                        fileNode.setSize(file.getLastModified());
                    }
                    // setChecked carries the directory flag; only non-directories have their
                    // length stored, through setLastModified.
                    fileNode.setChecked(file.isDirectory());
                    if (!fileNode.isChecked()) {
                        fileNode.setLastModified(file.length());
                    }
                    // setMimeType receives the cleaned file name.
                    fileNode.setMimeType(name);


                    fileNodeList.add(fileNode);
                }
            } catch (Throwable e) {
                try {
                    throw e;
                } finally {
                    AutoCloseableKt.closeFinally(smbFile, e);
                }
            }
            AutoCloseableKt.closeFinally(smbFile, null);

            return fileNodeList;
        } catch (SmbException e) {
            PathSelector.clearCache(buildUrl(relativePath));

            if (e instanceof jcifs.smb.SmbAuthException) {

                // Unlike getChildCount, a denial here triggers one guest retry when the user is
                // empty and guest mode is still off; otherwise it ends in SmbDenyException.
                if (((jcifs.smb.SmbAuthException) e).getNtStatus() == -1073741790) {
                    if (!guestMode) {
                        if (TextUtils.isEmpty(getPassword())) {
                            guestMode = true;
                            return listFiles2(relativePath);
                        } else {
                            throw new SmbDenyException(e);
                        }
                    }

                    throw new SmbDenyException(e);
                }

                // Other auth failures behave as in getChildCount: one guest retry for anonymous
                // connections, then SmbAuthException.
                if (!guestMode) {
                    if (isAnonymous()) {
                        guestMode = true;
                        return listFiles2(relativePath);
                    } else {
                        throw new SmbAuthException(e);
                    }
                }

                throw new SmbAuthException(e);
            } else {
                if (e.getCause() != null) {

                    if (e.getCause() instanceof TransportException ||
                            e.getCause() instanceof ConnectException ||
                            e.getCause() instanceof SocketTimeoutException) {
                        throw new SmbConnectException(e.getCause());
                    } else {
                        throw new FileException(e);
                    }
                } else {
                    throw new FileException(e);
                }
            }
        }
    }

    /**
     * Opens both paths and renames the first onto the second. An SmbException whose message
     * contains "The parameter is incorrect" is counted in Analytics first, then mapped by
     * wrapException like any other failure.
     */
    @Override
    public boolean renameFile(String oldRelativePath, String newRelativePath) throws FileException {
        try {
            openSmbFile(oldRelativePath).renameTo(openSmbFile(newRelativePath));

            return true;
        } catch (IOException e) {
            if (e instanceof SmbException) {
                if (e.getMessage() != null && StringsKt.contains(e.getMessage(), "The parameter is incorrect", false)) {
                    Analytics.trackEvent("LocalnetworkRenameFailed", "MacRenameFailed");
                }
            }

            throw wrapException(e);
        }
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    public final String getRootPath2() {
        return this.rootPath;
    }

    public final void setRootPath2(String rootPath) {
        this.rootPath = rootPath;
    }

    public String getPassword2() {
        return this.password;
    }

    /**
     * A Parcel carries no field names, so this order must stay in step with createFromParcel; the
     * boolean is written as 1 or 0.
     */
    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.connectionId);
        dest.writeString(this.host);
        dest.writeInt(this.port);
        dest.writeString(this.share);
        dest.writeString(this.domain);
        dest.writeString(this.password);
        dest.writeInt(this.anonymous ? 1 : 0);
        dest.writeString(this.rootPath);
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at run time, so the checked exception passes through unchanged. The
        // RuntimeException return type lets callers write throw sneakyThrow(e), so the compiler
        // sees that branch end.
        throw (T) thrown;
    }

    /**
     * Companion has no fields or methods, so this instance carries no data.
     */
    public static final Companion EMPTY = new Companion(null);

    /**
     * Android reads this static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<SmbRemoteStorage> CREATOR = new SmbRemoteStorage.SmbCreator();

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }

    public static final class SmbCreator implements Parcelable.Creator<SmbRemoteStorage> {
        /**
         * Reads values in writeToParcel's order straight into the full constructor, whose
         * parameter order matches; any nonzero int restores anonymous as true.
         */
        @Override
        public final SmbRemoteStorage createFromParcel(Parcel parcel) {
            return new SmbRemoteStorage(
                    parcel.readLong(),
                    parcel.readString(),
                    parcel.readInt(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readInt() != 0,
                    parcel.readString()
            );
        }

        @Override
        public final SmbRemoteStorage[] newArray(int size) {
            return new SmbRemoteStorage[size];
        }
    }
}
