package task

import app.model.FileItem

/**
 * One file of a file operation (delete, rename...): the file, its size, and the path shown while
 * it is worked on.
 */
open class SubTask(val source: FileItem) {
    val file: FileItem
        get() = source
    var size: Long = 0L
    var displayPath: String? = null
}
