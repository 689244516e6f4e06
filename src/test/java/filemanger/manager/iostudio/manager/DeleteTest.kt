/*
 * Deletes Documents/notes.txt through the explorer's selection bar in two ways. The first moves it
 * to the recycle bin and then restores it from the bin screen. The second deletes it permanently
 * so that it never reaches the bin. The delete helper does the UI steps, and binEntries counts
 * what the bin holds.
 */
package filemanger.manager.iostudio.manager

import android.view.View
import android.widget.CheckBox
import app.dialog2.MultiOptionDialog
import app.util.FileUtil
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DeleteTest {
    /** Long press [name] in [dir], press Delete (jg), set "delete permanently", confirm, run TaskService. */
    private fun delete(dir: File, name: String, permanently: Boolean) {
        val activity = Explore.open(dir)
        Explore.select(activity, name)
        tap(activity.supportFragmentManager.findFragmentByTag("common")!!.requireView().findViewById(R.id.jg))
        Explore.waitFor { ShadowDialog.getLatestDialog() is MultiOptionDialog }
        val dialog = ShadowDialog.getLatestDialog() as MultiOptionDialog
        val box = dialog.findViewById<CheckBox>(R.id.checkbox)
        // Taps only when the box differs, so it ends as requested whatever its default.
        if (box.isChecked != permanently) tap(box)
        dialog.getPositiveButton().performClick()
        // The deletion runs in a started service, and until that runs the file stays where it is.
        Explore.runStartedServices()
    }

    /**
     * The .nomedia marker is left out, so an empty bin counts zero.
     */
    private fun binEntries(): List<File> =
        FileUtil.getRecycleBinDir().walk().filter { it.isFile && it.name != ".nomedia" }.toList()

    @Test
    fun deleteToRecycleBinThenRestore() {
        Device.prepare()
        val file = File(Explore.root, "Documents/notes.txt")
        delete(file.parentFile!!, "notes.txt", permanently = false)
        // Deletion finishes asynchronously, so this waits for both the file's removal and its
        // arrival in the bin.
        Explore.waitFor { !file.exists() && binEntries().isNotEmpty() }
        assertFalse(file.exists())
        // Exactly one file in the bin, the moved notes.txt.
        assertEquals(1, binEntries().size)

        // The bin (drawer td / tab 11) lists it; select it and press Restore (y9).
        val bin = Explore.open(FileUtil.getRecycleBinDir())
        assertEquals(bin.getString(R.string.q_), bin.supportActionBar?.title)
        Explore.row(bin, "notes.txt").performLongClick()
        Explore.waitFor { bin.getSelectedCount() == 1 }
        // On the bin screen the selection bar is tagged "bar", not "common".
        val bar = bin.supportFragmentManager.findFragmentByTag("bar")!!
        tap(bar.requireView().findViewById(R.id.y9))
        Explore.waitFor { file.exists() }
        assertTrue(file.exists())
        assertEquals("Shopping list\n", file.readText())
        // Restoring moves the file back, so the bin is left empty.
        assertTrue(binEntries().isEmpty())
    }

    @Test
    fun deletePermanentlySkipsTheBin() {
        Device.prepare()
        val file = File(Explore.root, "Documents/notes.txt")
        delete(file.parentFile!!, "notes.txt", permanently = true)
        Explore.waitFor { !file.exists() }
        assertFalse(file.exists())
        // A permanent delete leaves nothing behind in the bin.
        assertTrue(binEntries().isEmpty())
    }
}
