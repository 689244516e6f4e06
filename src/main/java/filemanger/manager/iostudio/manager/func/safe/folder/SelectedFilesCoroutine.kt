/*
 * Converts each uri in picked ClipData into a File and wraps it as a MediaItem with its length,
 * modification time, absolute path and name. The clip order is kept, and an empty clip yields an
 * empty list.
 */
package filemanger.manager.iostudio.manager.func.safe.folder

import android.content.ClipData

import app.storage.MediaItem
import app.util.IntentLauncher

internal class SelectedFilesCoroutine(private val data: ClipData) {
    fun run(): List<MediaItem> {
        val list = ArrayList<MediaItem>()
        for (i in 0 until data.itemCount) {
            val file = IntentLauncher.uriToFile(data.getItemAt(i).getUri())
            list.add(MediaItem(
                file.length(), file.lastModified(),
                file.absolutePath,
                file.name, false
            ))
        }
        return list
    }
}
