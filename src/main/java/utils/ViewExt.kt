package utils

import android.app.Activity
import android.view.View
import app.util.DimenUtils
import view.click.clickWithTrigger

/** A click handler that ignores repeated taps (600 ms apart). */
fun <T : View> T.onClick(block: (T) -> Unit) = clickWithTrigger(600, block)

/** Moves the view's content below the status bar. */
fun View.setTopPadding(top: Int) {
    setPadding(paddingLeft, top, paddingRight, paddingBottom)
}

val Activity.statusBarHeight: Int
    get() = DimenUtils.getStatusBarHeight(this)
