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
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.storage.AppEntry
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.R
import filemanger.manager.iostudio.manager.service.BackupService
import filemanger.manager.iostudio.manager.service.dialog.BackupDialog
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppManagerTest {
    private fun idle(ms: Long, until: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end && !until()) {
            Thread.sleep(30)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    private fun installNotes(): File {
        val app = ApplicationProvider.getApplicationContext<Context>()
        val apk = File(app.filesDir, "notes-base.apk").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4096) { it.toByte() }) }
        val info = PackageInfo().apply {
            packageName = "com.example.notes"; versionName = "1.2"
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.example.notes"; name = "Notes"; nonLocalizedLabel = "Notes"
                sourceDir = apk.path; publicSourceDir = apk.path
            }
        }
        shadowOf(app.packageManager).installPackage(info)
        return apk
    }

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
        idle(8000) { texts(activity.window.decorView).contains("Notes") }
        assertTrue(texts(activity.window.decorView).toString(), texts(activity.window.decorView).contains("Notes"))
        list = findList(activity.window.decorView)
        // the app manager lists this app too: pick the Notes row
        (0 until list!!.childCount).map { list.getChildAt(it) }.first { "Notes" in texts(it) }.performClick()
        idle(500) { false }
        activity.findViewById<View>(R.id.ff).performClick()
        idle(2000) { false }
        val uninstall = shadowOf(activity).nextStartedActivity ?: shadowOf(activity.application).nextStartedActivity
        assertNotNull("uninstall intent", uninstall)
        assertEquals("package:com.example.notes", uninstall!!.dataString)
    }

    /** Backing up an app, as the apps controller starts it: BackupService copies the APK to backups/apps. */
    @Test
    fun backupCopiesApk() {
        Device.prepare()
        val apk = installNotes()
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val entry = AppEntry().apply {
            packageName = "com.example.notes"; label = "Notes"; name = "Notes"
            sourceDir = apk.path; apkPath = apk.path; size = apk.length()
        }
        val start = Intent(app, BackupService::class.java).setAction("com.filemamager.action_backup_start")
            .putParcelableArrayListExtra("appList", arrayListOf(entry))
        val controller = Robolectric.buildService(BackupService::class.java, start).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            android.content.ComponentName(app, BackupService::class.java), controller.get().onBind(start))
        controller.startCommand(0, 1)
        val dialogIntent = shadowOf(app).nextStartedActivity
        assertEquals(BackupDialog::class.java.name, dialogIntent.component!!.className)
        Robolectric.buildActivity(BackupDialog::class.java, dialogIntent).setup()
        val target = File(Environment.getExternalStorageDirectory(), "backups/apps/Notes_1.2(com.example.notes).apk")
        idle(10000) { target.length() == apk.length() }
        assertArrayEquals(apk.readBytes(), target.readBytes())
    }

    private fun findList(v: View): RecyclerView? {
        if (v is RecyclerView && v.visibility == View.VISIBLE) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) findList(v.getChildAt(i))?.let { return it }
        return null
    }
}
