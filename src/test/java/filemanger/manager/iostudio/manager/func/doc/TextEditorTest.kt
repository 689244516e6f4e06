/*
 * Drives the document editor from a tap in the file browser. Robolectric only records started
 * activities, so the test takes the recorded intent and builds DocViewActivity from it. It then
 * edits and saves through the toolbar and checks the file on disk. Next it opens the encoding list
 * from the More submenu, checks that the list scrolls to the file's current encoding, and checks
 * that picking UTF-16LE re-reads the file so the old text is gone. Each step polls with
 * Explore.waitFor instead of assuming the work has already finished.
 */
package filemanger.manager.iostudio.manager.func.doc

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import filemanger.manager.iostudio.manager.Chooser
import filemanger.manager.iostudio.manager.Explore
import filemanger.manager.iostudio.manager.tap
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.R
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

@RunWith(RobolectricTestRunner::class)
class TextEditorTest {
    /** A .txt tapped in the browser opens in the editor; the action bar's Edit, then Save, writes the change. */
    @Test
    fun opensTextFileEditsAndSaves() {
        // notes.txt is never written here, so its starting text "Shopping list", which is awaited
        // below, must already be on storage once this has run.
        Device.prepare()
        val file = File(Explore.root, "Documents/notes.txt")
        val browser = Explore.open(file.parentFile!!)
        Explore.row(browser, "notes.txt").performClick()
        var intent: android.content.Intent? = null
        // The click only records the started intent. The lambda's last expression is the
        // condition, so the wait ends once the browser's shadow yields an intent.
        Explore.waitFor { intent = shadowOf(browser).nextStartedActivity; intent != null }
        val activity = Robolectric.buildActivity(DocViewActivity::class.java, intent).setup().get()
        // This is a local function rather than a value, so each call walks the current view tree
        // and sees edit fields created after the file has loaded.
        fun editTexts() = Chooser.views(activity.window.decorView).filterIsInstance<EditText>()
        Explore.waitFor { editTexts().any { it.text.toString() == "Shopping list" } }
        assertEquals("notes.txt", activity.supportActionBar?.title?.toString())

        // The menu's Edit and Save show as the toolbar's two action buttons, in that order.
        val actions = Chooser.views(activity.findViewById<Toolbar>(R.id.a4l)).filter { it.id == R.id.re && it.isShown }
        // Only shown views with this id are counted, so hidden ones are left out. Exactly two must
        // remain, because the destructuring below assigns edit and save by position.
        assertEquals(2, actions.size)
        val (edit, save) = actions
        tap(edit)
        editTexts().first { it.text.toString() == "Shopping list" }.setText("Shopping list: milk")
        // Save must be at full alpha once the text has changed, before it is tapped.
        assertEquals(1f, save.alpha)
        tap(save)
        Explore.waitFor { file.readText().contains("milk") }
        // trimEnd lets a trailing newline or space added on write still match.
        assertEquals("Shopping list: milk", file.readText().trimEnd())

        // More holds Encoding: its list opens scrolled to the file's encoding, and a pick reads the file in it.
        val toolbar = activity.findViewById<Toolbar>(R.id.a4l)
        // The overflow entry appears as a TextView labelled with the menu_more string. first
        // throws if no such view is found.
        tap(Chooser.views(toolbar).first { it is TextView && it.text.toString() == activity.getString(R.string.menu_more) })
        val encoding = toolbar.menu.findItem(R.id.ru).subMenu!!.findItem(R.id.l9)
        assertTrue(encoding.isVisible && encoding.title == activity.getString(R.string.menu_encoding))
        // performIdentifierAction runs the submenu item's handler as a click on it would.
        toolbar.menu.findItem(R.id.ru).subMenu!!.performIdentifierAction(R.id.l9, 0)
        Explore.waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.zc) != null }
        val dialog = ShadowDialog.getLatestDialog()
        val scroll = dialog.findViewById<ScrollView>(R.id.zc)
        val options = Chooser.views(scroll).filterIsInstance<RadioButton>()
        // single fails if no option is checked or if several are, so exactly one encoding must be
        // marked as current.
        val checked = options.single { it.isChecked }
        // The list scrolls smoothly: it moves as the screen draws its frames.
        val screen = dialog.window!!.decorView
        // Each poll draws the dialog once into this bitmap-backed canvas, and that drawing is what
        // advances the scroll.
        val frame = Canvas(Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888))
        // The checked button counts as in view when its bottom, minus the scroll offset, falls
        // within the viewport. For example, bottom 900 with scrollY 400 and height 600 gives 500,
        // which lies in 0..600.
        Explore.waitFor { screen.draw(frame); scroll.scrollY > 0 && checked.bottom - scroll.scrollY in 0..scroll.height }
        assertTrue(scroll.scrollY > 0 && checked.bottom - scroll.scrollY in 0..scroll.height)
        tap(options.first { it.text == "UTF-16LE" })
        // Picking an option closes the dialog at once, with no extra confirmation.
        assertFalse(dialog.isShowing)
        // Decoding the same bytes as UTF-16LE gives other characters, so no field may still start
        // with "Shopping". The next line also requires that fields exist, so this check is not
        // passed by an empty view tree.
        Explore.waitFor { editTexts().none { it.text.startsWith("Shopping") } }
        assertTrue(editTexts().isNotEmpty() && editTexts().none { it.text.startsWith("Shopping") })
    }
}
