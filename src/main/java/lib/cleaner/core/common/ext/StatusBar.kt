package lib.cleaner.core.common.ext

import android.content.Context
import app.util.DimenUtils

/** Height of the status bar, in px. */
fun statusBarHeight(context: Context): Int = DimenUtils.statusBarHeight(context)
