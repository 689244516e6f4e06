package filemanger.manager.iostudio.manager.func.doc

import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import filemanger.manager.iostudio.manager.Chooser
import filemanger.manager.iostudio.manager.Explore
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TextEditorTest {
    /** A .txt tapped in the browser opens in the editor; the action bar's Edit, then Save, writes the change. */
    @Test
    fun opensTextFileEditsAndSaves() {
        Device.prepare()
        val file = File(Explore.root, "Documents/notes.txt")
        val browser = Explore.open(file.parentFile!!)
        Explore.row(browser, "notes.txt").performClick()
        var intent: android.content.Intent? = null
        Explore.waitFor { intent = shadowOf(browser).nextStartedActivity; intent != null }
        val activity = Robolectric.buildActivity(DocViewActivity::class.java, intent).setup().get()
        fun editTexts() = Chooser.views(activity.window.decorView).filterIsInstance<EditText>()
        Explore.waitFor { editTexts().any { it.text.toString() == "Shopping list" } }
        assertEquals("notes.txt", activity.supportActionBar?.title?.toString())

        // The menu's Edit and Save show as the toolbar's two action buttons, in that order.
        val actions = Chooser.views(activity.findViewById<Toolbar>(R.id.a4l)).filter { it.id == R.id.re && it.isShown }
        assertEquals(2, actions.size)
        val (edit, save) = actions
        edit.performClick()
        editTexts().first { it.text.toString() == "Shopping list" }.setText("Shopping list: milk")
        assertEquals(1f, save.alpha)
        save.performClick()
        Explore.waitFor { file.readText().contains("milk") }
        assertEquals("Shopping list: milk", file.readText().trimEnd())
    }
}
