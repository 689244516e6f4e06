package cleaner.home

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomnavigation.BottomNavigationView
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.R
import filemanger.manager.iostudio.manager.func.cleaner.JunkCleaningActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SystemCacheCleanTest {
    private fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            Thread.sleep(30)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /** Cleaner tab → cache files asks the system to clear app caches; on OK the cleaning screen opens as type 9. */
    @Test
    fun cacheTileOpensSystemCacheClear() {
        Device.prepare()
        val main = Device.launch()!!
        findNav(main.window.decorView)!!.selectedItemId = R.id.ha
        idle(1500)
        val cleaner = (main as androidx.fragment.app.FragmentActivity).supportFragmentManager.findFragmentByTag("CleanerFragment")!!
        assertEquals(CleanerHomeFragment::class.java, cleaner.javaClass)
        filemanger.manager.iostudio.manager.tap(cleaner.requireView().findViewById(R.id.fv))
        idle(500)
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals("android.os.storage.action.CLEAR_APP_CACHE", request.intent.action)
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null)
        idle(500)
        val next = shadowOf(main).nextStartedActivity
        assertEquals(JunkCleaningActivity::class.java.name, next.component!!.className)
        assertEquals(9, next.getIntExtra("type", -1))
    }

    private fun findNav(v: View): BottomNavigationView? {
        if (v is BottomNavigationView) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) findNav(v.getChildAt(i))?.let { return it }
        return null
    }
}
