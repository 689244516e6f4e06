/*
 * Extends FileProvider so that query answers from a File resolved from the content URI's path.
 * resolveFile drops the URI's first path segment and decodes the rest. If the result lies in a
 * restricted Android directory, it copies the content through its document URI into the app cache
 * and uses that copy instead. query then reports the requested supported columns for that file as
 * a single-row MatrixCursor.
 */
package filemanger.manager.iostudio.manager.utils;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import com.blankj.utilcode.util.FileUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.util.FileUtil;
import app.util.IoUtils;

import filemanger.manager.iostudio.manager.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ShareFileProvider extends FileProvider {

    /**
     * These columns are used when a caller passes a null projection; mime_type is returned only
     * when it is requested explicitly.
     */
    private static final String[] DEFAULT_PROJECTION = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, "_data"};

    /**
     * Copies the first numValues entries; numValues must not exceed the source length, which query
     * guarantees because count never exceeds projection.length.
     */
    private static Object[] copyObjects(Object[] srcObjects, int numValues) {
        Object[] copyObjects = new Object[numValues];
        System.arraycopy(srcObjects, 0, copyObjects, 0, numValues);
        return copyObjects;
    }

    private static String[] copyStrings(String[] srcStrings, int numValues) {
        String[] copyStrings = new String[numValues];
        System.arraycopy(srcStrings, 0, copyStrings, 0, numValues);
        return copyStrings;
    }

    public static File resolveFile(Uri uri) {
        String path;
        String encodedPath = uri.getEncodedPath();
        // The search starts at index 1 to skip the leading slash, so the path must contain a
        // second slash. For example, "/root/dir/a%20b.txt" becomes "/dir/a b.txt".
        path = Uri.decode(encodedPath.substring(encodedPath.indexOf('/', 1)));
        if (FileUtil.isRestrictedAndroidDir(path) || FileUtil.isRestrictedAndroidDir("/" + path)) {
            // The copy is named after the last path segment, directly in the cache directory;
            // opening the output stream replaces any earlier contents of that file.
            File cacheFile = new File(MyApplication.requireApp().getCacheDir(), FileUtils.getFileName(path));
            FileOutputStream fileOutputStream = null;

            try {
                try (InputStream inputStream = MyApplication.requireApp().getContentResolver().openInputStream(FileUtil.getDocumentUri(path))) {
                    if (!cacheFile.exists()) {
                        cacheFile.createNewFile();
                    }
                    fileOutputStream = new FileOutputStream(cacheFile);
                    IoUtils.copy(inputStream, fileOutputStream);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The output stream sits outside the try-with-resources, so it is closed here; the
                // input stream is closed by the try-with-resources block.
                IoUtils.closeQuietly(fileOutputStream);
            }
            path = cacheFile.getAbsolutePath();
        }
        File file = new File(path);
        try {
            // Canonicalization resolves "." and ".." segments and symbolic links. If it fails, the
            // uncanonicalized file is returned and the failure is reported to Crashlytics.
            file = file.getCanonicalFile();
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(new IllegalArgumentException("Failed to resolve canonical path for " + file));
        }
        return file;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = resolveFile(uri);
        if (projection == null) {
            projection = DEFAULT_PROJECTION;
        }
        // The arrays are sized to the projection; unsupported names are skipped, and count tracks
        // the filled slots. For example, {_display_name, title, _size} yields count 2 and a
        // two-column cursor. Only "_data" is matched ignoring case, and repeated names produce
        // repeated columns.
        String[] columns = new String[projection.length];
        Object[] values = new Object[projection.length];
        int count = 0;
        for (String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                columns[count] = OpenableColumns.DISPLAY_NAME;
                values[count] = file.getName();
                count++;
            } else if (OpenableColumns.SIZE.equals(column)) {
                columns[count] = OpenableColumns.SIZE;
                values[count] = file.length();
                count++;
            } else if ("_data".equalsIgnoreCase(column)) {
                columns[count] = "_data";
                values[count] = file.getAbsolutePath();
                count++;
            } else if ("mime_type".equals(column)) {
                columns[count] = "mime_type";
                values[count] = FileUtil.getMimeType(file.getAbsolutePath());
                count++;
            }
        }
        String[] trimmedColumns = copyStrings(columns, count);
        Object[] trimmedValues = copyObjects(values, count);
        // The cursor always holds exactly one row, which describes the resolved file.
        MatrixCursor matrixCursor = new MatrixCursor(trimmedColumns, 1);
        matrixCursor.addRow(trimmedValues);
        return matrixCursor;
    }
}
