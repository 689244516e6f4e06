/*
 * Removes the safe-folder entry for each file in a refresh event, keyed by the file's
 * absolutePath2. A null or empty file list does nothing.
 */
package filemanger.manager.iostudio.manager.func.safe.folder

import safefolder.db.SafeFolderDao
import event.RefreshEvent
import app.model.FileItem

/**
 * Coroutine-based handler for file refresh events.
 */
suspend fun removeRefreshedEntries(refreshEvent: RefreshEvent) {
    val items: List<FileItem>? = refreshEvent.actionFiles
    if (!items.isNullOrEmpty()) {
        val iterator = items.iterator()
        while (iterator.hasNext()) {
            val fileItem = iterator.next()
            SafeFolderDao.getInstance().removeEntry(fileItem.absolutePath2)
        }
    }
}
