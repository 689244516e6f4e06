package analytics

import adbridge.AdHandler
import android.app.Activity
import android.view.View
import android.view.ViewGroup

/**
 * The ads of the cleaner screens, over the app's AdHandler: a full-screen ad at a step (leaving a
 * scan, starting a clean, opening a tool) that then calls back whether it showed, and the native
 * ad of the result page.
 */
class CleanerAds(val handler: AdHandler) {
    private var container: ViewGroup? = null

    fun show(activity: Activity, onDefaultCallBack: ((Boolean) -> Unit)? = null, onSkip: (() -> Unit)? = null) =
        handler.showInterstitialAd(activity, onDefaultCallBack, onSkip)

    fun showAd(activity: Activity, onShown: ((Boolean) -> Unit)? = null, onSkip: (() -> Unit)? = null) =
        show(activity, onShown, onSkip)

    fun showExitAd(activity: Activity, onShown: ((Boolean) -> Unit)?, onSkip: (() -> Unit)?) =
        show(activity, onShown, onSkip)

    fun onExit(activity: Activity, onShown: ((Boolean) -> Unit)?, onSkip: (() -> Unit)?) =
        show(activity, onShown, onSkip)

    fun checkAndRun(activity: Activity, onShown: ((Boolean) -> Unit)?, onSkip: (() -> Unit)?) =
        show(activity, onShown, onSkip)

    /** Loads the result page's native ad ahead of time. */
    fun preload(activity: Activity) = handler.loadNativeAd(activity)

    fun preload(activity: Activity, onLoaded: ((Boolean) -> Unit)?, onFailed: (() -> Unit)?) {
        handler.loadNativeAd(activity)
        onLoaded?.invoke(true)
    }

    fun prepare(activity: Activity) = preload(activity)

    fun attach(activity: Activity) = preload(activity)

    /** Shows the native ad in the container. */
    fun show(activity: Activity, adContainer: ViewGroup) {
        container = adContainer
        adContainer.visibility = View.VISIBLE
        handler.showNativeAd(activity, adContainer)
    }

    fun hide(activity: Activity) {
        container?.visibility = View.GONE
    }

    fun destroy(activity: Activity) {
        container?.removeAllViews()
        container = null
    }
}
