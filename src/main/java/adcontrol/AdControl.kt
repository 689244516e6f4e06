package adcontrol

import adinit.AdsBootstrap
import adsruntime.AdsAppRuntime
import analytics.AnalyticsHolder
import android.app.Activity

/**
 * Whether the app shows ads now: off after a purchase that removes them or by the remote switch
 * (the main screen sets it from the billing state). Only the ad config follows it.
 */
object AdVisibility {
    @JvmStatic
    fun setVisible(visible: Boolean) {
        AdsAppRuntime.getConfig().setEnabled(visible)
    }
}

/** The cleaner tab's ads, over the app's ad handler. */
object CleanerAds {
    @JvmStatic
    fun showAd(activity: Activity, onShown: ((Boolean) -> Unit)?) {
        AnalyticsHolder.ads()?.showAd(activity, onShown, null)
    }

    @JvmStatic
    fun hide(activity: Activity) {
        AnalyticsHolder.ads()?.hide(activity)
    }

    /** Loads the cleaner tab's ad ahead of its first show. */
    @JvmStatic
    fun onStart(activity: Activity) {
        AnalyticsHolder.ads()?.preload(activity)
    }
}

/** Makes the ad runtime follow this activity. */
object AdLifecycle {
    @JvmStatic
    fun bind(activity: Activity) {
        AdsAppRuntime.attach(activity)
    }
}

/** Starts the ad loads (none while ads are blocked). */
object AdLoader {
    @JvmStatic
    fun load(activity: Activity) {
        AdsBootstrap.init(activity, null)
    }
}
