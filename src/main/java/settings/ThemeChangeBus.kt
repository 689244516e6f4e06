package settings

/** The style the app now uses, and whether it is a dark one. */
data class ThemeState(val style: Int, val isDark: Boolean)

/**
 * Tells listeners each time the application publishes its style (MyApplication.setTheme).
 */
object ThemeChangeBus {
    private val listeners = ArrayList<(ThemeState) -> Unit>()

    @JvmStatic
    fun addListener(listener: (ThemeState) -> Unit) {
        synchronized(listeners) { listeners.add(listener) }
    }

    @JvmStatic
    fun publish(state: ThemeState) {
        val current = synchronized(listeners) { ArrayList(listeners) }
        for (listener in current) {
            listener(state)
        }
    }
}
