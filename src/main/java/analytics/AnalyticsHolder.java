package analytics;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import adbridge.AdHandler;

/**
 * What the app hands the cleaner screens at start: its tracker and its ad handler, and whether
 * storage access was granted (the main screen posts it).
 */
public final class AnalyticsHolder {
    public static final AnalyticsHolder INSTANCE = new AnalyticsHolder();

    public static AnalyticsTracker tracker;
    public static final MutableLiveData<Boolean> storageGranted = new MutableLiveData<>();

    private static AdHandler adHandler;
    private static CleanerAds cleanerAds;

    private AnalyticsHolder() {
    }

    public static AnalyticsTracker tracker() {
        return tracker;
    }

    public static AnalyticsTracker getTracker() {
        return tracker;
    }

    public static void setTracker(AnalyticsTracker value) {
        tracker = value;
    }

    public static void setAdHandler(AdHandler handler) {
        adHandler = handler;
    }

    public static AdHandler getAdHandler() {
        return adHandler;
    }

    /** The ads over the current handler, kept so a result ad can be hidden after it was shown. */
    public static CleanerAds ads() {
        if (adHandler == null) {
            return null;
        }
        if (cleanerAds == null || cleanerAds.getHandler() != adHandler) {
            cleanerAds = new CleanerAds(adHandler);
        }
        return cleanerAds;
    }

    public static CleanerAds adShower() {
        return ads();
    }

    public static CleanerAds resultAd() {
        return ads();
    }

    public static CleanerAds backAd() {
        return ads();
    }

    /** Storage access results, posted by the main screen. */
    public static LiveData<Boolean> adLoader() {
        return storageGranted;
    }
}
