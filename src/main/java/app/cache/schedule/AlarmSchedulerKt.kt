/*
 * Sets and clears wall-clock wakeup alarms through the system AlarmManager for a caller-supplied
 * PendingIntent. Both functions return quietly when the context or intent is null. scheduleAlarm
 * picks the strongest alarm call that the running Android version and the exact-alarm permission
 * allow, and cancelAlarm clears alarms matching the given intent.
 */
@file:JvmName("AlarmSchedulerKt")

package app.cache.schedule

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build

fun cancelAlarm(context: Context?, pendingIntent: PendingIntent?) {
    if (context == null) return
    if (pendingIntent == null) return
    val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    manager.cancel(pendingIntent)
}

fun scheduleAlarm(context: Context?, at: Long, pendingIntent: PendingIntent?) {
    // Any exception from the alarm service is caught and dropped, so a failed schedule returns
    // normally to the caller.
    try {
        if (context == null) return
        if (pendingIntent == null) return
        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {  // Android 12
                // Without the exact-alarm permission the alarm may fire later than the set time,
                // but it is still allowed to run while the device is idle.
                if (manager.canScheduleExactAlarms()) {
                    manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pendingIntent)
                } else {
                    manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pendingIntent)
                }
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {  // Android 6
                manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pendingIntent)
            }
            else -> {
                manager.setExact(AlarmManager.RTC_WAKEUP, at, pendingIntent)
            }
        }
    } catch (e: Exception) {

    }
}
