package changes

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel

/**
 * Carries "files changed" signals (the changed path) to the screens that list files. Each
 * subscription gets its own conflated channel, so a slow screen sees only the latest change.
 */
object FileChangeBus {
    val changeChannel = ChangeChannel()

    class ChangeChannel {
        private val subscribers = ArrayList<Channel<String>>()

        @Synchronized
        fun openSubscription(): ReceiveChannel<String> {
            val channel = Channel<String>(Channel.CONFLATED)
            channel.invokeOnClose { synchronized(this) { subscribers.remove(channel) } }
            subscribers.add(channel)
            return channel
        }

        @Synchronized
        fun trySend(path: String) {
            for (channel in subscribers) channel.trySend(path)
        }
    }

    fun post(path: String) {
        changeChannel.trySend(path)
    }
}
