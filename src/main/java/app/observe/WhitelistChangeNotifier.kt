package app.observe

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel

/**
 * Tells open screens that the junk whitelist changed (WhiteListManager adds, removes or clears), so they can
 * re-read its count.
 */
object WhitelistChangeNotifier {
    private val state = ChangeState()

    @JvmStatic
    fun stateChanges(): ChangeState = state

    @JvmStatic
    fun notifyChanged() = state.post()

    class ChangeState {
        private val subscribers = ArrayList<Channel<Unit>>()

        /** A new subscription: it gets one element per change (changes in a burst merge into one). */
        fun changes(): ReceiveChannel<Unit> {
            val channel = Channel<Unit>(Channel.CONFLATED)
            synchronized(subscribers) { subscribers.add(channel) }
            return channel
        }

        fun post() {
            synchronized(subscribers) {
                subscribers.removeAll { it.isClosedForSend }
                subscribers.forEach { it.trySend(Unit) }
            }
        }
    }
}
