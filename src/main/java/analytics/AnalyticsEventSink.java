package analytics;

import android.content.Context;

/**
 * Where the cleaner screens report events, errors, finished cleans and ad moments; the cleaner
 * home sets it through Analytics.setListener. The short names are the same calls under the names
 * the scanners and screens use.
 */
public interface AnalyticsEventSink {
    void onEvent(String eventName, String value);

    String getVersionTag();

    void onError(Throwable e);

    void onJunkCleanFinish(Context context, int type, String from, long size, int count, long scaned,
                           boolean inorefer, boolean sysapp);

    void onAdShow(Context context, boolean isScan);

    void onUpdateNotify(Context context);

    default void logEvent(String category, String action) {
        onEvent(category, action);
    }

    default void log(String category, String action) {
        onEvent(category, action);
    }

    default void track(String category, String action) {
        onEvent(category, action);
    }

    default void reportException(Throwable e) {
        onError(e);
    }

    default void logError(Throwable e) {
        onError(e);
    }

    default String currentPage() {
        return getVersionTag();
    }

    default void logJunkClean(Context context, int type, String from, long size, int count, long scaned,
                              boolean inorefer, boolean sysapp) {
        onJunkCleanFinish(context, type, from, size, count, scaned, inorefer, sysapp);
    }

    default void trackCleanStart(Context context) {
        onAdShow(context, true);
    }

    default void trackExit(Context context, boolean isScan) {
        onAdShow(context, isScan);
    }

    default void logExit(Context context, boolean isScan) {
        onAdShow(context, isScan);
    }
}
