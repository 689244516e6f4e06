package app.util

import analytics2.Analytics
import android.os.SystemClock

/**
 * Times how long an archive page takes from its view's creation to its first listing and reports
 * it once, in whole seconds, as a "ZipViewer" event.
 */
object UsageTracker {
    private var startTime = 0L

    @JvmStatic
    fun begin() {
        startTime = SystemClock.elapsedRealtime()
    }

    /** Reports nothing when begin was not called since the last report. */
    @JvmStatic
    fun end() {
        if (startTime == 0L) return
        val seconds = (SystemClock.elapsedRealtime() - startTime) / 1000
        startTime = 0L
        Analytics.trackEvent("ZipViewer", "LoadTime_${seconds}s")
    }
}
