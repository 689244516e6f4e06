package filemanger.manager.iostudio.manager

import android.app.Activity
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import app.util.LanguageUtils
import files.fileexplorer.filemanager.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LanguageTest {
    /** Every language of the list can be scrolled to; picking Deutsch saves it, the app's resources switch to it and the settings screen restarts. */
    @Test
    fun chosenLanguageIsSavedAndApplied() {
        val activity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        tap(activity.findViewById(R.id.languageLayout))
        val group = ShadowDialog.getLatestDialog().findViewById<RadioGroup>(R.id.zx)
        val options = (0 until group.childCount).map { group.getChildAt(it) as RadioButton }
        val scroll = ShadowDialog.getLatestDialog().findViewById<ScrollView>(R.id.zc)
        Explore.waitFor { scroll.height > 0 }
        // The list is taller than the dialog and scrolls down to its last language.
        scroll.scrollTo(0, group.height)
        assertTrue(scroll.scrollY > 0)
        assertEquals(options.last().bottom, scroll.scrollY + scroll.height)
        assertTrue(options.all { it.height > 0 })
        tap(options.first { it.text == "Deutsch" })

        assertEquals(5, LanguageUtils.getSavedLanguage(activity))
        assertEquals("de", MyApplication.getApp().resources.configuration.locales[0].language)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(SettingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The next start of the app reads the saved choice.
        val restarted = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        assertEquals("Deutsch", restarted.findViewById<android.widget.TextView>(R.id.tvLanguage).text.toString())
    }
}
