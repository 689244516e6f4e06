package filemanger.manager.iostudio.manager

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import files.fileexplorer.filemanager.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherShowsStorageAndCategories() {
        Device.prepare()
        val activity = Device.launch()!!
        assertEquals(MainActivity::class.java, activity.javaClass)
        val texts = mutableListOf<String>()
        fun collect(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView) texts.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
        }
        collect(activity.window.decorView)
        assertTrue(texts.toString(), texts.containsAll(listOf("Internal storage", "Images", "Videos", "Audio", "Documents")))
    }
}
