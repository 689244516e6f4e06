package base

import app.dialog.ZipHelper
import app.util.ApkInstaller

/**
 * A file-browsing screen that can install an APK and open an archive for the files it shows;
 * DownloadService opens a downloaded APK or archive through the screen on top.
 */
interface FileActivity {
    fun apkInstaller(): ApkInstaller?

    fun zipHelper(): ZipHelper?
}
