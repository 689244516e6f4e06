package filemanger.manager.iostudio.manager

import android.os.Environment
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.MediaStoreRows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Home category grid → SortedActivity with the tab's "type": the device's files of that kind are listed. */
@RunWith(RobolectricTestRunner::class)
class BrowseByCategoryTest {
    @Test
    fun eachCategoryListsItsFiles() {
        Device.prepare()
        val root = Environment.getExternalStorageDirectory()
        File(root, "Download/tool.apk").writeBytes(ByteArray(1024))
        File(root, "Download/photos.zip").writeBytes(byteArrayOf(0x50, 0x4b, 5, 6) + ByteArray(18))
        MediaStoreRows.scan()
        // type → a name the list must show
        val expected = mapOf(3 to "Camera", 1 to "clip", 2 to "song", 7 to "report.pdf", 6 to "tool", 9 to "photos.zip")
        val missing = mutableMapOf<Int, List<String>>()
        for ((type, name) in expected) {
            val texts = Sorted.texts(Sorted.start(type)) { t -> t.any { it.contains(name) } }
            if (texts.none { it.contains(name) }) missing[type] = texts
        }
        assertTrue(missing.toString(), missing.isEmpty())
    }
}
