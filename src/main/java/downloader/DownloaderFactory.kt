package downloader

import com.liulishuo.okdownload.UnifiedListenerManager

/**
 * DbDownloader passes this to lazy, so invoke runs once and all downloads share one UnifiedListenerManager.
 */
internal object DownloaderFactory : () -> UnifiedListenerManager {
    override fun invoke(): UnifiedListenerManager {
        return UnifiedListenerManager()
    }
}
