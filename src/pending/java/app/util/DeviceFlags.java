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
}
