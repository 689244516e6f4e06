/*
 * Exposes typed settings read through the Analytics library, mostly from its cloud config object,
 * via one shared instance; each getter passes the caller's default along as the fallback and keeps
 * no state of its own.
 */
package app.util;

import analytics2.Analytics;

public class AppConfig {

    private static final AppConfig INSTANCE = new AppConfig();

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    public String b() {
        return Analytics.getConfigString("HS3S4FWM");
    }

    /**
     * Delegates to getStringValue, so both give the same result for the same key and default.
     */
    public String getString(String str, String str2) {
        return getStringValue(str, str2);
    }

    public int getInt(String str, int i) {
        return Analytics.getCloudConfig().optInt(str, i);
    }

    public boolean getBoolean(String str, boolean z) {
        return Analytics.getCloudConfig().optBoolean(str, z);
    }

    public String getStringValue(String str, String str2) {
        return Analytics.getCloudConfig().optString(str, str2);
    }

    public static int getRateType() {
        return getInstance().getInt("rateType", 2);
    }

    /**
     * Values are read from the cloud config on each call, so a new config needs no reset here.
     */
    public static void clearState() {
    }
}
