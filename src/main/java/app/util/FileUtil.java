/*
 * Static helpers for a file manager: they classify paths, pick MIME types and icon drawables,
 * format and total file sizes, walk directory trees, and convert paths under Android/data and
 * Android/obb to and from Storage Access Framework document URIs. Most classification goes through
 * getFileExtension (the text after the last dot) or through MediaStoreHelper. getMimeType and
 * getFileIconRes chain those tests in a fixed order, and the first match decides. Folder paths
 * come from rootDir and are fixed when the class loads; createCacheDirs and getRecycleBinDir
 * create folders on disk only when called. The scoped-storage helpers branch on the SDK version
 * and on the removable storage root from StorageUtils.
 */
package app.util;

import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.blankj.utilcode.util.FileUtils;

import app.model.FileItem;
import app.model.LocalFile;

import filemanger.manager.iostudio.manager.MyApplication;

import files.fileexplorer.filemanager.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;

public class FileUtil {
    /**
     * Base folder on shared external storage that every other folder path in this class is built
     * from.
     */
    public static final String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "FileManager";
    /**
     * Static fields initialise in source order, so rootDir must stay declared above these
     * buildRootPath calls; otherwise buildRootPath would read a null rootDir and produce a path
     * starting with "null".
     */
    private static final String appCacheDir = buildRootPath(".AppCache");
    private static final String cacheDir = buildRootPath("Cache");
    public static final String safeFolderDir = buildRootPath(".SafeFolder");
    /**
     * Folders that createCacheDirs makes; the static block fills it with cacheDir and appCacheDir.
     */
    private static final ArrayList<String> cacheDirs = new ArrayList<>();
    private static final HashMap<String, String> videoMimeTypes;
    private static final HashMap<String, String> audioMimeTypes;
    private static final HashMap<String, String> imageMimeTypes;
    private static final HashMap<String, String> otherMimeTypes;
    /**
     * The extension sets below are checked after the extension is lowercased, so every entry must
     * be written in lowercase to ever match.
     */
    private static final Set<String> archiveExtensions;
    private static final Set<String> compressedExtensions;
    private static final Set<String> textExtensions;
    private static final Set<String> videoExtensions;

    static {

        cacheDirs.add(cacheDir);
        cacheDirs.add(appCacheDir);

        videoMimeTypes = new HashMap<>();
        videoMimeTypes.put("mp4", "video/mp4");
        videoMimeTypes.put("mkv", "video/x-matroska");
        videoMimeTypes.put("flv", "video/x-flv");
        videoMimeTypes.put("wmv", "video/x-ms-wmv");
        videoMimeTypes.put("rm", "video/realmedia");
        videoMimeTypes.put("rmvb", "video/realmedia");
        videoMimeTypes.put("mov", "video/quicktime");
        videoMimeTypes.put("avi", "video/x-msvideo");
        videoMimeTypes.put("swf", "application/x-shockwave-flash");
        videoMimeTypes.put("3gp", "video/3gpp");
        videoMimeTypes.put("ts", "video/MP2T");
        videoMimeTypes.put("mpg", "video/mpeg");
        videoMimeTypes.put("mpeg", "video/mpeg");
        videoMimeTypes.put("vob", "video/vob*");
        videoMimeTypes.put("ogv", "video/ogv*");
        videoMimeTypes.put("h264", "*");
        videoMimeTypes.put("webm", "video/webm");

        videoMimeTypes.put("3g2", "video/*");
        videoMimeTypes.put("asf", "video/*");
        videoMimeTypes.put("m2v", "video/*");
        videoMimeTypes.put("m4v", "video/*");
        videoMimeTypes.put("mp2v", "video/*");
        videoMimeTypes.put("f4v", "video/*");

        audioMimeTypes = new HashMap<>();
        audioMimeTypes.put("mp3", "audio/x-mpeg");
        audioMimeTypes.put("ogg", "audio/ogg");
        audioMimeTypes.put("wav", "audio/x-wav");
        audioMimeTypes.put("aac", "audio/aac");
        audioMimeTypes.put("flac", "audio/flac");
        audioMimeTypes.put("mid", "audio/mid");
        audioMimeTypes.put("m4a", "audio/m4a");
        audioMimeTypes.put("ape", "audio/x-ape");
        audioMimeTypes.put("ac3", "audio/x-ape");
        audioMimeTypes.put("wma", "audio/x-ape");

        imageMimeTypes = new HashMap<>();
        imageMimeTypes.put("jpg", "image/jpeg");
        imageMimeTypes.put("jpeg", "image/jpeg");
        imageMimeTypes.put("gif", "image/gip");
        imageMimeTypes.put("png", "image/png");
        imageMimeTypes.put("bmp", "image/bmp");

        otherMimeTypes = new HashMap<>();
        otherMimeTypes.put("jar", "application/zip");
        otherMimeTypes.put("iso", "application/octet-stream");

        archiveExtensions = new HashSet<>();
        archiveExtensions.add("rar");
        archiveExtensions.add("zip");
        archiveExtensions.add("tar");
        archiveExtensions.add("7z");
        archiveExtensions.add("iso");
        archiveExtensions.add("jar");

        compressedExtensions = new HashSet<>();
        compressedExtensions.add("rar");
        compressedExtensions.add("7z");
        compressedExtensions.add("zip");

        textExtensions = new HashSet<>();
        textExtensions.add("txt");
        textExtensions.add("xml");
        textExtensions.add("html");
        textExtensions.add("xhtml");
        textExtensions.add("java");
        textExtensions.add("ini");
        textExtensions.add("rtf");
        textExtensions.add("csv");
        textExtensions.add("json");

        videoExtensions = new HashSet<>();
        videoExtensions.add("mp4");
        videoExtensions.add("webm");
        videoExtensions.add("vob");
        videoExtensions.add("ts");
        videoExtensions.add("mov");
        videoExtensions.add("m4v");
        videoExtensions.add("avi");
        videoExtensions.add("mkv");
        videoExtensions.add("3gp");
        videoExtensions.add("flv");
        videoExtensions.add("3g2");
    }


