package ads;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Reports crashes: an uncaught exception is recorded with Crashlytics, then handed on to the
 * handler that was there before (which ends the process as usual).
 */
public final class CrashReporter {
    private static boolean installed;

    private CrashReporter() {
    }

    public static synchronized void init(Context context) {
        if (installed) {
            return;
        }
        installed = true;
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            FirebaseCrashlytics.getInstance().recordException(throwable);
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        });
    }
}
