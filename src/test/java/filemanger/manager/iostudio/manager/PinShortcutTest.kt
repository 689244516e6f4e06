/*
 * Checks pinning a file to the home screen from the explorer's selection menu. The test
 * long-presses the notes.txt row, opens the more popup, taps its entry, then reads
 * ShortcutManager's pinned shortcuts. Both tests run pinNotes. The second changes only screen
 * width and density, so the same assertions cover the wider-screen icon path.
 */
package filemanger.manager.iostudio.manager

import android.content.Intent
import android.content.pm.ShortcutManager
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** Job 17: long-press a file in the explorer, More, "Add to home screen": a pinned shortcut opening FileOpenActivity. */
@RunWith(RobolectricTestRunner::class)
class PinShortcutTest {
    @Test
    fun pinnedShortcutOpensTheFile() = pinNotes()

    /** A screen wider than 1080 px draws the shortcut's icon at its own size. */
    @Test
    @Config(qualifiers = "w800dp-xhdpi")
    fun pinsOnAScreenWiderThan1080Px() = pinNotes()

    private fun pinNotes() {
        Device.prepare()
        val docs = File(Environment.getExternalStorageDirectory(), "Documents")
        val activity = Chooser.explorer(docs.path)
        var row: View? = null
        Chooser.idleUntil {
            val list = activity.findViewById<RecyclerView>(R.id.explore_list)
            // The list is measured and laid out by hand at 1080x1920 on each pass, since rows
            // become children only after layout. A row matches when any TextView in its subtree
            // reads notes.txt.
            list.measure(0, 0); list.layout(0, 0, 1080, 1920)
            row = (0 until list.childCount).map { list.getChildAt(it) }
                .firstOrNull { r -> Chooser.views(r).any { it is TextView && it.text.toString() == "notes.txt" } }
            row != null
        }
        row!!.performLongClick()
        var more: View? = null
        Chooser.idleUntil { more = activity.findViewById(R.id.s3); more != null }
        tap(more!!)
        // The popup is reached through the application shadow's latest popup, after waiting until
        // it is showing.
        Chooser.idleUntil { shadowOf(activity.application).latestPopupWindow?.isShowing == true }
        tap(shadowOf(activity.application).latestPopupWindow.contentView.findViewById(R.id.cb))
        // Work the tap queued on the main looper runs here, before the pinned shortcuts are read.
        shadowOf(android.os.Looper.getMainLooper()).idle()

        val pinned = activity.getSystemService(ShortcutManager::class.java).pinnedShortcuts
        assertEquals(1, pinned.size)
        val file = File(docs, "notes.txt").path
        // The id is the file's path, and the intent carries the same path. The default of true
        // passed to getBooleanExtra below means a missing isDir extra fails the check.
        assertEquals(file, pinned[0].id)
        assertEquals("notes.txt", pinned[0].shortLabel)
        val open = pinned[0].intent!!
        assertEquals(FileOpenActivity::class.java.name, open.component?.className)
        assertEquals(file, open.getStringExtra("path"))
        assertFalse(open.getBooleanExtra("isDir", true))
    }
}
