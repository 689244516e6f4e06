/*
 * Wraps Firebase Analytics and Remote Config behind static calls, and init must run first. Until
 * init succeeds, disabled stays true, events are only written to the log and every config getter
 * returns its default. The first config read starts one fetch-and-activate. When that fetch
 * succeeds, its listener reparses the CloudConfig JSON and saves the ServerDomain value. Events go
 * through trackEvent or trackPageView, and HomepageClick events also feed the new-user funnel. The
 * lower part holds aliases for these calls and shared handles for the cleaner screens: an event
 * sink, a tracker, ads and two shared flows.
 */
package analytics2;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import filemanger.manager.iostudio.manager.MyApplication;

import firebase.FirebaseInitializer;

import format2.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import app.util.AppConfig;
import app.util.ServerConfig;

import analytics.AnalyticsEventSink;
import analytics.AnalyticsHolder;
import analytics.AnalyticsTracker;
import analytics.CleanerAds;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.MutableSharedFlow;
import kotlinx.coroutines.flow.SharedFlowKt;

public class Analytics {

    /**
     * Parsed CloudConfig JSON, null until first loaded; after that loadCloudConfig always leaves a
     * non-null object, which is empty when config is unavailable or unparsable.
     */
    private static JSONObject cloudConfig;

    private static final String TAG = "d";

    /**
     * Starts true, so any call before a successful init only logs; init clears it and sets it
     * again if anything inside it throws.
     */
    private static boolean disabled = true;
    /**
     * Set when the version name ends in a non-digit; events are then both logged locally and sent.
     */
    private static boolean testMode;
    /**
     * True once a fetch has been started, not finished, so getters may read values from before the
     * fetch completes; it is cleared only when starting the fetch throws.
     */
    private static boolean fetched;

    /**
     * Never returns null: a missing object is loaded on demand, and a later successful fetch
     * replaces it through onConfigFetched.
     */
    public static JSONObject getCloudConfig() {
        fetchConfig();
        if (cloudConfig == null) {
            loadCloudConfig();
        }
        return cloudConfig;
    }

    public static boolean getConfigBoolean(String key) {
        fetchConfig();

        // Both flags gate the read, so a disabled run returns false even for a key set to true
        // remotely.
        if (disabled || !fetched) {
            return false;
        }

        return FirebaseRemoteConfig.getInstance().getBoolean(key);
    }

    public static long getConfigLong(String key) {
        fetchConfig();

        if (disabled || !fetched) {
            return 0L;
        }

        return FirebaseRemoteConfig.getInstance().getLong(key);
    }

    public static String getConfigString(String key) {
        fetchConfig();

        if (disabled || !fetched) {
            return null;
        }

        return FirebaseRemoteConfig.getInstance().getString(key);
    }

