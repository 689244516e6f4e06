package app.cache

/**
 * Cache junk of one installed app: title is its package name, subtitle the key its cache paths are
 * looked up by, author its label, chapters the cache files found and timestamp their total size.
 */
data class Bookshelf(
    var title: String? = null,
    var subtitle: String? = null,
    var author: String? = null,
    var timestamp: Long = 0L,
    val chapters: MutableList<CacheFileEntry> = ArrayList()
)
