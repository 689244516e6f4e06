/*
 * Wraps a content Uri (a Storage Access Framework document or tree, or another provider's row) as
 * a FileItem that can be passed in a Parcel. Metadata is loaded lazily by loadMetadata. For
 * document and tree Uris it keeps a DocumentFile in cachedDocument, and for other Uris it fills
 * displayName, size and lastModified from a MediaStore-style query. Most accessors call
 * loadMetadata while cachedDocument is null, then fall back to fields already set, the
 * DocumentFile, or parsing of the Uri string. listFiles builds child instances and fills their
 * fields through the chained setters, so they can answer without further lookups. On the main
 * thread loadMetadata does nothing, so results there rely on set or parcelled fields.
 */
package app.model;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.blankj.utilcode.util.FileUtils;

import filemanger.manager.iostudio.manager.MyApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import event.PermissionLostEvent;
import org.greenrobot.eventbus.EventBus;
import androidx.documentfile.provider.DocumentFile;

public class UriDocumentFile implements FileItem, Parcelable {
    private Uri uri;
    private ContentResolver resolver;
    private String displayName;
    private long lastModified;
    private long size;
    private String documentId;
    private Uri parentUri;
    /**
     * Three states: null means not yet known. It is parcelled as byte 0 for null, 1 for true and 2
     * for false.
     */
    private Boolean directory;
    /**
     * Set only by loadMetadata and cleared by setUri. It stays null on the main thread, for
     * non-document Uris, and after a failed lookup, so callers re-try the lookup on each access.
     */
    private DocumentFile cachedDocument;

    public static final Creator<UriDocumentFile> CREATOR = new Creator<UriDocumentFile>() {
        @Override
        public UriDocumentFile createFromParcel(Parcel in) {
            return new UriDocumentFile(in);
        }

        @Override
        public UriDocumentFile[] newArray(int size) {
            return new UriDocumentFile[size];
        }
    };

    public UriDocumentFile(Uri uri) {
        this.uri = uri;
        // The resolver is not parcelled, so the Parcel constructor gets it again the same way.
        this.resolver = MyApplication.requireApp().getContentResolver();
        // If this runs on the main thread, every metadata field keeps its default until it is set
        // or an accessor runs off the main thread.
        loadMetadata(uri);
    }

    public UriDocumentFile(String uri) {
        this(Uri.parse(uri));
    }

    protected UriDocumentFile(Parcel in) {
        this.uri = in.readParcelable(Uri.class.getClassLoader());
        this.resolver = MyApplication.requireApp().getContentResolver();
        this.displayName = in.readString();
        this.lastModified = in.readLong();
        this.size = in.readLong();
        this.documentId = in.readString();
        this.parentUri = in.readParcelable(Uri.class.getClassLoader());
        byte tmpDirectory = in.readByte();
        // Reads must follow the exact order of writeToParcel. Byte 0 maps back to null, 1 to true
        // and 2 to false.
        directory = tmpDirectory == 0 ? null : tmpDirectory == 1;
    }

    private void loadMetadata(Uri uri) {
        // Metadata queries may block, so they are skipped on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return;
        }
        try {
            // The document check comes first, so a Uri that is both a document Uri and a tree Uri
            // takes the single-document branch.
            if (DocumentsContract.isDocumentUri(MyApplication.requireApp(), uri)) {
                cachedDocument = DocumentFile.fromSingleUri(MyApplication.requireApp(), uri);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && DocumentsContract.isTreeUri(uri)) {
                cachedDocument = DocumentFile.fromTreeUri(MyApplication.requireApp(), uri);
            } else {
                Cursor cursor = MyApplication.requireApp().getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED}, null, null, null);
                try {
                    // Every row is read, so when several rows come back, the last row's values
                    // win.
                    while (cursor != null && cursor.moveToNext()) {
                        int idx = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                        // A name is taken only when the DATA path is absent, null, under /mnt or
                        // /sdcard, or not absolute. For a DATA value such as /storage/x/a.txt,
                        // displayName is left as it was and getName falls back later.
                        if (idx == -1 || cursor.getString(idx) == null || cursor.getString(idx).startsWith("/mnt") || cursor.getString(idx).startsWith("/sdcard") || !cursor.getString(idx).startsWith("/")) {
                            int nameIdx = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                            if (nameIdx == -1 || cursor.getString(nameIdx) == null) {
                                displayName = idx != -1 ? FileUtils.getFileName(cursor.getString(idx)) : null;
                            } else {
                                displayName = cursor.getString(nameIdx);
                            }
                        }
                        idx = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
                        if (idx != -1) {
                            size = cursor.getLong(idx);
                        }
                        idx = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
                        if (idx != -1) {
                            // MediaStore DATE_MODIFIED is in seconds; lastModified() is in ms.
                            lastModified = cursor.getLong(idx) * 1000;
                        }
                    }
                } catch (Throwable e) {
                    // Closes the cursor before rethrowing, keeping any close failure as a
                    // suppressed exception. The outer catch then only logs it.
                    try {
                        cursor.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                    throw e;
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            // Failures are only logged, which leaves cachedDocument null.
            e.printStackTrace();
        }
    }

