/*
 * Resolves a theme attribute to a colour by handing context, attribute and fallback colour to
 * DimenUtils.getThemeColor.
 */
package helper;

import android.content.Context;

import app.util.DimenUtils;

/** Colours of theme attributes. */
public final class AttrUtils {
    private AttrUtils() {
    }

    public static int resolveAttrColor(Context context, int attr, int defaultColor) {
        return DimenUtils.getThemeColor(context, attr, defaultColor);
    }
}
