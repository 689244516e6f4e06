package app.policy;

import android.content.Context;

import adsruntime.AdsAppRuntime;

/**
 * Whether this user sees no ads (a purchase that removes them).
 */
public final class AdPolicy {

    private AdPolicy() {
    }

    public static boolean isAdFree(Context context) {
        return AdsAppRuntime.isAdFree();
    }
}
