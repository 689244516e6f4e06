/*
 * Path and file helpers built over FileItem and java.io.File. Breadth-first walks count folders,
 * files and bytes. String helpers handle parent dirs, nesting and repeated slashes. Other helpers
 * turn document and tree URIs into "Usb:" display paths, pick free copy names, test write access,
 * save PNGs and convert items to File. Loading the class reads the package name through
 * requireApp, so the application must exist first.
 */
package app.util;

import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import filemanger.manager.iostudio.manager.MyApplication;

import kotlin.Triple;

import app.model.FileItem;
import app.model.LocalFile;

import callback.ProgressCallback;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.regex.Pattern;

public class FileUtils {
    public static void traverseFiles(List<FileItem> files, ProgressCallback<Integer, Integer, Long> callback) {
        traverseFilesPruned(files, false, callback);
    }

    /**
     * Built once at class initialization, on the first use of FileUtils.
     */
    private static final String authority = MyApplication.requireApp().getPackageName() + ".provider";

    /**
     * Every directory, roots included, counts as a folder. Progress is reported before each node
     * is handled, so its counts trail the work. onComplete gets the final totals. With pruning,
     * the list "/a/b/c", "/a", "/a/bc" sorts to "/a", "/a/bc", "/a/b/c", and only "/a" is queued.
     */
    public static void traverseFilesPruned(List<FileItem> list, boolean pruneNested, ProgressCallback<Integer, Integer, Long> callback) {
        Queue<FileItem> queue = new LinkedList<>();

        List<String> includedPaths = null;

        if (pruneNested) {
            // Shortest paths first, so entries under an already queued directory are skipped
            Collections.sort(list, new PathLengthComparator());
            includedPaths = new ArrayList<>();

            for (FileItem file: list) {
                boolean nested = false;
                for (String p: includedPaths) {
                    if (isSameOrUnder(file.getAbsolutePath2(), p)) {
                        nested = true;
                        break;
                    }
                }
                if (!nested) {
                    if (file.isDirectory()) {
                        // Only directories are recorded, so a file listed twice is not pruned and
                        // is counted twice.
                        includedPaths.add(file.getAbsolutePath2());
                    }
                    queue.offer(file);
                }
            }
        } else {
            for (FileItem file: list) {
                queue.offer(file);
            }
        }

        // lastCall starts at 0, so the first node triggers onProgress(0, 0, 0).
        long now, lastCall = 0;
        int folders = 0, files = 0;
        long size = 0;
        FileItem node;
        while ((node = queue.poll()) != null) {
            now = System.currentTimeMillis();
            if (now - lastCall > 300) {
                if (callback != null) {
                    callback.onProgress(folders, files, size);
                }
                lastCall = now;
            }
            if (node.isFile()) {
                files += 1;
                size += node.length();
            } else {
                folders += 1;
                FileItem[] children = node.listFiles();
                // An unlistable directory is still counted, but its contents are skipped.
                if (children == null) {
                    continue;
                }
                for (FileItem c: children) {
                    queue.offer(c);
                }
            }
        }
        if (callback != null) {
            callback.onComplete(folders, files, size);
        }
    }

    /**
     * Same walk as traverseFilesPruned without progress or pruning. the Triple takes items before
     * folders, unlike the callback order.
     */
    public static Triple<Integer, Integer, Long> countItems(List<FileItem> list) {
        Queue<FileItem> queue = new LinkedList<>();

        for (FileItem file: list) {
            queue.offer(file);
        }

        int folders = 0, items = 0;
        long size = 0;
        FileItem node;
        while ((node = queue.poll()) != null) {
            if (node.isFile()) {
                items += 1;
                size += node.length();
            } else {
                folders += 1;
                FileItem[] children = node.listFiles();
                if (children == null) {
                    continue;
                }
                for (FileItem c: children) {
                    queue.offer(c);
                }
            }
        }
        return new Triple<>(items, folders, size);
    }

    /**
     * The library returns the parent with a trailing slash: "/a/b/c.txt" gives "/a/b/", and then
     * "/a/b". A file directly under root ends up as "".
     */
    public static String normalizePath(String path) {
        String parent = com.blankj.utilcode.util.FileUtils.getDirName(path);
        if (parent.endsWith("/")) {
            parent = parent.substring(0, parent.length() - 1);
        }
        return parent;
    }

