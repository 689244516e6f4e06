/*
 * Loads a text file into editor state and writes edited lines back to it. loadText cancels any
 * earlier load, then picks a charset (the given one or a detected one), detects the line separator
 * once, and reads the content on the IO dispatcher with a size limit derived from available
 * memory. Lines go to contentLiveData and progress to statusLiveData. saveText writes the lines
 * joined with the detected separator, so a load is expected before a save. It then posts a save or
 * failure status and, on success, triggers a media scan or directory refresh.
 */
package docview

import analytics2.Analytics
import android.os.Build
import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.filecache.CacheCleaner
import app.model.FileItem
import app.model.LocalFile
import app.model.UriDocumentFile
import app.util.CommonUtils
import app.util.IoUtils
import app.util.MediaScanUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import format2.ToastUtils2
import files.fileexplorer.filemanager.R
import event.RefreshEvent
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.FileNotFoundException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.nio.file.AccessDeniedException
import kotlin.math.min

/**
 * Holds load and save jobs plus the shared newLine separator, which load sets and save reads.
 */
class DocViewViewModel: ViewModel() {
    var readOnly: Boolean = false
    val contentLiveData: MutableLiveData<List<String>> = MutableLiveData<List<String>>()
    val statusLiveData: MutableLiveData<LoadStatus> = MutableLiveData<LoadStatus>()
    val charsetLiveData = MutableLiveData<Charset>()
    private var loadJob: Job? = null
    private var saveJob: Job? = null
    private var retryCount: Int = 0
    /**
     * Starts empty. detectNewLine fills it on the first load, and later loads keep that value
     * because loadText only detects while it is empty.
     */
    private var newLine: String = ""

    /**
     * Posts the parent directory on the default EventBus so listeners refresh that folder.
     */
    private fun postRefreshEvent(file: FileItem) {
        val event = RefreshEvent(RefreshEvent.EventAction.REFRESH)
        event.path = file.parent
        org.greenrobot.eventbus.EventBus.getDefault().post(event)
    }

