/*
 * Loads one app-open ad at a time and shows it full screen. A successful load stores the ad with
 * its load time and registers this manager in AppOpenAdHolder. isAdAvailable then treats the ad as
 * usable only within the configured validity period. showAd hands the ad an event callback. On
 * dismissal or show failure it drops the ad and empties the holder, so a new loadAd is needed
 * before the next show. Each successful show writes a timestamp to PrefStore under a fixed key,
 * which getLastShownTime reads back.
 */
package app.appopen;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import adsruntime.AdsAppRuntime;

import adgate.AdGate;

import app.util.PrefStore;

import adconfig.AdConfig;
import adsupport.AdLoadListener;
import adsupport.AdShowListener;

public class AppOpenAdManager {
    /**
     * Preference key under which the time of the last shown ad is stored; getLastShownTime returns
     * 0 when nothing was ever written.
     */
    private static String lastShownKey = "GvfRd81x";

    private AppOpenAd appOpenAd = null;
    boolean showing = false;
    /**
     * Wall-clock millis of the last successful load; it stays 0 until then, which would make any
     * ad look expired.
     */
    private long loadTime = 0;
    private AdLoadListener callback;

    public static long getLastShownTime() {
        return PrefStore.getLong(lastShownKey, 0L);
    }

    /**
     * Clears only when the same listener object is passed, so a caller leaving late cannot drop a
     * listener that a newer loadAd call installed.
     */
    public void clearCallback(AdLoadListener callback2) {
        if (callback2 == this.callback) {
            callback = null;
        }
    }

    /**
     * If the period were four hours, an ad loaded five hours ago fails this check even though the
     * ad object is still held.
     */
    public boolean isAdAvailable() {
        // A loaded ad only counts while it is younger than the configured validity period
        return appOpenAd != null && (System.currentTimeMillis() - loadTime) <= AdConfig.appOpenAdValidityMs;
    }

    /**
     * The ad unit id is read from the runtime preferences under remoteKey, and adsKey is used as
     * the default when that key has no value.
     */
    public void loadAdFromPreferences(String remoteKey, String adsKey, AdLoadListener callback) {
        loadAd(AdsAppRuntime.getPreferences().getString(remoteKey, adsKey), callback);
    }

    /**
     * The listener is stored before any check, so all three failure paths (loading blocked, empty
     * id, load error) report to it through onAdFailedToLoad.
     */
    public void loadAd(String adUnitId, AdLoadListener callback2) {
        this.callback = callback2;
        Context context = AdsAppRuntime.getContext();
        if (!AdGate.isAdLoadingBlocked()) {
            if (TextUtils.isEmpty(adUnitId)) {
                if (callback != null) {
                    callback.onAdFailedToLoad();
                }
                return;
            }
            AdRequest request = new AdRequest.Builder().build();
            AppOpenAd.load(context, adUnitId, request, new AppOpenAd.AppOpenAdLoadCallback() {

                @Override
                public void onAdLoaded(AppOpenAd ad) {
                    // The ad is stored and this manager is registered in the holder before the
                    // listener is told, so a listener that checks the holder finds it.
                    appOpenAd = ad;
                    AppOpenAdHolder.getInstance().setManager(AppOpenAdManager.this);
                    loadTime = System.currentTimeMillis();
                    if (callback != null) {
                        callback.onAdLoaded();
                    }
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    if (callback != null) {
                        callback.onAdFailedToLoad();
                    }
                }
            });
        }
        else if (callback != null) {
            callback.onAdFailedToLoad();
        }
    }

    /**
     * The listener must not be null: every early exit and both end paths call onAdFinished, so
     * callers can resume their flow from that one call.
     */
    public void showAd(Activity activity, AdShowListener listener) {
        if (activity == null || AdsAppRuntime.isAdShowSuppressed() || !isAdAvailable()) {
            listener.onAdFinished();
            return;
        }

        appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                AdsAppRuntime.getFullScreenAdTracker().onFullScreenAdDismissed();
                // Detaching the callback from the consumed ad means it cannot deliver further
                // events to this manager.
                if (AppOpenAdManager.this.appOpenAd != null) {
                    AppOpenAdManager.this.appOpenAd.setFullScreenContentCallback(null);
                }
                appOpenAd = null;
                showing = false;
                // A shown or failed ad cannot be reused, so the holder is emptied and
                // hasReadyManager reports false until the next load.
                AppOpenAdHolder.getInstance().clear();
                listener.onAdFinished();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                if (AppOpenAdManager.this.appOpenAd != null) {
                    AppOpenAdManager.this.appOpenAd.setFullScreenContentCallback(null);
                }
                appOpenAd = null;
                showing = false;
                AppOpenAdHolder.getInstance().clear();
                listener.onAdFinished();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                AdsAppRuntime.getFullScreenAdTracker().onFullScreenAdShown();
                PrefStore.putLong2(lastShownKey, System.currentTimeMillis());
            }
        });
        appOpenAd.show(activity);
    }
}
