/*
 * Decides whether an ad may be shown by combining a fixed on switch with a force-show preference,
 * which is read once and then cached in a static three-state field.
 */
package ads3;

import android.content.Context;

import prefs.PrefsUtil;

/**
 * 广告展示策略。
 */
public class AdShowPolicy {

    // 0：尚未读取；1：强制展示；-1：不强制展示。
    private static int forceShowState;

    /**
     * 广告开关；当前始终返回 true。
     */
    public static boolean isEnabled() {
        return true;
    }

    /**
     * 强制展示开关，首次读取后缓存。
     */
    private static boolean isForceShow(Context context) {
        if (forceShowState == 0) {
            try {
                // If reading the preference throws, the state stays 0, so the next call tries to
                // read it again.
                forceShowState = PrefsUtil.getBoolean(context, "ad_force_show", false) ? 1 : -1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return forceShowState == 1;
    }


    public static boolean shouldShowAd(Context context) {
        // Because of short-circuit evaluation, the preference is read only when isEnabled returns
        // false.
        return isEnabled() || isForceShow(context);
    }
}
