package filemanger.manager.iostudio.manager.func.safe.folder

import app.storage.MediaItem
import app.util.SortHelper

internal class RefreshListCoroutine(
    private val fragment: SafeFileFragment,
    private val files: List<MediaItem>
) {
    fun run() {
        val sizes = fragment.currentSortPair()
        // Sorts the list in place using the sort mode and order of currentSortPair().
        SortHelper.sortDocFiles(sizes[0], sizes[1], files)
    }
}
