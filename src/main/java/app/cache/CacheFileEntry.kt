package app.cache

import java.io.File

/**
 * One cache file or folder of an app, as the cache scan finds it. The rule's raw path splits into
 * up to three location names and, for a folder rule, a suffix; path and size are set once the
 * location is found on the device. ownerName is the kind of cache shown to the user.
 */
class CacheFileEntry(
    var path: String? = null,
    var packageName: String? = null,
    var size: Long = 0L,
    var isDirectory: Boolean = false,
    var packageKey: String? = null,
    var type: Int = 0,
    var subPath: String? = null,
    var rawPath: String? = null,
    var key: String? = null,
    var ownerName: String? = null,
    var isFromCache: Boolean = false,
    var suffix: String? = null
) {
    var primaryName: String? = null
    var secondaryName: String? = null
    var tertiaryName: String? = null
    var label: String? = null

    /** Entries the user must not lose (an app's own data): shown, never preselected. */
    var isProtected: Boolean = false

    val dirPath: String?
        get() = path

    val name: String
        get() = ownerName?.takeIf { it.isNotEmpty() } ?: label?.takeIf { it.isNotEmpty() }
            ?: path?.let { File(it).name } ?: ""

    val description: String?
        get() = path
}
