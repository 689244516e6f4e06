/*
 * Registers a created item's absolute path with the media store, and does nothing when the item or
 * its path is null.
 */
package fragment

import app.model.FileItem
import app.util.MediaStoreHelper

class CreateNewSuccessJob(private val item: FileItem?) {
    fun run() {
        if (item != null) {
            val path = item.getAbsolutePath2()
            if (path != null) {
                MediaStoreHelper.insertFileToMediaStore(path)
            }
        }
    }
}
