package settings

import android.content.Context
import android.content.SharedPreferences
import core.AppContextHolder

/** When large files were last cleaned (the result page offers the card again on another day). */
object LargeFilesSettings {
    private val prefs: SharedPreferences
        get() = AppContextHolder.context.getSharedPreferences("large_files_settings", Context.MODE_PRIVATE)

    @JvmStatic
    fun lastCleanTime(): Long = prefs.getLong("last_clean_time", 0L)

    @JvmStatic
    fun setLastCleanTime(time: Long) = prefs.edit().putLong("last_clean_time", time).apply()
}
