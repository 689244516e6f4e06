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