    public static boolean isAudio(String path) {
        return MediaStoreHelper.isAudioFile(path);
    }

    public static boolean isEbook(String path) {
        return MediaStoreHelper.isDocumentFile(path);
    }

    /**
     * Extension match ignores case, so "Sheet.XLSX" counts; a name with no dot, or whose only dot
     * is its first character, gives a null extension and returns false.
     */
    public static boolean isExcel(String paramString) {
        String str = getFileExtension(paramString);
        return (str != null) && ((str.equalsIgnoreCase("xls")) || (str.equalsIgnoreCase("xlsx")));

    }

    public static boolean isWebPage(String paramString) {
        String str = getFileExtension(paramString);
        return (str != null) && (
                (str.equalsIgnoreCase("html"))
                        || (str.equalsIgnoreCase("mhtml"))
                        || (str.equalsIgnoreCase("mhtm"))
                        || (str.equalsIgnoreCase("xhtml"))
                        || (str.equalsIgnoreCase("jsp"))
                        || (str.equalsIgnoreCase("asp"))
                        || (str.equalsIgnoreCase("htm"))
                        || (str.equalsIgnoreCase("php")));
    }

    public static boolean isImage(String path) {
        return MediaStoreHelper.isImageFile(path);
    }

    /**
     * Unlike isNotMedia, this also counts ebooks, APKs and archives, so an .apk path is both a
     * media file here and "not media" there.
     */
    public static boolean isMediaFile(String path) {
        return isVideo(path)
                || isAudio(path)
                || isImage(path)
                || isEbook(path)
                || isApk(path)
                || isArchive(path);
    }


