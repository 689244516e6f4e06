/*
 * Wraps the suspending TopicsManager.getTopics call in a Guava ListenableFuture for callers that
 * do not use coroutines. create obtains a TopicsManager and returns the Api33Impl wrapper, or null
 * when none is available. Each getTopics call starts an async job on Dispatchers.Default in a new
 * CoroutineScope and converts it with asListenableFuture.
 */
package app.topics

import android.content.Context
import androidx.concurrent.futures.asListenableFuture
import androidx.privacysandbox.ads.adservices.topics.GetTopicsRequest
import androidx.privacysandbox.ads.adservices.topics.GetTopicsResponse
import androidx.privacysandbox.ads.adservices.topics.TopicsManager
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * Utils to retrieve the topics by making an async call to [TopicsManager].
 */
abstract class TopicsFutures {
    /** Asynchronously retrieves topics. */
    abstract fun getTopics(request: GetTopicsRequest): ListenableFuture<GetTopicsResponse>

    private class Api33Impl(private val mTopicsManager: TopicsManager) : TopicsFutures() {

        override fun getTopics(request: GetTopicsRequest): ListenableFuture<GetTopicsResponse> {
            // An exception thrown by getTopics completes the returned future exceptionally instead
            // of being thrown here.
            return CoroutineScope(Dispatchers.Default).async {
                mTopicsManager.getTopics(request)
            }.asListenableFuture()
        }
    }

    companion object {
        /** Creates the instance of class [TopicsFutures]. */
        @JvmStatic
        fun create(context: Context): TopicsFutures? {
            val topicsManager = TopicsManager.obtain(context)
            // Callers must handle the null result when the platform provides no TopicsManager.
            if (topicsManager != null) return Api33Impl(topicsManager)
            return null
        }
    }
}
