/*
 * Watches the media store for changes and, once changes stop for 500 ms, works out which file
 * categories were touched so that only those category caches are rescanned, plus the recent-file
 * list. register attaches one ContentObserver to the files, images, video and audio URIs. Each
 * onChange adds its URI to a shared set and restarts a delayed handler message. When that message
 * fires, the main-looper handler passes a copy of the set to checkWhetherNeedUpdate and clears the
 * set. That method classifies the URIs in the activity's coroutine scope, waits for any IO path
 * lookups, then requests the scans; unregister stops observing and drops a pending message.
 */
package app.media2

import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Message
import app.filecache.CacheCleaner
import app.filecache.RecentFileScanner
import app.util.FileUtil
import app.util.MediaStoreHelper
import filemanger.manager.iostudio.manager.MainActivity
import filemanger.manager.iostudio.manager.MyApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

class MediaChangeObserver(private val context: MainActivity) {
    /**
     * Change URIs gathered between debounce rounds; being a set, repeated notifications for the
     * same URI are checked once.
     */
    private val pendingUris = HashSet<Uri>()
    /**
     * The observer is built with this handler, so onChange runs on the same main looper as
     * handleMessage and pendingUris is only touched from that one thread.
     */
    private val handler: Handler = object : Handler(context.mainLooper) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == MSG_MEDIA_CHANGE) {
                // toList takes a snapshot first, so the launched coroutine keeps its own list even
                // though the set is cleared right after.
                checkWhetherNeedUpdate(pendingUris.toList())
                pendingUris.clear()
            }
        }
    }

    private val observer: ContentObserver = object : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            super.onChange(selfChange, uri)
            // 过滤自身调用
            if (!selfChange && uri != null) {
                pendingUris.add(uri)
                // Debounce: each change removes the waiting message and posts a new one 500 ms
                // later, so changes at 0, 200 and 400 ms lead to a single check at about 900 ms.
                handler.removeMessages(MSG_MEDIA_CHANGE)
                handler.sendEmptyMessageDelayed(MSG_MEDIA_CHANGE, 500)
            }
        }
    }
    /**
     * Returns the launched Job; the handler ignores it.
     */
    private fun checkWhetherNeedUpdate(uris: List<Uri>): Job {
        return context.launch {
            // video audio image doc apk archive
            val type = arrayListOf(
                false,
                false,
                false,
                false,
                false,
                false
            )
            val jobs = ArrayList<Job>()
            uris.toList().forEach {
                // A URI that contains one of the three collection URIs is classed by that string
                // alone, without a lookup; the first matching branch wins.
                when {
                    it.toString().contains(MediaStoreHelper.getVideoUri().toString()) -> {
                        type[0] = true
                    }
                    it.toString().contains(MediaStoreHelper.getAudioUri().toString()) -> {
                        type[1] = true
                    }
                    it.toString().contains(MediaStoreHelper.getImagesUri().toString()) -> {
                        type[2] = true
                    }
                    else -> {
                        // Any other URI needs its file path, which is looked up on IO; each lookup
                        // is a separate child job so they run side by side.
                        jobs.add(launch(Dispatchers.IO) {
                            val path = MediaStoreHelper.getPathFromUri(it)
                            // A null path leaves every flag unchanged, and so does a path that
                            // none of the tests match; the first matching test decides the
                            // category.
                            if (path != null) when {
                                FileUtil.isVideo(path) -> {
                                    type[0] = true
                                }
                                FileUtil.isAudio(path) -> {
                                    type[1] = true
                                }
                                FileUtil.isImage(path) -> {
                                    type[2] = true
                                }
                                FileUtil.isEbook(path) -> {
                                    type[3] = true
                                }
                                FileUtil.isApk(path) -> {
                                    type[4] = true
                                }
                                FileUtil.isArchive(path) -> {
                                    type[5] = true
                                }
                            }
                        })
                    }
                }
            }
            // The flags must not be read until every lookup finishes, or categories found only
            // through paths would be skipped.
            jobs.joinAll()
            type.forEachIndexed { index, b ->
                if (b) when (index) {
                    0 -> CacheCleaner.getVideoCategory().requestScan(false)
                    1 -> CacheCleaner.getAudioCategory().requestScan(false)
                    2 -> CacheCleaner.getImageCategory().requestScan(false)
                    3 -> CacheCleaner.getDocCategory().requestScan(false)
                    4 -> CacheCleaner.getApkCategory().requestScan(false)
                    5 -> CacheCleaner.getArchiveCategory().requestScan(false)
                }
            }
            // Requested after every batch, whatever the flags are.
            RecentFileScanner.requestScan(false)
        }
    }

    fun unregister() {
        // Also drops a pending debounce message, so no check runs after unregistering.
        context.contentResolver.unregisterContentObserver(observer)
        handler.removeMessages(MSG_MEDIA_CHANGE)
    }

    fun register() {
        // When the files URI is null, only the three media collections are observed; the true
        // argument also delivers changes for URIs below each one.
        val filesUri = MediaStoreHelper.getFilesUri()
        if (filesUri != null) {
            MyApplication.app.contentResolver.registerContentObserver(filesUri, true, observer)
        }
        MyApplication.app.contentResolver.registerContentObserver(
            MediaStoreHelper.getImagesUri(),
            true,
            observer
        )
        MyApplication.app.contentResolver.registerContentObserver(
            MediaStoreHelper.getVideoUri(),
            true,
            observer
        )
        MyApplication.app.contentResolver.registerContentObserver(
            MediaStoreHelper.getAudioUri(),
            true,
            observer
        )
    }
    companion object {
        private const val MSG_MEDIA_CHANGE = 801
    }
}
