package filemanger.manager.iostudio.manager

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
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

/** Taps [view] as a user can: once it shows on screen with a size, and only if it carries a word or an icon. */
fun tap(view: View) {
    Explore.waitFor { view.isShown && view.width > 0 && view.height > 0 }
    // Views the code makes (a dialog's radio buttons) have no resource id: they go by their text or class.
    val name = runCatching { view.resources.getResourceEntryName(view.id) }.getOrElse { (view as? TextView)?.text?.toString() ?: view.javaClass.simpleName }
    assertTrue("$name doesn't show (${view.width}x${view.height})", view.isShown && view.width > 0 && view.height > 0)
    assertTrue("$name has no word or icon", labelled(view))
    assertTrue("$name is disabled", view.isEnabled)
    view.performClick()
}

private fun labelled(v: View): Boolean = v.isShown && when (v) {
    is TextView -> v.text.isNotBlank() || v.compoundDrawables.any { it != null } // a toolbar's action shows its icon
    is ImageView -> v.drawable != null
    is ViewGroup -> (0 until v.childCount).any { labelled(v.getChildAt(it)) }
    // A view that draws itself (the rating's stars) shows what it paints: seen under GraphicsMode NATIVE only.
    else -> v.width > 0 && v.height > 0 && Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).let { bmp ->
        v.draw(Canvas(bmp))
        IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }.any { it != 0 }
    }
}

/** Opens the control bar's "more" popup (s3) for the current selection. */
fun openMore(activity: androidx.fragment.app.FragmentActivity): PopupWindow {
    val control = activity.supportFragmentManager.findFragmentByTag("common") as CommonControlFragment
    tap(control.requireView().findViewById(R.id.s3))
    val field = CommonControlFragment::class.java.getDeclaredField("moreMenu").apply { isAccessible = true }
    return field.get(control) as PopupWindow
}

/** Presses an entry of the control bar's "more" popup (s3) for the current selection. */
fun pressMore(activity: androidx.fragment.app.FragmentActivity, itemId: Int) {
    tap(openMore(activity).contentView.findViewById(itemId))
}
