package app.junk.whitelist

import android.graphics.drawable.Drawable

/** An app in the junk whitelist screen: its package, label, icon and whether it is whitelisted. */
class JunkItem {
    var packageName: String? = null
    var label: String? = null
    var icon: Drawable? = null
    var selected: Boolean = false
}