    private fun saveToFile(file: FileItem, charset: Charset, list: List<String>) {
        try {
            // If openOutputStream2 yields null, the block is skipped and no further status is
            // posted after SAVING.
            file.openOutputStream2()?.use { os ->
                val writer = OutputStreamWriter(os, charset)
                val bw = BufferedWriter(writer)
                for (line in list) {
                    // The separator is appended after every line, including the last, so the
                    // written file ends with a line break.
                    bw.write(line.plus(newLine))
                }
                bw.flush()
                IoUtils.closeQuietly(bw)
                // SAVED is posted before the media scan or refresh has finished.
                statusLiveData.postValue(LoadStatus.SAVED)
                Analytics.trackEvent("TextEditorClick", "Save/success");

                // Local files are queued with the cache cleaner and scanned, with the refresh sent
                // from the scan callback. Other file types refresh immediately.
                if (file is LocalFile) {
                    CacheCleaner.getDocCategory().addPendingPath(file.absolutePath2)
                    MediaScanUtils.scanFilesWithCallback(
                        arrayOf(file.absolutePath2)
                    ) {
                        postRefreshEvent(file)
                    }
                } else {
                    postRefreshEvent(file)
                }
            }
        } catch (e: Exception) {
            //java.nio.file.AccessDeniedException
            //java.io.FileNotFoundException Permission denied
            if (e is SecurityException
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && e is AccessDeniedException)
                || (e is FileNotFoundException && e.message?.contains("Permission denied") == true)) {
                // Permission failures are SecurityException, AccessDeniedException (checked only
                // on API 26+, where that class exists), or a FileNotFoundException whose message
                // mentions "Permission denied".
                if (file is UriDocumentFile) {
                    val uri = file.getUri()
                    val authority = uri?.getAuthority()
                    // The external-storage documents provider maps to PERMISSION_DENY, and any
                    // other provider maps to SAVE_THIRD_DENY.
                    if ("com.android.externalstorage.documents" == authority) {
                        statusLiveData.postValue(LoadStatus.PERMISSION_DENY)
                    } else {
                        e.printStackTrace()
                        statusLiveData.postValue(LoadStatus.SAVE_THIRD_DENY)
                    }
                } else {
                    statusLiveData.postValue(LoadStatus.PERMISSION_DENY)
                }
            } else {
                e.printStackTrace()

                statusLiveData.postValue(LoadStatus.SAVE_ERROR)
            }
        }
    }

    private suspend fun runSave(file: FileItem, list: List<String>, charset: Charset) {
        // runInterruptible lets cancelling saveJob interrupt the blocking write thread.
        runInterruptible {
            saveToFile(file, charset, list)
        }
    }

    /**
     * Runs in GlobalScope, so the save is not cancelled when the ViewModel is cleared. saveJob
     * holds the inner IO child, while the returned Job is the outer launch.
     */
    fun saveText(file: FileItem, contentList: List<String>, charset: Charset) = GlobalScope.launch {
        statusLiveData.postValue(LoadStatus.SAVING)
        saveJob = launch(Dispatchers.IO) {
            runSave(file, contentList, charset)
        }
    }

    private fun detectCharset(file: FileItem): Charset {
        try {
            // An empty file short-circuits to UTF-8 without opening a stream.
            if (file.length() == 0L) {
                return StandardCharsets.UTF_8
            }
            val inputStream = file.openInputStream2()
            inputStream?.use {
                BufferedInputStream(inputStream).use { stream ->
                    val detector = info.monitorenter.cpdetector.io.CodepageDetectorProxy.getInstance().apply {
                        // The proxy queries its detectors in the order they are added. Any
                        // exception, or a null stream, also ends in UTF-8.
                        add(info.monitorenter.cpdetector.io.JChardetFacade.getInstance())
                        add(info.monitorenter.cpdetector.io.ASCIIDetector.getInstance())
                    }
                    // The sample is capped at 16 KiB; an UnknownCharset result falls through to UTF-8.
                    val charset = detector.detectCodepage(stream, file.length().coerceAtMost(16 * 1024L).toInt())
                    if (charset !is info.monitorenter.cpdetector.io.UnknownCharset) {
                        return charset
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return StandardCharsets.UTF_8
    }

    private fun detectNewLine(file: FileItem, charset: Charset) {
        try {
            val inputStream = file.openInputStream2()
            inputStream?.use {
                val reader = BufferedReader(InputStreamReader(inputStream, charset))
                val buffer = CharArray(2048)
                // Reads 2048-char chunks until one shows a separator. CRLF anywhere wins, and
                // otherwise an LF counts only at an index above 0 of its chunk.
                var len = reader.read(buffer)
                while (len != -1) {
                    val str = String(buffer, 0, len)
                    if(TextUtils.indexOf(str, "\r\n") != -1) {
                        // Windows style line break
                        newLine = "\r\n"
                        break
                    } else if(TextUtils.indexOf(str, "\n") > 0) {
                        // Unix style line break
                        newLine = "\n"
                        break
                    }
                    len = reader.read(buffer)
                }
                // A file with no qualifying break, for example a single line, defaults to LF.
                if (newLine.isEmpty()) {
                    newLine = "\n"
                }
                IoUtils.closeQuietly(reader)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            newLine = "\n"
        }
    }

    private suspend fun loadContentWithLimit(file: FileItem, charset: Charset) {
        val memory = CommonUtils.getAvailableMemory()
        // For example, if getAvailableMemory returns 2,048,000,000, then 2,048,000,000/1024/20 =
        // 100,000, and min(102,400, 100,000) gives 100,000.
        val maxReadSize = min(100 * 1024L, memory / 1024 / 20)
        Analytics.trackEvent("TextEditorLoad", "Load/maxReadSize: $maxReadSize  fileSize: ${file.length()}");

        // Files below the limit become a single list element, with "\n" after every line. Larger
        // files become one element per line instead.
        val isRetainEOL: Boolean = file.length() < maxReadSize
        runInterruptible {
            try {
                file.openInputStream2()?.use { inputStream ->
                    val reader = BufferedReader(InputStreamReader(inputStream, charset))
                    val list = mutableListOf<String>()
                    // lazy allocates the builder only when the retained-EOL path uses it.
                    val sb = lazy { StringBuilder() }

                    var line: String? = reader.readLine()
                    while (line != null) {
                        if (isRetainEOL) {
                            sb.value.append(line).append("\n")
                        } else if (line.length > maxReadSize) {
                            val tmpSB = StringBuffer()
                            var count = 0
                            line.toCharArray().forEach {
                                // The check runs before appending, so each chunk holds 1025 chars.
                                // A 3000-char line splits into 1025, 1025 and 950.
                                if (count > 1024) {
                                    list.add(tmpSB.toString())
                                    tmpSB.delete(0, tmpSB.length)
                                    count = 0
                                }
                                tmpSB.append(it)
                                count++
                            }
                            list.add(tmpSB.toString())
                        } else {
                            list.add(line)
                        }
                        line = reader.readLine()
                    }
                    IoUtils.closeQuietly(reader)
                    if (isRetainEOL) {
                        list.add(sb.value.toString())
                    }
                    // postValue is used because this runs on an IO thread.
                    contentLiveData.postValue(list)
                    statusLiveData.postValue(LoadStatus.LOADED)
                }
            } catch (e: OutOfMemoryError) {
                e.printStackTrace()
                statusLiveData.postValue(LoadStatus.ERROR)
                // The toast has to be shown from the main thread.
                GlobalScope.launch(Dispatchers.Main) {
                    ToastUtils2.show(R.string.ok)
                }
            } catch (e: Exception) {
                // retryCount is never reset, so at most six ENOENT retries occur over the
                // ViewModel's life. The retry runs in viewModelScope outside this coroutine's Job,
                // so cancelling loadJob does not stop it.
                if (e.message?.startsWith("read failed: ENOENT (No such file or directory)") == true && retryCount <= 5) {
                    retryCount++
                    viewModelScope.launch(Dispatchers.IO) {
                        loadContentWithLimit(file, charset)
                    }
                } else {
                    e.printStackTrace()
                    statusLiveData.postValue(LoadStatus.ERROR)
                }
            }
        }
    }

    fun loadText(file: FileItem, charset: Charset?) = viewModelScope.launch {

        // The new job is recorded before the old one is cancelled, so only the latest load keeps
        // running.
        val previousJob = loadJob
        loadJob = coroutineContext[Job]
        previousJob?.cancel()
        Analytics.trackEvent("TextEditorLoad", "Load/start");

        statusLiveData.postValue(LoadStatus.LOADING)
        Analytics.trackEvent("TextEditorLoad", "Load/getCharset");
        val chsetx = charset ?: withContext(Dispatchers.IO) { detectCharset(file) }
        // A direct .value assignment works here because viewModelScope runs on the main
        // dispatcher.
        charsetLiveData.value = chsetx

        Analytics.trackEvent("TextEditorLoad", "Load/newLineChar");
        if(newLine.isEmpty()) {
            withContext(Dispatchers.IO) { detectNewLine(file, chsetx) }
        }

        Analytics.trackEvent("TextEditorLoad", "Load/loadTextContent");
        // join keeps this coroutine alive until reading finishes, so loadJob tracks the whole
        // load.
        launch(Dispatchers.IO) {
            loadContentWithLimit(
                file,
                chsetx
            )
        }.join()

        // The job is cleared only when no newer loadText has replaced it.
        if (loadJob == coroutineContext[Job]) {
            loadJob = null
        }
    }

    companion object {
    }

}
