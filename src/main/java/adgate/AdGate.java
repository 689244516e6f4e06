package adgate;

import adsruntime.AdsAppRuntime;

/**
 * Whether ads may load at all: not for an ad-free user, nor while the ad config switches ads off.
 */
public final class AdGate {

    private AdGate() {
    }

    public static boolean isAdLoadingBlocked() {
        return AdsAppRuntime.isAdFree() || !AdsAppRuntime.getConfig().isEnabled();
    }
}
