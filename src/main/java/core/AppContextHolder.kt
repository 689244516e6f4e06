package core

import android.content.Context

/**
 * Holds the application context for code that has none at hand; MyApplication sets it first
 * thing.
 */
object AppContextHolder {
    @JvmStatic
    lateinit var context: Context
        private set

    @JvmStatic
    fun init(context: Context) {
        this.context = context.applicationContext ?: context
    }

    @JvmStatic
    fun get(): Context = context
}

/** The same holder under the name the application start also uses. */
typealias ContextHolder = AppContextHolder
