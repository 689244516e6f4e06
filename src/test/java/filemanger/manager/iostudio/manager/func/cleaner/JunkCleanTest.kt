package filemanger.manager.iostudio.manager.func.cleaner

import android.app.Activity
import android.os.Environment
import android.os.Looper
import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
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
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class JunkCleanTest {
    private fun idle(ms: Long, until: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end && !until()) {
            Thread.sleep(30)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /**
     * Cleaner tab → hero card → JunkScanActivity (come_from home) scans and shows the junk groups; the
     * duplicate files and storage manager tiles open their scans.
     */
    @Test
    fun heroAndTilesOpenTheirScreens() {
        Device.prepare()
        val root = Environment.getExternalStorageDirectory()
        val empty = File(root, "OldEmpty/inner").apply { mkdirs() }
        empty.setLastModified(System.currentTimeMillis() - 10L * 24 * 3600 * 1000)
        File(root, "OldEmpty").setLastModified(System.currentTimeMillis() - 10L * 24 * 3600 * 1000)
        val main = Device.launch()!!
        val nav = findNav(main.window.decorView)!!
        nav.selectedItemId = R.id.ha
        idle(2000)
        val cleaner = (main as androidx.fragment.app.FragmentActivity).supportFragmentManager.findFragmentByTag("CleanerFragment")!!
        for ((tile, code) in listOf(R.id.kk to 0, R.id.a24 to 1)) {
            filemanger.manager.iostudio.manager.tap(cleaner.requireView().findViewById(tile))
            val next = shadowOf(main).nextStartedActivity
            assertEquals(ScanningActivity::class.java.name, next.component!!.className)
            assertEquals(code, next.getIntExtra("code", -1))
        }
        val hero = cleaner.requireView().findViewById<View>(R.id.fu)
        assertNotNull(hero)
        filemanger.manager.iostudio.manager.tap(hero)
        idle(500)
        val scanIntent = shadowOf(main).nextStartedActivity
        assertEquals(JunkScanActivity::class.java.name, scanIntent.component!!.className)
        assertEquals("home", scanIntent.getStringExtra("come_from"))

        val scan = Robolectric.buildActivity(JunkScanActivity::class.java, scanIntent).setup().get()
        val footer = scan.findViewById<View>(R.id.junk_scan_footer)
        // The scan ends with its groups (README: what it lists) and the Clean button; nothing is deleted yet.
        idle(20000) { footer.isShown }
        val shown = texts(scan.window.decorView)
        assertTrue(shown.toString(), "Temporary files" in shown)
        assertTrue("clean button shown", footer.isShown)
        assertTrue("the empty folder is still there", empty.exists())
    }

    private fun texts(v: View, out: MutableList<String> = mutableListOf()): List<String> {
        if (v is android.widget.TextView && v.isShown) out.add(v.text.toString())
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
        return out
    }

    private fun findNav(v: View): BottomNavigationView? {
        if (v is BottomNavigationView) return v
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) findNav(v.getChildAt(i))?.let { return it }
        return null
    }
}
