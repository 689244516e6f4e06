package stats

import analytics2.Analytics

/** Page views of the cleaner screens. */
object StatLogger {
    @JvmStatic
    fun log(page: String) {
        Analytics.trackPageView(page)
    }
}