    /**
     * Absolute paths pass through unchanged. Other input is parsed as a document or tree URI, and
     * the path part after its last colon is kept. For example, a path "/tree/vol:Music" gives
     * "Usb:/Music".
     */
    public static String resolveUsbPath(String path) {
        if (path == null) {
            return null;
        }
        if (path.startsWith("/")) {
            return path;
        }
        Uri uri = Uri.parse(path);
        String ret;
        if (DocumentsContract.isDocumentUri(MyApplication.requireApp(), uri)) {
            ret = uri.getPath();
        } else {
            try {
                ret = DocumentFile.fromTreeUri(MyApplication.requireApp(), uri).getUri().getPath();
            } catch (Exception e) {
                // A URI that fromTreeUri cannot handle gives "" rather than null.
                return "";
            }
        }
        if (ret.contains(":")) {
            ret = ret.substring(ret.lastIndexOf(":") + 1);
        }
        return "Usb:" + (ret.startsWith("/")? ret: "/" + ret);
    }

    /** The parent directory of a path, without a trailing slash (same as normalizePath). */
    public static String getDirNameWithoutSlash(String path) {
        return normalizePath(path);
    }

    /** path is folder itself or lies below it: "/a/b" holds "/a/b/c" but not "/a/bc". */
    public static boolean isSameOrUnder(String path, String folder) {
        return path.equals(folder) || path.startsWith(folder.endsWith("/") ? folder : folder + "/");
    }

    /**
     * Compares the parent dirs, so "/a/x" and "/a/y" give true.
     */
    public static boolean isSameParent(String path, String other) {
        return normalizePath(path).equals(normalizePath(other));
    }

    /** Collapses repeated slashes, leaving a scheme's "://" alone. */
    public static String normalize(String path) {
        if (path == null) {
            return null;
        }
        int start = path.indexOf("://");
        start = start < 0 ? 0 : start + 3;
        return path.substring(0, start) + path.substring(start).replaceAll("/{2,}", "/");
    }

    /**
     * Numbering starts at (1), so the given path itself is never returned. "/d/a.txt" gives
     * "/d/a(1).txt", then "/d/a(2).txt"; "/d/a" gives "/d/a(1)". The file is only checked for
     * existence and is not created.
     */
    public static File createUniqueFile(String path) {
        File file;
        String ext = com.blankj.utilcode.util.FileUtils.getFileExtension(path);
        int nthCopy = 0;
        do {
            nthCopy += 1;
            String suffix = TextUtils.isEmpty(ext)?
                    com.blankj.utilcode.util.FileUtils.getFileName(path) + "(" + nthCopy + ")":
                    com.blankj.utilcode.util.FileUtils.getFileNameNoExtension(path) + "(" + nthCopy + ")" + "." + ext;
            String newName = com.blankj.utilcode.util.FileUtils.getDirName(path) + suffix;
            file = new File(newName);
        } while (file.exists());
        return file;
    }

    /**
     * Orders by path string length only. Collections.sort is stable, so paths of equal length keep
     * their input order.
     */
    public static class PathLengthComparator implements Comparator<FileItem> {
        @Override
        public int compare(FileItem fileItem, FileItem t1) {
            int a = fileItem.getAbsolutePath2().length();
            int b = t1.getAbsolutePath2().length();
            return Integer.compare(a, b);
        }
    }

    /**
     * Only "*" is translated and the whole input must match. Other characters keep their regex
     * meaning, so "*.txt" becomes ".*.txt", where "." matches any one character.
     */
    public static boolean matchesWildcard(String input, String pattern) {
        String regexPattern = pattern.replace("*", ".*");
        return Pattern.matches(regexPattern, input);
    }

    /**
     * Writes and removes a probe file named after the current millis. The result is whether the
     * delete succeeded, and a null dir or an IOException gives false.
     */
    public static boolean canWriteToDir(String dir) {
        if (dir != null) {
            File test = new File(dir, System.currentTimeMillis() + ".temp");
            try {
                test.createNewFile();
                return test.delete();
            } catch (IOException ignored) {
                return false;
            }
        }
        return false;
    }

    public static boolean saveBitmapAsPng(File file, Bitmap image) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect. The stream is closed by the try
            // block.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * All or nothing: any item that is not a LocalFile makes the result null. A null list gives
     * null, and an empty list gives an empty result.
     */
    public static List<File> toFiles(List<FileItem> files) {
        if (files != null) {
            ArrayList<File> res = new ArrayList<>();
            for (FileItem file: files) {
                if (file instanceof LocalFile) {
                    res.add(file.toJavaFile());
                } else {
                    return null;
                }
            }
            return res;
        } else {
            return null;
        }
    }
}
