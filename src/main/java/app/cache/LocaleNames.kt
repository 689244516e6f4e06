package app.cache

/**
 * Names of the three kinds of app cache per language (language tag, name), used while the rule
 * database is not ready. They are hidden strings of the app and none are held here, so the kinds
 * go unnamed.
 */
object LocaleNames {
    @JvmStatic
    fun primary(): List<Pair<String, String>> = emptyList()

    @JvmStatic
    fun secondary(): List<Pair<String, String>> = emptyList()

    @JvmStatic
    fun tertiary(): List<Pair<String, String>> = emptyList()
}
