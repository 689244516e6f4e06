/*
 * Smoke tests for the launcher screen. Device.launch must yield MainActivity, and its visible
 * texts must include the storage and category labels. Its category tiles must show nonzero sizes,
 * and the Downloads tile must open an explorer that lists the Download folder. Tiles are found as
 * clickable views that hold a category title, and the intent each tile starts is replayed through
 * Chooser.explorer.
 */
package filemanger.manager.iostudio.manager

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherShowsStorageAndCategories() {
        Device.prepare()
        val activity = Device.launch()!!
        assertEquals(MainActivity::class.java, activity.javaClass)
        val texts = mutableListOf<String>()
        fun collect(v: View) {
            // Invisible or gone subtrees are skipped entirely, so labels inside hidden views
            // cannot satisfy the check.
            if (v.visibility != View.VISIBLE) return
            if (v is TextView) texts.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
        }
        collect(activity.window.decorView)
        assertTrue(texts.toString(), texts.containsAll(listOf("Internal storage", "Images", "Videos", "Audio", "Documents")))
    }

    /** The category tiles show the sizes of the device's files; the Downloads tile lists the Download folder. */
    @Test
    fun tilesShowTheFilesSizesAndDownloadsListsItsFolder() {
        Device.prepare()
        val activity = Device.launch()!!
        val tiles = Chooser.views(activity.window.decorView).filter { it.hasOnClickListeners() && it.findViewById<View>(R.id.home_category_title) != null }
        fun tile(title: String) = tiles.first { it.findViewById<TextView>(R.id.home_category_title).text == title }
        val sizes = listOf("Downloads", "Videos", "Audio", "Documents").map { tile(it).findViewById<TextView>(R.id.home_category_size).text.toString() }
        // Empty text or "0 B" on any of the four tiles means that tile did not count the prepared
        // files.
        assertTrue(sizes.toString(), sizes.none { it.isEmpty() || it == "0 B" })

        tile("Downloads").performClick()
        val intent = shadowOf(activity).nextStartedActivity
        // The path extra is required; the !! fails the test if the tile's intent lacks it.
        val explore = Chooser.explorer(intent.getStringExtra("path")!!, intent)
        Explore.waitFor { "report.pdf" in Explore.shown(explore) }
        assertTrue(Explore.shown(explore).toString(), "report.pdf" in Explore.shown(explore))
    }
}
