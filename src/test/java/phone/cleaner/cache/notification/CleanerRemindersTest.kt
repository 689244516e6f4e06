/*
 * Tests the cleaner's reminders with the app started through Device.prepare and Device.launch. The
 * first test sets the default time zone so that the local time falls inside the reminder window,
 * sends the reminder broadcast, and checks the notification, the next alarm and job, and the
 * banner the notification opens. The second test checks that the launched app starts the tools
 * service and that the service posts its foreground notification. The zone is restored after each
 * test.
 */
package phone.cleaner.cache.notification

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.R
import filemanger.manager.iostudio.manager.tap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import phone.cleaner.cache.ReminderDispatcherActivity
import java.time.Duration
import java.util.SimpleTimeZone
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class CleanerRemindersTest {
    /**
     * JUnit creates a new instance per test, so this holds the zone as it was before that test
     * changed it.
     */
    private val savedZone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(savedZone)

    private fun idle(ms: Long, until: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end && !until()) {
            Thread.sleep(30)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /**
     * Once the app has started (it registers the reminder's receiver), the alarm's broadcast inside the 11:00–12:30 window posts
     * reminder 100 and schedules the next alarm and job; tapped, the reminder shows its banner, heading over text: the text
     * opens the cleaner's dispatcher, the × closes it.
     */
    @Test
    fun reminderBroadcastPostsNotificationAndSchedulesNext() {
        // A zone where the local time now is 11:45, inside the first reminder window.
        val dayMs = 24 * 3600 * 1000L
        // The offset is the target time of day minus the UTC time of day. For example, at 20:00
        // UTC it is 11:45 − 20:00 = −8:15, and local time reads 11:45.
        var offset = (11 * 3600 + 45 * 60) * 1000L - System.currentTimeMillis() % dayMs
        // Folds the offset into [−12 h, 12 h) so it stays a plausible zone offset with the same
        // local time. At 23:50 UTC the raw −12:05 becomes +11:55.
        if (offset >= dayMs / 2) offset -= dayMs
        if (offset < -dayMs / 2) offset += dayMs
        // The zone is set before the app starts, so everything the app computes reads 11:45 local
        // time.
        TimeZone.setDefault(SimpleTimeZone(offset.toInt(), "Reminder"))
        Device.prepare()
        val app = ApplicationProvider.getApplicationContext<Context>()
        Device.launch()
        // The broadcast is sent only after launch, because the receiver exists only once the app
        // has started.
        app.sendBroadcast(Intent(app.packageName + ".action_reminder"))
        val nm = app.getSystemService(NotificationManager::class.java)
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        val scheduler = app.getSystemService(JobScheduler::class.java)
        // Waits until all three results exist: the notification, a pending alarm and job 10010.
        idle(10000) { shadowOf(nm).getNotification(100) != null && am.peekNextScheduledAlarm() != null && scheduler.allPendingJobs.any { it.id == 10010 } }
        assertNotNull("reminder notification", shadowOf(nm).getNotification(100))
        val alarm = am.peekNextScheduledAlarm()
        assertNotNull("next reminder alarm", alarm)
        // The next alarm must lie in the future, not fire again now.
        assertTrue(alarm!!.triggerAtTime > System.currentTimeMillis())
        val jobs = scheduler.allPendingJobs
        assertTrue(jobs.toString(), jobs.any { it.id == 10010 })

        // savedIntent is the Intent the notification's PendingIntent wraps; the banner activity is
        // started from it by hand.
        val tapped = shadowOf(shadowOf(nm).getNotification(100).contentIntent).savedIntent
        val banner = Robolectric.buildActivity(ReminderFullScreenActivity::class.java, tapped).setup().get()
        val heading = banner.findViewById<TextView>(R.id.xr)
        val text = banner.findViewById<TextView>(R.id.xl)
        // The heading sits above the text: its bottom edge is no lower than the text's top.
        assertTrue(heading.text.isNotEmpty() && heading.bottom <= text.top)
        tap(text)
        assertEquals(ReminderDispatcherActivity::class.java.name, shadowOf(banner).nextStartedActivity.component!!.className)
        // Tapping this view closes the banner, so the activity is finishing.
        tap(banner.findViewById(R.id.xm))
        assertTrue(banner.isFinishing)
    }

    /** MainActivity with the cleaner tab starts the tools service, which shows its ongoing notification 9528. */
    @Test
    fun toolsServiceShowsOngoingNotification() {
        Device.prepare()
        val app = ApplicationProvider.getApplicationContext<Context>()
        Device.launch()
        var intent: Intent? = null
        idle(5000) {
            // nextStartedService removes each queued start it returns. The sequence drains them
            // until null and keeps the one aimed at ForegroundNotificationService; any others are
            // discarded.
            generateSequence { shadowOf(app as android.app.Application).nextStartedService }
                .firstOrNull { it.component?.className == ForegroundNotificationService::class.java.name }
                ?.also { intent = it } != null
        }
        assertNotNull("tools service started", intent)
        assertEquals("show", intent!!.getStringExtra("COMMAND"))
        // Robolectric does not run started services on its own, so the service is built from the
        // captured intent.
        val service = Robolectric.buildService(ForegroundNotificationService::class.java, intent).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertNotNull(notification)
        assertEquals(9528, shadowOf(service).lastForegroundNotificationId)
    }
}
