/*
 * Drives the search flow end to end under Robolectric. A prepared device with an extra PDF in
 * Download is launched, and the home toolbar's menu item starts the search screen. The recorded
 * intent is then built into a real SearchActivity. Queries are submitted through the action bar's
 * SearchView, and results are read back as on-screen texts. Each check first polls with
 * Explore.waitFor because the results arrive asynchronously. The test expects "notes.txt" among
 * the prepared files and "report.pdf" not to match.
 */
package filemanger.manager.iostudio.manager

import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @Test
    fun submittedQueryListsMatchingFilesOnly() {
        Device.prepare { root -> File(root, "Download/travel notes.pdf").writeText("%PDF-1.4\n") }
        val home = Device.launch()!!
        // The home toolbar's search item (zf, in its overflow) starts SearchActivity with no extras.
        val menu = Chooser.views(home.window.decorView).filterIsInstance<Toolbar>().first().menu
        assertTrue(menu.findItem(R.id.zf).isVisible && menu.findItem(R.id.zf).title!!.isNotEmpty())
        menu.performIdentifierAction(R.id.zf, 0)
        // Robolectric does not switch activities itself, so the intent recorded by the home shadow
        // is replayed into a new controller that runs the search screen.
        val activity = Robolectric.buildActivity(SearchActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val box = activity.supportActionBar!!.customView as SearchView
        fun results() = Explore.screenTexts(activity)

        box.setQuery("notes", true)
        // The result of waitFor is ignored here; the asserts that follow report the actual text
        // list if the wait timed out.
        Explore.waitFor { results().any { it == "notes.txt" } && results().any { it == "travel notes.pdf" } }
        assertTrue(results().toString(), "notes.txt" in results())
        assertTrue(results().toString(), "travel notes.pdf" in results())
        assertFalse(results().toString(), "report.pdf" in results())

        // A long press selects the first result, which shows in full below the selection bar laid over the toolbar.
        val row = Chooser.views(activity.window.decorView).first { it.parent is RecyclerView && it.isShown }
        row.performLongClick()
        assertTrue(Explore.waitFor { activity.findViewById<View>(androidx.appcompat.R.id.action_mode_bar)?.isShown == true })
        val bar = activity.findViewById<View>(androidx.appcompat.R.id.action_mode_bar)
        // Returns the Y position in the window. The row must start at or below the bar's bottom
        // edge, so a bar drawn over the list fails the check.
        fun top(v: View) = IntArray(2).also { v.getLocationInWindow(it) }[1]
        assertTrue("row at ${top(row)}, bar ends at ${top(bar) + bar.height}", top(row) >= top(bar) + bar.height)
        // Its close button ends the selection, and the search box shows again.
        tap(activity.findViewById(androidx.appcompat.R.id.action_mode_close_button))
        assertTrue(Explore.waitFor { box.isShown })

        box.setQuery("nothing-like-this", true)
        // This is a query that should match nothing, so the earlier hit has to disappear from the
        // list.
        Explore.waitFor { "notes.txt" !in results() }
        assertFalse(results().toString(), "notes.txt" in results())
    }
}
