/*
 * Loads one rewarded ad by walking a queue of ad unit ids, then shows it and reports load, show,
 * reward, close and error events to one listener. startLoading arms a two-minute timeout and polls
 * the queue. Each id is served from AdCache when a cached AdInstance exists and requested from
 * Google Mobile Ads otherwise; each failure moves on to the next id until the queue runs out.
 * Loading either kind of ad cancels the timeout and stamps loadedAt, which drives the 30-minute
 * expiry. release ends the controller and tells RewardedAdManager to drop it.
 */
package rewardads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.Queue;

import adsruntime.AdsAppRuntime;
import adcache.AdCache;
import adcache.AdCacheEntry;
import adcache.AdInstance;
import install.InstallTimeProvider;
import premium.PremiumChecker;

public class RewardedAdController {
    private AdInstance preloadedAd;
    private RewardedAdListener listener;
    private RewardedAd rewardedAd;
    /**
     * Holds the most recent load failure code and is reported when the queue is exhausted; it is
     * -1000 if no failure was recorded.
     */
    private int errorCode = -1000;
    /**
     * Zero until an ad loads; onLoadTimeout and isExpired both rely on that.
     */
    private long loadedAt;
    /**
     * Set only by release and never cleared, so a released controller can't be reused.
     */
    private boolean destroyed;
    private final Queue<String> adUnitQueue;
    private Runnable timeoutTask;

    RewardedAdController(AdUnitSource unitSource) {
        this.adUnitQueue = unitSource.getAdUnitQueue();
    }

    private void clearRewardedAd() {
        if (rewardedAd != null) {
            rewardedAd = null;
        }
    }

    private void destroyPreloadedAd() {
        if (preloadedAd != null) {
            preloadedAd.destroy();
            preloadedAd = null;
        }
    }

    /**
     * Reports failure only if the controller is still loading and has not been released.
     */
    private void onLoadTimeout() {
        if (!destroyed && loadedAt == 0L) {
            notifyFailed(10086);
        }
    }

    private void onUserEarnedReward(RewardItem item) {
        if (listener != null) {
            listener.onReward();
        }
    }

    /**
     * A missing cache entry leads to a network request, an entry holding an instance is used
     * directly, and an entry with a null holder skips this id.
     */
    private void loadAd(String str) {
        AdCacheEntry entry = AdCache.get(AdsAppRuntime.getContext(), str);
        if (entry == null) {
            requestRewardedAd(str);
        } else if (entry.holder != null) {
            usePreloadedAd((AdInstance) entry.holder);
        } else {
            loadNextAdUnit();
        }
    }

