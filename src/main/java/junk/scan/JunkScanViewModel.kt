/*
 * Runs a junk scan over the repository's flow inside viewModelScope and publishes its progress as
 * LiveData: the entry being scanned, the scanned size, the checked size and the phase. startScan
 * collects the flow. Its onEach step adds up sizes as entries arrive, catch marks a failure, and
 * onCompletion prunes empty folders, stores the last scan size and time, and rebuilds the totals
 * from repository.groups. Whitelist calls persist entries through WhiteListManager on the IO
 * dispatcher. removeAppCache drops a package and recomputes the checked total in the background.
 */
package junk.scan

import analytics2.Analytics
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.clean.WhiteListManager
import app.junk.whitelist.JunkEntry
import app.model.apps.AppInfo
import app.model.apps.JunkGroup
import core.AppContextHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import logging.LoggerFactory
import settings.GuideSettings
import java.io.PrintWriter
import java.io.StringWriter

class JunkScanViewModel : ViewModel() {
    private val repository = JunkRepository()
    /**
     * Built once from repository.groups and never set again in this class, so observers see later
     * changes only inside that same list.
     */
    val groups: LiveData<List<JunkGroup>> = MutableLiveData(repository.groups)
    val scanState: LiveData<CleanupPhase>
        get() {
            return _scanState
        }
    private val _scanState = MutableLiveData<CleanupPhase>()


    val selection: LiveData<Pair<JunkGroup, AppInfo>?>
        get() {
            return _selection
        }
    private val _selection = MutableLiveData<Pair<JunkGroup, AppInfo>?>()
    private var scanJob: Job? = null

    /**
     * Returns at once. The entry is written later on the IO dispatcher, so it is not yet stored
     * when this call returns.
     */
    fun addToWhiteList(pkgName: String, name: String) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                WhiteListManager(AppContextHolder.get()).addEntry(JunkEntry(pkgName, name))
            }
        }
    }

    fun isWhiteListed(pkgName: String): Boolean {
        return repository.isWhitelisted(pkgName)
    }


    /**
     * 扫描到的垃圾的总大小
     */
    val scannedSize: LiveData<Long>
        get() {
            return _scannedSize
        }
    private val _scannedSize = MutableLiveData<Long>(0)

    /**
     * 可清理垃圾的总大小
     */
    val totalSize: LiveData<Long>
        get() {
            return _totalSize
        }
    private val _totalSize = MutableLiveData<Long>(0)

    /**
     * @param timeoutMs 扫描超时时间
     */
    fun startScan(timeoutMs: Long = 60000) {
        scanJob = viewModelScope.launch {
            // The guard runs inside the new coroutine, so a repeat call during a scan launches a
            // job that exits at once, and scanJob then refers to that job.
            if (_scanState.value == CleanupPhase.SCANNING) {
                return@launch
            }
            _scanState.value = CleanupPhase.SCANNING
            // The counters are reset so the per-entry sums in onEach start from zero for every
            // scan.
            _scannedSize.value = 0
            _totalSize.value = 0
            val startTime = System.currentTimeMillis()

            // withTimeoutOrNull returns null only when the time runs out and the collection is
            // cancelled; otherwise it returns the Unit from collect().
            val res = withTimeoutOrNull(timeoutMs) {
                repository.clearSelection()
                repository.getJunks()
                    .onEach {
                        _selection.value = it
                        // Group entries are not added; only leaf entries count. Example: leaves of
                        // 100 and 50 bytes with only the first checked give a scanned size of 150
                        // and a total of 100.
                        if (!it.second.isGroup) {
                            _scannedSize.value = _scannedSize.value!! + it.second.size
                            if (it.second.checkedState == 1) {
                                _totalSize.value = _totalSize.value!! + it.second.size
                            }
                        }
                    }
                    .catch {
                        // catch sees only exceptions from getJunks and onEach; after it handles
                        // one, onCompletion runs as a normal completion.
                        reportStackTrace(it)
                        Analytics.eventSink()?.logError(it)
                        _scanState.value = CleanupPhase.SCAN_EXCEPTION

                    }
                    .onCompletion {
                        // A failure already reported by catch above is not turned into success.
                        if (_scanState.value == CleanupPhase.SCAN_EXCEPTION) {
                            return@onCompletion
                        }

                        // When this returns false, both sizes keep the running sums from onEach.
                        val hasJunk = repository.removeRedundantEmptyFolders()

                        val junkTotalSize = repository.computeTotalJunkSize()
                        GuideSettings.setLastScanSize(junkTotalSize)

                        if (hasJunk) {
                            // The scanned size becomes the total just persisted. The checked size
                            // is rebuilt from leaf children whose checkedState is 1.
                            _scannedSize.value = GuideSettings.getLastScanSize()
                            var checkedSize: Long = 0
                            for (junkGroup in repository.groups) {
                                for (child in junkGroup.children) {
                                    if (child.checkedState == 1 && !child.isGroup) {
                                        checkedSize += child.size
                                    }
                                }
                            }
                            _totalSize.value = checkedSize
                        }

                        GuideSettings.setLastScanTime(System.currentTimeMillis())

                        _scanState.value = CleanupPhase.SCAN_SUCCESS

                    }.collect()
            }
            if (res == null) {
                Analytics.eventSink()
                    ?.logEvent("JunkScan", "TimeOut")
                LoggerFactory.getLogger("JunkScan").log("scan time out")
            }
        }
    }

    private fun reportStackTrace(e: Throwable) {
        // Writes the stack trace of e and then of each cause in its chain into one string, which
        // is logged as a single message.
        val sb = StringWriter()
        val pw = PrintWriter(sb)
        e.printStackTrace(pw)
        var now = e.cause
        while (now != null) {
            now.printStackTrace(pw)
            now = now.cause
        }
        pw.close()
        val trace = sb.toString()
        LoggerFactory.getLogger("JunkScan").log("scan encounter error:$trace")
    }

    fun removeAppCache(junkGroup: JunkGroup, sizeSelector: AppInfo) {
        val pkg = sizeSelector.pkgName()
        // The package is whitelisted and removed from the group first, so the background sum below
        // no longer counts its entries.
        addToWhiteList(pkg, sizeSelector.name())
        junkGroup.removePackage(sizeSelector.pkgName())

        // The sum runs on Dispatchers.Default, so the result goes out through postValue rather
        // than setValue.
        viewModelScope.launch(Dispatchers.Default) {
            var checkedSize: Long = 0
            for (group in repository.groups) {
                for (child in group.children) {
                    if (child.checkedState == 1 && !child.isGroup) {
                        checkedSize += child.size
                    }
                }
            }
            _totalSize.postValue(checkedSize)

        }

        // This runs right after the launch, so it may run before or during the background
        // recomputation.
        repository.addToWhitelist(sizeSelector.pkgName())
    }

    fun updateTotalSize() {
        var size: Long = 0
        for (g in repository.groups) {
            // Sums getSize() of every group: the size of its checked entries.
            size += g.getSize()
        }
        // Uses setValue, so this method must be called on the main thread.
        _totalSize.value = size
    }
}
