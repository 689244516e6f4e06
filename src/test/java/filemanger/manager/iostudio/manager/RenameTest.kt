/*
 * Tests renaming from the explorer's control bar. renameTo selects notes.txt in Documents, opens
 * the rename dialog, types a name and confirms. It then waits until the dialog either closes or
 * shows its error line. An accepted name leaves the work to a started service, so the first test
 * runs started services and then polls the disk. A taken or invalid name keeps the dialog open
 * with an error and starts no TaskService.
 */
package filemanger.manager.iostudio.manager

import android.widget.EditText
import app.dialog2.MultiOptionDialog
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RenameTest {
    /** Long press a file, press Rename (y2) in the control bar, type a name, confirm: TaskService renames it. */
    private fun renameTo(name: String): MultiOptionDialog {
        val activity = Explore.open(File(Explore.root, "Documents"))
        Explore.select(activity, "notes.txt")
        tap(activity.supportFragmentManager.findFragmentByTag("common")!!.requireView().findViewById(R.id.y2))
        Explore.waitFor { ShadowDialog.getLatestDialog() is MultiOptionDialog }
        val dialog = ShadowDialog.getLatestDialog() as MultiOptionDialog
        dialog.findViewById<EditText>(R.id.y0).setText(name)
        dialog.getPositiveButton().performClick()
        // Either outcome ends the wait: a closed dialog for an accepted name, or the error view
        // made visible for a rejected one.
        Explore.waitFor { !dialog.isShowing || dialog.findViewById<android.view.View>(R.id.le).visibility == android.view.View.VISIBLE }
        return dialog
    }

    @Test
    fun renamesTheSelectedFile() {
        Device.prepare()
        renameTo("list.txt")
        // Robolectric does not run started services by itself, so they are run here before the
        // disk is checked.
        Explore.runStartedServices()
        val renamed = File(Explore.root, "Documents/list.txt")
        Explore.waitFor { renamed.exists() }
        assertTrue(renamed.exists())
        assertFalse(File(Explore.root, "Documents/notes.txt").exists())
        // The renamed file must hold notes.txt's text, which shows it was moved and not recreated
        // empty.
        assertEquals("Shopping list\n", renamed.readText())
        Explore.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Renamed successfully", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aTakenOrInvalidNameKeepsTheDialogWithAnError() {
        Device.prepare()
        File(Explore.root, "Documents/taken.txt").writeText("x")
        val dialog = renameTo("taken.txt")
        assertTrue(dialog.isShowing)
        // runStartedServices returns the services it ran. None may be a TaskService, so a rejected
        // name reaches no file operation.
        assertTrue(Explore.runStartedServices().none { it is filemanger.manager.iostudio.manager.operations.TaskService })
        assertEquals(dialog.context.getString(R.string.gm), dialog.findViewById<android.widget.TextView>(R.id.le).text.toString())
        dialog.findViewById<EditText>(R.id.y0).setText("a?b.txt")
        dialog.getPositiveButton().performClick()
        // The invalid-name error differs from the taken-name one and contains '*'. The wait and
        // the check use that to tell the two errors apart.
        Explore.waitFor { dialog.findViewById<android.widget.TextView>(R.id.le).text.contains("*") }
        assertTrue(dialog.findViewById<android.widget.TextView>(R.id.le).text.contains("*"))
        // notes.txt still existing confirms that neither rejected attempt renamed it.
        assertTrue(File(Explore.root, "Documents/notes.txt").exists())
    }
}
