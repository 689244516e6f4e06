package util

import android.content.Context
import android.graphics.drawable.Drawable
import app.util.DimenUtils

/** The drawable of a theme attribute (or of a drawable resource), or null. */
fun resolveAttr(context: Context, attr: Int): Drawable? = DimenUtils.getThemeDrawable(context, attr)
