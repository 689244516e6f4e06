package tracking

import analytics2.Analytics

/** Page views of the cleaner's pages. */
object PageTracker {
    @JvmStatic
    fun trackPageView(page: String) {
        Analytics.trackPageView(page)
    }
}
