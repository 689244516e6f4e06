/*
 * Sends file paths to the system media scanner. A path with a hidden segment on primary storage is
 * not scanned; syncHiddenFileEntry instead inserts or deletes its MediaStore files row directly.
 * The callback variants count scanner completions and call onFinished once all scanned paths have
 * reported.
 */
package app.util;

import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import app.model.FileItem;
import app.model.LocalFile;

import filemanger.manager.iostudio.manager.MyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaScanUtils {


    public interface ScanCallback{
        void onFinished();
    }

    private static void logScanResult(String str, Uri uri) {
        Log.d("MediaScanUtils", "Path: " + str + "\t" + " Uri: " + uri);
    }

    /**
     * Runs once per path the scanner reports. The counter is atomic because scanner callbacks can
     * arrive on another thread. Example: with three submitted paths, the third report raises the
     * count to 3 and calls onFinished.
     */
    private static void onScanFileDone(AtomicInteger atomicInteger, String[] strArr, ScanCallback scanCallback, String str, Uri uri) {
        Log.d("MediaScanUtils", "Path: " + str + "\t" + " Uri: " + uri);
        atomicInteger.getAndIncrement();
        if (atomicInteger.get()>=strArr.length) {
            scanCallback.onFinished();
        }
    }

    public static void scanPaths(List<String> list) {
        String[] strArr = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            strArr[i] = list.get(i);
        }
        scanFiles(strArr);
    }

    public static void scanPathsWithCallback(List<String> paths, ScanCallback callback) {
        String[] pathsArray = new String[paths.size()];
        for (int i = 0; i < paths.size(); i++) {
            pathsArray[i] = paths.get(i);
        }

        scanFilesWithCallback(pathsArray, callback);
    }


    public static void scanFiles(String[] paths) {

        List<String> ppaths = new ArrayList<>();

        for (String path : paths) {
            // Hidden primary-storage paths are handled at once and left out of the scanner batch.
            if (CommonUtils.hasHiddenPathSegment(path) && StorageUtils.isPrimaryPath(path)) {
                syncHiddenFileEntry(path);
            } else {
                ppaths.add(path);
            }
        }

        // If every path was hidden, nothing is scanned and there is no scanner callback.
        if (ppaths.size() == 0) {
            return;
        }

        String[] paths_ = new String[ppaths.size()];
        String[] mimeTypes = new String[ppaths.size()];
        for (int i = 0; i < ppaths.size(); i++) {
            String path = ppaths.get(i);
            if (path != null) {
                paths_[i] = path;
                mimeTypes[i] = new File(path).isDirectory() ? "*/*" : FileUtil.getMimeType(path);
            }
        }
        MediaScannerConnection.scanFile(MyApplication.requireApp(), paths_, mimeTypes, (str1, uri) -> logScanResult(str1, uri));
    }


    public static void scanFilesWithCallback(String[] paths, ScanCallback callback) {
        List<String> ppaths = new ArrayList<>();

        for (String path : paths) {
            if (CommonUtils.hasHiddenPathSegment(path) && StorageUtils.isPrimaryPath(path)) {
                syncHiddenFileEntry(path);
            } else {
                ppaths.add(path);
            }
        }

        if (ppaths.size() == 0) {
            // When nothing is left to scan, the callback fires at once, so a caller always gets
            // one completion even for an all-hidden list.
            callback.onFinished();
            return;
        }

        String[] paths_ = new String[ppaths.size()];
        String[] mimeTypes = new String[ppaths.size()];
        for (int i = 0; i < ppaths.size(); i++) {
            String path = ppaths.get(i);
            if (path != null) {
                paths_[i] = path;
                mimeTypes[i] = new File(path).isDirectory() ? "*/*" : FileUtil.getMimeType(path);
            }
        }
        AtomicInteger atomicInteger = new AtomicInteger();
        atomicInteger.set(0);

        // The count is compared with the filtered array, so hidden paths handled above are not
        // waited for.
        MediaScannerConnection.scanFile(MyApplication.requireApp(), paths_, mimeTypes, (str1, uri) -> onScanFileDone(atomicInteger, paths_,callback,str1, uri));

    }



    /**
     * An existing file is inserted only when it is on an internal path; a missing file has any
     * rows with a matching _data value deleted. Errors are printed and swallowed.
     */
    private static void syncHiddenFileEntry(String str) {
        if (TextUtils.isEmpty(str)) {
            return;
        }
        FileItem localFile = new LocalFile(str);
        try {
            if (localFile.exists()) {
                if (StorageUtils.isInternalPath(localFile)) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("_data", str);
                    Uri uriInsert = MyApplication.requireApp().getContentResolver().insert(MediaStoreHelper.getFilesUri(), contentValues);
                    Log.d("sss", "Insert hidden file with uri: " + uriInsert);
                }
            } else {
                MyApplication.requireApp().getContentResolver().delete(MediaStoreHelper.getFilesUri(), "_data= ?", new String[]{str});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
