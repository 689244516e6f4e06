package settings

import android.content.Context
import android.content.SharedPreferences
import core.AppContextHolder

/**
 * State of the cleaner reminders: whether they are on, when one was shown last, how many were
 * shown (the count starts again each day) and whether the finish-page prompt is done.
 */
object ReminderSettings {
    private val prefs: SharedPreferences
        get() = AppContextHolder.context.getSharedPreferences("reminder_settings", Context.MODE_PRIVATE)

    /** Reminders and the foreground notification are on until the user turns them off. */
    @JvmStatic fun isEnabled(): Boolean = prefs.getBoolean("enabled", true)
    @JvmStatic fun setEnabled(enabled: Boolean) = prefs.edit().putBoolean("enabled", enabled).apply()

    @JvmStatic fun getLastShownTime(): Long = prefs.getLong("last_shown_time", 0L)
    @JvmStatic fun setLastShownTime(time: Long) = prefs.edit().putLong("last_shown_time", time).apply()

    @JvmStatic fun getCount(): Int = prefs.getInt("count", 0)
    @JvmStatic fun setCount(count: Int) = prefs.edit().putInt("count", count).apply()

    @JvmStatic fun isDone(): Boolean = prefs.getBoolean("done", false)
    @JvmStatic fun setDone(done: Boolean) = prefs.edit().putBoolean("done", done).apply()
}
