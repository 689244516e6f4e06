package filemanger.manager.iostudio.manager

import android.widget.EditText
import app.dialog2.MultiOptionDialog
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class CompressTest {
    /**
     * Launcher → storage → Documents: long-press a file, tap a folder, More → Compress; a name with '/' is refused and says
     * why; named "pack", OK: the zip beside them lists and holds both, and the selection ends with its bar.
     */
    @Test
    fun compressWritesTheZipOfTheSelection() {
        Device.prepare()
        File(Explore.root, "Documents/Work").mkdirs()
        File(Explore.root, "Documents/Work/plan.txt").writeText("Plan\n")
        val activity = openStorage()
        tap(Explore.row(activity, "Documents"))
        Explore.waitFor { "notes.txt" in Explore.shown(activity) }
        Explore.select(activity, "notes.txt")
        tap(Explore.row(activity, "Work"))
        pressMore(activity, R.id.hy)
        Explore.waitFor { ShadowDialog.getLatestDialog() is MultiOptionDialog }
        val dialog = ShadowDialog.getLatestDialog() as MultiOptionDialog
        val name = dialog.findViewById<EditText>(R.id.y0)
        // The dialog selects the whole proposed name (the folder's) a moment after it opens; then the user types.
        Explore.waitFor { name.selectionStart == 0 && name.selectionEnd == "Documents".length }
        name.setText("garden/backup")
        assertFalse(dialog.getPositiveButton().isEnabled)
        assertTrue(activity.getString(R.string.qn, "/") in Explore.texts(dialog.window!!.decorView))
        name.setText("pack")
        tap(dialog.getPositiveButton())
        val zip = File(Explore.root, "Documents/pack.zip")
        Explore.waitFor { "pack.zip" in Explore.shown(activity) }
        assertTrue(Explore.shown(activity).toString(), "pack.zip" in Explore.shown(activity))
        val entries = ZipFile(zip).use { z -> z.entries().toList().associate { it.name to z.getInputStream(it).readBytes().decodeToString() } }
        assertEquals(mapOf("/notes.txt" to "Shopping list\n", "/Work/" to "", "/Work/plan.txt" to "Plan\n"), entries)
        Explore.waitFor { activity.supportFragmentManager.findFragmentByTag("common") == null }
        assertNull(activity.supportFragmentManager.findFragmentByTag("common"))
    }
}
