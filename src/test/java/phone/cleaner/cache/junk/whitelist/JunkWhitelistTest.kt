/*
 * Tests the junk whitelist from end to end. It registers a launchable app, opens the whitelist
 * screen from Settings, ticks the only row, and then checks three things: the entry
 * WhiteListManager stores, JunkScanViewModel.isWhiteListed, and the count shown in Settings.
 * Settings is paused and stopped while the whitelist screen runs, then restarted so its count can
 * refresh.
 */
package phone.cleaner.cache.junk.whitelist

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.clean.WhiteListManager
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.R
import filemanger.manager.iostudio.manager.SettingActivity
import filemanger.manager.iostudio.manager.tap
import junk.scan.JunkScanViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class JunkWhitelistTest {
    /**
     * Loops on wall-clock time until [until] holds or [ms] pass, advancing the main looper 100 ms
     * per turn. A timeout does not fail the test; the assertions after it do.
     */
    private fun idle(ms: Long, until: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end && !until()) {
            Thread.sleep(30)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /** The junk whitelist lists launchable apps; ticking one stores it, Settings counts it, and the junk scan then skips it. */
    @Test
    fun tickedAppIsWhitelisted() {
        Device.prepare()
        val app = ApplicationProvider.getApplicationContext<Context>()
        val pm = shadowOf(app.packageManager)
        val browser = ComponentName("com.example.browser", "com.example.browser.Main")
        // An activity with a MAIN/LAUNCHER filter makes the package count as launchable, so it can
        // appear in the whitelist.
        pm.addActivityIfNotPresent(browser)
        pm.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })

        // Settings' whitelist row opens the screen; its count follows the whitelist.
        val settingsScreen = Robolectric.buildActivity(SettingActivity::class.java).setup()
        val settings = settingsScreen.get()
        val count = settings.findViewById<TextView>(R.id.h8)
        // Device.prepare starts from empty storage, so the whitelist starts empty and the count
        // reads "0".
        assertEquals("0", count.text.toString())
        tap(settings.findViewById(R.id.h9))
        // The tap only records the intent; the whitelist screen is built from it by hand below.
        val intent = shadowOf(settings).nextStartedActivity
        settingsScreen.pause().stop()

        val screen = Robolectric.buildActivity(JunkWhitelistActivity::class.java, intent).setup().get()
        var list: RecyclerView? = null
        // Waits until the adapter has items and the RecyclerView has laid out a child, since
        // tapping needs a real row view.
        idle(5000) {
            list = findList(screen.window.decorView)
            (list?.adapter?.itemCount ?: 0) > 0 && list!!.childCount > 0
        }
        assertEquals(1, list!!.adapter!!.itemCount)
        tap(list!!.getChildAt(0))
        idle(5000) { WhiteListManager(app).getEntries().isNotEmpty() }
        assertEquals(listOf("com.example.browser"), WhiteListManager(app).getEntries().map { it.packageName })
        assertTrue(JunkScanViewModel().isWhiteListed("com.example.browser"))
        // Brings Settings back to the foreground so it re-reads the whitelist count.
        settingsScreen.restart().resume()
        idle(5000) { count.text.toString() == "1" }
        assertEquals("1", count.text.toString())
    }

    /**
     * Searches the view tree depth first and returns the first RecyclerView found, or null.
     */
    private fun findList(v: android.view.View): RecyclerView? {
        if (v is RecyclerView) return v
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) findList(v.getChildAt(i))?.let { return it }
        return null
    }
}
