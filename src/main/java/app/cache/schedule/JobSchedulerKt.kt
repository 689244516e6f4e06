/*
 * Queues and removes JobScheduler jobs that start a given component near a target wall-clock time.
 * The integer id links the two: scheduleJob builds a persisted job under that id, and cancelJob
 * removes the job with that id.
 */
@file:JvmName("JobSchedulerKt")

package app.cache.schedule

import android.annotation.TargetApi
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.PersistableBundle

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
fun cancelJob(context: Context?, id: Int) {
    if (context == null) return
    val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
    jobScheduler.cancel(id)
}

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
fun scheduleJob(context: Context?, at: Long, id: Int, componentName: ComponentName?) {
    if (context == null) return
    if (componentName == null) return

    val builder = JobInfo.Builder(id, componentName)
    // The delay is counted from now, so at = now + 60,000 opens the window at 60 s, and the
    // deadline forces the run by 90 s.
    val latency = at - System.currentTimeMillis()
    builder.setMinimumLatency(latency)
    builder.setOverrideDeadline(latency + 30000)

    val extra = PersistableBundle()
    // The target time is placed in the job's extras so the running job can read it.
    extra.putLong("extra_trigger_time", at)
    builder.setExtras(extra)
    builder.setPersisted(true)

    val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
    try {
        jobScheduler.schedule(builder.build())
    } catch (e: Exception) {

    }

}
