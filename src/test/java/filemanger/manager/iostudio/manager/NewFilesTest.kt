package filemanger.manager.iostudio.manager

import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.MediaStoreRows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Home "recent files" → SortedActivity type 22: the files changed in the last days are listed. */
@RunWith(RobolectricTestRunner::class)
class NewFilesTest {
    @Test
    fun recentFilesAreListed() {
        Device.prepare()
        MediaStoreRows.scan()
        val texts = Sorted.texts(Sorted.start(22)) { it.containsAll(listOf("notes.txt", "report.pdf")) }
        assertTrue(texts.toString(), texts.containsAll(listOf("notes.txt", "report.pdf")))
    }
}
