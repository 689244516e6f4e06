package app.cache.residual

/**
 * Files an uninstalled app left behind: the package that made them, the folder, the package keys
 * (segments) that own the folder, and the app's label when known.
 */
class ResidualJunkItem(
    var packageName: String? = null,
    var path: String? = null,
    var segments: String? = null
) {
    var label: String? = null
    var size: Long = 0L

    val name: String
        get() = label?.takeIf { it.isNotEmpty() } ?: packageName ?: ""

    val description: String?
        get() = path
}
