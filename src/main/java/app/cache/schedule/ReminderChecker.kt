/*
 * Decides on each check whether to show a reminder notification now or only schedule the next
 * check through ReminderNotifier. A reminder is considered only while the daily count is zero and
 * the time is inside 11:00–12:30 or 18:00–22:00. The last reminder must also not have been shown
 * in the current window already. The reminder type is then drawn from guide-related candidates
 * read from GuideSettings.
 */
package app.cache.schedule

import android.content.Context
import app.util.CommonUtils
import settings.ReminderSettings
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import phone.cleaner.cache.notification.ReminderNotifier
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import settings.GuideSettings
import kotlin.math.absoluteValue

object ReminderChecker {

    /**
     * Serializes checks so that reminder settings are read and updated by one coroutine at a time.
     */
    private val mutex = Mutex()

    suspend fun checkReminder(context: Context) {
        mutex.withLock {
            if (!ReminderSettings.isEnabled()) {
                ReminderNotifier.instance.scheduleNext(context)
                return
            }

            val now = System.currentTimeMillis()
            // The count belongs to the day of the last reminder, so it is cleared once that day
            // has passed.
            if (!CommonUtils.isSameDay(now, ReminderSettings.getLastShownTime())) {
                if (ReminderSettings.getCount() != 0) {
                    ReminderSettings.setCount(0)
                }
            }
            if (ReminderSettings.getCount() >= 1) {
                ReminderNotifier.instance.scheduleNext(context)
                return
            }

            // Window bounds are today's date at fixed clock times, with seconds and milliseconds
            // zeroed.
            val cal = Calendar.getInstance()
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)

            cal.set(Calendar.HOUR_OF_DAY, 11)
            cal.set(Calendar.MINUTE, 0)
            val t1 = cal.timeInMillis
            cal.set(Calendar.HOUR_OF_DAY, 12)
            cal.set(Calendar.MINUTE, 30)
            val t2 = cal.timeInMillis
            cal.set(Calendar.HOUR_OF_DAY, 18)
            cal.set(Calendar.MINUTE, 0)
            val t3 = cal.timeInMillis
            cal.set(Calendar.HOUR_OF_DAY, 22)
            cal.set(Calendar.MINUTE, 0)
            val t4 = cal.timeInMillis

            //trigger range: 11~12:30 or 18~22
            val range1 = (t1 until t2).contains(now)
            val range2 = (t3 until t4).contains(now)

            if (!(range1 || range2)) {
                ReminderNotifier.instance.scheduleNext(context)
                return
            }

            // until excludes the end, so 12:30:00 itself falls outside the window. A last-shown
            // time already inside this window today means the window has been used.
            if (range1 && ReminderSettings.getLastShownTime() in t1 until t2) {
                ReminderNotifier.instance.scheduleNext(context)
                return
            }

            if (range2 && ReminderSettings.getLastShownTime() in t3 until t4) {
                ReminderNotifier.instance.scheduleNext(context)
                return
            }

            val list = ArrayList<Int>()

            if (GuideSettings.isEnabled() && !CommonUtils.isSameDay(now, GuideSettings.getTime()) && !CommonUtils.isSameDay(now, GuideSettings.getLastShownTime())) {
                //more than five days since the guide was last shown
                if ((now - GuideSettings.getLastShownTime()).absoluteValue > 5 * 24 * 3600 * 1000L) {
                    // The limit is 432,000,000 ms. absoluteValue makes a last-shown time in the
                    // future count by its distance too.
                    list.add(10)
                } else {
                    list.add(8)
                    list.add(9)
                }
            }

            if (list.isNotEmpty()) {
                // Shuffling picks one candidate at random, and a single-item list always yields
                // 10.
                Collections.shuffle(list)
                ReminderNotifier.instance.show(context, list[0])
                return
            }

            ReminderNotifier.instance.scheduleNext(context)
        }
    }

}
