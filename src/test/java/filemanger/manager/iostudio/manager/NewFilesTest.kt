package filemanger.manager.iostudio.manager

import android.os.Environment
import android.os.SystemClock
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.MediaStoreRows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** Home "recent files" → SortedActivity type 22: the files changed in the last days are listed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp") // a tall screen, so the rows below the photo grid are laid out
class NewFilesTest {
    @Test
    fun recentFilesAreListed() {
        Device.prepare()
        // The device's clock is the one its files were written with (Robolectric's starts in 1970).
        SystemClock.setCurrentTimeMillis(File(Environment.getExternalStorageDirectory(), "Documents/notes.txt").lastModified() + 1000)
        MediaStoreRows.scan()
        val texts = Sorted.texts(Sorted.start(22)) { it.containsAll(listOf("notes.txt", "report.pdf")) }
        assertTrue(texts.toString(), texts.containsAll(listOf("notes.txt", "report.pdf")))
    }
}
