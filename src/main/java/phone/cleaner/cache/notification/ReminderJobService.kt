/*
 * Runs the reminder check as a scheduled job. Returning true from onStartJob keeps the job alive
 * while a background coroutine does the check and records any error.
 */
package phone.cleaner.cache.notification

import analytics.AnalyticsHolder
import android.annotation.TargetApi
import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.cache.schedule.ReminderChecker

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class ReminderJobService : JobService() {

    override fun onStartJob(jobParameters: JobParameters?): Boolean {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                ReminderChecker.checkReminder(this@ReminderJobService)
            } catch (e: Throwable) {
                AnalyticsHolder.getTracker()?.record(e)
            }
            // Reached after either success or a recorded failure. False asks for no reschedule.
            jobFinished(jobParameters, false)
        }
        return true
    }

    override fun onStopJob(jobParameters: JobParameters?): Boolean {
        return false
    }
}
