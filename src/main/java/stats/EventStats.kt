package stats

import analytics2.Analytics

/** Events of the cleaner screens (category and action). */
object EventStats {
    @JvmStatic
    fun track(category: String, action: String) {
        Analytics.trackEvent(category, action)
    }
}
