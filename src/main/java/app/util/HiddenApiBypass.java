/*
 * Singleton that loads the native library "hiddenapi" on API 28 and newer; a missing library is
 * printed and otherwise ignored.
 */
package app.util;

import android.os.Build;

public final class HiddenApiBypass {
    public static final HiddenApiBypass INSTANCE = new HiddenApiBypass();

    private HiddenApiBypass() {
    }

    public final void loadHiddenApiLibrary() {
        if (Build.VERSION.SDK_INT >= 28) {
            try {
                System.loadLibrary("hiddenapi");
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
            }
        }
    }
}
