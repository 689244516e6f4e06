package backpress

import listener.BackPressHandler

/**
 * A screen that asks its back press handlers, in order, before it handles the back key itself.
 * Its parts register and unregister themselves while they are shown.
 */
interface BackPressOwner {

    /** The registered handlers; the list is the owner's own, mutable one. */
    fun backPressHandlers(): List<BackPressHandler>

    fun addBackPressHandler(handler: BackPressHandler) {
        val handlers = backPressHandlers() as MutableList<BackPressHandler>
        if (!handlers.contains(handler)) {
            handlers.add(handler)
        }
    }

    fun removeBackPressHandler(handler: BackPressHandler) {
        (backPressHandlers() as MutableList<BackPressHandler>).remove(handler)
    }
}