    /**
     * Builds a Uri for a file named child in the same folder as the document parent. The string is
     * decoded and then cut after its last separator. For example,
     * "…/document/primary:Docs/old.txt" becomes "…/document/primary:Docs/" plus child, and
     * "…/document/primary:old.txt" becomes "…/document/primary:" plus child.
     */
    private UriDocumentFile resolveSibling(String parent, String child) {
        parent = Uri.decode(parent);
        int lastColon = parent.lastIndexOf(":");
        int lastSlash = parent.lastIndexOf("/");
        if (lastSlash > lastColon) {
            parent = parent.substring(0, lastSlash);
            if (!parent.endsWith("/")) {
                parent = parent.concat("/");
            }
        } else {
            parent = parent.substring(0, lastColon);
            if (!parent.endsWith(":")) {
                parent = parent.concat(":");
            }
        }
        return new UriDocumentFile(parent + child.trim());
    }

    @Override
    public boolean canWrite() {
        if (cachedDocument == null && uri != null) {
            loadMetadata(uri);
        }
        return cachedDocument != null && cachedDocument.canWrite();
    }

    @Override
    public FileItem getParentFile() {
        if (cachedDocument == null && uri != null) {
            loadMetadata(uri);
        }
        if (cachedDocument == null) {
            return parentFromUri();
        } else {
            DocumentFile parent = cachedDocument.getParentFile();
            if (parent == null) {
                return parentFromUri();
            }
            return new UriDocumentFile(parent.getUri());
        }
    }

    public DocumentFile getCachedDocument() {
        if (cachedDocument == null && uri != null) {
            loadMetadata(uri);
        }
        return cachedDocument;
    }

    @Override
    public boolean delete() {
        if (cachedDocument == null && uri != null) {
            loadMetadata(uri);
        }
        return cachedDocument != null && cachedDocument.delete();
    }

    @Override
    public String getAbsolutePath2() {
        return uri == null ? "" : uri.toString();
    }

    @Override
    public FileItem[] listFiles() {
        // documentId is already set for children created by listFiles. Otherwise it is taken from
        // the DocumentFile, and listing fails with null if there is no DocumentFile.
        if (documentId == null) {
            if (cachedDocument == null && uri != null) {
                loadMetadata(uri);
            }
            if (cachedDocument == null) {
                return null;
            }
            documentId = DocumentsContract.getDocumentId(cachedDocument.getUri());
        }

        // When cachedDocument is null, this path is reached only with documentId set through
        // setDocumentId.
        Uri tempUri = cachedDocument == null ? this.uri : cachedDocument.getUri();
        if (tempUri == null) {
            return null;
        }
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(tempUri, documentId);

        if (childrenUri == null) {
            return null;
        }

        List<UriDocumentFile> items = new ArrayList<>();
        // Columns are later read by position 0 to 4, so this projection order must stay in step
        // with the getters below.
        try (Cursor cursor = resolver.query(childrenUri, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_LAST_MODIFIED, DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String docId = cursor.getString(0);
                String name = cursor.getString(1);
                long lastModified = cursor.getLong(2);
                long size = cursor.getLong(3);

                // Child Uris are built from this.uri, while their parentUri below is built from
                // tempUri.
                Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(uri, docId);
                UriDocumentFile item = new UriDocumentFile(documentUri);
                // Presetting the directory flag from the MIME type lets isDirectory answer without
                // a new lookup.
                item.setDirectory(DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(4)));
                item.setParentUri(DocumentsContract.buildDocumentUriUsingTree(tempUri, documentId));
                item.setDisplayName(name);
                item.setDocumentId(docId);
                item.setLastModified(lastModified);
                item.setSize(size);

                items.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof SecurityException) {
                EventBus.getDefault().post(new PermissionLostEvent());
            }
            // A failed query returns null, which is distinct from the empty array returned when
            // the folder has no rows. A SecurityException also posts PermissionLostEvent.
            return null;
        }

