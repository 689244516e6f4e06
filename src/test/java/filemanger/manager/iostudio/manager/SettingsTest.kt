package filemanger.manager.iostudio.manager

import androidx.appcompat.widget.SwitchCompat
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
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
}
