package filemanger.manager.iostudio.manager

import android.app.Activity
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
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
    /** Picking Deutsch saves it, the app's resources switch to it and the settings screen restarts. */
    @Test
    fun chosenLanguageIsSavedAndApplied() {
        val activity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        tap(activity.findViewById(R.id.languageLayout))
        val group = ShadowDialog.getLatestDialog().findViewById<RadioGroup>(R.id.zx)
        val deutsch = (0 until group.childCount).map { group.getChildAt(it) as RadioButton }.first { it.text == "Deutsch" }
        deutsch.performClick()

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
