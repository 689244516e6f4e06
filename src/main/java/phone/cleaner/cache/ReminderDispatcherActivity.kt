/*
 * Acts as a brief trampoline opened from a notification. Once started and after 600 ms, it opens
 * the junk-scan screen for types 8 to 10 or the home screen for any other type, logging analytics
 * events on the way. It then asks the foreground notification service to update and finishes
 * itself. Notification 100 is cancelled at once in onCreate, before the delayed block runs.
 */
package phone.cleaner.cache

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.lifecycleScope

import analytics.AnalyticsHolder

import app.res.BaseActivity

import filemanger.manager.iostudio.manager.func.cleaner.JunkScanActivity

import kotlinx.coroutines.delay

import phone.cleaner.cache.notification.ForegroundNotificationService

import files.fileexplorer.filemanager.R

class ReminderDispatcherActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ai)
        // Only an explicit false stops here, and a null tracker lets dispatch go on. Returning
        // skips both the delayed dispatch and the notification cancel.
        if (AnalyticsHolder.tracker?.isReady(this) == false) {
            return
        }
        // A missing extra gives -1, which falls into the home branch.
        val type = intent?.getIntExtra("type", -1) ?: -1
        val comeFrom = intent?.getStringExtra("come_from") ?: ""
        // The block waits until the activity reaches STARTED, so the 600 ms delay counts from
        // then.
        lifecycleScope.launchWhenStarted {
            delay(600)
            when (type) {
                8,9,10 -> {
                    if (comeFrom == "foreground_notification"){
                        AnalyticsHolder.tracker?.trackEvent("NotificationToggleClick", "JunkClean")
                    }
                    AnalyticsHolder.tracker?.trackEvent("NotificationReminders", "JunkClean")
                    JunkScanActivity.start(
                        this@ReminderDispatcherActivity,
                        comeFrom,
                        System.currentTimeMillis()
                    )
                }
                else -> {
                    if (comeFrom == "foreground_notification"){
                        AnalyticsHolder.tracker?.trackEvent("NotificationToggleClick", "Home")
                    }
                    AnalyticsHolder.tracker?.showHome(this@ReminderDispatcherActivity)
                }
            }
            ForegroundNotificationService.sendCommand(this@ReminderDispatcherActivity, "update")
            finish()
        }
        NotificationManagerCompat.from(this).cancel(100)
    }

    companion object{
        fun start(
            context: Context,
            type: Int,
            from: String
        ) {
            val intent = Intent(context, ReminderDispatcherActivity::class.java)
            // Callers may pass a non-activity context, which cannot start an activity without a
            // new task.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra("type", type)
            intent.putExtra("come_from", from)
            context.startActivity(intent)
        }
    }
}
