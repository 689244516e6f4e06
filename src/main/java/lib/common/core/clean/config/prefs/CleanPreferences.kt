/*
 * Keeps the vibrate switch as a boolean under key "vibrate" in the private file
 * "clean_preferences", looked up through the app context on each access; an unset switch reads as
 * on.
 */
package lib.common.core.clean.config.prefs

import android.content.Context
import android.content.SharedPreferences
import core.AppContextHolder

/** The vibrate switch of the reminder settings screen. */
object CleanPreferences {
    private val prefs: SharedPreferences
        get() = AppContextHolder.context.getSharedPreferences("clean_preferences", Context.MODE_PRIVATE)

    @JvmStatic
    fun isVibrateEnabled(): Boolean = prefs.getBoolean("vibrate", true)

    @JvmStatic
    fun setVibrateEnabled(enabled: Boolean) = prefs.edit().putBoolean("vibrate", enabled).apply()
}
