package scan

import android.os.Environment
import android.os.FileObserver
import app.filecache.RecentFileScanner
import changes.FileChangeBus
import java.io.File

/**
 * Watches the public folders where new files land (downloads, camera, pictures, documents, music,
 * movies). A file written, moved in or deleted there starts a recent-files rescan and is posted
 * on FileChangeBus.
 */
object RecentFileTracker {
    private val observers = ArrayList<FileObserver>()

    fun start() {
        if (observers.isNotEmpty()) return
        val dirs = arrayOf(
            Environment.DIRECTORY_DOWNLOADS, Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES,
            Environment.DIRECTORY_DOCUMENTS, Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_MOVIES
        )
        for (name in dirs) {
            val dir: File = Environment.getExternalStoragePublicDirectory(name)
            @Suppress("DEPRECATION")
            val observer = object : FileObserver(dir.absolutePath, CLOSE_WRITE or MOVED_TO or DELETE or MOVED_FROM) {
                override fun onEvent(event: Int, path: String?) {
                    if (path == null) return
                    RecentFileScanner.requestScan(false)
                    FileChangeBus.post(File(dir, path).absolutePath)
                }
            }
            observer.startWatching()
            observers.add(observer)
        }
    }
}
