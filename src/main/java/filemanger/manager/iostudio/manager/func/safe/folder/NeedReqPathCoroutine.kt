/*
 * Looks up each item's origin path in the safe folder database and returns the first one on
 * removable storage, or null if none is.
 */
package filemanger.manager.iostudio.manager.func.safe.folder

import app.storage.MediaItem
import app.util.StorageUtils
import safefolder.db.SafeFolderDao

internal class NeedReqPathCoroutine(private val files: List<MediaItem>) {
    fun run(): String? {
        for (file in files) {
            val s = SafeFolderDao.getInstance().findOriginPath(file.name)
            if (StorageUtils.isUnderRemovableStorage(s)) {
                return s
            }
        }
        return null
    }
}
