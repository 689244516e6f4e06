package settings

import android.content.Context
import android.content.SharedPreferences
import core.AppContextHolder

/**
 * What the junk cleaner remembers between runs: the last scan and clean, the sizes found and
 * cleaned, when the reminder was shown, whether it is enabled, and the version of the junk
 * database copied to the app.
 */
object GuideSettings {
    private val prefs: SharedPreferences
        get() = AppContextHolder.context.getSharedPreferences("guide_settings", Context.MODE_PRIVATE)

    private fun long(key: String) = prefs.getLong(key, 0L)
    private fun put(key: String, value: Long) = prefs.edit().putLong(key, value).apply()

    @JvmStatic fun getLastScanTime(): Long = long("last_scan_time")
    @JvmStatic fun setLastScanTime(time: Long) = put("last_scan_time", time)

    /** Junk size found by the last scan, in bytes. */
    @JvmStatic fun getLastScanSize(): Long = long("last_scan_size")
    @JvmStatic fun setLastScanSize(size: Long) = put("last_scan_size", size)

    /** Size removed by the last clean, and by all cleans together. */
    @JvmStatic fun getLastCleanSize(): Long = long("last_clean_size")
    @JvmStatic fun setLastCleanSize(size: Long) = put("last_clean_size", size)
    @JvmStatic fun getTotalCleanSize(): Long = long("total_clean_size")
    @JvmStatic fun setTotalCleanSize(size: Long) = put("total_clean_size", size)

    @JvmStatic fun getLastJunkCleanTime(): Long = long("last_junk_clean_time")
    @JvmStatic fun setLastJunkCleanTime(time: Long) = put("last_junk_clean_time", time)

    /** When the junk reminder notification was shown last. */
    @JvmStatic fun getLastShownTime(): Long = long("last_shown_time")
    @JvmStatic fun setLastShownTime(time: Long) = put("last_shown_time", time)

    /** When the full-screen reminder was shown last. */
    @JvmStatic fun getTime(): Long = long("guide_time")
    @JvmStatic fun setTime(time: Long) = put("guide_time", time)

    /** Whether junk reminders are on; they are until the user turns them off. */
    @JvmStatic fun isEnabled(): Boolean = prefs.getBoolean("enabled", true)
    @JvmStatic fun setEnabled(enabled: Boolean) = prefs.edit().putBoolean("enabled", enabled).apply()

    /** Whether the whitelist guide is still to be shown. */
    @JvmStatic fun isGuideNeeded(): Boolean = prefs.getBoolean("guide_needed", true)
    @JvmStatic fun setGuideNeeded(needed: Boolean) = prefs.edit().putBoolean("guide_needed", needed).apply()

    /** Version of the junk database copied from the assets, null before the first copy. */
    @JvmStatic fun getDatabaseVersion(): String? = prefs.getString("database_version", null)
    @JvmStatic fun setDatabaseVersion(version: String?) = prefs.edit().putString("database_version", version).apply()
}
