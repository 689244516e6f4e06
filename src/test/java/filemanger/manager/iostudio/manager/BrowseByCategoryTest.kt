package filemanger.manager.iostudio.manager

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.R
import org.junit.Assert.assertEquals
import androidx.recyclerview.widget.GridLayoutManager
import app.dialog.LayoutChoiceDialog
import app.dialog2.MultiOptionDialog
import androidx.viewpager2.widget.ViewPager2
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Home category grid → SortedActivity with the tab's "type": the device's files of that kind are listed. */
@RunWith(RobolectricTestRunner::class)
class BrowseByCategoryTest {
    /** Tapped from the home screen, each category tile lists the device's files of its kind, each file once. */
    @Test
    fun eachCategoryListsItsFiles() {
        Device.prepare { root ->
            File(root, "Download/tool.apk").writeBytes(ByteArray(1024))
            File(root, "Download/photos.zip").writeBytes(byteArrayOf(0x50, 0x4b, 5, 6) + ByteArray(18))
        }
        val home = Device.launch()!!
        // The tiles as they show now (a tile once tapped is bound anew)
        fun tiles() = Chooser.views(home.window.decorView).filter { it.hasOnClickListeners() && it.findViewById<View>(R.id.home_category_title) != null }
        // tile → a name its first list must show once (Images: its one picture cell, under the date)
        val expected = mapOf("Videos" to "clip.mp4", "Audio" to "song.mp3", "Documents" to "report.pdf", "Images" to null)
        val wrong = mutableMapOf<String, List<String>>()
        for ((title, name) in expected) {
            tap(tiles().first { it.findViewById<TextView>(R.id.home_category_title).text == title })
            val intent = shadowOf(home).nextStartedActivity
            val activity = Robolectric.buildActivity(SortedActivity::class.java, intent).setup().get()
            fun list() = Chooser.views(activity.window.decorView).filterIsInstance<RecyclerView>().firstOrNull { it.parent !is ViewPager2 && it.childCount > 0 }
            fun cells() = list()?.let { l -> (0 until l.childCount).map { l.getChildAt(it) } }.orEmpty()
                .filter { if (name == null) it.findViewById<View>(R.id.time) == null else name in Explore.texts(it) }
            Explore.waitFor { cells().isNotEmpty() }
            if (cells().size != 1) wrong[title] = cells().map { Explore.texts(it).toString() }
        }
        // The Apps tile's second tab (APK files), its row dated as the file is, and Archives, which is no tile of the
        // home screen's first set
        val apkDate = app.util.DateUtils.formatTimestamp(File(Explore.root, "Download/tool.apk").lastModified())
        for ((type, name) in mapOf(6 to "tool", 9 to "photos.zip")) {
            val texts = Sorted.texts(Sorted.start(type)) { t -> t.any { it.contains(name) } }
            if (texts.none { it.contains(name) } || type == 6 && apkDate !in texts) wrong[type.toString()] = texts
        }
        assertTrue(wrong.toString(), wrong.isEmpty())
    }

    /** Documents → Search: the search page covers the category page, showing only the files that match the typed name. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun searchPageCoversTheCategory() {
        Device.prepare { root -> File(root, "Documents/budget.txt").writeText("May\n") }
        val home = Device.launch()!!
        tap(Chooser.views(home.window.decorView).first { it.hasOnClickListeners() && it.findViewById<TextView>(R.id.home_category_title)?.text == "Documents" })
        val activity = Robolectric.buildActivity(SortedActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        Explore.waitFor { "report.pdf" in Explore.texts(activity.window.decorView) }
        val menu = activity.findViewById<Toolbar>(R.id.a4l).menu
        assertTrue(menu.findItem(R.id.zf).isVisible)
        menu.performIdentifierAction(R.id.zf, 0)
        // Under the search box the screen is of one colour, but for the search page's own rows.
        fun plainButHits(): Boolean {
            val screen = activity.window.decorView
            val shot = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888).also { screen.draw(Canvas(it)) }
            val pixels = IntArray(screen.width * screen.height).also { shot.getPixels(it, 0, screen.width, 0, 0, screen.width, screen.height) }
            fun rows(v: View) = IntArray(2).also { v.getLocationInWindow(it) }[1].let { it until it + v.height }
            val hits = Chooser.views(activity.supportFragmentManager.findFragmentByTag("back_frag")?.view ?: return false).filter { it.parent is RecyclerView }.map { rows(it) }
            val top = rows(activity.findViewById(R.id.zr)).last + 1
            return (top until screen.height).filter { y -> hits.none { y in it } }.all { y -> (0 until screen.width).all { pixels[y * screen.width + it] == pixels[top * screen.width] } }
        }
        val box = activity.findViewById<EditText>(R.id.ks)
        box.setText("zebra_contract")
        assertTrue(Explore.waitFor { plainButHits() })
        box.setText("budget")
        assertTrue(Explore.waitFor { "budget.txt" in Explore.texts(activity.supportFragmentManager.findFragmentByTag("back_frag")!!.requireView()) })
        assertTrue(plainButHits())
    }

    /** Documents (type 7): a document's More offers Open file location, which opens its folder, as from the Audio list. */
    @Test
    fun documentOpensItsFolder() {
        Device.prepare()
        val activity = Sorted.start(7)
        var row: View? = null
        Explore.waitFor { row = Chooser.views(activity.window.decorView).firstOrNull { it.parent is RecyclerView && it.isLongClickable && "report.pdf" in Explore.texts(it) }; row != null }
        row!!.performLongClick()
        Explore.waitFor { activity.supportFragmentManager.findFragmentByTag("common")?.view != null }
        pressMore(activity, R.id.uh)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(FileExploreActivity::class.java.name, next.component!!.className)
        assertEquals(File(Explore.root, "Download"), File(next.getStringExtra("path")!!))
    }

    /** Audio (a grid at first): the toolbar's View (a6w) shows its hint under it; List lays the songs out as rows. */
    @Test
    fun viewTypeIsChosenFromTheToolbar() {
        Device.prepare()
        val audio = Sorted.start(2)
        fun songs() = Chooser.views(audio.window.decorView).filterIsInstance<RecyclerView>().firstOrNull { it.parent !is ViewPager2 && "song.mp3" in Explore.texts(it) }
        assertTrue(Explore.waitFor { songs()?.layoutManager is GridLayoutManager })
        // the song's cell shows its duration (the scan keeps it under lastModified), not its date
        assertTrue(Explore.texts(songs()!!).toString(), Explore.waitFor { "00:00" in Explore.texts(songs()!!) })
        val view = audio.findViewById<View>(R.id.a6w)
        assertTrue(generateSequence(view) { it.parent as? View }.any { it.id == R.id.a4l })
        assertTrue(Explore.waitFor { LayoutChoiceDialog.getCurrentPopup()?.isShowing == true })
        tap(view)
        val dialog = ShadowDialog.getLatestDialog() as MultiOptionDialog
        tap(dialog.findViewById(R.id.i8))
        tap(dialog.getPositiveButton())
        assertTrue(Explore.waitFor { songs()?.layoutManager !is GridLayoutManager })
    }
}
