package filemanger.manager.iostudio.manager

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Favourites: in the folder browser (drawer → Internal storage) the user picks Favourite (ln) for a folder (its entry, as
 * Pin's, reads true either way); drawer → Favorites lists it, and a long press and the favourites' bar's Remove from
 * favorites (xz) take it off the list.
 */
@RunWith(RobolectricTestRunner::class)
class FavoritesTest {
    @Test
    fun favouriteFolderIsListedAndRemoved() {
        Device.prepare()
        val main = Device.launch()!!
        fun drawer(id: Int): Intent {
            main.findViewById<DrawerLayout>(R.id.kh).openDrawer(GravityCompat.START, false)
            tap(main.findViewById(id))
            var next: Intent? = null
            Explore.waitFor { next = shadowOf(main).nextStartedActivity; next != null }
            return next!!
        }
        val explorer = Chooser.explorer(Explore.root.absolutePath, drawer(R.id.t_))
        Explore.waitFor { Explore.list(explorer)?.adapter?.itemCount ?: 0 > 0 }
        Explore.select(explorer, "Music")
        pressMore(explorer, R.id.ln)
        // On the favourite, More's favourite and pin entries read true for either state.
        Explore.select(explorer, "Music")
        val more = Explore.texts(openMore(explorer).contentView)
        assertTrue(more.toString(), more.containsAll(listOf("Add to / remove from favorites", "Pin to top / unpin")))
        val list = Robolectric.buildActivity(SortedActivity::class.java, drawer(R.id.t9)).setup().get()
        val texts = Sorted.texts(list) { it.contains("Music") }
        assertTrue(texts.toString(), texts.contains("Music"))
        val rows = list.findViewById<RecyclerView>(R.id.xf)
        (0 until rows.childCount).map { rows.getChildAt(it) }.first { "Music" in Explore.texts(it) }.performLongClick()
        Explore.waitFor { list.findViewById<View>(R.id.xz)?.isEnabled == true }
        tap(list.findViewById(R.id.xz))
        assertFalse(Sorted.texts(list) { !it.contains("Music") }.contains("Music"))
    }
}

/** SortedActivity as its callers start it: the "type" extra picks the screen. */
object Sorted {
    fun start(type: Int): SortedActivity = Robolectric.buildActivity(SortedActivity::class.java,
        Intent(ApplicationProvider.getApplicationContext(), SortedActivity::class.java).putExtra("type", type)).setup().get()

    /** The visible texts of [activity], once [done] holds for them or about 10 s have passed. */
    fun texts(activity: Activity, done: (List<String>) -> Boolean): List<String> {
        var texts = emptyList<String>()
        Explore.waitFor { texts = Explore.texts(activity.window.decorView); done(texts) }
        return texts
    }
}
