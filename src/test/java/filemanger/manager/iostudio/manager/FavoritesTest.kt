package filemanger.manager.iostudio.manager

import android.app.Activity
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Favourites: in the folder browser the user picks Favourite (ln) for a folder; the favourites screen (drawer → type 14) lists it. */
@RunWith(RobolectricTestRunner::class)
class FavoritesTest {
    @Test
    fun favouriteFolderIsListed() {
        Device.prepare()
        val explorer = Explore.open(Explore.root)
        Explore.select(explorer, "Music")
        pressMore(explorer, R.id.ln)
        val texts = Sorted.texts(Sorted.start(14)) { it.contains("Music") }
        assertTrue(texts.toString(), texts.contains("Music"))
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
