/*
 * Opens the properties dialog for explorer rows and checks the texts it shows. properties selects
 * rows as a user does: the first by long press, which starts selection, and the rest by click. It
 * then presses the more-menu entry and waits for a MultiOptionDialog. The texts are returned only
 * once one mentions bytes.
 */
package filemanger.manager.iostudio.manager

import app.dialog2.MultiOptionDialog
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PropertiesTest {
    private fun properties(activity: FileExploreActivity, vararg names: String): List<String> {
        names.forEach { Explore.row(activity, it).let { row -> if (activity.getSelectedCount() == 0) row.performLongClick() else row.performClick() } }
        // The control bar fragment is created after selection starts, so pressMore must wait until
        // its view exists.
        Explore.waitFor { activity.supportFragmentManager.findFragmentByTag("common")?.view != null }
        pressMore(activity, R.id.wn)
        Explore.waitFor { (ShadowDialog.getLatestDialog() as? MultiOptionDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as MultiOptionDialog
        // The size line can appear after the dialog, so the texts are collected only once a line
        // contains "bytes".
        Explore.waitFor { Explore.texts(dialog.window!!.decorView).any { it.contains("bytes") } }
        return Explore.texts(dialog.window!!.decorView)
    }

    @Test
    fun singleFolderShowsNamePathAndContents() {
        Device.prepare()
        // old.txt and Sub are added so Documents holds both files and a subfolder for the count
        // check.
        File(Explore.root, "Documents/old.txt").writeText("old")
        File(Explore.root, "Documents/Sub").mkdirs()
        val activity = Explore.open(Explore.root)
        val shown = properties(activity, "Documents")
        assertTrue(shown.toString(), "Documents" in shown)
        assertTrue(shown.toString(), shown.any { it.contains(File(Explore.root, "Documents").absolutePath) })
        // 2 files, 1 folder
        assertTrue(shown.toString(), shown.any { it.contains("2") && it.contains("1") })
    }

    @Test
    fun severalItemsShowTheirTotal() {
        Device.prepare()
        // This writes 1024 zero bytes beside song.mp3. The expected total line uses a grouping
        // comma.
        File(Explore.root, "Music/b.mp3").writeBytes(ByteArray(1024))
        val shown = properties(Explore.open(File(Explore.root, "Music")), "song.mp3", "b.mp3")
        // 2 KB + 1 KB
        assertTrue(shown.toString(), shown.any { it.contains("3,072 bytes") })
    }
}
