/*
 * Provides stream and string helpers: copying between streams with optional progress callbacks,
 * reading a bounded stream into text, closing resources while only printing failures, and turning
 * strings into MD5 hex keys or filename-safe text. md5Hex builds on bytesToHex and falls back to
 * sanitizeUrl when MD5 is unavailable. testExternalWrite probes a cache directory by copying a few
 * buffers from a stream into a fixed file.
 */
package app.util;

import android.os.Build;
import android.util.Log;

import filemanger.manager.iostudio.manager.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.jvm.internal.Ref.IntRef;
import kotlin.jvm.internal.Intrinsics;

public final class IoUtils {

    public interface ProgressListener {
        /**
         * Receives the running total, not the chunk size; e.g. two 8192-byte reads report 8192 and
         * then 16384.
         */
        void onProgress(long totalWritten);
    }

    public static final IoUtils INSTANCE = new IoUtils();

    private IoUtils() {}

    public static final String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte bb : bytes) {
            // Masking with 255 makes the byte unsigned, and the padding keeps two digits per byte:
            // -1 gives "ff" and 10 gives "0a", so a 16-byte digest yields 32 characters.
            String h = Integer.toHexString(bb & 255);
            if (h.length() == 1) {
                sb.append('0');
            }
            sb.append(h);
        }
        String result = sb.toString();
        return result;
    }

    // Replaces URL separators with '_' and keeps at most the last 200 characters.
    public static final String sanitizeUrl(String str) {
        String url = str;
        String s = new Regex(":").replace(url, "_");
        String s2 = new Regex("//").replace(s, "_");
        String s3 = new Regex("/").replace(s2, "_");
        String s4 = new Regex("=").replace(s3, "_");
        String s5 = new Regex(",").replace(s4, "_");
        String s6 = new Regex("&").replace(s5, "_");
        String url2 = new Regex("\\?").replace(s6, "_");

        // Keeps the tail rather than the head, so a 250-character result loses its first 50
        // characters.
        if (url2.length() > 200) {
            url2 = url2.substring(url2.length() - 200);
        }
        return url2;
    }

    public static final void closeQuietly(Closeable con) {
        if (con != null) {
            try {
                con.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static final void copy(InputStream input, OutputStream output) {
        copyWithProgress(input, output, null);
    }

    // Copies until end of stream; the running total is only tracked when a listener is given.
    public static final void copyWithProgress(InputStream input, OutputStream output, ProgressListener listener) {
        try {
            // Null streams make the copy a silent no-op rather than an error.
            if (input == null || output == null) {
                return;
            }
            Long total = listener != null ? 0L : null;
            byte[] buffer = new byte[0x2000];
            while (true) {
                int read = input.read(buffer);
                if (read == -1) {
                    return;
                }
                output.write(buffer, 0, read);
                if (total != null) {
                    total = total.longValue() + read;
                    if (listener != null) {
                        listener.onProgress(total.longValue());
                    }
                }
                // Flushing after every chunk pushes data through a buffered output as it arrives,
                // at the cost of one flush per 8192 bytes.
                output.flush();
            }
        } catch (IOException e) {
            // the method declares no checked exceptions, so the IOException is rethrown unchecked
            throw sneakyThrow(e);
        }
    }

    public final void closeSilently(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Covers resources that are only AutoCloseable, with the same print-and-continue handling as
     * the Closeable variants.
     */
    public final void closeAutoQuietly(AutoCloseable ac) {
        if (ac != null) {
            try {
                ac.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static final String md5ShortHash(String str) {
        return md5Hex(str, 8);
    }

    /**
     * startIndex must be between 0 and 16, because the hex digest has 32 characters and 16 are
     * taken; md5ShortHash passes 8, which keeps characters 8 to 23. Null or empty input returns
     * null.
     */
    public static final String md5Hex(String str, int startIndex) {
        if (str == null || str.length() == 0) {
            return null;
        }
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] bytes = str.getBytes(Charsets.UTF_8);
            md5.update(bytes);
            byte[] digest = md5.digest();
            Intrinsics.checkNotNull(digest);
            String hex = bytesToHex(digest);
            String substring = hex.substring(startIndex, startIndex + 16);
            return substring;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Without MD5, the key becomes the sanitized string, up to 200 characters, instead of
            // a fixed 16.
            return sanitizeUrl(str);
        }
    }

    // Reads the whole stream as text; gives up with null once more than 4096000 bytes were read.
    public static final String readString(InputStream input, String charset) throws IOException {
        if (input == null) {
            return null;
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[0x2000];
            IntRef intRef = new IntRef();
            intRef.element = -1;
            do {
                int read = input.read(buffer);
                intRef.element = read;
                if (read < 0) {
                    String s = new String(byteArrayOutputStream.toByteArray(), Charset.forName(charset));
                    return s;
                }
                byteArrayOutputStream.write(buffer, 0, read);
            } while (byteArrayOutputStream.size() <= 4096000);
            String TAG = "IoUtils";
            Log.e(TAG, "Data too large, maybe not a string. ");
            return null;
        } finally {
            // The input is closed on every exit path, including null results and exceptions, so
            // callers need not close it.
            try {
                input.close();
            } catch (IOException ignored) {
            }
            try {
                byteArrayOutputStream.close();
            } catch (IOException ignored) {
            }
        }
    }

    // Copies at most five buffers into a cache file and reports whether anything could be read.
    public static final boolean testExternalWrite(InputStream inputStream) throws IOException {
        // Above API level 29 the file goes into FileUtil's cache directory; otherwise it goes into
        // the app's external cache directory.
        File cacheDir = Build.VERSION.SDK_INT > 29 ? new File(FileUtil.getCacheDir()) : MyApplication.helper.getInstance().getExternalCacheDir();
        File file = new File(cacheDir, "testOutFile");
        if (!file.exists()) {
            file.createNewFile();
        }
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        byte[] buffer = new byte[8192];
        int i = 0;
        while (true) {
            int read = inputStream.read(buffer);
            if (read == -1) {
                break;
            }
            fileOutputStream.write(buffer, 0, read);
            i++;
            // Five chunks cap the probe at 5 * 8192 = 40960 bytes, however long the stream is.
            if (i >= 5) {
                break;
            }
        }
        closeQuietly(inputStream);
        closeQuietly(fileOutputStream);
        // An empty stream returns -1 on the first read, leaving i at 0 and the result false.
        return i > 0;
    }

    /**
     * The cast to T does nothing after erasure, and T is inferred as an unchecked type at the call
     * site, so the original checked exception is thrown without a throws clause.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
