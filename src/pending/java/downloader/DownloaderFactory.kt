package downloader

import qc.h_2

/**
 * DbDownloader passes this to lazy, so invoke runs once and all downloads share one h_2.
 */
internal object DownloaderFactory : () -> h_2 {
    override fun invoke(): h_2 {
        return h_2()
    }
}
