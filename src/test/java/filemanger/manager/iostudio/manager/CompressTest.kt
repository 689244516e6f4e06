package filemanger.manager.iostudio.manager

import android.widget.EditText
import app.dialog2.MultiOptionDialog
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class CompressTest {
    /** Long-press a file, tap a folder, More → Compress, name it, OK: the zip beside them lists and holds both. */
    @Test
    fun compressWritesTheZipOfTheSelection() {
        Device.prepare()
        File(Explore.root, "Documents/Work").mkdirs()
        File(Explore.root, "Documents/Work/plan.txt").writeText("Plan\n")
        val activity = Explore.open(File(Explore.root, "Documents"))
        Explore.select(activity, "notes.txt")
        Explore.row(activity, "Work").performClick()
        pressMore(activity, R.id.hy)
        Explore.waitFor { ShadowDialog.getLatestDialog() is MultiOptionDialog }
        val dialog = ShadowDialog.getLatestDialog() as MultiOptionDialog
        dialog.findViewById<EditText>(R.id.y0).setText("pack")
        dialog.getPositiveButton().performClick()
        val zip = File(Explore.root, "Documents/pack.zip")
        Explore.waitFor { "pack.zip" in Explore.shown(activity) }
        assertTrue(Explore.shown(activity).toString(), "pack.zip" in Explore.shown(activity))
        val entries = ZipFile(zip).use { z -> z.entries().toList().associate { it.name to z.getInputStream(it).readBytes().decodeToString() } }
        assertEquals(mapOf("/notes.txt" to "Shopping list\n", "/Work/" to "", "/Work/plan.txt" to "Plan\n"), entries)
    }
}
