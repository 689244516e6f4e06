package phone.cleaner.cache.notification

import android.content.Context

/** Brings the cleaner's ongoing notification up to date (junk size, reminder settings). */
object NotificationHelper {
    @JvmStatic
    fun refresh(context: Context) {
        ForegroundNotificationService.sendCommand(context, "update")
    }

    fun updateNotification(context: Context) {
        refresh(context)
    }
}
