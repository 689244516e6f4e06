/*
 * Builds a new list of LocalFile objects, one for each media item, from that item's name.
 */
package fragment

import app.model.LocalFile
import app.storage.MediaItem

class ClearAllListLoader(private val items: List<MediaItem>) {
    fun load(): List<LocalFile> {
        return ArrayList<LocalFile>().apply { 
            items.forEach { add(LocalFile(it.getName())) } 
        }
    }
}