    /** True when some app can view the item at path (a file path or a content:// URI). */
    public static boolean canOpenWith(String path) {
        if (path == null) {
            return false;
        }
        Uri uri = path.startsWith("content://") ? Uri.parse(path) : Uri.fromFile(new File(path));
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW).setDataAndType(uri, getMimeType(path));
        // resolveActivity returns null when no installed activity handles ACTION_VIEW for this URI
        // and MIME type, which becomes false.
        return intent.resolveActivity(MyApplication.requireApp().getPackageManager()) != null;
    }

    /**
     * Reports whether a path lies in Android/data or Android/obb, on primary storage or on the
     * removable volume. Below Android 11 (API 30) it always returns false, and the removable
     * checks are skipped when StorageUtils gives no removable root.
     */
    public static boolean isRestrictedAndroidDir(String filePath) {

        if (filePath == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return false;
        }
        String removableStoragePath = StorageUtils.getRemovableStoragePath();
        return filePath.startsWith("/storage/emulated/0/Android/data")
                || filePath.startsWith("/storage/emulated/0/Android/obb")
                || (removableStoragePath != null && filePath.startsWith(removableStoragePath + "/Android/data"))
                || (removableStoragePath != null && filePath.startsWith(removableStoragePath + "/Android/obb"));
    }

    /**
     * Only video, audio and image count here; see isMediaFile for the wider set.
     */
    public static boolean isNotMedia(String path) {
        return (!isVideo(path) && !isAudio(path) && !isImage(path));
    }

    public static boolean isOfficeDoc(String path) {
        return isExcel(path) || isWordDoc(path) || isPresentation(path);
    }

    public static boolean isPdf(String paramString) {
        String str = getFileExtension(paramString);
        return (str != null) && (str.equalsIgnoreCase("pdf"));
    }

    public static boolean isPresentation(String paramString) {
        String str = getFileExtension(paramString);
        return (str != null) && ((str.equalsIgnoreCase("ppt"))
                || (str.equalsIgnoreCase("pptx")));
    }

    /**
     * Uses the textExtensions set, so "notes.json" is text here, while isPlainText accepts only
     * "txt".
     */
    public static boolean isTextFile(String path) {
        String ext = getFileExtension(path);
        return ext != null && textExtensions.contains(ext.toLowerCase());
    }

    public static boolean isVideoExtension(String path) {
        String ext = getFileExtension(path);
        return ext != null && videoExtensions.contains(ext.toLowerCase());
    }

    public static boolean isCompressedFile(String path) {
        String ext = getFileExtension(path);
        return ext != null && compressedExtensions.contains(ext.toLowerCase());
    }

    /**
     * Returns false for null or empty input before it scans compressedExtensions.
     */
    public static boolean hasCompressedExtension(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        for (String ext : compressedExtensions) {
            if (path.contains(ext)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPlainText(String paramString) {
        String str = getFileExtension(paramString);
        return (str != null) && (str.equalsIgnoreCase("txt"));
    }

    public static boolean isVideo(String path) {
        return MediaStoreHelper.isVideoFile(path);
    }

    public static boolean isWordDoc(String paramString) {
        String str = getFileExtension(paramString);
        return (str != null) && ((str.equalsIgnoreCase("doc"))
                || (str.equalsIgnoreCase("docx")));
    }

    public static boolean isArchive(String path) {
        String ext = getFileExtension(path);
        return ext != null && archiveExtensions.contains(ext.toLowerCase());
    }

    public static boolean fileExists(File file) {
        return file != null && file.exists();
    }

    /**
     * Sizes use powers of 1024 and the app's locale. For example, 1536 bytes gives "1 KB" because
     * KB uses integer division, and 1,572,864 bytes gives 1 + 512/1024 = "1.5 MB".
     */
    public static String formatFileSize(long fileLength) {
        if (fileLength < 1024) {
            return String.format(MyApplication.requireApp().getLocale(), "%d B", fileLength);
        }
        if (fileLength < 1024 * 1024) {
            return String.format(MyApplication.requireApp().getLocale(), "%d KB", fileLength / 1024);
        }
        if (fileLength < 1024 * 1024 * 1024) {
            // The MB value is whole MB plus the leftover whole KB divided by 1024, so remainders
            // under one KB are dropped before formatting.
            return String.format(MyApplication.requireApp().getLocale(), "%.1f MB", (fileLength / 1024 / 1024 + ((fileLength / 1024) % 1024) * 1.0f / 1024));
        }
        // Same method one unit up: 3,758,096,384 bytes is 3584 MB, which gives 3 + 512/1024 =
        // "3.50 GB".
        return String.format(MyApplication.requireApp().getLocale(), "%.2f GB", (fileLength / 1024 / 1024 / 1024 + ((fileLength / 1024 / 1024) % 1024) * 1.0f / 1024));

    }

    public static String getAppCacheDir() {
        return appCacheDir;
    }

    public static String getAudioMimeType(String path) {
        String audioMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.contains(".") ? FileUtils.getFileExtension(path) : path);
        if (audioMimeType == null || ("*/*".equals(audioMimeType))) {
            audioMimeType = "audio/*";
        }
        return audioMimeType;
    }

    public static String getCacheDir() {
        return cacheDir;
    }

    /**
     * Looks up only jar and iso; the key is matched exactly, so "JAR" from "APP.JAR" finds nothing
     * and returns null.
     */
    private static String getOtherMimeType(String path) {
        if (path.contains(".")) {
            path = FileUtils.getFileExtension(path);
        }
        return otherMimeTypes.get(path);
    }

    private static String buildRootPath(String dir) {
        return rootDir + File.separator + dir;
    }

    /**
     * Returns 0 for null or missing files, the length of a plain file, and otherwise the summed
     * size of every file under the directory.
     */
    public static long getFileSize(File file) {

        if (!fileExists(file)) {
            return 0;
        }

        if (file.isFile()) {
            return file.length();
        }

        return getDirectorySize(file);
    }

    /**
     * Null or empty lists give 0; each entry is sized through getFileSize, so directories add
     * their whole contents.
     */
    public static long getTotalSize(List<File> files) {
        long result = 0L;
        if (files == null || files.size() == 0) {
            return result;
        }
        for (File file : files) {
            result += getFileSize(file);
        }

        return result;
    }

    /**
     * Each entry's tree in turn, as listFilesRecursive(File) gives it. Null input returns null.
     */
    public static List<File> listFilesRecursive(List<File> files) {
        if (files == null) {
            return null;
        }
        List<File> fileTree = new ArrayList<>();
        for (File file : files) {
            fileTree.addAll(listFilesRecursive(file));
        }
        return fileTree;
    }

    /**
     * Breadth-first walk that puts the starting file or folder first, then every entry level by
     * level; folders appear in the result as well as files. When listFiles returns null, as for an
     * unreadable folder, the walk skips its children instead of failing.
     */
    public static List<File> listFilesRecursive(File dir) {

        if (dir == null) {
            return null;
        }

        List<File> fileTree = new ArrayList<>();
        Queue<File> queue = new LinkedList<>();
        queue.offer(dir);

        File currentFile;

        while ((currentFile = queue.poll()) != null) {

            fileTree.add(currentFile);
            if (currentFile.isFile()) {
                continue;
            }

            File[] children = currentFile.listFiles();
            if (children == null || children.length <= 0) {
                continue;
            }

            for (File child : children) {
                queue.offer(child);
            }
        }

        return fileTree;
    }

    /**
     * Same breadth-first walk, but all roots go into one queue first. The result therefore mixes
     * levels across roots (every root, then all their children), while listFilesRecursive(List)
     * keeps each tree together.
     */
    public static List<File> listAllFilesRecursive(List<File> dirs) {

        if (dirs == null) {
            return null;
        }

        List<File> fileTree = new ArrayList<>();
        Queue<File> queue = new LinkedList<>();

        for (File dir : dirs) {
            queue.offer(dir);
        }

        File currentFile;

        while ((currentFile = queue.poll()) != null) {

            fileTree.add(currentFile);
            if (currentFile.isFile()) {
                continue;
            }

            File[] children = currentFile.listFiles();
            if (children == null || children.length <= 0) {
                continue;
            }

            for (File child : children) {
                queue.offer(child);
            }
        }

        return fileTree;
    }

    public static String getImageMimeType(String path) {
        path = path.contains(".") ? FileUtils.getFileExtension(path) : path;

        String imageMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(path);
        if (imageMimeType == null || ("*/*".equals(imageMimeType))) {
            imageMimeType = "image/*";
        }
        return imageMimeType;
    }

    /**
     * Builds a SAF document URI inside the tree that must be granted for a restricted path, and
     * returns null for any other path. On SDK above S,
     * "/storage/emulated/0/Android/data/com.android.providers.downloads/x.txt" gives tree
     * "primary:Android/data/com.android.providers.downloads" and document
     * "primary:Android/data/com.android.providers.downloads/x.txt".
     */
    public static Uri getDocumentUri(String absolutePath) {
        if (!isRestrictedAndroidDir(absolutePath)) {
            return null;
        }

        Uri treeUri = null;

        // Above Android 12 access is granted per app folder, below it for the whole data/obb tree
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S) {

            // These prefixes end in a slash, so the bare "/storage/emulated/0/Android/data" folder
            // matches neither branch; treeUri stays null and the path goes on to the
            // removable-storage checks.
            if (absolutePath.startsWith("/storage/emulated/0/Android/data/")) {
                String afterPath = absolutePath.replaceFirst("/storage/emulated/0/Android/data/", "");

                // eg: com.android.providers.downloads
                int index = afterPath.contains("/") ? afterPath.indexOf("/") : afterPath.length();
                String topFolder = afterPath.substring(0, index);

                String tree = "primary:Android/data/" + topFolder;
                treeUri = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", tree);

            } else if (absolutePath.startsWith("/storage/emulated/0/Android/obb/")) {
                String afterPath = absolutePath.replaceFirst("/storage/emulated/0/Android/obb/", "");
                int index = afterPath.contains("/") ? afterPath.indexOf("/") : afterPath.length();
                String topFolder = afterPath.substring(0, index);

                String tree = "primary:Android/obb/" + topFolder;
                treeUri = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", tree);
            }

        } else {
            // When FileOps.resolvePath gives a result for the primary root, the whole
            // "primary:Android" tree is used for both data and obb.
            if (absolutePath.startsWith("/storage/emulated/0/") && FileOps.resolvePath("/storage/emulated/0") != null) {
                String tree = "primary:Android";
                treeUri = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", tree);

            } else if (absolutePath.startsWith("/storage/emulated/0/Android/data")) {
                String tree = "primary:Android/data";
                treeUri = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", tree);

            } else if (absolutePath.startsWith("/storage/emulated/0/Android/obb")) {
                String tree = "primary:Android/obb";
                treeUri = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", tree);
            }
        }
        // The document id is the path relative to the primary root with a "primary:" prefix,
        // whichever tree was chosen above.
        if (treeUri != null) {
            String documentId = "primary:" + absolutePath.replaceFirst("/storage/emulated/0/", "");
            return DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);
        }

        String removableStoragePath = StorageUtils.getRemovableStoragePath();
        if (removableStoragePath == null) {
            return null;
        }
        if (absolutePath.startsWith(removableStoragePath)) {

            // The removable root's last path segment is used as the volume id in tree and document
            // ids, in place of "primary".
            String tag = FileUtils.getFileName(removableStoragePath);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S) {
                if (absolutePath.startsWith(removableStoragePath + "/Android/data/")) {
                    String afterPath = absolutePath.replaceFirst(removableStoragePath + "/Android/data/", "");
                    int index = afterPath.contains("/") ? afterPath.indexOf("/") : afterPath.length();
                    String topFolder = afterPath.substring(0, index);

                    String tree = tag + ":Android/data/" + topFolder;
                    treeUri = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", tree);

                } else if (absolutePath.startsWith(removableStoragePath + "/Android/obb/")) {
                    String afterPath = absolutePath.replaceFirst(removableStoragePath + "/Android/obb/", "");
                    int index = afterPath.contains("/") ? afterPath.indexOf("/") : afterPath.length();
                    String topFolder = afterPath.substring(0, index);

                    String tree = tag + ":Android/obb/" + topFolder;
                    treeUri = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", tree);

                }

            } else {
                if (absolutePath.startsWith(removableStoragePath + "/Android/data")) {
                    String tree = tag + ":Android/data";
                    treeUri = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", tree);

                } else if (absolutePath.startsWith(removableStoragePath + "/Android/obb")) {
                    String tree = tag + ":Android/obb";
                    treeUri = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", tree);

                }
            }
            // Reached only for paths under the removable root; a path that matched no data or obb
            // prefix above falls through to null.
            if (treeUri != null) {
                String documentId = tag + ":" + absolutePath.replaceFirst(removableStoragePath + "/", "");
                return DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);
            }
        }

        return null;
    }

    /**
     * Turns a scoped-storage tree URI back into a file path and returns null when
     * isScopedStorageUri rejects it. After decoding, the text after the last colon is appended to
     * the matching root, so ".../tree/primary:Android/data/pkg" becomes
     * "/storage/emulated/0/Android/data/pkg".
     */
    public static String getPathFromDocumentUri(String descriptor) {

        if (descriptor == null) {
            return null;
        }

        if (!isScopedStorageUri(descriptor)) {
            return null;
        }

        String decode = Uri.decode(descriptor);
        String[] split = decode.split(":");


        if (split.length > 0) {
            String result;
            // Primary-volume URIs map to the emulated storage root; any other accepted URI is
            // resolved against the removable storage root.
            if (decode.startsWith("content://com.android.externalstorage.documents/tree/primary:")) {
                result = "/storage/emulated/0/" + split[split.length - 1];
            } else {
                result = StorageUtils.getRemovableStoragePath() + "/" + split[split.length - 1];
            }
            // Drops one trailing slash so a URI ending in "/" yields a path without it.
            if (result.endsWith("/")) {
                result = result.substring(0, result.length() - 1);
            }
            return result;
        } else {
            return null;
        }
    }

    /**
     * Order matters: the MediaStoreHelper video, audio and image tests run first, then the jar/iso
     * table, then MimeTypeMap on the extension. The final lookup can return null for an unknown or
     * missing extension.
     */
    public static String getMimeType(String path) {

        if (isVideo(path)) {
            return getVideoMimeType(path);
        }

        if (isAudio(path)) {
            return getAudioMimeType(path);
        }

        if (isImage(path)) {
            return getImageMimeType(path);
        }

        String otherMimeType = getOtherMimeType(path);
        if (otherMimeType != null) {
            return otherMimeType;
        }

        String extension = getFileExtension(path);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * Depth-first walk with an explicit stack that adds only plain-file lengths; folders that
     * listFiles cannot read contribute nothing.
     */
    private static long getDirectorySize(File dir) {
        if (!fileExists(dir)) {
            return 0;
        }

        Stack<File> filesStack = new Stack<File>();
        filesStack.push(dir);

        long result = 0;
        while (!filesStack.isEmpty()) {

            File file = filesStack.pop();

            if (file.isFile()) {
                // An IllegalArgumentException from length() is printed and that file adds nothing,
                // so one bad entry does not stop the total.
                try {
                    result += file.length();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                continue;
            }

            File[] files = file.listFiles();
            if (files == null) {
                continue;
            }

            for (int i = 0; i < files.length; i++) {
                filesStack.push(files[i]);
            }
        }

        return result;
    }

    /**
     * Cuts the extension and its dot: "report.pdf" gives "report", and "a.tar.gz" gives "a.tar".
     * Names that getFileExtension returns null for, such as ".nomedia", come back unchanged.
     */
    public static String removeExtension(String name) {
        String fileExtension = getFileExtension(name);
        if (fileExtension == null) {
            return name;
        }
        return name.substring(0, name.length() - fileExtension.length() - 1);
    }

    /**
     * Makes sure rootDir and its ".recycle_bin" folder exist and returns the folder even when
     * creation fails. A ".nomedia" file is added inside so Android media scanners skip the deleted
     * items.
     */
    public static File getRecycleBinDir() {
        File rootDir = new File(FileUtil.rootDir);
        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }

        File recycleBin = new File(rootDir, ".recycle_bin");
        recycleBin.mkdir();

        final File noMediaFile = new File(recycleBin, ".nomedia");
        if (!noMediaFile.exists()) {
            try {
                noMediaFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return recycleBin;
    }

    /**
     * Returns the text after the last dot, or null for null, empty, no dot, or a dot at index 0;
     * "photo." gives an empty string.
     */
    public static String getFileExtension(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }

        int index = path.lastIndexOf(".");
        if (index <= 0) {
            return null;
        }

        return path.substring(index + 1);
    }

    /**
     * A null file gets the same fallback drawable that getFileIconRes uses when nothing matches.
     */
    public static int getIconResForFile(File file) {
        return (file == null) ? getIconResForItem(null) : getIconResForItem(new LocalFile(file));
    }

    /**
     * The first matching test picks the icon, so a path that passes several checks gets the
     * earlier one. For example, ".txt" is tested as plain text before the MediaStoreHelper ebook
     * check.
     */
    public static int getFileIconRes(String file) {
        int imgId;
        if (isAudio(file)) {
            imgId = R.drawable.iz;

        } else if (isVideo(file)) {
            imgId = R.drawable.l4;

        } else if (isImage(file)) {
            imgId = R.drawable.iq;

        } else if (isWordDoc(file)) {
            imgId = R.drawable.l6;

        } else if (isExcel(file)) {
            imgId = R.drawable.i8;

        } else if (isPresentation(file)) {
            imgId = R.drawable.jc;

        } else if (isPdf(file)) {
            imgId = R.drawable.j9;

        } else if (isApk(file)) {
            imgId = R.drawable.hb;

        } else if (isArchive(file)) {
            imgId = R.drawable.hj;

        } else if (isPlainText(file)) {
            imgId = R.drawable.ku;

        } else if (isWebPage(file)) {
            imgId = R.drawable.ip;

        } else if (isEbook(file)) {
            imgId = R.drawable.i6;

        } else {
            imgId = R.drawable.ky;
        }
        return imgId;
    }

    /**
     * Uses the item's path from getAbsolutePath2, so icons depend only on how that path
     * classifies.
     */
    public static int getIconResForItem(FileItem item) {
        if (item != null) {
            return getFileIconRes(item.getAbsolutePath2());
        } else {
            return R.drawable.ky;
        }
    }

    public static String getVideoMimeType(String path) {
        path = path.contains(".") ? FileUtils.getFileExtension(path) : path;

        String videoMimeType = "rm".equalsIgnoreCase(path) ? "video/*" : MimeTypeMap.getSingleton().getMimeTypeFromExtension(path);
        if (videoMimeType == null || ("*/*".equals(videoMimeType)) || (!videoMimeType.startsWith("video/"))) {
            videoMimeType = "video/*";
        }
        return videoMimeType;
    }

    /**
     * Creates each folder in cacheDirs when missing; mkdirs also creates rootDir along the way.
     */
    public static void createCacheDirs() {
        for (String dirPath : cacheDirs) {
            File dirFile = new File(dirPath);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
        }
    }

    /**
     * Below Android 11 nothing qualifies. From API 31 (S) it accepts tree URIs rooted in a package
     * folder under Android/data or Android/obb. On API 30 it accepts only URIs continuing with
     * "document/", on primary or removable storage.
     */
    public static boolean isScopedStorageUri(String descriptor) {

        if (descriptor == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return false;
        }
        String decode = Uri.decode(descriptor);
        String removableStoragePath = StorageUtils.getRemovableStoragePath();
        // Removable volumes are matched by the last segment of the removable storage path, the
        // same id getDocumentUri writes into its tree URIs.
        String tag = FileUtils.getFileName(removableStoragePath);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return decode.startsWith("content://com.android.externalstorage.documents/tree/primary:Android/data/")
                    || decode.startsWith("content://com.android.externalstorage.documents/tree/primary:Android/obb/")
                    || decode.startsWith("content://com.android.externalstorage.documents/tree/" + tag + ":Android/data/")
                    || decode.startsWith("content://com.android.externalstorage.documents/tree/" + tag + ":Android/obb/");
        } else {
            return decode.startsWith("content://com.android.externalstorage.documents/tree/primary:Android/document/")
                    || decode.startsWith("content://com.android.externalstorage.documents/tree/primary:Android/data/document/")
                    || decode.startsWith("content://com.android.externalstorage.documents/tree/primary:Android/obb/document/")
                    || decode.startsWith("content://com.android.externalstorage.documents/tree/" + tag + ":Android/data/document/")
                    || decode.startsWith("content://com.android.externalstorage.documents/tree/" + tag + ":Android/obb/document/");
        }
    }

    public static boolean isApk(String path) {
        String str = getFileExtension(path);
        return (str != null) && (str.equalsIgnoreCase("apk"));
    }
}
