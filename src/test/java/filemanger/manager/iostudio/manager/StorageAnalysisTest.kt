package filemanger.manager.iostudio.manager

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import category.DuplicateFileCategory
import category.LargeFileCategory
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.R
import files.fileexplorer.filemanager.MediaStoreRows
import filemanger.manager.iostudio.manager.func.cleaner.DuplicateActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.io.RandomAccessFile

/**
 * Home "storage analysis" → SortedActivity type 16: the large and duplicate files of the device are
 * listed in their categories, and each category's button opens its screen (a tall screen shows all rows).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h4000dp")
class StorageAnalysisTest {
    @Test
    fun categoriesShowFilesAndOpenTheirScreens() {
        Device.prepare { root ->
            RandomAccessFile(File(root, "Download/backup.img"), "rw").use { it.setLength(80L shl 20) }
            for (name in listOf("Documents/scan.pdf", "Download/scan (1).pdf")) File(root, name).writeBytes(ByteArray(200 * 1024) { 7 })
        }
        // a finger on the screen: no button holds the focus that would scroll the list to it
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        val activity = Sorted.start(16)
        // the whole storage is read and hashed first: give a loaded machine up to 30 s of the clock
        MediaStoreRows.waitFor(30) { Explore.texts(activity.window.decorView).containsAll(listOf("backup.img", "scan.pdf", "scan (1).pdf")) }
        val texts = Explore.texts(activity.window.decorView)
        assertTrue(texts.toString(), texts.containsAll(listOf("backup.img", "scan.pdf", "scan (1).pdf")))
        fun open(category: Class<*>): Intent? {
            val views = mutableListOf<View>()
            fun collect(v: View) {
                views.add(v)
                if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
            }
            collect(activity.window.decorView)
            views.first { it.id == R.id.category_button && category.isInstance(it.tag) }.performClick()
            MediaStoreRows.waitFor(3) { false }
            return shadowOf(activity).nextStartedActivity
        }
        assertEquals(DuplicateActivity::class.java.name, open(DuplicateFileCategory::class.java)?.component?.className)
        assertEquals(12, open(LargeFileCategory::class.java)?.getIntExtra("type", -1))
    }
}
