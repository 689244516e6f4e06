package format2;

import android.os.Build;

/**
 * Which system-UI flags this Android version knows (SystemUiController).
 */
public final class NavigationBarUtils {

    private NavigationBarUtils() {
    }

    /** LAYOUT_STABLE and LAYOUT_FULLSCREEN exist from Android 4.1. */
    public static boolean supportsFullscreenLayout() {
        return Build.VERSION.SDK_INT >= 16;
    }

    /** LOW_PROFILE belongs with the navigation flags from Android 4.0. */
    public static boolean lowProfileNeedsNavigationFlags() {
        return Build.VERSION.SDK_INT >= 14;
    }

    /** IMMERSIVE exists from Android 4.4. */
    public static boolean supportsImmersiveMode() {
        return Build.VERSION.SDK_INT >= 19;
    }
}
