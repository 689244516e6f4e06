package app.util;

import android.os.Build;

/**
 * Facts about the device that decide how the app draws some system surfaces.
 */
public class DeviceFlags {

    /** Devices before Lollipop, whose status bar cannot tint a vector small icon. */
    public static boolean isLegacyDevice() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    /** Huawei devices keep a second WebView data directory (app_hws_webview). */
    public static boolean isHuawei() {
        return Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().contains("huawei");
    }

    /** Before immersive mode (Android 4.4) a hidden navigation bar comes back at the first touch. */
    public static boolean isNavigationAlwaysVisible() {
        return Build.VERSION.SDK_INT < 19;
    }

    /** The navigation flags of the system UI exist from Android 4.0. */
    public static boolean shouldApplyNavigationFlags() {
        return Build.VERSION.SDK_INT >= 14;
    }
}
