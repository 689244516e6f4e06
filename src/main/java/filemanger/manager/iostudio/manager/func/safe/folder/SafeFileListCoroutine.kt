/*
 * Builds the safe folder listing from the database. First, every entry's path-to-origin mapping is
 * recorded on the fragment. Then each entry whose file still exists becomes a MediaItem with its
 * current length and modification time.
 */
package filemanger.manager.iostudio.manager.func.safe.folder

import com.blankj.utilcode.util.FileUtils

import app.storage.MediaItem
import safefolder.db.SafeFolderDao

import java.io.File

internal class SafeFileListCoroutine(private val fragment: SafeFileFragment) {
    fun run(): List<MediaItem> {
        // The non-null assertion throws if the database returns null.
        val entries = SafeFolderDao.getInstance().listEntries()!!
        for (entry in entries) {
            // Mappings are recorded even for entries whose file no longer exists.
            fragment.originPathMap.put(entry.path, entry.originPath)
        }
        val collection = ArrayList<MediaItem>()
        for (entry2 in entries) {
            val file = File(entry2.path)
            val item =
                if (file.exists()) MediaItem(
                    file.length(), file.lastModified(), entry2.path,
                    FileUtils.getFileName(entry2.path), false
                ) else null
            if (item != null) {
                collection.add(item)
            }
        }
        return collection
    }
}
