package prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.ads.consent.ConsentStatus;

import java.io.File;

/**
 * Stored ad configuration: what the config download writes (version, update interval, text, exit
 * and self ads, extra data), the ad network orders, the consent status and the blocking rules.
 */
public final class PrefsUtil {
    private PrefsUtil() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("ad_config", Context.MODE_PRIVATE);
    }

    private static void put(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static String getConfigString(Context context, String field, String defaultValue) {
        return prefs(context).getString(field, defaultValue);
    }

    /** The value stored for the field under the given flag, such as a placement. */
    public static String getConfigStringWithSuffix(Context context, String flag, String field, String defaultValue) {
        return prefs(context).getString(field + "_" + flag, defaultValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    /** Network order for interstitials at the placement; empty when none was configured. */
    public static String getInterstitialOrder(Context context, CharSequence placement) {
        return prefs(context).getString("interstitial_order_" + placement, "");
    }

    /** Network order for native ads at the placement; empty when none was configured. */
    public static String getNativeOrder(Context context, CharSequence placement) {
        return prefs(context).getString("native_order_" + placement, "");
    }

    public static ConsentStatus getConsentStatus(Context context) {
        try {
            return ConsentStatus.valueOf(prefs(context).getString("consent_status", ConsentStatus.UNKNOWN.name()));
        } catch (IllegalArgumentException e) {
            return ConsentStatus.UNKNOWN;
        }
    }

    /** True when the ad text holds one of the stored comma-separated blocked words. */
    public static boolean isAdBlocked(Context context, String adText) {
        String words = prefs(context).getString("ad_block_words", "");
        if (adText == null || words == null || words.isEmpty()) {
            return false;
        }
        String text = adText.toLowerCase();
        for (String word : words.split(",")) {
            String w = word.trim().toLowerCase();
            if (!w.isEmpty() && text.contains(w)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isVideoBanned(Context context) {
        return prefs(context).getBoolean("ban_video", false);
    }

    public static void recordUpdateCheck(Context context) {
        prefs(context).edit().putLong("last_update_check", System.currentTimeMillis()).apply();
    }

    public static int getConfigVersion(Context context) {
        return prefs(context).getInt("config_version", 0);
    }

    public static void setConfigVersion(Context context, int version) {
        prefs(context).edit().putInt("config_version", version).apply();
    }

    public static void setUpdateInterval(Context context, int interval) {
        prefs(context).edit().putInt("update_interval", interval).apply();
    }

    public static void setTextAd(Context context, String value) {
        put(context, "textad", value);
    }

    public static void setUpdateInfo(Context context, String value) {
        put(context, "update", value);
    }

    public static String getExitAd(Context context) {
        return prefs(context).getString("exitad", "");
    }

    public static void setExitAd(Context context, String value) {
        put(context, "exitad", value);
    }

    public static String getSelfAds(Context context) {
        return prefs(context).getString("self_ads", "");
    }

    public static void setSelfAds(Context context, String value) {
        put(context, "self_ads", value);
    }

    public static String getSelfSpread(Context context) {
        return prefs(context).getString("self_spread", "");
    }

    public static void setSelfSpread(Context context, String value) {
        put(context, "self_spread", value);
    }

    public static void setExtendsData(Context context, String value) {
        put(context, "extends_data", value);
    }

    /** Folder of the downloaded ad images, created when missing. */
    public static String getImageCacheDir(Context context) {
        File dir = new File(context.getCacheDir(), "ad_images");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
