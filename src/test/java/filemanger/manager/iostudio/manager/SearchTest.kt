package filemanger.manager.iostudio.manager

import android.content.Intent
import androidx.appcompat.widget.SearchView
import androidx.test.core.app.ApplicationProvider
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.MediaStoreRows
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @Test
    fun submittedQueryListsMatchingFilesOnly() {
        Device.prepare()
        File(Explore.root, "Download/travel notes.pdf").writeText("%PDF-1.4\n")
        MediaStoreRows.scan()
        Explore.storageRead()
        // The home toolbar's search item (zf) starts SearchActivity with no extras.
        val activity = Robolectric.buildActivity(
            SearchActivity::class.java,
            Intent(ApplicationProvider.getApplicationContext(), SearchActivity::class.java)
        ).setup().get()
        val box = activity.supportActionBar!!.customView as SearchView
        fun results(): List<String> {
            val screen = activity.window.decorView
            screen.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(8000, android.view.View.MeasureSpec.EXACTLY))
            screen.layout(0, 0, 1080, 8000)
            return Explore.texts(screen)
        }

        box.setQuery("notes", true)
        Explore.waitFor { results().any { it == "notes.txt" } && results().any { it == "travel notes.pdf" } }
        assertTrue(results().toString(), "notes.txt" in results())
        assertTrue(results().toString(), "travel notes.pdf" in results())
        assertFalse(results().toString(), "report.pdf" in results())

        box.setQuery("nothing-like-this", true)
        Explore.waitFor { "notes.txt" !in results() }
        assertFalse(results().toString(), "notes.txt" in results())
    }
}