    /**
     * The SDK failure callback records the SDK's code and advances the queue. A synchronous
     * exception from load records 10087 and advances the same way.
     */
    private void requestRewardedAd(String str) {
        AdsAppRuntime.prepareContext(AdsAppRuntime.getContext());
        Context context = AdsAppRuntime.getContext();
        try {
            RewardedAd.load(context, str, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(RewardedAd rewardedAd) {
                    super.onAdLoaded(rewardedAd);
                    RewardedAdController.this.onRewardedAdLoaded(rewardedAd);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    RewardedAdController.this.clearRewardedAd();
                    RewardedAdController.this.errorCode = loadAdError.getCode();
                    RewardedAdController.this.loadNextAdUnit();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            errorCode = 10087;
            loadNextAdUnit();
        }
    }

    /**
     * A null poll means the queue is exhausted, so errorCode is reported. Empty ids are skipped by
     * recursion; e.g. a queue of "" then "a" loads "a".
     */
    private void loadNextAdUnit() {
        String poll = adUnitQueue.poll();
        if (poll == null) {
            notifyFailed(errorCode);
        } else if (!TextUtils.isEmpty(poll)) {
            loadAd(poll);
        } else {
            loadNextAdUnit();
        }
    }

    /**
     * A different earlier instance is destroyed before the new one is kept, and the new instance
     * gets an empty callback.
     */
    private void usePreloadedAd(AdInstance adInstance) {
        if (preloadedAd != null && preloadedAd != adInstance) {
            destroyPreloadedAd();
        }
        adInstance.setCallback(new AdInstance.AdInstanceCallback() {
        });
        preloadedAd = adInstance;
        AdsAppRuntime.getScheduler().cancel(timeoutTask);
        loadedAt = System.currentTimeMillis();
        if (listener != null) {
            listener.onAdLoaded2();
        }
    }

    /**
     * The listener gets the error before release clears it.
     */
    private void notifyFailed(int i) {
        AdsAppRuntime.getScheduler().cancel(timeoutTask);
        if (listener != null) {
            listener.onError(i);
        }
        release();
    }

    /**
     * The listener learns of the load before the full-screen callback is attached to the ad.
     */
    private void onRewardedAdLoaded(RewardedAd rewardedAd) {
        AdsAppRuntime.getScheduler().cancel(timeoutTask);
        loadedAt = System.currentTimeMillis();
        this.rewardedAd = rewardedAd;
        if (listener != null) {
            listener.onAdLoaded2();
        }
        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                AdsAppRuntime.getScheduler().onAdDismissed();
                super.onAdDismissedFullScreenContent();
                if (listener != null) {
                    listener.onAdClosed();
                }
                release();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                super.onAdFailedToShowFullScreenContent(adError);
                // A failed show still sends both onAdShown and onAdClosed before release.
                if (listener != null) {
                    listener.onAdShown();
                    listener.onAdClosed();
                }
                release();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                AdsAppRuntime.getScheduler().onAdShown();
                super.onAdShowedFullScreenContent();
                if (listener != null) {
                    listener.onAdShown();
                }
            }
        });
    }

    /**
     * The listener is cleared before the ads are torn down, and the manager is told last so it
     * frees its current slot.
     */
    public void release() {
        destroyed = true;
        listener = null;
        clearRewardedAd();
        destroyPreloadedAd();
        RewardedAdManager.getInstance().onAdReleased(this);
    }

    public RewardedAdListener getListener() {
        return listener;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Expiry comes 1,800,000 ms (30 minutes) after loading; an ad that never loaded never expires.
     */
    public boolean isExpired() {
        return loadedAt > 0 && System.currentTimeMillis() - loadedAt > 1800000;
    }

    public boolean isReady() {
        return !destroyed && (rewardedAd != null || preloadedAd != null);
    }

    /**
     * The timeout runnable is created once and reused, so every cancel call targets the same
     * object that was posted for 120,000 ms.
     */
    public void startLoading() {
        if (timeoutTask == null) {
            RewardedAdController controller = this;
            timeoutTask = () -> controller.onLoadTimeout();
        }

        AdsAppRuntime.getScheduler().postDelayed(timeoutTask, 120000L);
        loadNextAdUnit();
    }

    public void removeListener(RewardedAdListener listener) {
        if (listener == this.listener) {
            this.listener = null;
        }
    }

    public void setListener(RewardedAdListener listener) {
        this.listener = listener;
    }

    /**
     * Shows an ad only when isPremium() is true or the install is outside the trial period. A
     * loaded RewardedAd is preferred over a preloaded instance, and only that path reports
     * rewards. The result is true once show was called, not once the ad is on screen.
     */
    public boolean show(Activity activity) {
        if (PremiumChecker.isPremium() || !InstallTimeProvider.getInstance().isWithinTrialPeriod()) {
            if (activity != null && isReady()) {
                if (rewardedAd != null) {
                    RewardedAdController controller = this;
                    rewardedAd.show(activity, item -> controller.onUserEarnedReward(item));
                } else if (preloadedAd != null) {
                    preloadedAd.show(activity);
                }
                return true;
            }
        }
        return false;
    }

    public interface RewardedAdListener {
        void onError(int i);

        void onAdLoaded2();

        void onAdClosed();

        void onAdShown();

        void onReward();
    }
}
