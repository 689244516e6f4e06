package ads;

import android.app.Activity;

import adsruntime.AdsAppRuntime;
import analytics.AnalyticsHolder;
import analytics.CleanerAds;
import kotlin.Unit;

/**
 * Full-screen ads between a tap and what it opens: the ad shows when allowed, and the action runs
 * after it closes (or at once when no ad shows).
 */
public class AdManager {

    private static final AdManager instance = new AdManager();

    public static AdManager getInstance() {
        return instance;
    }

    public void showAndRun(Activity activity, Runnable action) {
        CleanerAds ads = AnalyticsHolder.ads();
        if (activity == null || ads == null || AdsAppRuntime.isAdShowSuppressed()) {
            action.run();
            return;
        }
        ads.show(activity, shown -> {
            action.run();
            return Unit.INSTANCE;
        }, () -> {
            action.run();
            return Unit.INSTANCE;
        });
    }

    /** Loads the next ad over the current activity ahead of time. */
    public void preload() {
        Activity activity = AdsAppRuntime.getActivity();
        CleanerAds ads = AnalyticsHolder.ads();
        if (activity != null && ads != null && !AdsAppRuntime.isAdFree()) {
            ads.preload(activity);
        }
    }
}
