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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Hide: in the folder browser the user picks Hide (na) for a folder, which toasts "Hidden" and, the first time, says where
 * hidden files are listed; the hidden list (Settings' hidden files row,
 * type 15) lists it and the browser no longer does. Selected there from the options menu, Unhide (y9) brings it back.
 */
@RunWith(RobolectricTestRunner::class)
class HideFilesTest {
    @Test
    fun hiddenFolderMovesToHiddenListAndBack() {
        Device.prepare()
        val explorer = Explore.open(Explore.root)
        Explore.select(explorer, "Music")
        pressMore(explorer, R.id.na)
        // "Hidden" shows, and the first hide's dialog says where the hidden files are listed.
        assertTrue(Explore.waitFor { ShadowToast.showedToast("Hidden") })
        val note = Explore.texts(ShadowDialog.getLatestDialog().window!!.decorView)
        assertTrue(note.toString(), "The items are hidden. You can find them in Settings > Hidden Files." in note)
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        tap(settings.findViewById(R.id.sortLayout))
        val list = Robolectric.buildActivity(SortedActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        val hidden = Sorted.texts(list) { it.contains("Music") }
        assertTrue(hidden.toString(), hidden.contains("Music"))
        val shown = Explore.texts(Explore.open(Explore.root).window.decorView)
        assertFalse(shown.toString(), shown.contains("Music"))

        // The hint closes with its OK; "Select" in the options menu starts the selection, a tap selects the row.
        tap(list.findViewById(R.id.hq))
        assertFalse(list.findViewById<View>(R.id.nb).isShown)
        val menu = list.findViewById<Toolbar>(R.id.a4l).menu
        assertTrue(menu.findItem(R.id.zu).isVisible)
        menu.performIdentifierAction(R.id.zu, 0)
        val rows = list.findViewById<RecyclerView>(R.id.xf)
        (0 until rows.childCount).map { rows.getChildAt(it) }.first { "Music" in Explore.texts(it) }.performClick()
        Explore.waitFor { list.findViewById<View>(R.id.y9) != null }
        tap(list.findViewById(R.id.y9))
        Explore.waitFor { !Sorted.texts(list) { true }.contains("Music") }
        assertTrue(Explore.shown(Explore.open(Explore.root)).contains("Music"))
    }

    /** A hidden folder hides what lies in it, not a folder whose name begins with its name: search still finds that. */
    @Test
    fun searchFindsFilesBesideAHiddenFolder() {
        Device.prepare { root -> File(root, "Music2").mkdirs(); File(root, "Music2/tune.mp3").writeBytes(ByteArray(64)) }
        val explorer = Explore.open(Explore.root)
        Explore.select(explorer, "Music")
        pressMore(explorer, R.id.na)
        assertTrue(Explore.waitFor { ShadowToast.showedToast("Hidden") })
        val search = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        (search.supportActionBar!!.customView as SearchView).setQuery(".mp3", true)
        fun results() = Explore.screenTexts(search)
        assertTrue(results().toString(), Explore.waitFor { "tune.mp3" in results() })
        assertFalse(results().toString(), "song.mp3" in results())
    }
}
