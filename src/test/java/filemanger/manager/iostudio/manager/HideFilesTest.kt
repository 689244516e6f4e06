package filemanger.manager.iostudio.manager

import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Hide: in the folder browser the user picks Hide (na) for a folder; the hidden list (Settings → type 15) lists it and the browser no longer does. */
@RunWith(RobolectricTestRunner::class)
class HideFilesTest {
    @Test
    fun hiddenFolderMovesToHiddenList() {
        Device.prepare()
        val explorer = Explore.open(Explore.root)
        Explore.select(explorer, "Music")
        pressMore(explorer, R.id.na)
        val hidden = Sorted.texts(Sorted.start(15)) { it.contains("Music") }
        assertTrue(hidden.toString(), hidden.contains("Music"))
        val shown = Explore.texts(Explore.open(Explore.root).window.decorView)
        assertFalse(shown.toString(), shown.contains("Music"))
    }
}
