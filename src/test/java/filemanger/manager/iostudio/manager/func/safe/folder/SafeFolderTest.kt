package filemanger.manager.iostudio.manager.func.safe.folder

import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import android.preference.PreferenceManager
import org.robolectric.shadows.ShadowDialog
import org.junit.Assert.assertEquals
import androidx.test.core.app.ApplicationProvider
import app.util.FileUtil
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.R
import filemanger.manager.iostudio.manager.service.CopyService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Safe folder: the PIN is set on the keypad with a recovery mail; a file moved in is stored encrypted and moved out unchanged. */
@RunWith(RobolectricTestRunner::class)
class SafeFolderTest {
    private fun idleUntil(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!check() && System.currentTimeMillis() < end) {
            Thread.sleep(30); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    private fun move(list: List<String>, path: String?) {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val intent = Intent(app, CopyService::class.java).putExtra("code", 2)
            .setAction("com.filemamager.action_copy_start").putStringArrayListExtra("list", ArrayList(list))
        if (path != null) intent.putExtra("path", path)
        Robolectric.buildService(CopyService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun setPinThenMoveFileInEncryptedAndOutUnchanged() {
        Device.prepare()
        val activity = Robolectric.buildActivity(SafeFolderActivity::class.java).setup().get()
        idleUntil { activity.findViewById<android.view.View>(R.id.l6)?.isShown == true }
        activity.findViewById<android.view.View>(R.id.l6).performClick()
        idleUntil { activity.findViewById<android.view.View>(R.id.p9) != null }
        for (key in listOf(R.id.p9, R.id.p_, R.id.pa, R.id.pb)) activity.findViewById<android.view.View>(key).performClick()
        idleUntil { activity.findViewById<EditText>(R.id.l2) != null }
        repeat(2) {
            activity.findViewById<EditText>(R.id.l2).setText("ann@example.org")
            shadowOf(activity).clickMenuItem(R.id.k7)
            repeat(10) { Thread.sleep(30); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        }
        idleUntil { PinLockFragment.hasPin() }
        assertTrue(PinLockFragment.hasPin())

        val notes = File(Environment.getExternalStorageDirectory(), "Documents/notes.txt")
        val original = notes.readBytes()
        // FileUtil fixes its folders at class load, under the first test's storage in this JVM: create it here.
        File(FileUtil.safeFolderDir).mkdirs()
        val before = File(FileUtil.safeFolderDir).walk().filter { it.isFile && it.name != "keySet" && it.name != ".nomedia" && !it.name.startsWith("safe.db") }.toSet()
        move(listOf(notes.absolutePath), FileUtil.safeFolderDir)
        fun safeFiles() = File(FileUtil.safeFolderDir).walk().filter { it.isFile && it.name != "keySet" && it.name != ".nomedia" && !it.name.startsWith("safe.db") && it !in before }.toList()
        idleUntil { !notes.exists() && safeFiles().isNotEmpty() }
        assertFalse(notes.exists())
        val stored = safeFiles().singleOrNull() ?: error(safeFiles().map { it.path + " " + it.length() }.toString())
        assertFalse(String(stored.readBytes()).contains("Shopping list"))

        move(listOf(stored.absolutePath), null)
        idleUntil { notes.exists() && !stored.exists() }
        assertArrayEquals(original, notes.readBytes())
        assertFalse(stored.exists())
    }

    @Test
    fun forgottenPinMailIsNotSentAndOffersOwnMailApp() {
        Device.prepare()
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("_pin", "1234").putString("_email", "ann@example.org").commit()
        val activity = Robolectric.buildActivity(SafeFolderActivity::class.java).setup().get()
        idleUntil { activity.findViewById<android.view.View>(R.id.vk)?.isShown == true }
        activity.findViewById<android.view.View>(R.id.vk).performClick()
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.w6).performClick()
        idleUntil { ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.title)?.text == app.getString(R.string.gd) }
        val failed = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.gd), failed.findViewById<TextView>(R.id.title).text.toString())
        failed.findViewById<android.view.View>(R.id.w6).performClick()
        val mail = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:ann@example.org", mail.dataString)
    }
}
