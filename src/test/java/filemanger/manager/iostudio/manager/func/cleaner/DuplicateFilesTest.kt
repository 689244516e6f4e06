package filemanger.manager.iostudio.manager.func.cleaner

import android.content.Intent
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.MediaStoreRows
import files.fileexplorer.filemanager.R
import filemanger.manager.iostudio.manager.Chooser
import filemanger.manager.iostudio.manager.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Launcher → Cleaner tab → "duplicate files" → ScanningActivity (code 0) scans the storage and opens DuplicateActivity, which
 * lists the equal files (a tall screen shows all rows); Keep newest, Clean up and the dialog's confirm delete all copies but one,
 * and the cleaning screen goes on to the finish screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the finish animation plays only in a visible window
class DuplicateFilesTest {
    @Test
    fun equalFilesAreListedAndOneKept() {
        val root = Environment.getExternalStorageDirectory()
        val copies = listOf("Download/invoice.pdf", "Documents/invoice (1).pdf", "Documents/invoice-copy.pdf").map { File(root, it) }
        // the finder takes files above 100 KB
        Device.prepare { copies.forEachIndexed { i, f -> f.writeBytes(ByteArray(200 * 1024) { 42 }); f.setLastModified(1_700_000_000_000L + i * 1000) } }
        val main = Device.launch()!!
        tap(main.findViewById(R.id.ha)) // the Cleaner tab
        val tabs = (main as androidx.fragment.app.FragmentActivity).supportFragmentManager
        assertTrue(Chooser.idleUntil { tabs.findFragmentByTag("CleanerFragment")?.view?.isShown == true })
        tap(tabs.findFragmentByTag("CleanerFragment")!!.requireView().findViewById(R.id.kk))
        val scanning = Robolectric.buildActivity(ScanningActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // its toolbar stands at the top of the screen
        assertEquals(0, IntArray(2).also { scanning.findViewById<View>(R.id.a4l).getLocationInWindow(it) }[1])
        var next: Intent? = null
        assertTrue(MediaStoreRows.waitFor { next = shadowOf(scanning).nextStartedActivity; next != null })
        assertEquals(DuplicateActivity::class.java.name, next!!.component!!.className)
        val dup = Robolectric.buildActivity(DuplicateActivity::class.java, next).setup().get()
        val texts = mutableListOf<String>()
        fun collect(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView) texts.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
        }
        assertTrue(texts.toString(), MediaStoreRows.waitFor { texts.clear(); collect(dup.window.decorView); copies.all { it.name in texts } })
        // Keep newest, from the toolbar's overflow menu, ticks the two older copies
        val bar = dup.findViewById<Toolbar>(R.id.a4l)
        tap(Chooser.views(bar).first { it.contentDescription == "More options" })
        assertTrue(Chooser.idleUntil { shadowOf(dup.application).latestPopupWindow?.isShowing == true })
        val menu = Chooser.views(shadowOf(dup.application).latestPopupWindow.contentView).filterIsInstance<ListView>().first()
        val row = Chooser.views(menu).first { it.parent == menu && Chooser.views(it).any { t -> t is TextView && t.text.toString() == "Keep newest" } }
        menu.performItemClick(row, menu.indexOfChild(row), 0)
        assertTrue(MediaStoreRows.waitFor(2) { bar.title.toString() == "2 selected" })
        tap(dup.findViewById(R.id.h0))
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.w6))
        assertTrue(MediaStoreRows.waitFor { copies.count { it.exists() } == 1 })
        assertTrue(copies.last().exists())
        // The cleaning screen (type 6) ends on the finish screen, which tells what was freed.
        val cleaning = shadowOf(dup).nextStartedActivity
        assertEquals(6, cleaning.getIntExtra("type", -1))
        ShadowChoreographer.setPaused(true) // its bounce restarts itself until the delete's event ends it
        val screen = Robolectric.buildActivity(JunkCleaningActivity::class.java, cleaning).setup().get()
        var finish: Intent? = null
        assertTrue(MediaStoreRows.waitFor { finish = shadowOf(screen).nextStartedActivity; finish != null })
        assertEquals(CleanFinishActivity::class.java.name, finish!!.component!!.className)
        val done = Robolectric.buildActivity(CleanFinishActivity::class.java, finish).setup().get()
        texts.clear(); collect(done.window.decorView)
        assertTrue(texts.toString(), "400.0 KB freed" in texts)
    }
}
