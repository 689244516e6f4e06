package changes

import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.channels.Channel

/**
 * Carries "files changed" signals to the screens that list files; each subscriber sees the latest
 * change (the channel is conflated).
 */
@Suppress("DEPRECATION")
object FileChangeBus {
    val changeChannel = BroadcastChannel<String>(Channel.CONFLATED)

    fun post(path: String) {
        changeChannel.trySend(path)
    }
}
