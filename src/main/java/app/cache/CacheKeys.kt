package app.cache

import app.cache.residual.ResidualKeys

/**
 * Keys of the app-cache rules. A package is looked up by the hash of its name, made as for the
 * residual rules. Names in the rule database are encrypted with a hidden key: nothing is decoded
 * here, values pass through unchanged.
 */
object CacheKeys {
    @JvmStatic
    fun buildKey(packageName: String): String = ResidualKeys.encodeKey(packageName)

    @JvmStatic
    fun decryptValue(value: String): String = value

    @JvmStatic
    fun encryptValue(value: String): String = value
}
