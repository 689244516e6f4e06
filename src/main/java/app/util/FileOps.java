/*
 * Maps file-system paths to Storage Access Framework document URIs and performs file operations
 * through DocumentsContract. A path is first turned into a stored tree URI (pathToUri reads
 * PrefStore, which storeUri fills). Its volume prefix is then stripped and the remaining segments
 * are walked with findChild, which some callers let create missing documents. findChild keeps the
 * shared childCache of child document IDs per parent URI: addToCache appends new IDs, and
 * deleteFile and renameFile drop the entry nearest the changed document so the next lookup queries
 * the provider again. Many methods report failure as null, false or zero, while a missing stored
 * grant surfaces as SecurityException.
 */
package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.util.Log;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import analytics2.Analytics;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.db.HideDb;
import app.dialog.PermissionUI;
import app.model.FileItem;
import app.model.UriDocumentFile;
import app.storage.DiskInfo;
import app.storage.ItemsObserver;

import logging.LoggerFactory;

import filemanger.manager.iostudio.manager.MyApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import androidx.documentfile.provider.DocumentFile;

public class FileOps {
    /**
     * Pairs a parent document URI with the child document IDs known under it, and is locked by
     * synchronized blocks in addToCache and findChild. An entry holds only the last provider query
     * plus IDs added since, so a miss here never means the child is absent; findChild then queries
     * the provider.
     */
    private static final ArrayList<Pair<Uri, ArrayList<String>>> childCache = new ArrayList<>();

    /**
     * Appends a newly created child's document ID to the parent's entry, or starts an entry when
     * the parent has none, so findChild can resolve that child without a provider query.
     */
    private static void addToCache(Uri uri, String name) {
        synchronized (childCache) {
            for (Pair<Uri, ArrayList<String>> pair : childCache) {
                if (pair.first.equals(uri)) {
                    pair.second.add(name);
                    return;
                }
            }
            ArrayList<String> list = new ArrayList<>();
            list.add(name);
            childCache.add(Pair.create(uri, list));
        }
    }

