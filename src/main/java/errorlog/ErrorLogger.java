/*
 * Sends error messages and exceptions either to logcat or to Firebase Crashlytics, depending on
 * the debug flags, through one lazily created shared instance. Exceptions are printed locally
 * first. Crashlytics receives data only when neither DebugFlags.isDebug nor isDebuggable(context)
 * holds.
 */
package errorlog;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import debug.DebugFlags;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ErrorLogger {

    private static ErrorLogger instance;

    private ErrorLogger() {
    }

    public static ErrorLogger getInstance() {
        if (instance == null) {
            instance = new ErrorLogger();
        }
        return instance;
    }


    /**
     * Null or empty messages are dropped. With isDebug set, the message goes to logcat under the
     * tag ad_log. Otherwise it reaches Crashlytics only when the context is not debuggable, so
     * that case logs nothing.
     */
    public void logError(Context context, String log) {
        try {
            if (!TextUtils.isEmpty(log)) {
                if (!DebugFlags.isDebug) {
                    if (!DebugFlags.isDebuggable(context)) {
                        FirebaseCrashlytics.getInstance().log(log);
                    }
                } else {
                    Log.e("ad_log", log);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike logError there is no logcat branch, and any Throwable raised while reporting is
     * caught and printed.
     */
    public void logException(Context context, Throwable e) {
        try {
            e.printStackTrace();
            if (!DebugFlags.isDebug) {
                if (!DebugFlags.isDebuggable(context)) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
}
