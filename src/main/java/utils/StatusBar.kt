package utils

import android.content.Context
import app.util.DimenUtils

/** Height of the status bar, in px. */
val Context.statusBarHeight: Int
    get() = DimenUtils.statusBarHeight(this)
