/*
 * Tests the theme screen reached from settings. A chosen dark theme must be stored and must apply
 * to a freshly built ThemeActivity. A locked folder style must stay unselected whichever way its
 * dialog is answered. Following the system theme must restart MainActivity on resume. The window
 * colour is read from a theme attribute, so it reflects the theme the activity was created with.
 */
package filemanger.manager.iostudio.manager

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import app.util.PrefStore
import app.util.ThemeManager
import files.fileexplorer.filemanager.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ThemeTest {
    /**
     * Runs ten rounds of a 30 ms real sleep plus 100 ms of main-looper time, about one second
     * simulated.
     */
    private fun idle() = repeat(10) { Thread.sleep(30); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    private fun windowBg(a: Activity): Int {
        val value = TypedValue()
        a.theme.resolveAttribute(R.attr.fd_window_bg_color, value, true)
        // With resolveRefs true, data holds the final colour integer, which is compared against
        // ARGB literals.
        return value.data
    }

    /**
     * Dark is applied to the next screen; the second folder style stays locked: no rewarded ad
     * fills, and the upgrade page comes back unpaid.
     */
    @Test
    fun darkThemeAppliesOnRecreationAndSecondFolderStyleStaysLocked() {
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        tap(settings.findViewById(R.id.themeLayout))
        val activity = Robolectric.buildActivity(ThemeActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        // The screen is not recreated after the choice, so the dark colour is checked only on the
        // next activity built.
        assertEquals(0xFFFFFFFF.toInt(), windowBg(activity))
        tap(activity.findViewById(R.id.uz))

        tap(activity.findViewById(R.id.ux))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(activity.findViewById<CheckBox>(R.id.g8).isChecked)
        assertTrue(activity.findViewById<CheckBox>(R.id.g7).isChecked)

        tap(activity.findViewById(R.id.ux))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        val upgrade = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ProMemberActivity::class.java.name, upgrade.intent.component!!.className)
        // RESULT_CANCELED stands for the upgrade page coming back unpaid, which must leave the
        // selection unchanged.
        shadowOf(activity).receiveResult(upgrade.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertFalse(activity.findViewById<CheckBox>(R.id.g8).isChecked)

        tap(activity.findViewById(R.id.yw))
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(ThemeManager.isDarkTheme())
        // Index 0 is still stored, so the locked style was never saved.
        assertEquals(0, PrefStore.getInt2("theme_folder_index", 0))
        val next = Robolectric.buildActivity(ThemeActivity::class.java).setup().get()
        assertEquals(0xFF2C2C2C.toInt(), windowBg(next))
    }

    /** Following the system theme, a screen that resumes after the system turned dark restarts the app in the dark style. */
    @Test
    fun followingTheSystemResumesInItsNewStyle() {
        val controller = Robolectric.buildActivity(SettingActivity::class.java).setup()
        // The qualifier changes to night between setup and the pause/resume cycle, so only the
        // resume can notice it.
        RuntimeEnvironment.setQualifiers("+night")
        controller.pause().resume()
        assertEquals(MainActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component!!.className)
        // The application's theme resource must have changed as well, not just the restarted
        // screen.
        assertEquals(R.style.r, MyApplication.getApp().getThemeRes())
    }
}
