package filemanger.manager.iostudio.manager.func.doc

import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import app.model.LocalFile
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TextEditorTest {
    private fun settle(done: () -> Boolean) {
        repeat(100) {
            if (done()) return
            Thread.sleep(30)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    private fun views(v: View, out: MutableList<View> = mutableListOf()): List<View> {
        out.add(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) views(v.getChildAt(i), out)
        return out
    }

    /** Opened as DocAdapter/FavoriteAdapter open a .txt: the "file" extra; the text shows, Edit + Save writes it. */
    @Test
    fun opensTextFileEditsAndSaves() {
        Device.prepare()
        val file = File(Environment.getExternalStorageDirectory(), "Documents/notes.txt")
        val intent = Intent(androidx.test.core.app.ApplicationProvider.getApplicationContext(), DocViewActivity::class.java)
            .putExtra("file", LocalFile(file))
        val activity = Robolectric.buildActivity(DocViewActivity::class.java, intent).setup().get()
        fun editTexts() = views(activity.window.decorView).filterIsInstance<EditText>()
        settle { editTexts().any { it.text.toString() == "Shopping list" } }
        assertEquals(listOf("Shopping list"), editTexts().map { it.text.toString() }.filter { it.isNotEmpty() })
        assertEquals("notes.txt", activity.supportActionBar?.title?.toString())

        val fragment = activity.supportFragmentManager.findFragmentById(R.id.my_text_view2)!!
        fragment.onOptionsItemSelected(RoboMenuItem(R.id.ks))
        shadowOf(Looper.getMainLooper()).idle()
        editTexts().first { it.text.toString() == "Shopping list" }.setText("Shopping list: milk")
        fragment.onOptionsItemSelected(RoboMenuItem(R.id.yw))
        settle { file.readText().contains("milk") }
        assertEquals("Shopping list: milk", file.readText().trimEnd())
    }
}
