package history

import app.model.FileItem

/** The paths of the files deleted in this run of the app, most recent last. */
class DeletionRegistry private constructor() {
    private val paths = ArrayList<String>()

    @Synchronized
    fun record(items: List<FileItem>) {
        items.forEach { paths.add(it.path) }
    }

    companion object {
        private val instance = DeletionRegistry()

        @JvmStatic
        fun getInstance(): DeletionRegistry = instance
    }
}
