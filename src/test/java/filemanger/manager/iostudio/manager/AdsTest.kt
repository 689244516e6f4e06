/*
 * Launches the app when no ad fills and checks that the home screen still works. The banner
 * container must have no children. A recursive walk over the visible views gathers their texts,
 * which must include the storage and images labels.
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

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    /** No ad fills: past the splash's app-open ad the home shows, its banner area holds nothing. */
    @Test
    fun unfilledAdsLeaveBannerEmptyAndHomeWorking() {
        Device.prepare()
        val main = Device.launch()!!
        assertEquals(MainActivity::class.java, main.javaClass)
        assertEquals(0, main.findViewById<ViewGroup>(R.id.bm).childCount)
        val texts = mutableListOf<String>()
        fun collect(v: View) {
            // A hidden view ends the walk for its whole subtree.
            if (v.visibility != View.VISIBLE) return
            if (v is TextView) texts.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
        }
        collect(main.window.decorView)
        // On failure the message lists every text collected.
        assertTrue(texts.toString(), texts.containsAll(listOf("Internal storage", "Images")))
    }
}
