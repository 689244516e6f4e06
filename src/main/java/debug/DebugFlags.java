package debug;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Debug switches, set once from the app: a debuggable build (or one whose version name ends in a
 * non-digit, a test build) logs ad events and counts as a test device.
 */
public class DebugFlags {

    public static boolean enabled;
    public static boolean logEnabled;
    public static boolean isDebug;

    private static AdConfig adConfig;

    public static void init(Context context) {
        isDebug = isDebuggable(context);
        enabled = isDebug;
        logEnabled = isDebug;
    }

    /** The ad settings of the main screen; a test build turns the logs on. */
    public static void init(Context context, AdConfig config) {
        adConfig = config;
        if (config != null && config.versionSuffix) {
            enabled = true;
            logEnabled = true;
        }
    }

    public static AdConfig getAdConfig() {
        return adConfig;
    }

    public static boolean isDebuggable(Context context) {
        return context != null
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** A debuggable or test build. */
    public static boolean isTestDevice(Context context) {
        return isDebuggable(context) || (adConfig != null && adConfig.versionSuffix);
    }

    public static boolean isAllowed(Context context) {
        return isTestDevice(context);
    }

    public static class AdConfig {
        public String url;
        public int appId;
        public String publisherId;
        /** True when the version name ends in a non-digit (a test build). */
        public boolean versionSuffix;
    }
}
