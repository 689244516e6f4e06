package app.util;

import analytics2.Analytics;

import sb.e_2;

/**
 * A single shared instance; values are read from Analytics.getCloudConfig() on each call.
 */
public class AppConfig implements e_2 {

    private static final AppConfig INSTANCE = new AppConfig();

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    @Override
    public String b() {
        return Analytics.getConfigString("HS3S4FWM");
    }

    @Override
    public String getString(String str, String str2) {
        return getStringValue(str, str2);
    }

    /**
     * The second argument is the fallback handed to optInt.
     */
    @Override
    public int a(String str, int i) {
        return Analytics.getCloudConfig().optInt(str, i);
    }

    public boolean getBoolean(String str, boolean z) {
        return Analytics.getCloudConfig().optBoolean(str, z);
    }

    public String getStringValue(String str, String str2) {
        return Analytics.getCloudConfig().optString(str, str2);
    }

    /**
     * Gives 2 when the cloud config does not supply another value for "rateType".
     */
    public static int getRateType() {
        return getInstance().a("rateType", 2);
    }

    public static void clearState() {
        qb.a_2.e().r();
    }
}
