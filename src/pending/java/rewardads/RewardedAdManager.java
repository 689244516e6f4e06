/*
 * Process-wide holder of at most one RewardedAdController, reused across requests until it is
 * released or expires. The controller calls onAdReleased from release, so the manager drops its
 * reference.
 */
package rewardads;

import adsruntime.AdsAppRuntime;

public class RewardedAdManager {
    public static AdUnitSource adConfig = AdUnitSource.DEFAULT;
    private static RewardedAdManager instance;
    private RewardedAdController current;

    public static RewardedAdManager getInstance() {
        if (instance == null) {
            instance = new RewardedAdManager();
        }
        return instance;
    }

    /**
     * Null unless the current controller has an ad, has not been released and has not expired.
     */
    public RewardedAdController getReadyAd() {
        if (current != null && current.isReady() && !current.isExpired()) {
            return current;
        }
        return null;
    }

    /**
     * A live, unexpired controller is reused. A different listener replaces the old one and, if an
     * ad is already loaded, gets onAdLoaded2 posted 1 ms later because that load event has passed;
     * the same listener gets nothing new. An expired controller is released, which clears current,
     * and a fresh one starts loading from adConfig.
     */
    public RewardedAdController requestAd(RewardedAdController.RewardedAdListener listener) {
        if (current != null && !current.isDestroyed()) {
            if (!current.isExpired()) {
                if (current.getListener() != listener) {
                    current.setListener(listener);
                    if (current.isReady()) {
                        AdsAppRuntime.getScheduler().postDelayed(listener::onAdLoaded2, 1L);
                    }
                }
                return current;
            }
            current.release();
        }
        current = new RewardedAdController(adConfig);
        current.setListener(listener);
        current.startLoading();
        return current;
    }

    void onAdReleased(RewardedAdController adItem) {
        if (current == adItem) {
            current = null;
        }
    }
}
