/*
 * Picks output paths for edited photos, clears old files from the edit cache directory, and offers
 * stream and file copy helpers. createEditedPath takes a base name from the origin path,
 * URL-decodes it, and falls back to a timestamp when the name is empty. It then adds "_Edited" and
 * first tries the origin's own directory, checking that it can be written with probeAndDelete,
 * which relies on writeStringToFile. If that fails, or the origin is in the safe folder or is not
 * an absolute path, it uses an XFolder under the public Pictures directory. nextAvailableFile
 * numbers the name so no existing file is overwritten, and scheduleCleanup runs deleteOlderThan on
 * a background pool.
 */
package app.photoedit;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import app.util.FileUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import format2.NameCodec;

public class PhotoEditFiles {

    public static String getEditDirectory() {
        return FileUtil.getAppCacheDir() + File.separator + ".photoEdit";
    }

    public static void scheduleCleanup() {
        // The time is taken before the task is queued, so files written between this call and the
        // moment the task runs are newer and are kept.
        final long now = System.currentTimeMillis();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> PhotoEditFiles.deleteOlderThan(now));
    }

    public static String getXFolderPath(String type) {
        return Environment.getExternalStoragePublicDirectory(type).getAbsolutePath() + File.separatorChar + "XFolder";
    }

    public static String createEditedPath(String originPath) {
        String baseName = getBaseName(originPath);
        // 文件名解码
        if (baseName != null) {
            String decodeBaseName = null;
            try {
                // A malformed percent sequence throws IllegalArgumentException, which is caught,
                // and the raw name is kept. Only a name that decoding actually changed is passed
                // to NameCodec.normalize.
                decodeBaseName = URLDecoder.decode(baseName, "UTF-8");
                if (decodeBaseName != null && !baseName.equals(decodeBaseName)) {
                    baseName = NameCodec.normalize(decodeBaseName);
                }
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        // 使用时间戳作为文件名
        if (TextUtils.isEmpty(baseName)) {
            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
            baseName = sdf.format(new Date());
        }
        baseName += "_Edited";

        File outFile = null;
        // 安全文件夹里面的文件
        if (originPath != null && originPath.startsWith(FileUtil.safeFolderDir)) {
            originPath = null;
        }

        // 保存到源文件所在目录
        if (originPath != null && originPath.startsWith("/")) {
            File outTest = nextAvailableFile(new File(new File(originPath).getParentFile(), baseName + ".jpg"), baseName);

            // The probe creates the file and then deletes it, so the returned path does not exist
            // yet. The caller writes the image to it later.
            if (probeAndDelete(outTest)) {
                outFile = outTest;
            }
        }

        if (outFile == null) {
            // 保存到图片目录
            File file = new File(getXFolderPath(Environment.DIRECTORY_PICTURES));
            // The result of mkdirs is not checked, so the returned path can point into a directory
            // that could not be created.
            if (!file.exists()) {
                file.mkdirs();
            }
            outFile = nextAvailableFile(new File(file, baseName + ".jpg"), baseName);
        }

        return outFile.getAbsolutePath();
    }

    // Appends _1, _2, ... to the base name until no file with that name exists
    private static File nextAvailableFile(File file, String baseName) {
        File result = file;
        int index = 1;
        // For example, if "photo_Edited.jpg" exists, this tries "photo_Edited_1.jpg", then "_2",
        // always in the same parent directory.
        while (result.exists()) {
            result = new File(result.getParent(), baseName + "_" + index + ".jpg");
            index++;
        }
        return result;
    }

    // Checks that the location is writable by creating and removing an empty file
    private static boolean probeAndDelete(File file) {
        if (writeStringToFile("", file, "utf-8") && file.exists()) {
            file.delete();
            return true;
        }
        return false;
    }

    private static void deleteOlderThan(long olderThan) {
        String editDir = getEditDirectory();
        File dir = new File(editDir);
        if(dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    // Strict less-than keeps files whose modification time equals the captured
                    // time. listFiles reads only the top level, and a subdirectory is removed only
                    // if File.delete succeeds on it.
                    if (f.lastModified() < olderThan) {
                        f.delete();
                    }
                }
            }
        }
    }

    /**
     * Returns the text after the last '/' and drops the last extension. "/dcim/img.1.jpg" gives
     * "img.1", and a dot before the last slash is ignored.
     */
    private static String getBaseName(String file) {
        if (file == null) return null;
        int idx = file.lastIndexOf('/');
        int dot = file.lastIndexOf('.');

        int left = idx >= 0 ? idx + 1 : 0;
        // A trailing dot counts as part of the name: "/d/name." gives "name." because dot + 1
        // equals the length.
        int right = (dot >= left && dot + 1 < file.length()) ? dot : file.length();
        return file.substring(left, right);
    }

    /**
     * Returns false for a null stream or file, or on any IOException. It copies in 8 KB chunks
     * until read returns -1, always closes the output, and closes the input only when closeInput
     * is true.
     */
    public static boolean copyToFile(InputStream input, File destFile, boolean closeInput) {
        if (destFile == null || input == null) {
            return false;
        }

        OutputStream output = null;
        try {
            output = new FileOutputStream(destFile);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) >= 0) {
                output.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(output);
            if (closeInput) {
                closeQuietly(input);
            }
        }
    }

    /**
     * An unsupported charset raises UnsupportedEncodingException, a subclass of IOException, so it
     * also returns false instead of throwing.
     */
    private static boolean writeStringToFile(String content, File file, String charset) {
        if (file == null || content == null) {
            return false;
        }

        OutputStream output = null;
        try {
            output = new FileOutputStream(file);
            output.write(content.getBytes(charset));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(output);
        }
    }

    /**
     * Close failures are swallowed so they cannot hide the result or exception of the try block
     * that called this.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
