package adsruntime;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.function.BooleanSupplier;

import adconfig.AdConfig;
import app.util.AppConfig;

/**
 * The ad runtime set up at start: the app context, whether the user is ad-free (asked each time,
 * from the purchase state), the remote config, the limits, and the bookkeeping of full-screen ads
 * (one at a time, at most the limit per session, a pause after each).
 */
public class AdsAppRuntime {

    /** Loads an ad's image into a view. */
    public interface ImageLoader {
        void load(Context context, ImageView view, String imagePath);
    }

    private static Application application;
    private static String appName;
    private static BooleanSupplier adFree = () -> false;
    private static AppConfig remoteConfig;
    private static Object eventListener;
    private static ImageLoader imageLoader;
    private static AdConfig config = new AdConfig();
    private static WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private static final Scheduler scheduler = new Scheduler();

    private AdsAppRuntime() {
    }

    public static void init(Application app, String name, BooleanSupplier isAdFree, AppConfig appConfig,
                            Object listener, ImageLoader loader, AdConfig adConfig) {
        application = app;
        appName = name;
        if (isAdFree != null) {
            adFree = isAdFree;
        }
        remoteConfig = appConfig;
        eventListener = listener;
        imageLoader = loader;
        applyConfig(adConfig);
    }

    /** The activity ads show over, until another one attaches. */
    public static void attach(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        if (application == null && activity != null) {
            application = activity.getApplication();
        }
    }

    public static Activity getActivity() {
        return currentActivity.get();
    }

    public static Context getContext() {
        return application;
    }

    /** Makes sure the runtime has a context, taking the application of the one given. */
    public static void prepareContext(Context context) {
        if (application == null && context != null) {
            application = (Application) context.getApplicationContext();
        }
    }

    public static String getAppName() {
        return appName;
    }

    public static AppConfig getRemoteConfig() {
        return remoteConfig;
    }

    public static ImageLoader getImageLoader() {
        return imageLoader;
    }

    public static boolean isAdFree() {
        return adFree.getAsBoolean();
    }

    public static boolean isAdRemoved() {
        return isAdFree();
    }

    public static AdConfig getConfig() {
        return config;
    }

    public static void applyConfig(AdConfig adConfig) {
        if (adConfig != null) {
            config = adConfig;
        }
    }

    public static SharedPreferences getPreferences() {
        return application.getSharedPreferences("ads_runtime", Context.MODE_PRIVATE);
    }

    public static Scheduler getScheduler() {
        return scheduler;
    }

    public static Scheduler getFullScreenAdTracker() {
        return scheduler;
    }

    /** No full-screen ad now: ad-free, ads off, one showing, the session limit reached, or too soon. */
    public static boolean isAdShowSuppressed() {
        return isAdFree() || !config.isEnabled() || scheduler.isSuppressed();
    }

    /**
     * Timers of ad loads on the main thread, and the state of full-screen ads.
     */
    public static class Scheduler {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private boolean showing;
        private int shownCount;
        private long dismissedAt;

        public void postDelayed(Runnable task, long delayMillis) {
            handler.postDelayed(task, delayMillis);
        }

        public void cancel(Runnable task) {
            if (task != null) {
                handler.removeCallbacks(task);
            }
        }

        public void onAdShown() {
            showing = true;
            shownCount++;
        }

        public void onAdDismissed() {
            showing = false;
            dismissedAt = System.currentTimeMillis();
        }

        public void onFullScreenAdShown() {
            onAdShown();
        }

        public void onFullScreenAdDismissed() {
            onAdDismissed();
        }

        public boolean isShowing() {
            return showing;
        }

        boolean isSuppressed() {
            return showing
                    || shownCount >= config.getLimit()
                    || System.currentTimeMillis() - dismissedAt < config.getIntervalMillis();
        }
    }
}