    public static void init(Context context) {
        try {
            if (context == null) {
                return;
            }
            FirebaseInitializer.initialize(context);
            disabled = false;
            // An empty or null name makes the check below throw, and the catch turns that into
            // disabled; for example "2.1.0" stays live while "2.1.0-beta" sets testMode.
            String versionName = CommonUtils.getVersionName(context);
            // Version names not ending in a digit mark test builds
            if (!TextUtils.isDigitsOnly(versionName.substring(versionName.length() - 1))) {
                testMode = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            disabled = true;
        }
    }

    /**
     * Only a successful fetch reloads anything; on failure the cached cloudConfig and the saved
     * domain stay as they were.
     */
    private static void onConfigFetched(Task task) {
        if (task.isSuccessful()) {
            loadCloudConfig();
            updateServerDomain();
        }
    }


    /**
     * Starts at most one fetch per process, unless starting it throws, which clears fetched so the
     * next call retries.
     */
    public static void fetchConfig() {
        if (fetched) {
            return;
        }
        fetched = true;
        try {
            // The minimum fetch interval is 1 * 60 * 60 = 3600 seconds, so Remote Config may serve
            // cached values for up to an hour.
            FirebaseRemoteConfig.getInstance().setConfigSettingsAsync((new FirebaseRemoteConfigSettings.Builder()).setMinimumFetchIntervalInSeconds(1    * 60 * 60).build());
            FirebaseRemoteConfig.getInstance().fetchAndActivate().addOnCompleteListener(task -> Analytics.onConfigFetched(task));
        } catch(Exception e) {
            e.printStackTrace();
            fetched = false;
        }
    }

    /**
     * Logs a PV event with the page name as content_type; test builds log it locally and still
     * send it, while disabled ones only log it.
     */
    public static void trackPageView(String action) {
        if (disabled || testMode) {
            Log.e(TAG, "event: " + action);
            if (disabled) {
                return;
            }
        }
        Bundle bundle = new Bundle();
        bundle.putString("content_type", action);
        FirebaseAnalytics.getInstance(MyApplication.requireApp()).logEvent("PV", bundle);
    }

    public static void trackEvent(String action, String label) {
        if (disabled || testMode) {
            Log.e(TAG, "event: " + action + ", " + label);
            if (disabled) {
                return;
            }
        }
        Bundle bundle = new Bundle();
        // Labels longer than 99 characters keep only their first 99, so a 150-character path keeps
        // characters 0 to 98; a null label passes through unchanged.
        if (label != null && label.length() > 99) {
            label = label.substring(0, 99);
        }
        bundle.putString("content_type", label);
        FirebaseAnalytics.getInstance(MyApplication.requireApp()).logEvent(action, bundle);
        // The funnel gets the truncated label, and the NewUserFlow event it may log uses a
        // different action, so this does not recurse.
        if ("HomepageClick".equals(action)) {
            NewUserFlow.trackNewUserFlow(label);
        }
    }

    private static void loadCloudConfig() {
        if (disabled|| !fetched) {
            cloudConfig = new JSONObject();
            return;
        }
        String str = FirebaseRemoteConfig.getInstance().getString("CloudConfig");
        if (!TextUtils.isEmpty(str)) {
            try {
                cloudConfig = new JSONObject(str);
                // Only a successful parse reaches AppConfig.clearState, so an empty or malformed
                // CloudConfig leaves that state alone and yields an empty object.
                AppConfig.clearState();
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cloudConfig = new JSONObject();
    }

    private static void updateServerDomain() {
        if (disabled || !fetched) {
            return;
        }
        String str = FirebaseRemoteConfig.getInstance().getString("ServerDomain");
        // The string is saved exactly as Remote Config returns it, with no check.
        ServerConfig.saveDomain(str);
    }


    // ---- Other names of the calls above, as the screens make them ----

    public static void logEvent(String action, String label) {
        trackEvent(action, label);
    }

    public static void sendEvent(String action, String label) {
        trackEvent(action, label);
    }

    /** A step of the new-user funnel, such as "Operate/Copy/success". */
    public static void logEvent(String label) {
        NewUserFlow.trackNewUserFlow(label);
    }

    public static void trackScreen(String page) {
        trackPageView(page);
    }

    public static void logScreen(String page) {
        trackPageView(page);
    }

    public static void setPageName(String page) {
        trackPageView(page);
    }

    // ---- The cleaner screens' hub: the event sink their home sets, and the app's tracker and ads ----

    public static final Analytics INSTANCE = new Analytics();
    /**
     * Both names refer to one object, which is needed only for getSink and getChecker; those
     * instance methods read the same static state.
     */
    public static final Analytics instance = INSTANCE;

    /**
     * Null until setListener is called, and all three getters return it without a check.
     */
    private static AnalyticsEventSink eventSink;
    /** Sizes cleaned, for whoever shows the total. */
    private static final MutableSharedFlow<Long> cleanedSize =
            SharedFlowKt.MutableSharedFlow(0, 1, BufferOverflow.DROP_OLDEST);
    /** Whitelist changes. */
    private static final MutableSharedFlow<Boolean> whitelistChanges =
            SharedFlowKt.MutableSharedFlow(0, 1, BufferOverflow.DROP_OLDEST);

    /**
     * Replaces any earlier sink, and passing null clears it.
     */
    public static void setListener(AnalyticsEventSink sink) {
        eventSink = sink;
    }

    public static AnalyticsEventSink eventSink() {
        return eventSink;
    }

    public static AnalyticsEventSink getEventSink() {
        return eventSink;
    }

    public AnalyticsEventSink getSink() {
        return eventSink;
    }

    /**
     * The tracker and ads are looked up in AnalyticsHolder on every call, and each alias below
     * returns whatever that lookup gives.
     */
    public static AnalyticsTracker getTracker() {
        return AnalyticsHolder.getTracker();
    }

    public static AnalyticsTracker tracker() {
        return AnalyticsHolder.getTracker();
    }

    public static CleanerAds adManager() {
        return AnalyticsHolder.ads();
    }

    public static CleanerAds getExitHandler() {
        return AnalyticsHolder.ads();
    }

    public static CleanerAds cleanAdShower() {
        return AnalyticsHolder.ads();
    }

    public CleanerAds getChecker() {
        return AnalyticsHolder.ads();
    }

    /**
     * With no replay and one buffer slot that drops the oldest value, tryEmit always succeeds, and
     * new collectors see only values emitted after they subscribe.
     */
    public static MutableSharedFlow<Long> cleanedSizeFlow() {
        return cleanedSize;
    }

    /**
     * Returns the same flow as cleanedSizeFlow.
     */
    public static MutableSharedFlow<Long> dataService() {
        return cleanedSize;
    }

    public static MutableSharedFlow<Boolean> events() {
        return whitelistChanges;
    }
}
