/*
 * Applies system UI visibility flags to an activity's decor view: one value on API 27+ unless the
 * dark theme is active, another on API 23+, and nothing below 23 or for a null activity.
 */
package app.util;

import android.app.Activity;
import android.os.Build;

public final class SystemUiUtils {
    public static final void setSystemUiFlags(Activity activity) {
        if (activity == null) {
            return;
        }
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 27 && !ThemeManager.isDarkTheme()) {
            activity.getWindow().getDecorView().setSystemUiVisibility(1296);
        } else if (sdk >= 23) {
            activity.getWindow().getDecorView().setSystemUiVisibility(1280);
        }
    }
}
