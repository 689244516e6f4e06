/*
 * Robolectric tests drive the app manager against a shadowed package manager that holds fake user
 * apps, each backed by an APK file the test writes itself. installNotes registers such an app.
 * idle alternates real sleeps with main-looper advances so that loading can finish. texts, views
 * and findList walk the view tree to find labels, rows and the visible list. Each test calls
 * Device.prepare first, installs apps, opens SortedActivity (directly with type 21 or from the
 * home screen through openApps), acts on rows, and then checks the started intents or the files
 * written.
 */
package filemanger.manager.iostudio.manager

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.R
import filemanger.manager.iostudio.manager.service.BackupService
import filemanger.manager.iostudio.manager.service.dialog.BackupDialog
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppManagerTest {
    /**
     * Polls until `until` holds or `ms` milliseconds of wall-clock time have passed. Each round
     * sleeps 30 ms of real time, which lets other threads work, and then advances the paused main
     * looper by 100 ms. It returns nothing, so callers assert afterwards, and `idle(500) { false
     * }` simply waits the full 500 ms.
     */
    private fun idle(ms: Long, until: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end && !until()) {
            Thread.sleep(30)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /**
     * Writes `size` bytes where byte i is `i.toByte()`, so the 4096-byte and 3000-byte APKs differ
     * in length and content, and a byte-for-byte check of a copy means something. sourceDir and
     * publicSourceDir point at that file and the label goes into nonLocalizedLabel. The returned
     * File is what backups are compared against.
     */
    private fun installNotes(label: String = "Notes", pkg: String = "com.example.notes", size: Int = 4096): File {
        val app = ApplicationProvider.getApplicationContext<Context>()
        // With the defaults this is com.example.notes-base.apk in the app's files folder.
        val apk = File(app.filesDir, "$pkg-base.apk").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size) { it.toByte() }) }
        val info = PackageInfo().apply {
            packageName = pkg; versionName = "1.2"
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg; name = label; nonLocalizedLabel = label
                sourceDir = apk.path; publicSourceDir = apk.path
            }
        }
        shadowOf(app.packageManager).installPackage(info)
        return apk
    }

    /**
     * Depth-first, this gathers every TextView's text into the one shared `out` list, hidden views
     * included.
     */
    private fun texts(v: View, out: MutableList<String> = mutableListOf()): List<String> {
        if (v is TextView) out.add(v.text.toString())
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
        return out
    }

    /** App manager (SortedActivity type 21) lists an installed user app; selecting it and pressing uninstall asks the system to remove it. */
    @Test
    fun listsInstalledAppAndUninstallsIt() {
        Device.prepare()
        installNotes()
        val activity = Robolectric.buildActivity(SortedActivity::class.java,
            Intent(ApplicationProvider.getApplicationContext(), SortedActivity::class.java).putExtra("type", 21)).setup().get()
        var list: RecyclerView? = null
        // Waits up to 8 s for the loaded list to show the label. The assertion below uses the
        // screen's texts as its message, so a failure shows what was listed.
        idle(8000) { texts(activity.window.decorView).contains("Notes") }
        assertTrue(texts(activity.window.decorView).toString(), texts(activity.window.decorView).contains("Notes"))
        // Takes the first VISIBLE RecyclerView in depth-first order. Only that view's own
        // visibility is checked.
        list = findList(activity.window.decorView)
        // the app manager lists this app too: pick the Notes row
        (0 until list!!.childCount).map { list.getChildAt(it) }.first { "Notes" in texts(it) }.performClick()
        idle(500) { false }
        // After the row is picked, the view with id ff is clicked. The test then expects an
        // activity to have been started for the package.
        activity.findViewById<View>(R.id.ff).performClick()
        idle(2000) { false }
        // The intent may be recorded on the activity or on the application, depending on which
        // context started it, so both shadows are checked.
        val uninstall = shadowOf(activity).nextStartedActivity ?: shadowOf(activity.application).nextStartedActivity
        assertNotNull("uninstall intent", uninstall)
        // The expected data is the default package name from installNotes, behind the package
        // scheme.
        assertEquals("package:com.example.notes", uninstall!!.dataString)
    }

    /**
     * Files tab → Apps → Installed: a long press ticks Notes, a tap ticks Maps, "App backup" (el) starts
     * BackupService, which copies both chosen apps' APKs to backups/apps.
     */
    @Test
    @Config(qualifiers = "h2000dp")
    fun backupWritesTheChosenAppsApks() {
        Device.prepare()
        val notes = installNotes()
        // The second app gets 3000 bytes, so its length differs from the 4096-byte Notes APK.
        val maps = installNotes("Maps", "com.example.maps", 3000)
        val activity = openApps("Maps")
        // ⋮ offers no "Manage storage": all-files access is granted
        assertFalse(activity.findViewById<Toolbar>(R.id.a4l).menu.findItem(R.id.a5y).isVisible)
        // the row of the Installed page's list (inside the pager's own list)
        fun row(label: String) = views(activity.window.decorView).last { it.parent is RecyclerView && label in texts(it) }
        row("Notes").performLongClick()
        idle(500) { false }
        row("Maps").performClick()
        idle(500) { false }
        val backup = activity.findViewById<TextView>(R.id.el)
        // The button must be on screen and labelled before it is clicked.
        assertTrue(backup.isShown && backup.text.isNotEmpty())
        backup.performClick()
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Drains the queue of started services until BackupService's intent appears, and discards
        // any other services started earlier. `first` throws if the queue runs dry without it.
        val start = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == BackupService::class.java.name }
        // Robolectric runs no service by itself. The test creates BackupService from the captured
        // intent, registers its binder so that a bindService to it receives this instance, and
        // then delivers onStartCommand with flags 0 and startId 1.
        val controller = Robolectric.buildService(BackupService::class.java, start).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            android.content.ComponentName(app, BackupService::class.java), controller.get().onBind(start))
        controller.startCommand(0, 1)
        val dialogIntent = shadowOf(app).nextStartedActivity
        assertEquals(BackupDialog::class.java.name, dialogIntent.component!!.className)
        Robolectric.buildActivity(BackupDialog::class.java, dialogIntent).setup()
        val dir = File(Environment.getExternalStorageDirectory(), "backups/apps")
        // The backup names follow label_version(package).apk, for example
        // Notes_1.2(com.example.notes).apk.
        val expected = mapOf("Notes_1.2(com.example.notes).apk" to notes, "Maps_1.2(com.example.maps).apk" to maps)
        // Waits up to 10 s until every copy has reached its source's length. Then the folder must
        // hold exactly these two names and the bytes must match.
        idle(10000) { expected.all { (name, apk) -> File(dir, name).length() == apk.length() } }
        assertEquals(expected.keys, dir.list()!!.toSet())
        for ((name, apk) in expected) assertArrayEquals(apk.readBytes(), File(dir, name).readBytes())
    }

    /** Installed: with Notes ticked, "App info" opens the system's details page of Notes. */
    @Test
    fun appInfoOpensTheAppsDetailsPage() {
        Device.prepare()
        installNotes()
        // the device's Settings app shows an app's details page
        val details = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, android.net.Uri.parse("package:com.example.notes"))
        val settings = android.content.ComponentName("com.android.settings", "com.android.settings.AppDetails")
        shadowOf(ApplicationProvider.getApplicationContext<Context>().packageManager).apply {
            addActivityIfNotPresent(settings)
            addIntentFilterForActivity(settings, android.content.IntentFilter(details.action).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("package") })
        }
        val activity = openApps("Notes")
        views(activity.window.decorView).last { it.parent is RecyclerView && "Notes" in texts(it) }.performLongClick()
        idle(500) { false }
        val info = activity.findViewById<TextView>(R.id.of)
        assertTrue(info.isShown && info.text == "App info")
        info.performClick()
        val started = shadowOf(activity.application).nextStartedActivity
        // filterEquals compares action, data, type, component and categories, but not extras.
        assertTrue(started.filterEquals(details))
    }

    /** Files tab → Apps: the app manager, once it lists [label]. */
    private fun openApps(label: String): SortedActivity {
        // Finds the first visible "Apps" TextView on the launched home screen and walks up to its
        // nearest clickable ancestor (or itself) to click it. It then builds SortedActivity from
        // the intent that click recorded and waits up to 8 s for `label` to show.
        val main = Device.launch()!!
        val apps = views(main.window.decorView).first { it is TextView && it.text == "Apps" && it.isShown }
        generateSequence(apps) { it.parent as? View }.first { it.isClickable }.performClick()
        val activity = Robolectric.buildActivity(SortedActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        idle(8000) { texts(activity.window.decorView).contains(label) }
        return activity
    }

    /**
     * Returns the view and all of its descendants in pre-order, whatever their visibility. So
     * `last { … }` picks the deepest or latest match in that order.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun findList(v: View): RecyclerView? {
        if (v is RecyclerView && v.visibility == View.VISIBLE) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) findList(v.getChildAt(i))?.let { return it }
        return null
    }
}
