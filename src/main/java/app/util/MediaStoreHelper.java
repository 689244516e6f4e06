/*
 * Gathers media and file information for a file manager from two sources: direct directory
 * listings filtered by extension sets, and MediaStore queries over the files table. Each listing
 * and query screens every path before returning it, against hidden path segments unless the
 * show-hidden setting is on and, depending on the method, the safe folder, HideDb entries and the
 * recycle bin. Metadata readers create one MediaMetadataRetriever per call and pick a data source
 * by path form: content URI, safe-folder path read through an encrypted source, or plain path.
 * They release the retriever in a finally block. The extension sets are filled once by static
 * initializers and only read afterwards. The class also inserts files into MediaStore and asks the
 * media scanner to rescan paths.
 */
package app.util;

import static filemanger.manager.iostudio.manager.MyApplication.requireApp;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.blankj.utilcode.util.FileUtils;

import files.fileexplorer.filemanager.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import callback.ValueCallback;
import app.db.HideDb;
import app.model.LocalFile;
import app.media.EncryptedChannelSource;
import app.media.EncryptedStreamSource;
import app.storage.FileItem;
import app.storage.ItemsCallback;
import app.storage.ItemsObserver;

public class MediaStoreHelper {


    /**
     * Absolute path of the recycle-bin folder under FileUtil.rootDir. The MediaStore searches and
     * the large-file query drop any path that starts with it, so binned files never appear in
     * their results.
     */
    public static final String recycleBinPath =
            new File(FileUtil.rootDir, ".recycle_bin").getAbsolutePath();
    /**
     * Lowercase extensions without the dot. isVideoFile lowercases before comparing, so "CLIP.MP4"
     * matches through "mp4". Filled by the static block further down.
     */
    private static final Set<String> videoExtensions = new HashSet<>();

    /**
     * Lists only the direct children of scanFile, not subfolders, keeping those whose extension is
     * in videoExtensions and that pass the visibility checks. Returns an empty list when scanFile
     * is null, missing or not a directory, or when listFiles yields null.
     */
    public static ArrayList<FileItem> listVideoFiles(File scanFile) {
        ArrayList<FileItem> files = new ArrayList<>();
        if (scanFile == null || !scanFile.exists() || !scanFile.isDirectory())
            return files;
        File[] paths = scanFile.listFiles();
        if (paths != null && paths.length > 0)
            for (File file : paths) {
                if (file.exists() && MediaStoreHelper.isVideoFile(file.getAbsolutePath())) {
                    // A child is kept only if all three hold: hidden segments are allowed or
                    // absent, it lies outside the safe folder, and HideDb does not mark its path
                    // hidden.
                    if ((AppSettings.isShowHidden() ||
                                    !CommonUtils.hasHiddenPathSegment(file.getAbsolutePath())) &&
                            !file.getAbsolutePath().startsWith(FileUtil.safeFolderDir) &&
                            !HideDb.getInstance().isPathHidden(file.getAbsolutePath())) {
                        FileItem item = new FileItem();
                        item.file = new LocalFile(file);
                        files.add(item);
                    }
                }
            }
        return files;
    }


