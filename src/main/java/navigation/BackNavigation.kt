package navigation

import app.dialog.ZipHelper
import app.util.ApkInstaller
import base.FileActivity

/**
 * A screen with a bottom controller that back closes first, and with the installer and archive
 * helper that open the files it downloads.
 */
interface BackNavigation : FileActivity {
    var pathSelector: ZipHelper?

    val apkInstaller: ApkInstaller

    /** Closes the bottom controller; false when none is shown. */
    fun handleBack(): Boolean

    override fun apkInstaller(): ApkInstaller? = apkInstaller

    override fun zipHelper(): ZipHelper? = pathSelector
}
