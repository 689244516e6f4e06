/*
 * Fetches zipped cleaner databases from a CDN, unpacks them into the app cache and checks them by
 * MD5. downloadDb is the entry point. It skips all work when isDbDownloaded finds a file whose MD5
 * equals its id. Otherwise it awaits downloadFile, which turns the callback-based okdownload task
 * into a suspend call, then unzips the archive under dbMutex and deletes it once the checksum
 * matches. Every task is attached to one lazily created UnifiedListenerManager, and analytics
 * events are labelled through getDbName.
 */
package downloader

import analytics2.Analytics
import android.content.Context
import app.dbfiles.ZipExtractor
import phone.cleaner.cache.junk.download.DownloadException
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.StatusUtil
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.cause.ResumeFailedCause
import com.liulishuo.okdownload.core.listener.DownloadListener1
import com.liulishuo.okdownload.core.listener.assist.Listener1Assist
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import com.liulishuo.okdownload.UnifiedListenerManager
import java.io.File
import java.math.BigInteger
import java.security.MessageDigest

object DbDownloader {

    // Serializes unzipping of downloaded databases.
    private val dbMutex = Mutex()

    /**
     * Created on first use by DownloaderFactory; downloadFile attaches each task and its listener
     * to this one shared manager.
     */
    private val downloader: UnifiedListenerManager by lazy(DownloaderFactory)

    /**
     * Turns the one-letter tuple into a label for analytics events and the name handed to
     * ZipExtractor; any other value gives "n/a".
     */
    private fun getDbName(type: String): String {
        return when (type) {
            "r" -> "residual_db"
            "c" -> "appcache_db"
            "a" -> "ad_db"
            else -> "n/a"
        }
    }

    // The database file is named after its own MD5 checksum.
    fun isDbDownloaded(context: Context, type: String, identifier: String): Boolean {
        // Looks in cacheDir/jdb/<type>/<identifier>, the folder downloadDb unzips into; a missing
        // file returns false without hashing.
        val cacheDir = File(context.cacheDir, "jdb")
        val dbFolder = File(cacheDir, type)
        val dbFile = File(dbFolder, identifier)
        return verifyChecksum(dbFile, identifier)
    }

    /**
     * Suspends until the task ends: it resumes with true on COMPLETED, otherwise it throws
     * DownloadException carrying the end cause name and the underlying exception.
     */
    suspend fun downloadFile(
        url: String,
        targetFile: File,
        remoteDbTuple: String
    ) = suspendCancellableCoroutine<Boolean> {
        // The task writes into targetFile's parent directory under targetFile's own name.
        val task = DownloadTask.Builder(url, targetFile.getParentFile())
            .setFilename(targetFile.getName())
            .setPassIfAlreadyCompleted(true).build()
        // When StatusUtil.isCompleted(task) holds, this resumes with true without enqueueing the task.
        if (StatusUtil.isCompleted(task)) {
            it.resume(true)
            return@suspendCancellableCoroutine
        }

        // Only taskStart and taskEnd act; the connection, progress and retry callbacks do nothing.
        val listener = object : DownloadListener1() {
            override fun taskStart(
                task: DownloadTask,
                model: Listener1Assist.Listener1Model
            ) {
                Analytics.instance.sink?.track(
                    "download_start",
                    getDbName(remoteDbTuple)
                )
            }

            override fun connected(
                task: DownloadTask,
                blockIndex: Int,
                currentOffset: Long,
                totalLength: Long
            ) {
            }

            override fun progress(task: DownloadTask, currentOffset: Long, totalLength: Long) {}

            override fun retry(task: DownloadTask, cause: ResumeFailedCause) {}
            override fun taskEnd(
                task: DownloadTask,
                cause: EndCause,
                realCause: Exception?,
                model: Listener1Assist.Listener1Model
            ) {
                if (cause == EndCause.COMPLETED) {
                    Analytics.instance.sink?.track(
                        "download_success",
                        getDbName(remoteDbTuple)
                    )
                    it.resume(true)
                    return
                }

                // Download failed
                val dbName = getDbName(remoteDbTuple)
                Analytics.instance.sink?.track(
                    "download_failed",
                    dbName
                )

                // For example, an "a" download ending in ERROR with no exception gives
                // "ad_db_ERROR_n/a".
                val message =
                    "${dbName}_${cause.name}_${if (realCause != null) realCause.message else "n/a"}"
                Analytics.instance.sink?.track(
                    "download_failed_reason",
                    message
                )
                realCause?.printStackTrace()
                it.resumeWithException(DownloadException(cause.name, realCause))
                return
            }
        }
        // Attaches the listener to this task through the shared manager and enqueues the task only
        // when it is not already running.
        downloader.attachAndEnqueueIfNotRun(task, listener)

        // Cancelling the awaiting coroutine also cancels the download task, so the transfer does
        // not keep running after its caller has gone.
        it.invokeOnCancellation {
            task.cancel()
        }
    }

    /**
     * Runs on Dispatchers.IO. Any exception from the download or the unzip is printed and
     * swallowed, so the call returns normally either way; callers can check the result with
     * isDbDownloaded.
     */
    suspend fun downloadDb(context: Context, remoteDbTuple: String, remoteDbId: String) {
        withContext(Dispatchers.IO) {
            val cacheDir = File(context.cacheDir, "jdb")
            if (!cacheDir.exists()) {
                cacheDir.mkdirs()
            }

            // Target file is: 'context.cacheDir/jdb/<remoteDbId>.zip'
            val targetFile = File(cacheDir, "$remoteDbId.zip")

            // Abort if the database is already present with a matching checksum
            if (isDbDownloaded(context, remoteDbTuple, remoteDbId)) {
                return@withContext
            }
            // Stops here if the coroutine was cancelled during the checksum check, before any
            // network work starts.
            ensureActive()

            val url =
                "https://cdn.example/appself/default/cleaner_db/$remoteDbTuple/$remoteDbId.zip"

            try {
                val downloadSuccessful = downloadFile(url, targetFile, remoteDbTuple)
                if (!downloadSuccessful) {
                    return@withContext
                }
                // Stops before unzipping if the coroutine was cancelled while the download ran.
                ensureActive()

                val unzipFolder = File(cacheDir, remoteDbTuple)

                // Concurrent downloadDb calls unzip one at a time, even when they are for
                // different types.
                dbMutex.withLock {
                    ZipExtractor
                        .unzip(
                            targetFile,
                            unzipFolder.absolutePath,
                            getDbName(remoteDbTuple)
                        )
                }

                // Delete the archive once the unzipped database passes the checksum.
                if (isDbDownloaded(context, remoteDbTuple, remoteDbId)) {
                    targetFile.delete()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Streams the file block by block through MD5 and returns lowercase hex. BigInteger(1, …)
     * reads the digest as positive, and toString(16) drops leading zeros, so a digest that starts
     * with byte 0x0f gives 31 digits and padStart puts the leading "0" back.
     */
    fun computeMd5(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        file.forEachBlock { buffer, length -> digest.update(buffer, 0, length) }
        val bytes: ByteArray = digest.digest()
        val bigInt: BigInteger = BigInteger(1, bytes)
        val hex: String = bigInt.toString(16)
        return hex.padStart(32, '0') // 32 is the length of MD5 checksum.
    }

    fun verifyChecksum(file: File, checkSum: String): Boolean {
        if (!file.exists()) {
            return false
        }
        val hexString = computeMd5(file)
        // ignoreCase lets an uppercase identifier match the lowercase hex that computeMd5 returns.
        return checkSum.equals(hexString, ignoreCase = true)
    }
}
