package view.click

/** Lets one action through per second: a second call within 1000 ms of the last accepted one is refused. */
object ClickGate {
    private const val INTERVAL = 1000L
    private var lastTime = 0L

    @JvmStatic
    @Synchronized
    fun isEnabled(): Boolean {
        val now = System.currentTimeMillis()
        if (now - lastTime < INTERVAL) return false
        lastTime = now
        return true
    }
}
