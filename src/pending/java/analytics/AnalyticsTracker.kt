package analytics

import analytics2.Analytics
import android.app.Activity
import android.content.Context

/**
 * What the app offers the cleaner screens (MyApplication sets it in AnalyticsHolder): event
 * logging, error reports, the way back home, the storage check. The other names are the same
 * calls as the cleaner screens make them.
 */
interface AnalyticsTracker {
    fun trackEvent(eventName: String, value: String)
    fun reportError(e: Throwable)
    fun openHome(context: Context)
    fun openHomeTab(context: Context)
    fun openSorted(context: Context, from: String)
    fun hasLowStorage(activity: Activity): Boolean

    fun logEvent(eventName: String, value: String) = trackEvent(eventName, value)
    fun logError(e: Throwable) = reportError(e)
    fun record(e: Throwable) = reportError(e)
    fun showHome(context: Context) = openHome(context)
    fun backToHome(context: Context, toTab: Boolean) = if (toTab) openHomeTab(context) else openHome(context)
    fun openMain(context: Context, toTab: Boolean) = backToHome(context, toTab)

    /** The app is set up and may open its screens. */
    fun isReady(context: Context): Boolean = true

    fun logAdShow(context: Context) {
        (context as? Activity)?.let { AnalyticsHolder.ads()?.showAd(it) }
    }

    fun showAd(context: Context, from: String) = logAdShow(context)

    fun onCleanStarted(context: Context) {
        Analytics.eventSink()?.trackCleanStart(context)
    }

    fun pageSuffix(): String = Analytics.eventSink()?.getVersionTag() ?: ""

    fun trackClean(
        context: Context, type: Int, from: String, size: Long, count: Int, scaned: Long,
        inorefer: Boolean, sysapp: Boolean
    ) {
        Analytics.eventSink()?.onJunkCleanFinish(context, type, from, size, count, scaned, inorefer, sysapp)
    }
}
