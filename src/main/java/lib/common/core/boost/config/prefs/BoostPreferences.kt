package lib.common.core.boost.config.prefs

import android.content.Context
import android.content.SharedPreferences
import core.AppContextHolder
import settings.ReminderSettings

/**
 * The reminder switches of the reminder settings screen. The reminder itself is the switch the
 * notifier reads (ReminderSettings); sound and pop-up are kept beside it.
 */
object BoostPreferences {
    private val prefs: SharedPreferences
        get() = AppContextHolder.context.getSharedPreferences("boost_preferences", Context.MODE_PRIVATE)

    @JvmStatic
    fun isReminderEnabled(): Boolean = ReminderSettings.isEnabled()

    @JvmStatic
    fun setReminderEnabled(enabled: Boolean) = ReminderSettings.setEnabled(enabled)

    @JvmStatic
    fun isSoundEnabled(): Boolean = prefs.getBoolean("sound", true)

    @JvmStatic
    fun setSoundEnabled(enabled: Boolean) = prefs.edit().putBoolean("sound", enabled).apply()

    @JvmStatic
    fun isPopupEnabled(): Boolean = prefs.getBoolean("popup", true)

    @JvmStatic
    fun setPopupEnabled(enabled: Boolean) = prefs.edit().putBoolean("popup", enabled).apply()
}
