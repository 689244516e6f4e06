package app.unlock;

import app.util.AppConfig;
import app.util.PrefStore;

/**
 * Whether ads show: removed only by a purchase that the store reported to BillingManager (kept
 * here between launches, refreshed on each store answer), and the remote switch app_ad_enable.
 */
public class AdPrefs {

    private static final String KEY_AD_REMOVED = "is_ad_removed";
    private static final String KEY_YEARLY = "is_bought_yearly";

    private AdPrefs() {
    }

    /** Called by BillingManager only, with what the store reports as owned. */
    public static void saveState(boolean adRemoved, boolean yearly) {
        PrefStore.putBoolean2(KEY_AD_REMOVED, adRemoved);
        PrefStore.putBoolean2(KEY_YEARLY, yearly);
    }

    public static boolean isAdRemoved() {
        return PrefStore.getBoolean2(KEY_AD_REMOVED, false);
    }

    /** Same as isAdRemoved (the name its callers use). */
    public static boolean markAdRemoved() {
        return isAdRemoved();
    }

    public static boolean isBoughtWithYearly() {
        return isAdRemoved() && PrefStore.getBoolean2(KEY_YEARLY, false);
    }

    /** The remote switch for ads; on by default. */
    public static boolean isAdEnabled() {
        return AppConfig.getInstance().getBoolean("app_ad_enable", true);
    }

    /** Same as isAdEnabled (the name its callers use). */
    public static boolean setAdEnabled() {
        return isAdEnabled();
    }
}
