package format2;

import android.os.Build;

/**
 * How the navigation bar of this Android version behaves (SystemUiController).
 */
public final class DeviceFlags {

    private DeviceFlags() {
    }

    /** Before immersive mode (Android 4.4) a hidden navigation bar comes back at the first touch. */
    public static boolean isNavigationAlwaysVisible() {
        return Build.VERSION.SDK_INT < 19;
    }

    /** The navigation flags exist from Android 4.0. */
    public static boolean shouldApplyNavigationFlags() {
        return Build.VERSION.SDK_INT >= 14;
    }
}
