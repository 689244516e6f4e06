/*
 * Decides when to show a rate prompt. A static throttle stores the time of the last prompt that
 * RatingHelper reported shown, and skips attempts within a configured interval. An instance
 * registered with one activity listens to lifecycle callbacks for the whole application. When any
 * other activity resumes, it arms a retry that runs on the target's next resume. register must run
 * before callbacks arrive, because they compare against targetActivityClass.
 */
package app.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class RatePrompter {

    private boolean activityVisible;
    private boolean pendingShow;
    private Class targetActivityClass;
    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks
            = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        // Example: opening another screen arms pendingShow, and returning to the target clears it
        // and calls tryShowRate with allowStart true.
        @Override
        public void onActivityResumed(Activity activity) {
            if (targetActivityClass.equals(activity.getClass())) {
                activityVisible = true;

                if (pendingShow) {
                    pendingShow = false;

                    tryShowRate(activity, true);
                }
            } else {
                if (!pendingShow) {
                    pendingShow = true;
                }
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (targetActivityClass.equals(activity.getClass())) {
                activityVisible = false;
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    public static void maybeShowRate(Activity activity) {
        tryShowRate(activity, false);
    }

    /**
     * The interval is read in seconds, defaulting to 30 * 60 = 1800 s, then converted to
     * milliseconds. A stored time of 0 lets the first call through, and the time is saved only
     * when a dialog was actually shown.
     */
    public static void tryShowRate(Activity activity, boolean allowStart) {
        long currentTimeMillis = System.currentTimeMillis();
        long lastShowTime = PrefStore.getLong2("NqUQIc5G", 0L);
        if (currentTimeMillis - lastShowTime < AppConfig.getInstance().getInt("min_rate_interval", 30 * 60) * 1000L) {
            return;
        }

        boolean shown = RatingHelper.maybeShowRateDialog(activity, allowStart);
        if (shown) {
            PrefStore.putLong2("NqUQIc5G", currentTimeMillis);
        }
    }

    public void register(Activity activity) {
        targetActivityClass = activity.getClass();
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    /**
     * activityVisible is cleared here because no pause callback arrives once the listener is
     * removed.
     */
    public void unregister(Activity activity) {
        activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        activityVisible = false;
    }
}
