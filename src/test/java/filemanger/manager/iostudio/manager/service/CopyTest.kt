/*
 * Tests CopyService by starting it with the intent the app's paste path sends, then driving the
 * main looper until the copied or moved files appear on the prepared storage. The first test
 * copies a file and a folder, then moves a file. The second test puts a name conflict into
 * Documents and answers the service's dialog three times in a row, and each run sees the files the
 * previous one left. Each test first resets storage with Device.prepare, which writes
 * Documents/notes.txt, DCIM/Camera/photo.png and Music/song.mp3.
 */
package filemanger.manager.iostudio.manager.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.dialog2.FileActionDialog
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.R
import filemanger.manager.iostudio.manager.service.dialog.CopyDialog
import filemanger.manager.iostudio.manager.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** Job 4: CopyService started as PasteController / ChoosePathDialog start it ("code" 1 copy, 2 move). */
@RunWith(RobolectricTestRunner::class)
class CopyTest {
    private fun paste(code: Int, list: ArrayList<String>, dest: String): CopyService {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val intent = Intent(ctx, CopyService::class.java).setAction("com.filemamager.action_copy_start")
            .putExtra("code", code).putExtra("path", dest).putStringArrayListExtra("list", list)
        // startCommand(0, 1) delivers the intent with flags 0 and start id 1, but the copy's
        // results show up only later, so callers poll with waitFor.
        return Robolectric.buildService(CopyService::class.java, intent).create().startCommand(0, 1).get()
    }

    /**
     * Polls up to 150 times, each time sleeping 30 ms and advancing the main looper 100 ms (about
     * 15 s of looper clock in all). A timeout returns silently, so the assertions that follow
     * report the failure.
     */
    private fun waitFor(check: () -> Boolean) {
        repeat(150) {
            if (check()) return
            Thread.sleep(30)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    @Test
    fun copyAndMoveFilesAndFolders() {
        Device.prepare()
        val root = Environment.getExternalStorageDirectory()
        val notes = File(root, "Documents/notes.txt")
        val camera = File(root, "DCIM/Camera")
        // Code 1 copies; the folder is copied whole, so Camera lands as Download/Camera with
        // photo.png inside.
        paste(1, arrayListOf(notes.path, camera.path), File(root, "Download").path)
        val copied = File(root, "Download/notes.txt")
        val copiedPhoto = File(root, "Download/Camera/photo.png")
        // Waits for equal length, not just existence, because the photo's file can exist before
        // all its bytes are written.
        waitFor { copied.exists() && copiedPhoto.length() == File(camera, "photo.png").length() }
        assertEquals("Shopping list\n", copied.readText())
        assertEquals(File(camera, "photo.png").length(), copiedPhoto.length())
        // A copy leaves the source in place.
        assertTrue(notes.exists())

        val song = File(root, "Music/song.mp3")
        // Code 2 moves, so song.mp3 must vanish from Music.
        paste(2, arrayListOf(song.path), File(root, "Documents").path)
        val moved = File(root, "Documents/song.mp3")
        waitFor { moved.exists() && !song.exists() }
        // 2048 bytes is the size Device.prepare writes for Music/song.mp3.
        assertEquals(2048L, moved.length())
        assertFalse(song.exists())
    }

    /** A name that exists in the destination: the service opens its dialog, which asks Skip, Keep both or Overwrite. */
    @Test
    fun conflictAsksSkipKeepBothOrOverwrite() {
        Device.prepare()
        val docs = File(Environment.getExternalStorageDirectory(), "Documents")
        // The source holds "new" while Documents/notes.txt holds "Shopping list\n", so the names
        // clash and the text shows which file survived.
        val source = File(Environment.getExternalStorageDirectory(), "Download/notes.txt").apply { writeText("new") }
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        fun answer(choice: Int) {
            val service = paste(1, arrayListOf(source.path), docs.path)
            var started: Intent? = null
            // nextStartedActivity removes each start it returns, so the loop polls until the
            // service has started CopyDialog.
            waitFor { started = shadowOf(app).nextStartedActivity; started != null }
            assertEquals(CopyDialog::class.java.name, started!!.component!!.className)
            // Registers the running service's binder so that CopyDialog's bindService reaches this
            // same instance and its pending conflict.
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, CopyService::class.java), service.onBind(started!!))
            val progress = Robolectric.buildActivity(CopyDialog::class.java, started).setup().get()
            waitFor { (ShadowDialog.getLatestDialog() as? FileActionDialog)?.isShowing == true }
            tap(ShadowDialog.getLatestDialog().findViewById(choice))
            // The progress screen closes once the task is done.
            waitFor { progress.isFinishing }
        }
        // The first answer leaves Documents untouched: one file with its old text.
        answer(R.id.a0m)
        assertEquals(listOf("notes.txt"), docs.list()!!.toList())
        assertEquals("Shopping list\n", File(docs, "notes.txt").readText())
        // The second answer keeps both: the old notes.txt plus one more file holding "new".
        answer(R.id.p7)
        assertEquals("Shopping list\n", File(docs, "notes.txt").readText())
        assertEquals("new", docs.listFiles()!!.single { it.name != "notes.txt" }.readText())
        // The third answer replaces notes.txt's text with "new".
        answer(R.id.y6)
        assertEquals("new", File(docs, "notes.txt").readText())
    }
}
