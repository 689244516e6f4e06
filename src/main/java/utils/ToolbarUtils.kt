package utils

import android.graphics.PorterDuff
import android.view.View
import androidx.appcompat.widget.Toolbar

/**
 * Lets a toolbar (or a guide view) drawn under a transparent status bar start below it.
 */
object ToolbarUtils {
    /**
     * Adds the status bar height to the top padding; a view of fixed height grows by as much, so
     * its content keeps its room.
     */
    @JvmStatic
    fun fitStatusBar(view: View, statusBarHeight: Int) {
        val params = view.layoutParams
        if (params != null && params.height > 0) {
            params.height += statusBarHeight
            view.layoutParams = params
        }
        view.setPadding(view.paddingLeft, view.paddingTop + statusBarHeight, view.paddingRight, view.paddingBottom)
    }

    /** Tints the navigation and overflow icons of the toolbar. */
    @JvmStatic
    fun setTint(toolbar: Toolbar, color: Int) {
        toolbar.navigationIcon?.mutate()?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        toolbar.overflowIcon?.mutate()?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }
}
