package analytics

import android.content.Context

/**
 * Where the cleaner screens report events, errors, finished cleans and ad moments; the cleaner
 * home sets it through Analytics.setListener. The short names are the same calls under the names
 * the scanners and screens use.
 */
interface AnalyticsEventSink {
    fun onEvent(eventName: String, value: String)
    fun getVersionTag(): String
    fun onError(e: Throwable)
    fun onJunkCleanFinish(
        context: Context, type: Int, from: String, size: Long, count: Int, scaned: Long,
        inorefer: Boolean, sysapp: Boolean
    )
    fun onAdShow(context: Context, isScan: Boolean)
    fun onUpdateNotify(context: Context)

    fun logEvent(category: String, action: String) = onEvent(category, action)
    fun log(category: String, action: String) = onEvent(category, action)
    fun track(category: String, action: String) = onEvent(category, action)
    fun reportException(e: Throwable) = onError(e)
    fun logError(e: Throwable) = onError(e)
    fun currentPage(): String = getVersionTag()
    fun logJunkClean(
        context: Context, type: Int, from: String, size: Long, count: Int, scaned: Long,
        inorefer: Boolean, sysapp: Boolean
    ) = onJunkCleanFinish(context, type, from, size, count, scaned, inorefer, sysapp)
    fun trackCleanStart(context: Context) = onAdShow(context, true)
    fun trackExit(context: Context, isScan: Boolean) = onAdShow(context, isScan)
    fun logExit(context: Context, isScan: Boolean) = onAdShow(context, isScan)
}
