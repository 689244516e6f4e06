/*
 * Runs the reminder check when a package-scoped broadcast arrives. register() attaches one shared
 * receiver for the "<package>.action_reminder" action and ignores any registration error.
 * onReceive uses goAsync so the check can run on the IO dispatcher after onReceive returns.
 */
package phone.cleaner.cache.notification

import analytics.AnalyticsHolder
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.cache.schedule.ReminderChecker

class ReminderReceiver : BroadcastReceiver() {
    companion object {
        /**
         * Every register() call passes this same object.
         */
        private val instance = ReminderReceiver()

        fun register(context: Context?) {
            context ?: return
            try {
                val filter = IntentFilter()
                filter.addAction(context.packageName + ".action_reminder")
                context.registerReceiver(instance, filter)
            } catch (e: Throwable) {
                // ignore this
            }
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) {
            return
        }
        // The pending result must be finished, as it is below after both success and a caught
        // failure, so the broadcast is released.
        val result = goAsync()
        GlobalScope.launch(Dispatchers.IO) {
            try {
                ReminderChecker.checkReminder(context)
            } catch (e: Throwable) {
                AnalyticsHolder.getTracker()?.record(e)
            }
            result.finish()
        }
    }
}