    /**
     * Resolves the URI string to a single document or a tree root, runs a one-column query and
     * returns true when the query does not throw, whatever rows come back. A null path or any
     * exception, including a null DocumentFile, gives false.
     */
    public static boolean isPathAccessible(String path) {
        if (path == null) return false;
        Uri uri = Uri.parse(path);
        try {
            Context context = MyApplication.requireApp();
            Uri childrenUri;
            if (DocumentsContract.isDocumentUri(context, uri)) {
                DocumentFile documentFile = DocumentFile.fromSingleUri(context, uri);
                childrenUri = documentFile.getUri();
            } else {
                DocumentFile documentFile = DocumentFile.fromTreeUri(context, uri);
                childrenUri = documentFile.getUri();
            }
            Cursor cursor = context.getContentResolver().query(childrenUri, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID},
                    null, null, null);
            IoUtils.closeQuietly(cursor);
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Finds or creates the document at a slash-separated relative name below uri and returns its
     * URI. The start is normalized first: scoped-storage URIs are rebuilt through FileUtil's path
     * conversion, tree URIs become their root document URI, and other document URIs pass through
     * DocumentFile.fromSingleUri. FileNotFoundException from createDocument propagates.
     */
    public static Uri createPath(Uri uri, String name, boolean asFolder) throws FileNotFoundException {
        Context context = MyApplication.requireApp();
        Uri startUri = uri;
        if (FileUtil.isScopedStorageUri(uri.toString())) {
            startUri = FileUtil.getDocumentUri(FileUtil.getPathFromDocumentUri(uri.toString()));
        } else if (!DocumentsContract.isDocumentUri(context, uri)) {
            DocumentFile df = DocumentFile.fromTreeUri(context, uri);
            startUri = df.getUri();
        } else {
            DocumentFile df = DocumentFile.fromSingleUri(context, uri);
            startUri = df.getUri();
        }
        // Surrounding spaces and one leading slash are dropped, so " /a/b " becomes "a/b".
        name = name.trim();
        if (name.startsWith("/")) {
            name = name.substring(1);
        }
        // Each segment is looked up and created when missing, and the walk descends into it; for
        // "docs/notes/r.txt" with asFolder false, docs and notes become directories and r.txt a
        // file. split drops trailing empty strings, so "a/" walks just "a" and it takes the
        // last-segment MIME rule.
        if (name.contains("/")) {
            String[] split = name.split("/");
            for (int i = 0; i < split.length; i++) {
                String filename = split[i];
                Uri childUri = findChild(startUri, filename.trim());
                if (childUri == null) {
                    // Puts the parent URI into the crash log before the create, so a failing
                    // createDocument is reported with it.
                    FirebaseCrashlytics.getInstance().log(String.valueOf(startUri));

                    // only the last segment of a file path gets the file's mime type
                    String mime = i < split.length - 1 || asFolder ? DocumentsContract.Document.MIME_TYPE_DIR : FileUtil.getMimeType(name);
                    childUri = DocumentsContract.createDocument(context.getContentResolver(), startUri, mime, filename.trim());
                    startUri = childUri;
                    // A null create result ends the walk with null instead of creating under a
                    // null parent.
                    if (startUri == null) return null;
                } else {
                    startUri = childUri;
                }
            }
        } else {
            // Single segment: an existing child is returned as found, otherwise one document is
            // created directly under startUri.
            Uri childUri = findChild(startUri, name);
            if (childUri == null) {
                childUri = DocumentsContract.createDocument(context.getContentResolver(), startUri,
                        asFolder ? DocumentsContract.Document.MIME_TYPE_DIR : FileUtil.getMimeType(name),
                        name);
            }
            return childUri;
        }
        return startUri;
    }

    /**
     * Finds or creates each component of file's path below the tree URI stored for its volume.
     * Intermediate components become directories; the last becomes a file when file2 is true, else
     * a directory. Throws SecurityException when no tree URI is stored for the path, and returns
     * null when the tree cannot be opened or an intermediate directory cannot be created.
     */
    public static Uri getOrCreateDocument(File file, boolean file2) throws FileNotFoundException {
        // Only the last name is trimmed here; intermediate segments are trimmed inside the loop.
        if (!file.getName().equals(file.getName().trim())) {
            file = new File(file.getParentFile(), file.getName().trim());
        }
        Uri uri = pathToUri(file.getAbsolutePath());
        if (uri == null) throw new SecurityException();
        DocumentFile usbDocumentFile = DocumentFile.fromTreeUri(MyApplication.requireApp(), uri);
        if (usbDocumentFile == null) return null;
        Uri childUri = usbDocumentFile.getUri();
        String volumeOfFile = null;
        List<DiskInfo> volumes = StorageUtils.getAllVolumes();
        // The first volume whose path prefixes the file gives the prefix to strip; volume /mnt/usb
        // and file /mnt/usb/Music/song.mp3 leave segments [Music, song.mp3]. With no matching
        // volume the whole absolute path, minus its leading slash, is walked.
        for (DiskInfo diskInfo : volumes) {
            if (file.getAbsolutePath().startsWith(diskInfo.getPath())) {
                volumeOfFile = diskInfo.getPath();
                break;
            }
        }
        String path = file.getAbsolutePath();
        if (volumeOfFile != null) {
            path = path.substring(volumeOfFile.length());
        }
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        String[] names = path.contains("/") ? path.split("/") : new String[]{path};
        Uri fileUri = null;
        for (int i = 0; i < names.length; i++) {
            String part = names[i].trim();
            // A failed directory creation in the previous step leaves childUri null and ends the
            // walk here with null.
            if (childUri == null) return null;
            Uri file1 = findChild(childUri, part);
            if (i < names.length - 1) {
                if (file1 != null) {
                    childUri = file1;
                } else {
                    // The missing intermediate directory is created, and its ID is cached under
                    // the parent so later lookups there see it without a query.
                    Uri createdDir = DocumentsContract.createDocument(MyApplication.requireApp().getContentResolver(), childUri, "vnd.android.document/directory", part);
                    if (createdDir != null) {
                        addToCache(childUri, DocumentsContract.getDocumentId(createdDir));
                    }
                    childUri = createdDir;
                }
            } else if (file2) {
                if (file1 == null) {
                    String extension = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());
                    String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    if (mime == null) mime = "*/*";
                    Uri fileDoc = DocumentsContract.createDocument(MyApplication.requireApp().getContentResolver(), childUri, mime, part);
                    if (fileDoc != null) {
                        addToCache(childUri, DocumentsContract.getDocumentId(fileDoc));
                    }
                    fileUri = fileDoc;
                } else {
                    fileUri = file1;
                }
            } else {
                // Directory request for the last component: an existing child is returned,
                // otherwise a directory is created, cached and returned.
                if (file1 != null) {
                    return file1;
                }
                Uri createdDir = DocumentsContract.createDocument(MyApplication.requireApp().getContentResolver(), childUri, "vnd.android.document/directory", part);
                if (createdDir != null) {
                    addToCache(childUri, DocumentsContract.getDocumentId(createdDir));
                }
                return createdDir;
            }
        }
        return fileUri;
    }

