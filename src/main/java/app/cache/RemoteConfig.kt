package app.cache

import app.dbfiles.FileSizeCalculator
import java.io.File

/**
 * Puts a folder rule's location on its entry: the folder's path, and as size the files in it
 * (all levels) whose names end with the rule's suffix, or every file when the rule has none.
 */
object RemoteConfig {
    fun setEntryPath(entry: CacheFileEntry, path: String) {
        val dir = File(path)
        if (!dir.exists()) return
        entry.path = path
        val suffix = entry.suffix
        entry.size = if (suffix.isNullOrEmpty()) FileSizeCalculator.INSTANCE.fileSize(dir)
        else dir.walkTopDown().filter { it.isFile && it.name.endsWith(suffix, true) }.sumOf { it.length() }
    }
}
