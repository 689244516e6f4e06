package analytics;

import android.app.Activity;
import android.content.Context;

import analytics2.Analytics;

/**
 * What the app offers the cleaner screens (MyApplication sets it in AnalyticsHolder): event
 * logging, error reports, the way back home, the storage check. The other names are the same
 * calls as the cleaner screens make them.
 */
public interface AnalyticsTracker {
    void trackEvent(String eventName, String value);

    void reportError(Throwable e);

    void openHome(Context context);

    void openHomeTab(Context context);

    void openSorted(Context context, String from);

    boolean hasLowStorage(Activity activity);

    default void logEvent(String eventName, String value) {
        trackEvent(eventName, value);
    }

    default void logError(Throwable e) {
        reportError(e);
    }

    default void record(Throwable e) {
        reportError(e);
    }

    default void showHome(Context context) {
        openHome(context);
    }

    default void backToHome(Context context, boolean toTab) {
        if (toTab) {
            openHomeTab(context);
        } else {
            openHome(context);
        }
    }

    default void openMain(Context context, boolean toTab) {
        backToHome(context, toTab);
    }

    /** The app is set up and may open its screens. */
    default boolean isReady(Context context) {
        return true;
    }

    default void logAdShow(Context context) {
        CleanerAds ads = AnalyticsHolder.ads();
        if (ads != null && context instanceof Activity) {
            ads.showAd((Activity) context);
        }
    }

    default void showAd(Context context, String from) {
        openSorted(context, from);
    }

    default void onCleanStarted(Context context) {
        AnalyticsEventSink sink = Analytics.eventSink();
        if (sink != null) {
            sink.trackCleanStart(context);
        }
    }

    default String pageSuffix() {
        AnalyticsEventSink sink = Analytics.eventSink();
        return sink == null ? "" : sink.getVersionTag();
    }

    default void trackClean(Context context, int type, String from, long size, int count, long scaned,
                            boolean inorefer, boolean sysapp) {
        AnalyticsEventSink sink = Analytics.eventSink();
        if (sink != null) {
            sink.onJunkCleanFinish(context, type, from, size, count, scaned, inorefer, sysapp);
        }
    }
}
