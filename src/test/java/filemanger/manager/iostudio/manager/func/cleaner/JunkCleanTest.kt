/*
 * Walks the junk-cleaning path on a fixed phone-sized screen with native graphics. It creates two
 * old folders and records every file already on storage. It checks that the Cleaner tab's tiles
 * start ScanningActivity with codes 0 and 1, and that its hero starts JunkScanActivity from home.
 * The scan screen is built from that intent and polled until its footer shows, and list rows are
 * found by text through rowOrNull and row. After cleaning, the user's files and the unticked
 * folder must remain, while the ticked empty folder must be gone.
 */
package filemanger.manager.iostudio.manager.func.cleaner

import android.os.Environment
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import filemanger.manager.iostudio.manager.tap
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JunkCleanTest {
    /**
     * Polls in real time: each round sleeps 30 ms and advances the main looper 100 ms. It stops at
     * the deadline or as soon as until returns true. The default never stops early, so without a
     * predicate this is a plain wait of ms.
     */
    private fun idle(ms: Long, until: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end && !until()) {
            Thread.sleep(30)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /**
     * Cleaner tab → hero card → JunkScanActivity (come_from home) scans and shows the junk groups; the
     * duplicate files and storage manager tiles open their scans. The user's own files are not listed,
     * an old empty folder is; a group's row expands it, an item unticked there stays, and Clean goes on
     * at once to the cleaning screen, which ends on its finish layout.
     */
    @Test
    fun heroAndTilesOpenTheirScreens() {
        // Ten days back in milliseconds: 10*24*3600*1000 = 864,000,000.
        val old = System.currentTimeMillis() - 10L * 24 * 3600 * 1000
        // Both folders are empty and dated ten days old, so the scan is expected to list both
        // under "Empty folders".
        Device.prepare { root -> for (name in listOf("Old/empty", "Old/keep")) File(root, name).apply { mkdirs(); setLastModified(old) } }
        val root = Environment.getExternalStorageDirectory()
        // Collected before launch, so it holds only the files the preparation wrote. None of these
        // may be shown as junk or deleted.
        val own = root.walk().filter { it.isFile }.toList()
        val main = Device.launch()!!
        val nav = findNav(main.window.decorView)!!
        nav.selectedItemId = R.id.ha
        idle(2000)
        val cleaner = (main as androidx.fragment.app.FragmentActivity).supportFragmentManager.findFragmentByTag("CleanerFragment")!!
        for ((tile, code) in listOf(R.id.kk to 0, R.id.a24 to 1)) {
            tap(cleaner.requireView().findViewById(tile))
            // nextStartedActivity consumes each intent as it is read, so each tile's intent is
            // taken right after its tap, and the hero's intent is the next one.
            val next = shadowOf(main).nextStartedActivity
            assertEquals(ScanningActivity::class.java.name, next.component!!.className)
            assertEquals(code, next.getIntExtra("code", -1))
        }
        val hero = cleaner.requireView().findViewById<View>(R.id.fu)
        assertNotNull(hero)
        tap(hero)
        idle(500)
        val scanIntent = shadowOf(main).nextStartedActivity
        assertEquals(JunkScanActivity::class.java.name, scanIntent.component!!.className)
        assertEquals("home", scanIntent.getStringExtra("come_from"))

        val scan = Robolectric.buildActivity(JunkScanActivity::class.java, scanIntent).setup().get()
        val footer = scan.findViewById<View>(R.id.junk_scan_footer)
        // Waits up to 20 s; the test treats the footer becoming visible as the end of the scan.
        idle(20000) { footer.isShown }
        val list = scan.findViewById<RecyclerView>(R.id.junk_scan_list)
        tap(row(list, "Empty folders"))
        // Tapping the group row expands it, and the wait stops once a row ending in "keep"
        // appears.
        idle(1000) { rowOrNull(list, "keep") != null }
        tap(row(list, "keep"))
        idle(3000)
        val shown = texts(scan.window.decorView)
        // User files are matched by name contained in any shown text, so any text that merely
        // includes such a name also fails the check.
        assertTrue(shown.toString(), shown.any { it.endsWith("Old/empty") } && own.none { f -> shown.any { it.contains(f.name) } })
        // the group's tick collapses it
        tap(row(list, "Empty folders").findViewById(R.id.junk_progress_action))
        idle(1000)
        assertEquals(null, rowOrNull(list, "keep"))

        // Back asks whether to stop: the dialog's two buttons stand side by side; its own Back closes it
        scan.onBackPressed()
        val ask = filemanger.manager.iostudio.manager.Chooser.dialog()
        val (stop, clean) = listOf(R.id.cancel, R.id.confirm).map { ask.findViewById<android.widget.TextView>(it) }
        idle(1000) { clean.width > 0 }
        // Placing stop.top in the expected list against clean.top asserts that both buttons share
        // one top, that is, one row.
        assertEquals(listOf("Stop", "Clean now", stop.top), listOf(stop.text.toString(), clean.text.toString(), clean.top))
        // Together with the equal tops, a positive width and Stop ending at or before Clean's left
        // edge place the two side by side, with Stop first.
        assertTrue(stop.width > 0 && stop.right <= clean.left)
        ask.onBackPressed()
        tap(footer)
        idle(1500)
        val next = shadowOf(scan).nextStartedActivity
        assertEquals(JunkCleaningActivity::class.java.name, next?.component?.className)
        // Pausing the choreographer stops frame callbacks, so a self-restarting animation cannot
        // keep the looper busy while the test waits for the title.
        ShadowChoreographer.setPaused(true)
        val cleaning = Robolectric.buildActivity(JunkCleaningActivity::class.java, next).setup().get()
        val title = cleaning.findViewById<android.widget.TextView>(R.id.junk_clean_title)
        idle(10000) { title.isShown && title.text.isNotBlank() }
        assertTrue(title.text.toString(), title.text.endsWith("cleaned"))
        // The unticked Old/keep must survive, and so must every preexisting file.
        assertTrue(File(root, "Old/keep").exists() && own.all { it.exists() })
        assertTrue(!File(root, "Old/empty").exists())
    }

    private fun rowOrNull(list: RecyclerView, text: String): View? =
        (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { r -> texts(r).any { it.endsWith(text) } }

    private fun row(list: RecyclerView, text: String): View = rowOrNull(list, text) ?: throw AssertionError("no row $text in ${texts(list)}")

    private fun texts(v: View, out: MutableList<String> = mutableListOf()): List<String> {
        // isShown also requires every ancestor to be visible, so texts inside collapsed or hidden
        // parents are left out.
        if (v is android.widget.TextView && v.isShown) out.add(v.text.toString())
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
        return out
    }

    private fun findNav(v: View): BottomNavigationView? {
        if (v is BottomNavigationView) return v
        // Searches depth-first and returns the first match in child order.
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) findNav(v.getChildAt(i))?.let { return it }
        return null
    }
}
