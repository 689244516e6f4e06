package adbridge

import android.app.Activity
import android.view.ViewGroup

/**
 * The app's ad calls, handed to the cleaner screens through AnalyticsHolder (MyApplication sets
 * its implementation at start).
 */
interface AdHandler {
    fun showAppOpenAd(activity: Activity)
    fun checkNativeAd(activity: Activity)
    fun showRewardedAd(activity: Activity, onComplete: ((Boolean) -> Unit)?, onSkip: (() -> Unit)?)
    fun showInterstitialAd(activity: Activity, onComplete: ((Boolean) -> Unit)?, onSkip: (() -> Unit)?)
    fun loadRewardedAd(activity: Activity)
    fun loadNativeAd(activity: Activity)
    fun showNativeAd(context: Activity, adContainer: ViewGroup)
}
