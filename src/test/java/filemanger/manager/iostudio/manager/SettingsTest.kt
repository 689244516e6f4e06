package filemanger.manager.iostudio.manager

import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import app.util.AppSettings
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /** The "Show hidden files" row turns its switch on, and the folder browser then lists dot folders. */
    @Test
    fun showHiddenFilesRowListsDotFolders() {
        Device.prepare()
        File(Explore.root, ".secret").mkdirs()
        assertFalse(Explore.shown(Explore.open(Explore.root)).contains(".secret"))
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        tap(settings.findViewById(R.id.cbShowHiddenLayout))
        assertTrue(settings.findViewById<SwitchCompat>(R.id.cbShowHidden).isChecked)
        assertTrue(Explore.shown(Explore.open(Explore.root)).contains(".secret"))
    }

    /** Turning the Cleaner tab off asks first; the button that reads Turn off turns it off. */
    @Test
    fun cleanerTabTurnsOffFromItsDialog() {
        Device.prepare()
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        assertTrue(AppSettings.isCleanerTab())
        tap(settings.findViewById(R.id.h4))
        val off = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tp)
        assertEquals("Turn off", off.text.toString())
        tap(off)
        assertFalse(AppSettings.isCleanerTab())
    }
}
