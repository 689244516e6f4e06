package common;

import android.content.Context;
import android.text.TextUtils;

import format2.CommonUtils;

/**
 * Facts about this app's own package.
 */
public final class AppInfoUtils {

    private AppInfoUtils() {
    }

    /** True when the version name ends in something other than a digit (a test build). */
    public static boolean hasNonDigitVersionSuffix(Context context) {
        String versionName = CommonUtils.getVersionName(context);
        if (TextUtils.isEmpty(versionName)) {
            return false;
        }
        return !Character.isDigit(versionName.charAt(versionName.length() - 1));
    }
}
