package cache.junk.ad

/**
 * A folder an ad SDK left on the storage: its path, its size and the name the rule gives it.
 */
class OtherScanResult(
    var name: String? = null,
    var size: Long = 0L,
    var path: String? = null
) {
    val description: String?
        get() = path

    val isGroup: Boolean
        get() = false
}
