package filemanger.manager.iostudio.manager

import android.view.View
import android.widget.PopupWindow
import app.db.PinToTopStore
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.R
import fragment.CommonControlFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Presses an entry of the control bar's "more" popup (s3) for the current selection. */
fun pressMore(activity: FileExploreActivity, itemId: Int) {
    val control = activity.supportFragmentManager.findFragmentByTag("common") as CommonControlFragment
    control.requireView().findViewById<View>(R.id.s3).performClick()
    val field = CommonControlFragment::class.java.getDeclaredField("moreMenu").apply { isAccessible = true }
    val popup = field.get(control) as PopupWindow
    popup.contentView.findViewById<View>(itemId).performClick()
}

@RunWith(RobolectricTestRunner::class)
class PinToTopTest {
    private fun folderNames(activity: FileExploreActivity): List<String> =
        (Explore.list(activity)!!.adapter as app.adapter.FileExploreAdapter).items.filter { it.isHidden }.map { File(it.name).name }

    @Test
    fun pinnedFolderGoesFirstAndUnpinsOnSecondPress() {
        Device.prepare()
        val zeta = File(Explore.root, "Zeta").apply { mkdirs() }
        val activity = Explore.open(Explore.root)
        assertNotEquals("Zeta", folderNames(activity).first())

        Explore.select(activity, "Zeta")
        pressMore(activity, R.id.top)
        Explore.waitFor { PinToTopStore.getInstance().getPinTime(zeta.absolutePath) > 0 && folderNames(activity).firstOrNull() == "Zeta" }
        assertTrue(PinToTopStore.getInstance().getPinTime(zeta.absolutePath) > 0)
        assertEquals("Zeta", folderNames(activity).first())

        Explore.select(activity, "Zeta")
        pressMore(activity, R.id.top)
        Explore.waitFor { PinToTopStore.getInstance().getPinTime(zeta.absolutePath) == 0L && folderNames(activity).firstOrNull() != "Zeta" }
        assertEquals(0L, PinToTopStore.getInstance().getPinTime(zeta.absolutePath))
        assertNotEquals("Zeta", folderNames(activity).first())
    }
}
