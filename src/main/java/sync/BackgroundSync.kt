package sync

import android.content.Context
import android.content.Intent
import dev.`in`.common.core.service.DownloadService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Refreshes the remote app config and its cached images in the background (DownloadService
 * checks for an update, then stops itself). The main screen starts it when a network is there.
 */
object BackgroundSync {
    @JvmStatic
    fun start(context: Context, scope: CoroutineScope) {
        val appContext = context.applicationContext
        scope.launch(Dispatchers.Main) {
            appContext.startService(Intent(appContext, DownloadService::class.java))
        }
    }
}
