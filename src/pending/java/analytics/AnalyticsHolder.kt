package analytics

import adbridge.AdHandler
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * What the app hands the cleaner screens at start: its tracker and its ad handler, and whether
 * storage access was granted (the main screen posts it).
 */
object AnalyticsHolder {
    @get:JvmName("currentTracker")
    @set:JvmName("updateTracker")
    var tracker: AnalyticsTracker? = null

    @get:JvmName("currentAdHandler")
    @set:JvmName("updateAdHandler")
    var adHandler: AdHandler? = null

    @JvmField
    val storageGranted = MutableLiveData<Boolean>()

    @JvmStatic
    fun tracker(): AnalyticsTracker? = tracker

    @JvmStatic
    fun getTracker(): AnalyticsTracker? = tracker

    @JvmStatic
    fun setTracker(value: AnalyticsTracker?) {
        tracker = value
    }

    @JvmStatic
    fun setAdHandler(handler: AdHandler?) {
        adHandler = handler
    }

    private var cleanerAds: CleanerAds? = null

    /** The ads over the current handler, kept so a result ad can be hidden after it was shown. */
    @JvmStatic
    fun ads(): CleanerAds? {
        val handler = adHandler ?: return null
        val current = cleanerAds
        if (current != null && current.handler === handler) {
            return current
        }
        return CleanerAds(handler).also { cleanerAds = it }
    }

    @JvmStatic
    fun adShower(): CleanerAds? = ads()

    @JvmStatic
    fun resultAd(): CleanerAds? = ads()

    @JvmStatic
    fun backAd(): CleanerAds? = ads()

    /** Storage access results, posted by the main screen. */
    @JvmStatic
    fun adLoader(): LiveData<Boolean> = storageGranted
}