    /**
     * Finds MediaStore rows whose display name contains name and returns their on-disk paths that
     * still exist. name must not be null, because it is lowercased and uppercased before any try
     * block. When an observer is given, paths are also handed over in batches while the cursor is
     * read.
     */
    public static ArrayList<String> searchFilesByName(String name, ItemsObserver<String> observer) {
        ArrayList<String> groupList = new ArrayList<>();
        Uri uri = getFilesUri();
        // With no usable external volume an empty list is returned here, whereas a query that
        // finds nothing returns null at the end, so callers must handle both.
        if (uri == null)
            return groupList;
        ArrayList<String> tempList = null;
        if (observer != null) {
            tempList = new ArrayList<>();
        }
        ContentResolver cr = requireApp().getContentResolver();
        String selection = MediaStore.Files.FileColumns.DISPLAY_NAME + " like ?" + " or " +
                MediaStore.Files.FileColumns.DISPLAY_NAME + " like ?" + " or " +
                MediaStore.Files.FileColumns.DISPLAY_NAME + " like ?";

        // Each pattern wraps the text in % so it matches anywhere in the name. The three variants
        // cover the text as given, lowercased and uppercased: "Doc" gives "%Doc%", "%doc%" and
        // "%DOC%".
        String[] selectionArgs = {"%" + name + "%", "%" + name.toLowerCase() + "%",
                "%" + name.toUpperCase() + "%"};


        try (Cursor c = cr.query(uri, new String[]{MediaStore.Files.FileColumns.DATA}, selection,
                selectionArgs, null)) {
            // The null check on c covers a provider that returns no cursor; the loop then ends at
            // once and the method falls through to its return.
            while (c != null && c.moveToNext()) {
                int pathColumnIndex = c.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                if (pathColumnIndex < 0)
                    continue;
                String currentFilePath;
                // A failure reading one row's value skips that row without ending the whole scan.
                try {
                    currentFilePath = c.getString(pathColumnIndex);
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
                // A row is skipped when its path is null, lies in the recycle bin, has a hidden
                // segment while hidden files are off, lies in the safe folder, or is marked hidden
                // in HideDb.
                if (currentFilePath == null || currentFilePath.startsWith(recycleBinPath) ||
                        (!AppSettings.isShowHidden() &&
                                CommonUtils.hasHiddenPathSegment(currentFilePath)) ||
                        currentFilePath.startsWith(FileUtil.safeFolderDir) ||
                        HideDb.getInstance().isPathHidden(currentFilePath))
                    continue;
                // The index can still list files that were deleted since, so only paths that exist
                // on disk are returned.
                if (new File(currentFilePath).exists()) {
                    groupList.add(currentFilePath);
                    if (tempList != null) {
                        tempList.add(currentFilePath);
                        // The batch is flushed once it holds four paths. The same list object is
                        // passed each time and cleared right after onItems returns, so an observer
                        // that keeps the items must copy them.
                        if (tempList.size() > 3) {
                            observer.onItems(tempList);
                            tempList.clear();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupList.isEmpty() ? null : groupList;
    }

    /**
     * Runs the same search as searchFilesByName, limited to paths below folderPath. Batches hold
     * six paths, and an empty list rather than null comes back when nothing matches.
     */
    public static List<String> searchFilesInFolder(String folderPath, String name,
                                                   ItemsObserver<String> observer) {
        ArrayList<String> groupList = new ArrayList<>();
        Uri uri = MediaStoreHelper.getFilesUri();
        if (uri == null)
            return groupList;
        ArrayList<String> tempList = null;
        if (observer != null) {
            tempList = new ArrayList<>();
        }
        ContentResolver cr = requireApp().getContentResolver();
        String selection = MediaStore.Files.FileColumns.DATA + " like ? and (" +
                MediaStore.Files.FileColumns.DISPLAY_NAME + " like ?" + " or " +
                MediaStore.Files.FileColumns.DISPLAY_NAME + " like ?" + " or " +
                MediaStore.Files.FileColumns.DISPLAY_NAME + " like ?)";

        // In "folderPath/_%" the underscore matches exactly one character. A row for folderPath
        // itself is therefore excluded, while a file at any depth below it matches: folderPath
        // "/sdcard/Music" matches "/sdcard/Music/a.mp3". A trailing slash on folderPath would
        // double the separator, and the pattern would then miss those rows.
        String[] selectionArgs =
                {folderPath + "/_%", "%" + name + "%", "%" + name.toLowerCase() + "%",
                        "%" + name.toUpperCase() + "%"};
        try (Cursor c = cr.query(uri, new String[]{MediaStore.Files.FileColumns.DATA}, selection,
                selectionArgs, null)) {
            while (c != null && c.moveToNext()) {
                int pathColumnIndex = c.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                if (pathColumnIndex < 0)
                    continue;
                String currentFilePath;
                try {
                    currentFilePath = c.getString(pathColumnIndex);
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
                if (currentFilePath == null || currentFilePath.startsWith(recycleBinPath) ||
                        (!AppSettings.isShowHidden() &&
                                CommonUtils.hasHiddenPathSegment(currentFilePath)) ||
                        currentFilePath.startsWith(FileUtil.safeFolderDir) ||
                        HideDb.getInstance().isPathHidden(currentFilePath))
                    continue;
                if (new File(currentFilePath).exists()) {
                    groupList.add(currentFilePath);
                    if (tempList != null) {
                        tempList.add(currentFilePath);
                        // The batch is flushed at six items here, against four in
                        // searchFilesByName; the same rule about the cleared list applies to the
                        // observer.
                        if (tempList.size() > 5) {
                            observer.onItems(tempList);
                            tempList.clear();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupList;
    }

    public static Uri getAudioUri() {
        return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    }

    /**
     * Picks the MediaStore files-table URI. From Android Q, the combined external volume is used
     * if the primary external volume is listed; otherwise the first reported volume is used, and
     * null is returned when none is reported. Before Q the external volume is always used. Callers
     * treat null as nothing to search.
     */
    public static Uri getFilesUri() {
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Set<String> names = MediaStore.getExternalVolumeNames(requireApp());
            if (names.contains(MediaStore.VOLUME_EXTERNAL_PRIMARY)) {
                uri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);
            } else if (names.size() > 0) {
                uri = MediaStore.Files.getContentUri(names.iterator().next());
            }
        } else {
            uri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);
        }
        return uri;
    }

    public static Uri getImagesUri() {
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    /**
     * Queries the files table for rows from 52428800 bytes (50 × 1024 × 1024) up to
     * Long.MAX_VALUE, largest first. Existing regular files that pass the visibility checks are
     * returned as LocalFile items. On a query error the failure is printed and whatever was
     * collected so far is returned.
     */
    public static ArrayList<app.model.FileItem> findLargeFiles() {
        ContentResolver cr = requireApp().getContentResolver();
        ArrayList<app.model.FileItem> files = new ArrayList<>();
        Uri uri = getFilesUri();
        if (uri == null)
            return files;
        // files of at least 50 MB
        String[] selectionArgs = new String[]{"52428800", String.valueOf(Long.MAX_VALUE)};
        // The upper bound Long.MAX_VALUE turns "between" into a plain lower bound, since no size
        // can exceed it.
        String selection = MediaStore.Files.FileColumns.SIZE + " between ? and ?";
        try (Cursor c = cr.query(uri, new String[]{MediaStore.Files.FileColumns.DATA}, selection,
                selectionArgs, MediaStore.Files.FileColumns.SIZE + " desc")) {
            while (c != null && c.moveToNext()) {
                int pathColumnIndex = c.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                if (pathColumnIndex < 0)
                    continue;
                String path = c.getString(pathColumnIndex);
                if (path == null || path.startsWith(recycleBinPath) ||
                        (!AppSettings.isShowHidden() &&
                                CommonUtils.hasHiddenPathSegment(path)) ||
                        HideDb.getInstance().isPathHidden(path) ||
                        path.startsWith(FileUtil.safeFolderDir))
                    continue;
                File file = new File(path);
                // Directories can have index rows too. Those, along with vanished files, are
                // skipped so that only regular files are listed.
                if (!file.exists() || file.isDirectory())
                    continue;
                LocalFile localFile = new LocalFile(file);
                files.add(localFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return files;
    }

    /**
     * Reads the DATA column for the given content URI. If several rows come back, the last one's
     * path wins. Null is returned when there are no rows, no DATA column, or the query fails.
     */
    public static String getPathFromUri(Uri uri) {
        ContentResolver cr = requireApp().getContentResolver();
        String path = null;
        try (Cursor cursor = cr.query(uri, new String[]{MediaStore.Files.FileColumns.DATA}, null,
                null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                int pathColumnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                if (pathColumnIndex >= 0)
                    path = cursor.getString(pathColumnIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * Registers an audio file in MediaStore and returns its URI, or null when the file is not
     * audio. type selects a flag: 1 ringtone, 2 notification, 4 alarm; any other value sets none
     * of them.
     */
    public static Uri addAudioToMediaStore(File f, int type) {
        String mimeType = FileUtil.getMimeType(f.getAbsolutePath());
        // Only MIME types starting with "audio/" pass, and the playlist type "audio/x-mpegurl" is
        // turned away even though it has that prefix.
        if (mimeType == null || !mimeType.startsWith("audio/") ||
                "audio/x-mpegurl".equals(mimeType))
            return null;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, f.getName());
        values.put(MediaStore.Audio.Media.TITLE, f.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        if (1 == type) {
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        } else if (2 == type) {
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        } else if (4 == type) {
            values.put(MediaStore.Audio.Media.IS_ALARM, true);
        }
        // From Q, a new row is inserted and the file's bytes are copied into it through the
        // provider's output stream. Any exception along the way is printed and null is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                Uri uri = requireApp().getContentResolver()
                        .insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                try (OutputStream out =
                             requireApp().getContentResolver().openOutputStream(uri)) {
                    try (InputStream inputStream = new BufferedInputStream(new FileInputStream(f))) {
                        IoUtils.copy(inputStream, out);
                    }
                }
                return uri;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        // Before Q, the row points at the existing file through its DATA path instead of receiving
        // a copy of the bytes.
        values.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(f.getAbsolutePath());
        if (uri == null)
            return null;
        // Any row already stored for this path is removed first, so the insert that follows does
        // not add a second row for the same file. A failed delete is only printed, and the insert
        // still runs.
        try {
            requireApp().getContentResolver().delete(uri,
                    MediaStore.MediaColumns.DATA + "=?", new String[]{f.getAbsolutePath()});
        } catch (SQLException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        try {
            uri = requireApp().getContentResolver().insert(uri, values);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return uri;
    }

    public static Uri getVideoUri() {
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    /**
     * Adds a files-table row that holds only the path, and only for a file that exists. Returns
     * the new URI, or null when the file is missing or the insert throws.
     */
    public static Uri insertFileToMediaStore(String path) {
        File file = new File(path);
        if (!file.exists())
            return null;
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            return requireApp().getContentResolver().insert(getFilesUri(), values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * This set must stay declared above the static block that fills it. Java runs static
     * initializers in source order and rejects a simple-name use of a field before its
     * declaration.
     */
    private static final Set<String> audioExtensions = new HashSet<>();


    static {
        videoExtensions.add("mp4");
        videoExtensions.add("mov");
        videoExtensions.add("rmvb");
        videoExtensions.add("rm");
        videoExtensions.add("asf");
        videoExtensions.add("wmv");
        videoExtensions.add("avi");
        videoExtensions.add("swf");
        videoExtensions.add("flv");
        videoExtensions.add("mkv");
        videoExtensions.add("3gp");
        videoExtensions.add("ts");
        videoExtensions.add("mpg");
        videoExtensions.add("mpeg");
        videoExtensions.add("m4v");
        videoExtensions.add("m2v");
        videoExtensions.add("f4v");
        videoExtensions.add("vob");
        videoExtensions.add("ogv");
        videoExtensions.add("3g2");
        videoExtensions.add("h264");
        videoExtensions.add("webm");
        videoExtensions.add("mp2v");
        videoExtensions.add("divx");
        videoExtensions.add("m2t");
        videoExtensions.add("m2ts");
        videoExtensions.add("mts");
        // The audio extensions are filled in the same block as the video ones. "m3u" is among
        // them, so isAudioFile accepts a playlist name that addAudioToMediaStore turns away if its
        // MIME type is audio/x-mpegurl.
        audioExtensions.add("mp3");
        audioExtensions.add("ogg");
        audioExtensions.add("wav");
        audioExtensions.add("ape");
        audioExtensions.add("flac");
        audioExtensions.add("mid");
        audioExtensions.add("aac");
        audioExtensions.add("m4a");
        audioExtensions.add("ac3");
        audioExtensions.add("wma");
        audioExtensions.add("mp2");
        audioExtensions.add("amr");
        audioExtensions.add("m3u");
        audioExtensions.add("opus");

    }

    /**
     * Covers common image formats plus many camera raw extensions such as "cr2" and "nef"; lookups
     * go through isImageFile.
     */
    private static final Set<String> imageExtensions = new HashSet<>();

    static {
        imageExtensions.add("gif");
        imageExtensions.add("jpg");
        imageExtensions.add("jpeg");
        imageExtensions.add("png");
        imageExtensions.add("bmp");
        imageExtensions.add("webp");
        imageExtensions.add("raw");
        imageExtensions.add("3fr");
        imageExtensions.add("arw");
        imageExtensions.add("cr2");
        imageExtensions.add("cr3");
        imageExtensions.add("crw");
        imageExtensions.add("dcr");
        imageExtensions.add("dng");
        imageExtensions.add("erf");
        imageExtensions.add("mef");
        imageExtensions.add("mrw");
        imageExtensions.add("nef");
        imageExtensions.add("nrw");
        imageExtensions.add("orf");
        imageExtensions.add("pef");
        imageExtensions.add("ppm");
        imageExtensions.add("raf");
        imageExtensions.add("rw2");
        imageExtensions.add("sr2");
        imageExtensions.add("srf");
        imageExtensions.add("srw");
        imageExtensions.add("tiff");
        imageExtensions.add("tif");
        imageExtensions.add("x3f");
        imageExtensions.add("heic");
        imageExtensions.add("hevc");
    }

    /**
     * Includes plain-text formats such as "txt", "xml" and "log", so isDocumentFile counts those
     * as documents too.
     */
    private static final Set<String> documentExtensions = new HashSet<>();

    static {
        documentExtensions.add("doc");
        documentExtensions.add("docx");
        documentExtensions.add("xls");
        documentExtensions.add("xlsx");
        documentExtensions.add("ppt");
        documentExtensions.add("pptx");
        documentExtensions.add("pdf");
        documentExtensions.add("txt");
        documentExtensions.add("wps");
        documentExtensions.add("mobi");
        documentExtensions.add("umd");
        documentExtensions.add("ebk");
        documentExtensions.add("chm");
        documentExtensions.add("epub");
        documentExtensions.add("azw3");
        documentExtensions.add("xml");
        documentExtensions.add("log");
        documentExtensions.add("odt");

    }

    /**
     * Takes the extension returned by FileUtils.getFileExtension, lowercases it and checks the
     * matching set; the three methods below work the same way. None of the sets holds an empty
     * entry, so a name without an extension never matches.
     */
    public static boolean isAudioFile(String fileName) {
        String extension = FileUtils.getFileExtension(fileName).toLowerCase();
        return audioExtensions.contains(extension);
    }

    public static boolean isDocumentFile(String fileName) {
        String extension = FileUtils.getFileExtension(fileName).toLowerCase();
        return documentExtensions.contains(extension);
    }

    public static boolean isImageFile(String fileName) {
        String extension = FileUtils.getFileExtension(fileName).toLowerCase();
        return imageExtensions.contains(extension);
    }

    public static boolean isVideoFile(String fileName) {
        String extension = FileUtils.getFileExtension(fileName).toLowerCase();
        return videoExtensions.contains(extension);
    }


    /**
     * Runs the large-file query, then keeps only items whose length() is still at least 52428800
     * bytes, so a file that has shrunk below the bound since indexing drops out. The callback gets
     * the list even when it is empty. Without a callback the result is discarded.
     */
    private static void collectLargeFiles(ItemsCallback<app.model.FileItem> callback) {
        ArrayList<app.model.FileItem> fileItems = findLargeFiles();
        ArrayList<app.model.FileItem> arrayList = new ArrayList<>();
        for (app.model.FileItem file : fileItems) {
            if (file.length() < 52428800L)
                continue;
            arrayList.add(file);
        }
        if (callback != null) {
            callback.onItems(arrayList);
        }
    }

    /**
     * Starts a new plain thread on each call, so the callback fires on that background thread and
     * must move to the main thread before touching views. Nothing limits how many calls run at
     * once.
     */
    public static void findLargeFilesAsync(ItemsCallback<app.model.FileItem> callback) {
        new Thread() {
            @Override
            public void run() {
                collectLargeFiles(callback);
            }
        }.start();
    }

    /**
     * Reads the app string resource R.string.v4, passes it to the callback when one is given, and
     * returns it. getArtist uses it as the fallback text.
     */
    private static String getDefaultTitle(ValueCallback<String> callback) {
        String defaultTitle = requireApp().getString(R.string.v4);
        if (callback != null)
            callback.onValue(defaultTitle);
        return defaultTitle;
    }


    /**
     * Returns a media file's artist tag, or the fallback text from getDefaultTitle when the tag is
     * missing or reading fails. A null path returns null without calling the callback. Otherwise
     * the callback receives the same text that is returned.
     */
    public static String getArtist(String path, ValueCallback<String> callback) {
        if (path == null) {
            return null;
        }
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            if (path.startsWith("content://")) {
                try (ParcelFileDescriptor fd = requireApp().getContentResolver()
                        .openFileDescriptor(Uri.parse(path), "r")) {
                    retriever.setDataSource(fd.getFileDescriptor());
                }

            } else if (path.startsWith("http://") || path.startsWith("https://")) {
                // no data source is set for remote paths
                getDefaultTitle(callback);
            } else {
                // Paths under the safe folder are read through EncryptedChannelSource from N, or
                // EncryptedStreamSource on M, passed to the retriever's data-source overload that
                // exists from API 23. Older versions and all other paths hand the plain path to
                // the retriever.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        path.startsWith(FileUtil.safeFolderDir)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        retriever.setDataSource(new EncryptedChannelSource(path));
                    } else {
                        retriever.setDataSource(new EncryptedStreamSource(path));
                    }
                } else {
                    retriever.setDataSource(path);
                }
            }
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            if (artist != null) {
                if (callback != null) {
                    callback.onValue(artist);
                }
                return artist;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The retriever holds native resources, so it is released in finally whether
            // extraction succeeded or not. A failing release is only printed.
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return getDefaultTitle(callback);
    }

    /**
     * Calls getDurationWithCallback without a callback; returns milliseconds, or 0 when the
     * duration is unknown.
     */
    public static long getDuration(String path) {
        return getDurationWithCallback(path, null);
    }


    /**
     * Reads the duration tag in milliseconds, so "215000" becomes 215000. The value starts at -1
     * and is clamped to 0, so a missing tag, an unreadable source or a parse failure all give 0.
     * The callback, if given, gets that final value after the retriever is released. path must not
     * be null.
     */
    public static long getDurationWithCallback(String path, ValueCallback<Long> callback) {
        long ns = -1;
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            if (path.startsWith("content://")) {
                try (ParcelFileDescriptor fd = requireApp().getContentResolver()
                        .openFileDescriptor(Uri.parse(path), "r")) {
                    if (fd != null) {
                        retriever.setDataSource(fd.getFileDescriptor());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        path.startsWith(FileUtil.safeFolderDir)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        retriever.setDataSource(new EncryptedChannelSource(path));
                    } else {
                        retriever.setDataSource(new EncryptedStreamSource(path));
                    }
                } else {
                    retriever.setDataSource(path);
                }

            }
            String s = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (s != null) {
                ns = Long.parseLong(s);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        ns = Math.max(0, ns);
        if (callback != null) {
            callback.onValue(ns);
        }
        return ns;
    }

    /**
     * Reads the duration the same way for a URI, letting the retriever resolve it through the
     * given Context. Returns 0 when the tag is missing or anything fails.
     */
    public static long getDurationFromUri(Context context, Uri uri) {
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(context, uri);
            String s = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long time = -1;
            if (s != null) {
                time = Long.parseLong(s);
            }
            time = Math.max(0, time);
            return time;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    public static String getImageResolution(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        if (path.startsWith("content://")) {
            Uri uri = Uri.parse(path);
            try (InputStream inputStream =
                         requireApp().getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(inputStream, null, options);
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        } else if (path.startsWith("http://") || path.startsWith("https://")) {
            try {
                URLConnection connection = new URL(path).openConnection();

                InputStream inputStream = connection.getInputStream();
                BitmapFactory.decodeStream(inputStream, null, options);
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            BitmapFactory.decodeFile(path, options);
        }
        return options.outWidth + " x " + options.outHeight;
    }

    /**
     * Reads the width and height metadata and returns "width x height", such as "1920 x 1080", or
     * null if either value is missing or reading fails. The data source is chosen as in
     * getDurationWithCallback.
     */
    public static String getVideoResolution(String path) {
        MediaMetadataRetriever retriever = null;
        String resolution = null;
        try {
            retriever = new MediaMetadataRetriever();
            if (path.startsWith("content://")) {
                try (ParcelFileDescriptor fd = requireApp().getContentResolver()
                        .openFileDescriptor(Uri.parse(path), "r")) {
                    retriever.setDataSource(fd.getFileDescriptor());
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        path.startsWith(FileUtil.safeFolderDir)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        retriever.setDataSource(new EncryptedChannelSource(path));
                    } else {
                        retriever.setDataSource(new EncryptedStreamSource(path));
                    }
                } else {
                    retriever.setDataSource(path);
                }

            }
            // FileUtil.isImage selects the image keys for still images and the video keys
            // otherwise. Height and width are both chosen from the same path, so they always come
            // from one kind of key.
            String height = retriever.extractMetadata(
                    FileUtil.isImage(path) ? MediaMetadataRetriever.METADATA_KEY_IMAGE_HEIGHT :
                            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String width = retriever.extractMetadata(
                    FileUtil.isImage(path) ? MediaMetadataRetriever.METADATA_KEY_IMAGE_WIDTH :
                            MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            if (height != null && width != null)
                resolution = width + " x " + height;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return resolution;
    }

    public static void sendScanBroadcast(Context context, String path) {
        Intent mediaScanIntent =
                new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path)));
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Sends the same scan broadcast through the application context, for callers that have no
     * Context at hand.
     */
    public static void scanPath(String path) {
        sendScanBroadcast(requireApp(), path);
    }

    /**
     * Lists the direct children of scanFile that have audio extensions and pass the hidden-segment
     * and HideDb checks. Unlike the video and image listings, there is no safe-folder check, so an
     * audio file under FileUtil.safeFolderDir is listed if it passes the other two checks.
     */
    public static ArrayList<FileItem> listAudioFiles(File scanFile) {
        ArrayList<FileItem> files = new ArrayList<>();
        if (scanFile == null || !scanFile.exists() || !scanFile.isDirectory())
            return files;
        File[] paths = scanFile.listFiles();
        if (paths != null && paths.length > 0)
            for (File file : paths) {
                if (file.exists() && isAudioFile(file.getAbsolutePath())) {
                    if ((AppSettings.isShowHidden() ||
                                    !CommonUtils.hasHiddenPathSegment(file.getAbsolutePath())) &&
                            !HideDb.getInstance().isPathHidden(file.getAbsolutePath())) {
                        FileItem item = new FileItem();
                        item.file = new LocalFile(file);
                        files.add(item);
                    }
                }
            }
        return files;
    }

    /**
     * Works like listVideoFiles but uses imageExtensions: direct children only, and an empty list
     * for a null, missing or non-directory scanFile.
     */
    public static ArrayList<FileItem> listImageFiles(File scanFile) {
        ArrayList<FileItem> files = new ArrayList<>();
        if (scanFile == null || !scanFile.exists() || !scanFile.isDirectory())
            return files;
        File[] paths = scanFile.listFiles();
        if (paths != null && paths.length > 0)
            for (File file : paths) {
                if (file.exists() && isImageFile(file.getAbsolutePath())) {
                    if ((AppSettings.isShowHidden() ||
                                    !CommonUtils.hasHiddenPathSegment(file.getAbsolutePath())) &&
                            !file.getAbsolutePath().startsWith(FileUtil.safeFolderDir) &&
                            !HideDb.getInstance().isPathHidden(file.getAbsolutePath())) {
                        FileItem item = new FileItem();
                        item.file = new LocalFile(file);
                        files.add(item);
                    }
                }
            }

        return files;
    }

}