    /**
     * Returns false for a null or non-document URI and when the provider throws
     * FileNotFoundException; otherwise returns the provider's result.
     */
    public static boolean deleteDocument(Uri docUri) {
        Context context = MyApplication.requireApp();
        if (docUri == null || !DocumentsContract.isDocumentUri(context, docUri)) {
            return false;
        }
        try {
            return DocumentsContract.deleteDocument(context.getContentResolver(), docUri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A file that does not exist counts as deleted and returns true. A missing document URI raises
     * IllegalStateException, which the catch below tracks, logs and turns into false;
     * SecurityException, including the one findDocumentUri throws without a stored grant, is
     * rethrown to the caller.
     */
    public static boolean deleteFile(File file) throws FileNotFoundException {
        if (file == null) return false;
        if (!file.exists()) return true;
        try {
            Uri documentUri = findDocumentUri(file);
            if (documentUri == null) {
                throw new IllegalStateException();
            }
            boolean deleted = DocumentsContract.deleteDocument(MyApplication.requireApp().getContentResolver(), documentUri);
            if (deleted) {
                // After a delete, the cache entry whose parent URI is the longest string prefix of
                // the deleted URI is dropped, so the next findChild under that parent queries the
                // provider. If two cached parents both prefix the deleted URI, only the longer one
                // is removed.
                Pair<Uri, ArrayList<String>> best = null;
                for (Pair<Uri, ArrayList<String>> pair : childCache) {
                    if (documentUri.toString().startsWith(pair.first.toString())) {
                        if (best == null || pair.first.toString().length() > best.first.toString().length()) {
                            best = pair;
                        }
                    }
                }
                if (best != null) {
                    childCache.remove(best);
                }
            }
            return deleted;
        } catch (Exception e) {
            Analytics.trackEvent("DeleteFailed", e.getMessage());
            LoggerFactory.getLogger("Delete").error(e, "DeleteFailed");
            e.printStackTrace();
            if (e instanceof SecurityException) {
                throw e;
            }
        }
        return false;
    }

    /**
     * Walks a relative slash-separated name below uri with findChild and returns null at the first
     * missing segment; nothing is created. One leading slash is ignored, and a name without
     * slashes is a single lookup.
     */
    public static Uri findFileByPath(Uri uri, String name) {
        if (name == null) return null;
        if (name.startsWith("/")) {
            name = name.substring(1);
        }
        if (name.contains("/")) {
            String[] split = name.split("/");
            for (int i = 0; i < split.length; i++) {
                String part = split[i];
                uri = findChild(uri, part);
                if (uri == null) return null;
            }
            return uri;
        }
        return findChild(uri, name);
    }

    /**
     * Read-only counterpart of getOrCreateDocument: the same volume-prefix stripping and segment
     * walk, but it returns null at the first missing component instead of creating it. Segments
     * are not trimmed here. Throws SecurityException when no tree URI is stored for the path.
     */
    public static Uri findDocumentUri(File file) {
        Uri uri = pathToUri(file.getAbsolutePath());
        if (uri == null) throw new SecurityException();
        DocumentFile usbDocumentFile = DocumentFile.fromTreeUri(MyApplication.requireApp(), uri);
        Uri childUri = usbDocumentFile.getUri();
        String volumeOfFile = null;
        List<DiskInfo> volumes = StorageUtils.getAllVolumes();
        for (DiskInfo diskInfo : volumes) {
            if (file.getAbsolutePath().startsWith(diskInfo.getPath())) {
                volumeOfFile = diskInfo.getPath();
                break;
            }
        }
        String path = file.getAbsolutePath();
        if (volumeOfFile != null) {
            path = path.substring(volumeOfFile.length());
        }
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        String[] names = path.contains("/") ? path.split("/") : new String[]{path};
        Uri fileClipped = null;
        Uri nextUri = null;
        for (int i = 0; i < names.length; i++) {
            String part = names[i];
            Uri file1 = findChild(childUri, part);
            if (file1 == null) return null;
            if (i < names.length - 1) {
                nextUri = file1;
                childUri = nextUri;
            } else {
                fileClipped = file1;
            }
        }
        return fileClipped;
    }

    /**
     * Returns the document URI of the child named fileName under parentUri, or null. A cached hit
     * for this parent is returned only while the document still exists. Otherwise the provider is
     * queried, the cache entry is refreshed and the name is matched through findUriInList.
     * parentUri must carry a document ID, since getDocumentId is called on it.
     */
    public static Uri findChild(Uri parentUri, String fileName) {
        Log.i("jsfljelf", "findFile: " + Uri.decode(parentUri.toString()));
        // The loop reads a snapshot, so it does not iterate the shared list while other threads
        // change it.
        ArrayList<Pair<Uri, ArrayList<String>>> copy = new ArrayList<>(childCache);
        for (Pair<Uri, ArrayList<String>> pair : copy) {
            if (!pair.first.equals(parentUri)) continue;
            Uri uri = findUriInList(parentUri, pair.second, fileName);
            if (uri != null) {
                DocumentFile documentFile = DocumentFile.fromSingleUri(MyApplication.requireApp(), uri);
                if (documentFile.exists()) return uri;
                // a cached entry that no longer exists: query the provider instead
                break;
            }
        }
        ContentResolver contentResolver = MyApplication.requireApp().getContentResolver();
        Uri buildChildDocumentsUriUsingTree = DocumentsContract.buildChildDocumentsUriUsingTree(parentUri,
                DocumentsContract.getDocumentId(parentUri));
        ArrayList<String> results = new ArrayList<>();
        // Children are queried by display name, then matched again by name in findUriInList. A
        // SecurityException is rethrown as a new SecurityException; other errors leave results
        // empty, so the method returns null.
        try (Cursor cursor = contentResolver.query(buildChildDocumentsUriUsingTree, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, "_display_name=?", new String[]{fileName}, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    results.add(cursor.getString(0));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof SecurityException) throw new SecurityException();
        }
        // The parent's entry is replaced, not merged: IDs that addToCache added are discarded in
        // favour of this query's results, and an empty result leaves no entry at all.
        synchronized (childCache) {
            Pair<Uri, ArrayList<String>> found = null;
            for (Pair<Uri, ArrayList<String>> pair : childCache) {
                if (pair.first.equals(parentUri)) {
                    found = pair;
                }
            }
            if (found != null) {
                childCache.remove(found);
            }
            if (!results.isEmpty()) {
                childCache.add(Pair.create(parentUri, results));
            }
        }
        Uri foundUri = findUriInList(parentUri, results, fileName);
        return foundUri;
    }

    /**
     * Breadth-first search below path for items whose names contain query, ignoring case.
     * Directories are always traversed, while files are queued only when their names match.
     * Matches not hidden in HideDb go into the returned list and into chunks for observer. Returns
     * null when path is null, has no document URI or cannot be listed; query must not be null.
     */
    public static List<UriDocumentFile> searchFiles(String path, String query, ItemsObserver<UriDocumentFile> observer) {
        if (path == null) return null;
        String lowerCase = query.toLowerCase();
        Uri documentUri = FileUtil.getDocumentUri(path);
        if (documentUri == null) return null;
        UriDocumentFile file = new UriDocumentFile(documentUri);
        FileItem[] files = file.listFiles();
        if (files == null) return null;
        Queue<UriDocumentFile> queue = new LinkedList<>();
        for (FileItem file1 : files) {
            if (file1 instanceof UriDocumentFile) {
                queue.offer((UriDocumentFile) file1);
            }
        }
        List<UriDocumentFile> results = new ArrayList<>();
        ArrayList<UriDocumentFile> chunk = new ArrayList<>();
        int count = 0;
        UriDocumentFile current;
        while ((current = queue.poll()) != null) {
            // When hidden items are not shown, an item with a hidden path segment is skipped along
            // with its whole subtree.
            if (!AppSettings.isShowHidden() && CommonUtils.hasHiddenPathSegment(current.getName())) {
                continue;
            }
            if (current.isDirectory()) {
                FileItem[] children = current.listFiles();
                if (children == null) continue;
                for (FileItem item : children) {
                    if (item instanceof UriDocumentFile) {
                        if (item.isFile()) {
                            if (item.getName() == null || !item.getName().toLowerCase().contains(lowerCase)) {
                                continue;
                            }
                        }
                        queue.offer((UriDocumentFile) item);
                    }
                }
            }
            // A directory can match by name too, after its children have been queued.
            if (current.getName() != null && current.getName().toLowerCase().contains(lowerCase)) {
                // Items hidden through HideDb are left out, and this continue also skips the count
                // step below.
                if (HideDb.getInstance().isPathHidden(current.getPath())) continue;
                results.add(current);
                chunk.add(current);
            }
            // count is the number of items processed since the last flush. Once it passes 50 with
            // a match pending, the observer gets a copy of chunk and both are reset; matches found
            // among the first 51 items arrive together at the 51st. Matches still pending when the
            // queue empties reach the caller only through the returned list.
            count++;
            if (count > 50 && !chunk.isEmpty()) {
                if (observer != null) observer.onItems(new ArrayList<>(chunk));
                chunk.clear();
                count = 0;
            }
        }
        return results;
    }

    /**
     * PermissionUI maps path to its storage volume root, and toUri then looks up the tree URI
     * stored for that root; null when none is stored.
     */
    public static Uri pathToUri(String path) {
        return toUri(PermissionUI.findStorageVolumePath(path));
    }

    /**
     * Reads the size in bytes from the provider's COLUMN_SIZE for the document that findTreeUri
     * resolves. Returns 0 when the path does not resolve, the query returns no rows or anything
     * throws. The projection holds only the size column, so index 0 reads it, and with several
     * rows the last one wins.
     */
    public static long getFileSize(String path) {
        long size = 0L;
        try {
            Uri uri = findTreeUri(path);
            if (uri != null) {
                Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(uri,
                        DocumentsContract.getDocumentId(uri));
                try (Cursor cursor = MyApplication.requireApp().getContentResolver().query(documentUri,
                        new String[]{DocumentsContract.Document.COLUMN_SIZE}, null, null, null)) {
                    while (cursor != null && cursor.moveToNext()) {
                        int sizeColumn = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE);
                        if (sizeColumn != -1) {
                            size = cursor.getLong(0);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Collects the URI strings of all this app's persisted grants; returns null, not an empty
     * list, when there are none.
     */
    public static List<String> getPersistedPaths() {
        List<UriPermission> persistedUri = MyApplication.requireApp().getContentResolver().getPersistedUriPermissions();
        if (!persistedUri.isEmpty()) {
            ArrayList<String> paths = new ArrayList<>();
            for (UriPermission permission : persistedUri) {
                String value = permission.getUri().toString();
                paths.add(value);
            }
            return paths;
        }
        return null;
    }

    /**
     * Looks up the tree URI string that storeUri saved for path; null for a null path or when
     * nothing is stored.
     */
    public static Uri toUri(String path) {
        if (path == null) return null;
        String sUri = PrefStore.getString2(path, null);
        if (sUri == null) return null;
        else return Uri.parse(sUri);
    }

    /**
     * Same stored lookup as toUri, but returns the raw string without parsing it.
     */
    public static String resolvePath(String path) {
        if (path == null) return null;
        return PrefStore.getString2(path, null);
    }

    /**
     * Matches target, ignoring case, against the text after the first colon of each ID, cut to its
     * last slash segment. ID "primary:Music/Live" gives "Live", which matches "live" and yields a
     * document URI built under startUri's tree. IDs without a colon or with nothing after it are
     * skipped.
     */
    private static Uri findUriInList(Uri startUri, ArrayList<String> names, String target) {
        ArrayList<String> copy = new ArrayList<>(names);
        for (String path : copy) {
            if (!path.contains(":")) continue;
            String[] split = path.split(":");
            if (split.length > 1) {
                String part = split[1];
                if (part.contains("/")) {
                    part = part.substring(part.lastIndexOf("/") + 1);
                }
                if (part.equalsIgnoreCase(target)) {
                    return DocumentsContract.buildDocumentUriUsingTree(startUri, path);
                }
            }
        }
        return null;
    }

    /**
     * A path equal to a volume root returns the tree's root document; otherwise the
     * volume-relative segments are walked with findChild. Returns null when nothing is stored, the
     * tree cannot be opened, any segment is missing or an exception occurs; nothing is created.
     */
    public static Uri findTreeUri(String path) {
        Uri result = null;
        try {

            Uri uri = pathToUri(path);
            if (uri == null) return null;
            DocumentFile df = DocumentFile.fromTreeUri(MyApplication.requireApp(), uri);
            if (df == null) return null;
            Uri startUri = df.getUri();
            String volumeOfFile = null;
            List<DiskInfo> volumes = StorageUtils.getAllVolumes();
            for (DiskInfo diskInfo : volumes) {
                if (path.equals(diskInfo.getPath())) {
                    return startUri;
                }
                if (path.startsWith(diskInfo.getPath())) {
                    volumeOfFile = diskInfo.getPath();
                    break;
                }
            }
            if (volumeOfFile != null) {
                path = path.substring(volumeOfFile.length());
            }
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            String[] segments = path.contains("/") ? path.split("/") : new String[]{path};
            for (int i = 0; i < segments.length; i++) {
                String segment = segments[i];
                if (startUri == null) return null;
                Uri child = findChild(startUri, segment);
                if (i < segments.length - 1) {
                    if (child == null) return null;
                    startUri = child;
                } else {
                    if (child != null) {
                        result = child;
                    }
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * True only when path exactly matches a persisted grant's URI string; a null path or no grants
     * give false.
     */
    public static boolean isPersisted(String path) {
        List<String> paths = getPersistedPaths();
        return paths != null && path != null && paths.contains(path);
    }

    /**
     * Moves fromUri into the target parent toUri, passing the source's parent from UriDocumentFile
     * as DocumentsContract.moveDocument requires; that call exists only from API 24. Returns true
     * when the provider returns a new URI, and false on older releases, with no parent, or on any
     * exception.
     */
    public static boolean moveFile(Uri fromUri, Uri toUri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                UriDocumentFile file = new UriDocumentFile(fromUri);
                UriDocumentFile parent = (UriDocumentFile) file.getParentFile();
                if (parent != null) {
                    Uri newUri = DocumentsContract.moveDocument(MyApplication.requireApp().getContentResolver(), fromUri, parent.getUri(), toUri);
                    if (newUri != null) return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Releases the persisted read and write grant on uri; any exception is printed and ignored.
     */
    public static void releasePermission(Uri uri) {
        try {
            MyApplication.requireApp().getContentResolver().releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renames the document behind oldFile to the trimmed displayName and returns true when the
     * provider gives back a new URI. The cache entry nearest the document is dropped in either
     * case, as in deleteFile. Other exceptions, checked ones included, are rethrown unchanged
     * through sneakyThrow, except the two provider errors recognized below, which end in true.
     */
    public static boolean renameFile(File oldFile, String displayName) {
        String newName = displayName.trim();
        boolean result = false;
        try {
            Uri documentUri = findDocumentUri(oldFile);
            if (documentUri == null) {
                throw new IllegalStateException();
            }
            Uri newUri = DocumentsContract.renameDocument(MyApplication.requireApp().getContentResolver(), documentUri, newName);
            if (newUri != null) {
                result = true;
            }
            Pair<Uri, ArrayList<String>> best = null;
            for (Pair<Uri, ArrayList<String>> pair : childCache) {
                if (documentUri.toString().startsWith(pair.first.toString())) {
                    if (best == null || pair.first.toString().length() > best.first.toString().length()) {
                        best = pair;
                    }
                }
            }
            if (best != null) {
                childCache.remove(best);
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();

            // Two provider failures, recognized by exception type and message text, are treated as
            // a completed rename.
            boolean samsungDatabaseDuplicate = e instanceof SQLiteConstraintException && e.getMessage() != null && e.getMessage().contains("UNIQUE constraint failed: files._data");
            boolean samsungMediaError = false;
            if (e instanceof NullPointerException && e.getMessage() != null && e.getMessage().contains("samsung.android.providers.media.scan.SecScan.logToDb")) {
                samsungMediaError = true;
            }
            if (!samsungDatabaseDuplicate && !samsungMediaError) {
                throw sneakyThrow(e);
            }
        }
        return true;
    }

    /**
     * Renames uri directly and returns true only when the provider returns the new URI; null or
     * any exception gives false.
     */
    public static boolean renameUri(Uri uri, String name) {
        try {
            return DocumentsContract.renameDocument(MyApplication.requireApp().getContentResolver(), uri, name) != null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Saves uri's string under path, the key that toUri and resolvePath read.
     */
    public static void storeUri(String path, Uri uri) {
        PrefStore.putString2(path, uri.toString());
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original exception is thrown as it is; the
        // RuntimeException return type lets callers write throw sneakyThrow(e) to end a code path.
        throw (T) thrown;
    }
}
