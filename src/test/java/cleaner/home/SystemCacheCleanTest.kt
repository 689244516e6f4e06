package cleaner.home

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomnavigation.BottomNavigationView
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.R
import filemanger.manager.iostudio.manager.func.cleaner.CleanFinishActivity
import filemanger.manager.iostudio.manager.func.cleaner.JunkCleaningActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

// Real graphics: Robolectric marks windows visible only then, and the finish screen's Lottie animation
// plays only in a visible window.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SystemCacheCleanTest {
    private fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            Thread.sleep(30)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /**
     * Cleaner tab → cache files asks the system to clear app caches; on OK the cleaning screen opens as
     * type 9 with the apps' size, and the event the tab posts ends its wait at the finish screen.
     */
    @Test
    fun cacheTileEndsAtFinishScreen() {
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
        val size = next.getLongExtra("size", 0)
        assertTrue("cleared size $size", size > 0)
        // the cleaning screen's bounce animation restarts itself until the result comes
        ShadowChoreographer.setPaused(true)
        val cleaning = Robolectric.buildActivity(JunkCleaningActivity::class.java, next).setup().get()
        var finish: Intent? = null
        val end = System.currentTimeMillis() + 10000
        while (finish?.component?.className != CleanFinishActivity::class.java.name && System.currentTimeMillis() < end) {
            idle(100)
            finish = shadowOf(cleaning).nextStartedActivity ?: finish
        }
        assertEquals(CleanFinishActivity::class.java.name, finish?.component?.className)
        assertEquals(9, finish!!.getIntExtra("type", -1))
        assertEquals(size, finish.getLongExtra("size", 0))
    }

    private fun findNav(v: View): BottomNavigationView? {
        if (v is BottomNavigationView) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) findNav(v.getChildAt(i))?.let { return it }
        return null
    }
}
