/*
 * Sets up app-wide services in two stages. initialize runs analytics, the server domain load,
 * startup tasks, clearing of WebView locks and then the ads runtime, with no guard against repeat
 * calls. initForActivity attaches the ads runtime to an activity and starts billing, but only on
 * its first call.
 */
package app.res;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.widget.ImageView;

import startup.AppStartup;

import com.bumptech.glide.Glide;

import analytics2.Analytics;

import app.unlock.AdPrefs;
import app.billing.BillingManager;

import app.util.AppConfig;
import app.util.ServerConfig;
import app.util.WebViewDataFixer;

/**
 * Application- and activity-level initialization.
 */
public class AppInitializer {
    /**
     * Static, so it lasts for the whole process; it is set before the work runs, so later
     * initForActivity calls from any activity return at once.
     */
    private static boolean initialized = false;

    /**
     * Initialize application-level components.
     *
     * @param application The application instance
     */
    public static void initialize(Application application) {

        Analytics.init(application);

        ServerConfig.loadDomain();

        AppStartup.init();

        WebViewDataFixer.clearWebViewLocks(application);

        // Initialize the ads SDK; its images are loaded through Glide
        adsruntime.AdsAppRuntime.init(
                (Application) application.getApplicationContext(),
                "XFolder",
                AdPrefs::markAdRemoved,
                AppConfig.getInstance(),
                new NoOpCallback(),
                AppInitializer::loadImage,
                new adconfig.AdConfig()
                        .setEnabled(true)
                        .setLimit(10)
                        .setTimeoutMillis(5000)
                        .setIntervalMillis(300));
    }

    /**
     * Initialize activity-level components, only once per process.
     *
     * @param activity The activity instance
     */
    public static void initForActivity(Activity activity) {
        if (initialized) {
            return;
        }
        initialized = true;

        adsruntime.AdsAppRuntime.attach(activity);

        BillingManager.getInstance().initialize();
    }

    /**
     * Image loader handed to the ads runtime; Glide fetches imagePath and puts the result into the
     * given view.
     */
    private static void loadImage(Context context, ImageView view, String imagePath) {
        Glide.with(context).load(imagePath).into(view);
    }
}