        return items.toArray(new FileItem[items.size()]);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean isFile() {
        return !isDirectory();
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * Takes the last path piece from the raw Uri string. For example, "…primary%3ADocs%2Fb.txt"
     * splits on %2F into "b.txt", and "…primary%3Ab.txt" splits on %3A and is decoded. A string
     * with neither sequence splits on plain ':'. If a split yields no pieces, the method returns
     * "".
     */
    private String nameFromUri() {
        if (uri == null) {
            return null;
        }
        String str = uri.toString();
        if (str.contains("%2F") || str.contains("%3A")) {
            if (str.lastIndexOf("%2F") != -1) {
                String[] split = str.split("%2F");
                if (split.length > 0) {
                    return split[split.length - 1];
                }
            } else {
                String[] split = str.split("%3A");
                if (split.length > 0) {
                    return FileUtils.getFileName(Uri.decode(split[split.length - 1]));
                }
            }
        } else {
            String[] split = str.split(":");
            if (split.length > 0) {
                return FileUtils.getFileName(Uri.decode(split[split.length - 1]));
            }
        }

        return "";
    }

    @Override
    public long lastModified() {
        // Zero is read as unknown, so a real timestamp of 0 triggers a lookup on every call.
        if (lastModified == 0) {
            if (cachedDocument == null && uri != null) {
                loadMetadata(uri);
            }
            if (lastModified == 0) {
                return cachedDocument == null ? 0 : cachedDocument.lastModified();
            }
        }
        return lastModified;
    }

    public UriDocumentFile setDirectory(Boolean directory) {
        this.directory = directory;
        return this;
    }

    @Override
    public OutputStream openOutputStream2() throws FileNotFoundException {
        return MyApplication.requireApp().getContentResolver().openOutputStream(uri);
    }

    @Override
    public String getName() {
        // The resolved name is stored once, but it is decoded on every return. The fallback order
        // is the lookup result, then the DocumentFile name, then the name parsed from the Uri.
        if (displayName == null) {
            if (cachedDocument == null && uri != null) {
                loadMetadata(uri);
            }
            if (displayName == null) {
                displayName = cachedDocument == null || cachedDocument.getName() == null ? nameFromUri() : cachedDocument.getName();
            }
        }
        return Uri.decode(displayName);
    }

    @Override
    public String getParent() {
        if (cachedDocument == null && uri != null) {
            loadMetadata(uri);
        }
        if (cachedDocument == null) {
            return null;
        }
        DocumentFile parent = cachedDocument.getParentFile();
        if (parent == null) {
            return (parentUri == null ? "" : parentUri.toString());
        }
        return "" + parent.getUri();
    }

    @Override
    public String getPath() {
        return getAbsolutePath2();
    }

    @Override
    public boolean createNewFile(String name) {
        return false;
    }

    public UriDocumentFile setDocumentId(String documentId) {
        this.documentId = documentId;
        return this;
    }

    @Override
    public InputStream openInputStream2() throws FileNotFoundException {
        return MyApplication.requireApp().getContentResolver().openInputStream(uri);
    }

    public UriDocumentFile setLastModified(long lastModified) {
        this.lastModified = lastModified;
        return this;
    }

    @Override
    public File toJavaFile() {
        return null;
    }

    @Override
    public boolean isDirectory() {
        // Unlike most accessors, this builds a fresh DocumentFile directly instead of going
        // through loadMetadata, so it also works on the main thread. Pure tree Uris use
        // fromTreeUri, and all other Uris use fromSingleUri.
        if (directory == null) {
            DocumentFile df = uri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && DocumentsContract.isTreeUri(uri) && !DocumentsContract.isDocumentUri(MyApplication.requireApp(), uri)
                    ? DocumentFile.fromTreeUri(MyApplication.requireApp(), uri)
                    : DocumentFile.fromSingleUri(MyApplication.requireApp(), uri);
            if (df != null) {
                directory = df.isDirectory();
            }
        }
        // directory is still null only when no DocumentFile was built. That case reports false and
        // is tried again on the next call.
        if (directory == null) {
            return false;
        }
        return directory;
    }

    public UriDocumentFile setDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public UriDocumentFile setParentUri(Uri parentUri) {
        this.parentUri = parentUri;
        return this;
    }

    public UriDocumentFile setSize(long size) {
        this.size = size;
        return this;
    }

    @Override
    public long length() {
        // As with lastModified, a size of 0 counts as unknown, so empty files are looked up again
        // on each call.
        if (size == 0) {
            if (cachedDocument == null && uri != null) {
                loadMetadata(uri);
            }
            if (size == 0) {
                return cachedDocument == null ? 0 : cachedDocument.length();
            }
        }
        return size;
    }

    /**
     * Clears the state tied to the old Uri so that later accessors look it up again.
     */
    public void setUri(Uri uri) {
        this.uri = uri;
        this.cachedDocument = null;
        this.documentId = null;
        this.directory = null;
        // Other fields from the previous URI are replaced only where this lookup sets them.
        loadMetadata(uri);
    }

    @Override
    public boolean exists() {
        if (cachedDocument == null && uri != null) {
            loadMetadata(uri);
        }
        if (cachedDocument != null && cachedDocument.exists()) {
            return true;
        }

        // A second check with a fresh single-document DocumentFile still answers when loadMetadata
        // was skipped on the main thread or failed.
        if (uri != null) {
            DocumentFile nd = DocumentFile.fromSingleUri(MyApplication.requireApp(), uri);
            if (nd != null && nd.exists()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mkdirs(String name) {
        return false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // cachedDocument and resolver are not written; the receiving side rebuilds them on demand.
        dest.writeParcelable(uri, flags);
        dest.writeString(displayName);
        dest.writeLong(lastModified);
        dest.writeLong(size);
        dest.writeString(documentId);
        dest.writeParcelable(parentUri, flags);
        dest.writeByte((byte) (directory == null ? 0 : directory ? 1 : 2));
    }

    @Override
    public boolean canRead() {
        if (cachedDocument == null && uri != null) {
            loadMetadata(uri);
        }
        return cachedDocument != null && cachedDocument.canRead();
    }

    /**
     * Strips the last encoded '/' segment from the Uri string. For example,
     * "…primary%3ADocs%2Fb.txt" becomes "…primary%3ADocs". If the string has no %2F, the tree's
     * root Uri is used instead.
     */
    private UriDocumentFile parentFromUri() {
        if (uri == null) {
            return null;
        }
        String str = uri.toString();
        int lastSlash = str.lastIndexOf("%2F");
        if (lastSlash != -1) {
            return new UriDocumentFile(Uri.parse(str.substring(0, lastSlash)));
        }
        DocumentFile df = DocumentFile.fromTreeUri(MyApplication.requireApp(), uri);
        return df == null ? null : new UriDocumentFile(df.getUri());
    }

    @Override
    public boolean renameTo(FileItem item) {
        try {
            String displayName;
            if (item instanceof UriDocumentFile) {
                displayName = Uri.decode(((UriDocumentFile) item).nameFromUri());
            } else {
                displayName = item.getName();
            }
            return DocumentsContract.renameDocument(resolver, uri, displayName) != null;
        } catch (Exception e) {
            // After an exception, the rename still counts as done when a sibling with the target
            // name exists.
            UriDocumentFile file = resolveSibling(uri.toString(), item.getName());
            if (file.exists()) {
                return true;
            }
            e.printStackTrace();
        }
        return false;
    }
}
