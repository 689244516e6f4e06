/*
 * Clears leftover WebView data-directory locks on API 28 and newer so that WebView can start. It
 * builds the lock-file paths for the current process and, in a non-main process, first sets a
 * per-process WebView data-directory suffix. For the first existing lock file, deleteStaleLock
 * tries to lock it; if another holder has it, the file is deleted and recreated empty through
 * createLockFile. Any failure is printed, logged and sent to Crashlytics wrapped in
 * WebViewSuffixException.
 */
package app.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.HashSet;
import java.util.Set;

public class WebViewDataFixer {


    /**
     * Wrapper type so that reported failures carry a fixed message with the original cause
     * attached.
     */
    private static class WebViewSuffixException extends Exception {
        public WebViewSuffixException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static void clearWebViewLocks(Context context) {
        if (Build.VERSION.SDK_INT < 28) {
            return;
        }
        try {
            Set<String> set = new HashSet<>();
            String absolutePath = context.getDataDir().getAbsolutePath();
            String currentProcessName = android.app.Application.getProcessName();
            // The main process, whose name equals the package name, checks both the default and
            // the process-suffixed WebView directories. Huawei devices add the app_hws_webview
            // variants.
            if (TextUtils.equals(context.getPackageName(), currentProcessName)) {
                String suffix = "_" + currentProcessName;
                set.add(absolutePath + "/app_webview/" + "webview_data.lock");
                set.add(absolutePath + "/app_webview" + suffix + "/" + "webview_data.lock");
                if (DeviceFlags.isHuawei()) {
                    set.add(absolutePath + "/app_hws_webview/" + "webview_data.lock");
                    set.add(absolutePath + "/app_hws_webview" + suffix + "/" + "webview_data.lock");
                }
            } else {
                if (TextUtils.isEmpty(currentProcessName)) {
                    currentProcessName = context.getPackageName();
                }
                // Gives this process its own WebView data directory. WebView requires this call
                // before any WebView is created in the process.
                WebView.setDataDirectorySuffix(currentProcessName);
                String suffix = "_" + currentProcessName;
                set.add(absolutePath + "/app_webview" + suffix + "/" + "webview_data.lock");
                if (DeviceFlags.isHuawei()) {
                    set.add(absolutePath + "/app_hws_webview" + suffix + "/" + "webview_data.lock");
                }
            }
            // Only the first existing lock file is handled
            for (String lockPath : set) {
                File lockFile = new File(lockPath);
                if (lockFile.exists()) {
                    deleteStaleLock(lockFile);
                    return;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            reportSuffixError(e);
        }
    }

    @TargetApi(28)
    private static void deleteStaleLock(File file) {
        try {
            // A non-null lock means no other holder had the file, so it is released and kept. A
            // null lock means it is held elsewhere, so the file is deleted.
            FileLock tryLock = new RandomAccessFile(file, "rw").getChannel().tryLock();
            if (tryLock != null) {
                tryLock.close();
            } else {
                createLockFile(file, file.delete());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On an exception the file is deleted only if it exists, and recreated only if that
            // delete succeeded.
            createLockFile(file, file.exists() && file.delete());
        }
    }

    private static void createLockFile(File file, boolean deleted) {
        try {
            // The empty file is recreated only after a successful delete that left no file behind.
            if (deleted && !file.exists()) {
                file.createNewFile();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static void reportSuffixError(Throwable cause) {
        try {
            WebViewSuffixException webViewSuffixException = new WebViewSuffixException("setDataDirectorySuffix exception", cause);
            FirebaseCrashlytics.getInstance().recordException(webViewSuffixException);
            Log.e("WebViewUtils", webViewSuffixException.getMessage(), cause);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
