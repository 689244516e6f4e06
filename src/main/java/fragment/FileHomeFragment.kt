/*
 * Builds the home screen list: storage volumes first (wrapped in one VolumeList when more than one
 * is mounted), then a FolderRecord row, then recent-file groups made from RecentFileScanner's
 * list. loadInitMainData fills the storage part on the IO dispatcher and keeps its Job in loadJob.
 * loadMainData and loadDataWithPreLoad join that job, snapshot adapter.items, rebuild the list off
 * the main thread, then replace the adapter list's contents in place and notify. EventBus events,
 * UsbStorageMonitor callbacks, the FileChangeBus channel and the scanner listener all lead into
 * these loaders. The isLoading and pendingExit flags defer refreshes and the end of selection mode
 * until the running load has replaced the items.
 */
package fragment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.hardware.usb.UsbDevice
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import analytics2.Analytics
import adapter.grid.MainAdapter
import adapter.grid.SizeLoader
import app.storage.AudioTrack
import app.storage.BaseEntity
import app.storage.FolderRecord
import app.storage.CopyOperation
import app.storage.DeleteOperation
import app.storage.UsbStorageInfo
import app.storage.FileRecord
import app.storage.KeyValueEntry
import app.storage.ListResult
import app.storage.RemoteEntity
import app.storage.VolumeList
import app.storage.StatusResult
import app.storage.DiskInfo
import changes.FileChangeBus
import com.blankj.utilcode.util.FileUtils
import app.binding.ListScreenBinding2
import app.dialog.ZipHelper
import event.AppUninstalledEvent
import event.CloudAccountChangeEvent
import event.ControllerRemoveEvent
import event.ExitEvent
import event.ExternalMediaRemovedEvent
import event.FileHiddenEvent
import event.LoadDataEvent
import event.HomeReloadEvent
import event.MediaRescanEvent
import event.RefreshEvent
import event.RefreshEvent2
import event.StorageChangedEvent
import event.UsbPermissionEvent
import app.model.FileItem
import app.model.LocalFile
import app.filecache.RecentFileScanner
import scan.RecentFileTracker
import app.media2.IntervalListener
import app.media2.SelectIntervalHelper
import task.TaskQueue
import storage.usb.UsbStorageMonitor
import app.util.ApkInstaller
import app.util.CommonUtils
import app.util.DimenUtils
import app.util.FileTypeUtils
import app.util.FileUtil
import app.util.AppSettings
import app.util.PrefStore
import app.util.StorageUtils
import app.util.ThemeManager
import app.viewmodel.DualFlagViewModel
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import files.fileexplorer.filemanager.R
import files.fileexplorer.filemanager.R.id as ViewIds
import filemanger.manager.iostudio.manager.FileExploreActivity
import filemanger.manager.iostudio.manager.MainActivity
import filemanger.manager.iostudio.manager.MyApplication

class FileHomeFragment : ScopedToolbarFragment(), FileListHost, UsbStorageMonitor.UsbMonitorListener,
    ZipHelper.PasswordListener, RecentFileScanner.Listener {
    /**
     * Created in onCreate, then released and set to null in releaseResources. Callers use it to
     * read the attached devices and the manual-eject flag that onResume checks.
     */
    private var usbManager: UsbStorageMonitor? = null
    private var recyclerView: RecyclerView? = null
    internal var adapter: MainAdapter? = null
    /**
     * Set by events that arrive while the fragment is not resumed. onResume clears it, marks
     * SizeLoader sizes dirty and refreshes the FolderRecord row.
     */
    private var needsRefresh = false
    private var actionMode: ActionMode? = null
    private var scrollListener: ScrollShadowListener? = null
    val apkInstaller: ApkInstaller by lazy { ApkInstaller(this) }
    /**
     * True from the moment a loader snapshots the items until it has swapped in the new list.
     * While it is set, scheduleRefresh retries and onExitRequested defers the end of the action
     * mode.
     */
    private var isLoading = false
    /**
     * Set when an exit is requested during a load. The loader that finishes clears it and ends the
     * action mode.
     */
    private var pendingExit = false
    /**
     * Holds AppSettings.isShowNew() as of onCreate or the last onResume that saw it change. A
     * different value in onResume runs onStorageModeChanged.
     */
    private var lastUsbState = false
    /**
     * Used only by scheduleRefresh. Each delayed run clears this handler's queue, so a burst of
     * calls collapses into one reload.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var savedState: Bundle? = null
    private val uiHandler = Handler(Looper.getMainLooper())
    private var lastLoadTime = 0L
    /**
     * Maps a volume path to Pair(free, total), with the free bytes first. toSdInfo and
     * updateUsbInfo fill it, and getSizeInfo reads it.
     */
    private val sizeCache = HashMap<String, Pair<Long, Long>>()
    /**
     * Created lazily by getController. It is reset and set to null after a password result, and
     * reset again in releaseResources.
     */
    private var cardController: ZipHelper? = null
    private val viewModel: DualFlagViewModel by activityViewModels()
    /**
     * Job of the initial storage load. Later loaders join it before reading adapter.items, so they
     * never snapshot the empty list set in initViews.
     */
    private var loadJob: Job? = null
    private var binding: ListScreenBinding2? = null
    private var optionsMenu: SelectIntervalHelper? = null

    /**
     * Orders day buckets by key in ascending order. groupFilesByDate wraps it in reverseOrder so
     * the newest bucket comes first. A null first argument sorts before everything.
     */
    private fun compareEntries(
        entry: Map.Entry<Long, List<AudioTrack>>?,
        entry1: Map.Entry<Long, List<AudioTrack>>?
    ): Int {
        if (entry == null) return -1
        if (entry1 == null) return 1
        if (entry === entry1) return 0
        return if (entry.key < entry1.key) -1 else if (entry.key > entry1.key) 1 else 0
    }

    /**
     * Compares tracks by getDuration() in ascending order. groupFilesByDate treats that value as a
     * timestamp, so each bucket is sorted oldest first.
     */
    private fun compareFileTime(
        q1: AudioTrack?,
        q2: AudioTrack?
    ): Int {
        if (q1 == null) return -1
        if (q2 == null) return 1
        if (q1 === q2) return 0
        return if (q1.getDuration() < q2.getDuration()) -1 else if (q1.getDuration() > q2.getDuration()) 1 else 0
    }

    /**
     * Drops every selected track whose path equals the absolutePath of one of the given files, and
     * updates the count only when something was removed. The full reload runs even when nothing
     * matched.
     */
    private fun removeFiles(list: List<FileItem>) {
        val selected = adapter?.getSelected() ?: return
        val removed = ArrayList<AudioTrack>()
        for (q in selected) {
            for (b in list) {
                if (TextUtils.equals(q.path, b.absolutePath)) {
                    removed.add(q)
                }
            }
        }
        if (removed.isNotEmpty()) {
            selected.removeAll(removed)
            updateSelectionCount(selected.size)
        }
        loadMainData(true, true)
    }

    /**
     * Removes a detached volume from the leading storage groups and posts
     * ExternalMediaRemovedEvent with its path. A null argument does nothing.
     */
    private fun onItemClicked(baseEntity: BaseEntity?) {
        if (baseEntity == null) return
        var diskInfo: UsbStorageInfo? = null
        val adapter: MainAdapter = adapter!!
        val items = adapter.items

        // When the argument is itself a group, each USB volume in it calls viewModel.update(true,
        // false) and each SD card calls update(false, false).
        if (baseEntity is VolumeList) {
            for (volume in baseEntity.volumes) {
                if (volume.isUsb()) {
                    viewModel.update(true, false)
                } else if (volume.isSdCard()) {
                    viewModel.update(false, false)
                }
            }
        }

        // Only the leading VolumeList items are visited. The first item of another type ends the
        // walk.
        if (items != null) {
            val iterator = items.iterator()
            while (iterator.hasNext()) {
                val next = iterator.next()
                if (next !is VolumeList) {
                    break
                }
                (next.volumes as MutableCollection<BaseEntity>).remove(baseEntity)
                // A group left with one volume is unwrapped. For example, a group of [internal,
                // USB] minus the USB volume loses its group, and the internal volume is reinserted
                // alone at index 0.
                if (next.volumes.size == 1) {
                    diskInfo = next.volumes[0]
                    iterator.remove()
                } else {
                    var z = false
                    for (volume2 in next.volumes) {
                        // Flags internal storage that is at least 95% full
                        if (!volume2.isUsb() && volume2.usedPercent >= 95.0f) {
                            z = true
                        }
                    }
                    // The complete flag is recomputed from the volumes that remain.
                    next.complete = z
                }
            }
            // The insert waits until the iteration is over, because adding to the list while its
            // iterator is live would break that iterator.
            if (diskInfo != null) {
                items.add(0, diskInfo)
            }
        }
        adapter.notifyDataSetChanged()
        val externalMediaRemovedEvent = ExternalMediaRemovedEvent()
        externalMediaRemovedEvent.path = (baseEntity as UsbStorageInfo).path
        EventBus.getDefault().post(externalMediaRemovedEvent)
    }

    /**
     * The tag check stops repeated RefreshEvent2 posts from stacking several paste controllers in
     * the container.
     */
    private fun showPasteFragment() {
        val activity = activity as? androidx.fragment.app.FragmentActivity ?: return
        val fm = activity.supportFragmentManager
        val tag = "paste"
        if (fm.findFragmentByTag(tag) == null) {
            val pasteController = PasteController()
            pasteController.setInPasteMode(true)
            pasteController.pasteMode = TaskQueue.getMode()
            fm.beginTransaction().replace(ViewIds.mo, pasteController, tag).commit()
        }
    }

    /**
     * If the setting is now on, clearing the scanner's list makes reloadCached start a fresh scan
     * instead of reusing stale files. If it is off, only the recent-file rows are stripped.
     */
    private fun onStorageModeChanged() {
        if (AppSettings.isShowNew()) {
            RecentFileScanner.getRecentFiles().clear()
            reloadCached()
            return
        }
        removeStorageItems()
    }

    override fun onDestroy() {
        super.onDestroy()
        releaseResources()
    }

    /**
     * After this, requireBinding throws until onCreateView inflates a new binding.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /**
     * Uses the tag "control_common", which onBackPressedInternal looks up to remove this fragment
     * again.
     */
    fun showControlFragment() {
        val activity = activity as? androidx.fragment.app.FragmentActivity ?: return
        val fm = activity.supportFragmentManager
        val tag = "control_common"
        if (fm.findFragmentByTag(tag) == null) {
            val controlFragment = CommonControlFragment()
            controlFragment.setFrom("MainActivity")
            fm.beginTransaction().replace(ViewIds.mo, controlFragment, tag).commit()
        }
    }

    /**
     * Stores the measured sizes in sizeCache and writes them into the matching volume rows. The
     * coroutine does nothing when the adapter list or the path is null.
     */
    internal fun updateUsbInfo(path: String?, total: Long, free: Long, index: Int) {
        launch {
            val items = adapter!!.items
            if (items != null && path != null) {
                sizeCache[path] = Pair.create(free, total)
                // With index -1, used by toSdInfo via fetchSizeAsync, every leading group is
                // searched for a volume with this exact path. With any other index, the first USB
                // volume of the group at that position is updated.
                if (index == -1) {
                    for (i2 in items.indices) {
                        val n = items[i2]
                        if (n !is VolumeList) {
                            break
                        }
                        val y = n.volumes.firstOrNull { it.path == path }
                        if (y != null) {
                            y.setCapacity(total)
                            y.setFreeSpace(free)
                            adapter?.notifyItemChanged(i2)
                        }
                    }
                } else {
                    val n = items[index]
                    if (n is VolumeList) {
                        val y = n.volumes.firstOrNull { it.isUsb() }
                        if (y != null) {
                            // A placeholder added by addStorageHeader has no path, so it takes the
                            // measured path here.
                            if (TextUtils.isEmpty(y.path)) {
                                y.setPath(path)
                            }
                            y.setCapacity(total)
                            y.setFreeSpace(free)
                        }
                        adapter?.notifyItemChanged(index)
                    }
                }
                // Runs whenever a size was applied to the list, whether or not a matching volume
                // was found.
                viewModel.update(true, true)
            }
        }
    }

    /**
     * Adds a placeholder entry with zero sizes for the device. A lone UsbStorageInfo at the top is
     * merged with the placeholder into a new group at index 0. The method returns without changes
     * once any group already lists a USB volume.
     */
    private fun addStorageHeader() {
        val items1 = adapter!!.items ?: return
        var merged: ArrayList<UsbStorageInfo>? = null
        // The placeholder starts with zero sizes. updateUsbPermission later looks for a USB volume
        // with capacity 0 to measure.
        val y = UsbStorageInfo(null, false, true, 0L, 0L, getString(R.string.vb))
        val iterator = items1.iterator()
        while (iterator.hasNext()) {
            val n = iterator.next()
            // A lone volume is removed during iteration and re-added as part of a new group after
            // the loop.
            if (n is UsbStorageInfo) {
                merged = arrayListOf(n, y)
                iterator.remove()
                continue
            }
            if (n !is VolumeList) {
                break
            }
            for (y1 in n.volumes) {
                // Returning here also skips the notify below, so a list that already shows a USB
                // volume is left exactly as it was.
                if (y1.isUsb()) return
            }
            // Each leading group without a USB volume receives the placeholder.
            n.volumes.add(y)
        }
        if (merged != null) {
            val z = VolumeList(merged)
            for (y1 in merged) {
                if (!y1.isUsb() && y1.usedPercent >= 95.0f) {
                    z.complete = true
                }
            }
            items1.add(0, z)
        }
        // Posting defers the full rebind to a later pass of the main thread.
        recyclerView?.post(Runnable { adapter?.notifyDataSetChanged() })
    }

    /**
     * Only volumes inside groups are checked, so a lone UsbStorageInfo always counts as missing.
     */
    private fun hasSdInfo(s: String?): Boolean {
        val f = adapter
        if (f == null) return false
        val items = f.items ?: return false
        // onMediaMounted uses a false result to decide that the storage rows need a reload.
        for (n in items) {
            if (n is VolumeList) {
                for (y in n.volumes) {
                    if (y.path == s) return true
                }
            }
        }
        return false
    }

    /**
     * Cached sizes are applied first. A USB volume that reports a total of 0 keeps them and is
     * measured asynchronously from the path stored in PrefStore; otherwise the live sizes replace
     * the cache.
     */
    private fun toSdInfo(s: DiskInfo): UsbStorageInfo {
        val y = UsbStorageInfo()
        y.setName(s.name)
        y.setPath(s.path)
        y.setDiskType(s.isUsb())
        y.setUuid(s.uuid)
        y.setManufacturer(s.manufacturer)
        if (s.path != null) {
            // Cached sizes are looked up by path, so a volume keeps its last known numbers while
            // it is measured again.
            val pair = sizeCache[y.path]
            if (pair != null) {
                y.setFreeSpace(pair.first)
                y.setCapacity(pair.second)
            }
        }
        val i1 = StorageUtils.getTotalSpace(s.path)
        // A USB volume that reads 0 total is returned with its cached or zero sizes.
        // fetchSizeAsync later measures the stored path and updates the row through updateUsbInfo
        // with index -1.
        if (i1 == 0L && s.isUsb()) {
            fetchSizeAsync(y, PrefStore.getString2(y.path, null), -1)
            return y
        }
        y.setCapacity(i1)
        val k1 = StorageUtils.getAvailableSpace(s.path)
        y.setFreeSpace(k1)
        // Stored as (free, total), the same order that getSizeInfo hands back.
        sizeCache[s.path] = Pair.create(k1, i1)
        return y
    }

    /**
     * Sends at most one round of storage events per calendar day for each kind. The day stamp for
     * a kind is written only when a volume of that kind is present, and an event is tracked for
     * each matching volume, so two SD cards on the same day give two events.
     */
    private fun logDailyStorage(list: ArrayList<UsbStorageInfo>) {
        val currentTimeMillis = System.currentTimeMillis()
        val g1 = PrefStore.getLong2("last_daily_sd_time", 0L)
        val g2 = PrefStore.getLong2("last_daily_usb_time", 0L)
        if (!CommonUtils.isSameDay(g1, currentTimeMillis)) {
            val it: Iterator<UsbStorageInfo> = list.iterator()
            while (it.hasNext()) {
                val o2 = it.next()
                if (o2.isSdCard()) {
                    PrefStore.putLong2("last_daily_sd_time", currentTimeMillis)
                    Analytics.trackEvent("HasSDcard", "hasSD")
                }
            }
        }
        if (!CommonUtils.isSameDay(g2, currentTimeMillis)) {
            val it2: Iterator<UsbStorageInfo> = list.iterator()
            while (it2.hasNext()) {
                val o3 = it2.next()
                if (o3.isUsb()) {
                    PrefStore.putLong2("last_daily_usb_time", currentTimeMillis)
                    Analytics.trackEvent("HasUSB", "hasUSB")
                }
            }
        }
    }

    /**
     * Records the current theme mode at most once per calendar day. The stamp is written before
     * the event, so a failing track call is not retried that day.
     */
    private fun logThemeUsage() {
        val currentTimeMillis = System.currentTimeMillis()
        val g1 = PrefStore.getLong2("last_daily_theme_time", 0L)
        if (!CommonUtils.isSameDay(g1, currentTimeMillis)) {
            PrefStore.putLong2("last_daily_theme_time", currentTimeMillis)
            when (ThemeManager.getThemeMode()) {
                ThemeManager.ThemeMode.SYSTEM_DEFAULT -> Analytics.trackEvent(
                    "Theme",
                    "System Default"
                )

                ThemeManager.ThemeMode.LIGHT -> Analytics.trackEvent("Theme", "Light")
                ThemeManager.ThemeMode.DARK -> Analytics.trackEvent("Theme", "Dark")
            }
        }
    }

    /**
     * Runs from onDestroy, and from onStop when isAlive() is false. It detaches the scanner
     * listener and clears the scanner, the selection, EventBus registration, the scroll listener,
     * any pending handler callbacks, the password controller and the USB monitor.
     */
    private fun releaseResources() {
        SizeLoader.markAllDirty()
        val scanner = RecentFileScanner
        scanner.removeListener(this)
        scanner.clear()

        adapter?.getSelected()?.clear()

        EventBus.getDefault().unregister(this)
        scrollListener?.let { recyclerView?.removeOnScrollListener(it) }
        recyclerView?.handler?.removeCallbacksAndMessages(null)
        uiHandler.removeCallbacksAndMessages(null)
        cardController?.reset()
        usbManager?.release()
        usbManager = null
    }

    /**
     * Appends recent-file groups to the list. Each group is a FileRecord header followed by its
     * entries, and at most five groups are added in total across all day buckets.
     */
    internal fun buildFileGroups(
        list: MutableList<BaseEntity>,
        list1: ArrayList<KeyValueEntry<Long, List<KeyValueEntry<Int, List<AudioTrack>>>>>?
    ) {
        if (list1 == null) return
        // Number of groups added so far; at most five are shown
        var count = 0
        val iterator: Iterator<KeyValueEntry<Long, List<KeyValueEntry<Int, List<AudioTrack>>>>> =
            list1.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            // Groups within a bucket are visited from last to first. For three groups, j takes the
            // values 2, 1 and 0, and the loop stops once k5 drops below 0.
            var j = entry.value.size - 1
            if (j < 0) continue
            do {
                val k5 = j - 1
                // Once five groups are in, the count goes past five and the bucket is left. Later
                // buckets do the same, so count ends above five exactly when more than five groups
                // exist.
                if (count >= 5) {
                    count++
                    break
                }
                val t = entry.value[j]
                val p = t.key
                val p1 = t.value
                // Reverses the group's list in place, so the newest file comes first. The header
                // takes that file's folder, the group size and the bucket key.
                java.util.Collections.reverse(p1)
                val path = FileUtils.getDirName(p1[0].path)
                val b = FileRecord(path, p1.size, entry.key!!)
                // Only the first header added is marked selected.
                b.selected = count == 0
                list.add(b)
                count++

                when (p) {
                    1 -> {
                        if (p1.size > 5) {
                            var i = 0
                            while (i < p1.size) {
                                val q = p1[i]
                                list.add(CopyOperation(q))
                                if (++i >= 5) {
                                    break
                                }
                            }
                        } else {
                            val it = p1.iterator()
                            while (it.hasNext()) {
                                val q2 = it.next()
                                list.add(CopyOperation(q2))
                            }
                        }
                    }
                    3 -> {
                        list.add(ListResult(p1))
                    }
                    else -> {
                        if (p1.size > 5) {
                            var i2 = 0
                            while (i2 < p1.size) {
                                val q3 = p1[i2]
                                val operation = DeleteOperation(q3)
                                if (i2 == 0) {
                                    operation.success2 = true
                                }
                                list.add(operation)
                                if (++i2 >= 5) {
                                    break
                                }
                            }
                        } else {
                            for (i2 in p1.indices) {
                                val q4 = p1[i2]
                                val operation = DeleteOperation(q4)
                                if (i2 == 0) {
                                    operation.success2 = true
                                }
                                list.add(operation)
                            }
                        }
                    }
                }
                j = k5
            } while (k5 >= 0)
        }
        // When groups were cut off, a RemoteEntity row closes the list. Otherwise a trailing
        // StatusResult is marked success.
        if (count > 5) {
            list.add(RemoteEntity())
            return
        }
        val n = list.lastOrNull()
        if (n is StatusResult) {
            n.success = true
        }
    }

    /**
     * Buckets the tracks by time and splits each bucket into groups of the same file type in the
     * same folder. It returns null only for null input.
     */
    internal fun groupFilesByDate(list: List<AudioTrack>?): ArrayList<KeyValueEntry<Long, List<KeyValueEntry<Int, List<AudioTrack>>>>>? {
        if (list == null) return null
        val map = HashMap<Long, ArrayList<AudioTrack>>()
        // Iterates over a copy, so later changes to the caller's list do not affect this pass.
        // Null elements are skipped.
        val it: Iterator<*> = ArrayList(list).iterator()
        while (it.hasNext()) {
            val q = it.next() as AudioTrack? ?: continue
            val l1 = CommonUtils.nextDayStart(q.getDuration())
            // A timestamp from today that is less than an hour old makes the integer division give
            // 0, so it is keyed by the minute. Older timestamps from today are keyed by the hour,
            // and other days use nextDayStart. For example, a file 40 minutes old gets a minute
            // key, and one 3 hours old gets an hour key.
            if (CommonUtils.isSameDay(q.getDuration(), System.currentTimeMillis())) {
                if ((System.currentTimeMillis() - q.getDuration()) / 3600 / 1000 == 0L) {
                    val c1 = CommonUtils.floorToMinute(q.getDuration())
                    val orPut = map.getOrPut(c1) { ArrayList<AudioTrack>() }
                    orPut.add(q)
                } else {
                    val b1 = CommonUtils.floorToHour(q.getDuration())
                    val orPut = map.getOrPut(b1) { ArrayList<AudioTrack>() }
                    orPut.add(q)
                }
            } else {
                val orPut = map.getOrPut(l1) { ArrayList<AudioTrack>() }
                orPut.add(q)
            }
        }
        val list1 = ArrayList(map.entries)
        java.util.Collections.sort(
            list1,
            java.util.Collections.reverseOrder(
                Comparator<Map.Entry<Long, List<AudioTrack>>> { a, b -> compareEntries(a, b) }
            )
        )
        val list2 = ArrayList<KeyValueEntry<Long, List<KeyValueEntry<Int, List<AudioTrack>>>>>()
        for (value in list1) {
            val longValue = value.key
            val value1 = value.value
            if (value1.isEmpty()) continue
            // Each bucket is sorted oldest first before grouping. The first unassigned file starts
            // a new group and pulls in every later unassigned file that matches it, and the set
            // records which indices are already used.
            val sorted = value1.sortedWith(java.util.Comparator<AudioTrack> { a1, b2 -> compareFileTime(a1, b2) })
            val list3 = ArrayList<KeyValueEntry<Int, List<AudioTrack>>>()
            val size = sorted.size
            if (size == 1) {
                val list4 = ArrayList(sorted)
                val t = KeyValueEntry<Int, List<AudioTrack>>()
                t.setEntry(FileTypeUtils.getFileTypeCode(list4[0].path), list4)
                list3.add(t)
            } else {
                // Files of the same type in the same folder form one group
                val set = HashSet<Int>()
                for (i1 in 0 until size) {
                    if (!set.contains(i1)) {
                        val list4 = ArrayList<AudioTrack>()
                        val q = sorted[i1]
                        list4.add(q)
                        set.add(i1)
                        for (i2 in i1 + 1 until size) {
                            if (!set.contains(i2)) {
                                val q1 = sorted[i2]
                                if (FileTypeUtils.isSameFileType(q.path, q1.path) &&
                                    FileUtils.getDirName(q.path) == FileUtils.getDirName(q1.path)
                                ) {
                                    list4.add(q1)
                                    set.add(i2)
                                }
                            }
                        }
                        val t = KeyValueEntry<Int, List<AudioTrack>>()
                        // A group is keyed by the type code of its first, oldest file, which
                        // buildFileGroups then switches on.
                        t.setEntry(FileTypeUtils.getFileTypeCode(q.path), list4)
                        list3.add(t)
                    }
                }
            }
            val t = KeyValueEntry<Long, List<KeyValueEntry<Int, List<AudioTrack>>>>()
            t.setEntry(longValue, list3)
            list2.add(t)
        }
        return list2
    }

    /**
     * Wraps each selected path in a LocalFile. It returns an empty list when nothing is selected
     * and null only when there is no adapter.
     */
    private fun getSelectedFiles(): List<FileItem>? {
        val f01 = adapter ?: return null
        val list = f01.getSelected()
        val list1 = ArrayList<FileItem>()
        for (q in list) {
            list1.add(LocalFile(q.path))
        }
        return list1
    }

    /**
     * The delayed run clears every other callback queued on mainHandler. It then either waits
     * another 500 ms while a load is running or starts a full reload.
     */
    private fun scheduleRefresh() {
        mainHandler.postDelayed({
            mainHandler.removeCallbacksAndMessages(null)
            if (!isAlive()) return@postDelayed
            if (isLoading) {
                scheduleRefresh()
            } else {
                loadMainData(true, true)
            }
        }, 500L)
    }

    /**
     * During a load, the action mode is kept open until the loader finishes, so it does not end
     * against a list that is about to be replaced.
     */
    private fun onExitRequested() {
        if (isLoading) {
            pendingExit = true
        } else {
            finishActionMode()
        }
    }

    fun finishActionMode() {
        actionMode?.finish()
        actionMode = null
    }

    override fun getLayoutId(): Int {
        return R.layout.cv
    }

    /**
     * Called from onCreateView. setItems(ArrayList()) gives the loaders a non-null list to fill,
     * because they return early when items is null. The initial load is stored in loadJob before
     * the change channel is observed.
     */
    override fun initViews(view: View?) {
        RecentFileScanner.addListener(this)
        recyclerView = view?.findViewById(ViewIds.xf)
        recyclerView?.layoutManager = LinearLayoutManager(context, 1, false)
        recyclerView?.setNestedScrollingEnabled(true)
        recyclerView?.setItemViewCacheSize(200)
        val m5 = ScrollShadowListener(view?.findViewById(ViewIds.mv))
        scrollListener = m5
        recyclerView?.addOnScrollListener(m5)
        adapter = MainAdapter(this)
        adapter?.setItems(ArrayList())
        recyclerView?.setAdapter(adapter)
        // The launch intent can carry a USB attach or detach action, which handleUsbIntent
        // handles.
        val intent = activity?.intent
        if (intent != null) {
            handleUsbIntent(intent)
        }
        logThemeUsage()
        loadJob = loadInitMainData()
        observeStorageFlow()
    }

    /**
     * Returns Pair(free, total) for a path, or null when it has never been measured.
     */
    fun getSizeInfo(path: String): Pair<Long, Long>? {
        return sizeCache[path]
    }

    /**
     * Builds the helper on first use and passes this fragment as both arguments. onPasswordResult
     * drops it, so the next call creates a new one.
     */
    fun getController(): ZipHelper {
        if (cardController == null) {
            cardController = ZipHelper(this, this)
        }
        return cardController!!
    }

    /**
     * Looks only at the leading storage items and stops at the first item of another type. The
     * chosen volume is passed to FileExploreActivity as the "data" extra.
     */
    fun openSdItems(z: Boolean, z2: Boolean) {
        val f01 = adapter ?: return
        val items = f01.items ?: return
        for (n in items) {
            if (n is VolumeList) {
                for (y in n.volumes) {
                    // Opens only the first matching volume of each group. A lone UsbStorageInfo opens
                    // without checking the flags.
                    if (y != null && y.isSdCard() == z && y.isUsb() == z2) {
                        val context = activity
                        context?.startActivity(
                            Intent(
                                context,
                                FileExploreActivity::class.java
                            ).putExtra("data", y)
                        )
                        break
                    }
                }
            } else if (n is UsbStorageInfo) {
                val context = activity
                context?.startActivity(
                    Intent(context, FileExploreActivity::class.java)
                        .putExtra("data", n)
                )
            } else break
        }
    }

    /**
     * Reports the adapter's selection mode, not whether the list has entries.
     */
    fun hasAnyItem(): Boolean {
        val f01 = adapter ?: return false
        return f01.isSelectionMode()
    }

    /**
     * While resumed, it marks SizeLoader sizes dirty and rebinds the FolderRecord row. Otherwise
     * needsRefresh defers the same work to onResume.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCloudAccountChanged(entry: CloudAccountChangeEvent) {
        if (isResumed) {
            SizeLoader.markAllDirty()
            notifyStorageChanged()
        } else {
            needsRefresh = true
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        adapter?.onConfigurationChanged(newConfig)
    }

    /**
     * Has no thread mode set, so EventBus runs it on the posting thread.
     */
    @org.greenrobot.eventbus.Subscribe
    fun onDirectCopyMove(bus: RefreshEvent2) {
        if (bus.shouldShowPaste()) {
            showPasteFragment()
        }
    }

    @org.greenrobot.eventbus.Subscribe
    fun onExitAction(bus: ExitEvent) {
        onExitRequested()
    }

    /**
     * Both this handler and onHiddenChanged receive each FileHiddenEvent. This one reloads now,
     * and the other makes the next onResume refresh sizes.
     */
    @org.greenrobot.eventbus.Subscribe
    fun onHiddenChange(t: FileHiddenEvent) {
        onVisibilityChanged()
    }

    @org.greenrobot.eventbus.Subscribe
    fun onHiddenChanged(t: FileHiddenEvent) {
        needsRefresh = true
    }

    /**
     * Sticky, so the last LoadDataEvent is delivered as soon as the fragment registers in
     * onCreate.
     */
    @org.greenrobot.eventbus.Subscribe(sticky = true)
    fun onHomeLoad(bus: LoadDataEvent) {
        loadHomeData(bus.fromCache)
    }

    /**
     * The cached size under key 6 is lowered only when one is cached, that is, when it is not
     * negative. For example, 1000 minus an uninstalled size of 300 stores 700. The storage rows
     * are then rebuilt, and the current recent rows are kept.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveAppUninstalled(entry: AppUninstalledEvent) {
        val cachedSize = SizeLoader.getCachedSize(6)
        if (cachedSize >= 0) {
            SizeLoader.putCachedSize(6, cachedSize - entry.size)
        }
        notifyStorageChanged()
        loadMainData(true, false)
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveRefreshSignal(bus: RefreshEvent) {
        // PARTIAL_SUCCESS drops the handled files from the selection. COPY and MOVE end selection
        // mode and reload according to the destination tag. DELETE rebuilds the recent groups.
        // Other actions are ignored.
        when (bus.action) {
            RefreshEvent.EventAction.PARTIAL_SUCCESS -> {
                val b1 = bus.actionFiles
                if (b1 != null) {
                    removeFiles(b1)
                }
            }
            RefreshEvent.EventAction.COPY, RefreshEvent.EventAction.MOVE -> {
                onExitRequested()
                val c1 = bus.extraTag
                if (c1 != null) {
                    // A tag starting with "content:" reloads the storage rows and keeps the recent
                    // rows. A tag under FileUtil.safeFolderDir also rebuilds the recent groups.
                    if (c1.startsWith("content:")) {
                        loadMainData(true, false)
                    }
                }
                val c2 = bus.extraTag
                if (c2 != null) {
                    if (c2.startsWith("content:")) {
                        loadMainData(true, false)
                    } else if (c2.startsWith(FileUtil.safeFolderDir)) {
                        loadMainData(true, true)
                    }
                }
            }
            RefreshEvent.EventAction.DELETE -> {
                val files = bus.actionFiles
                if (files != null) {
                    launch {
                        // The deleted paths are removed from the scanner's list first, so the
                        // rebuild cannot show them again.
                        removeFromRecent(files).join()
                        loadMainData(true, true)
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * Uses the same defer-until-resumed pattern as onCloudAccountChanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSortTabChanged(h0: MediaRescanEvent) {
        if (isResumed) {
            SizeLoader.markAllDirty()
            notifyStorageChanged()
        } else {
            needsRefresh = true
        }
    }

    /**
     * Rebuilds the volumes from the system and keeps the FolderRecord and the recent rows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStorageChange(bus: StorageChangedEvent) {
        loadMainData(true, false)
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    fun onUsbPermissionGet(bus: UsbPermissionEvent) {
        updateUsbPermission()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Any request code not matched here goes to the password controller, if one exists.
        when {
            requestCode == ApkInstaller.requestCode -> {
                apkInstaller.handleActivityResult(requestCode, resultCode, intent)
            }
            // Returned from the storage settings screens
            requestCode == 52001 -> {
                // Setting manual eject makes onResume skip its check for a vanished USB device.
                usbManager?.setManualEject(true)
                usbManager?.scheduleCheck()
                loadMainData(true, false)
            }
            else -> {
                cardController?.onActivityResult(requestCode, resultCode, intent)
            }
        }
    }

    /**
     * Reloads the storage rows only when the mounted path is not already listed in a group.
     */
    override fun onMediaMounted(path: String) {
        launch {
            if (!hasSdInfo(path)) {
                loadMainData(true, false)
            }
        }
    }

    /**
     * Rebuilds the recent groups from the list the scanner hands over and keeps the current
     * storage rows and the FolderRecord row.
     */
    override fun onRecentFilesChanged(z: Boolean, cacheList: ArrayList<AudioTrack>) {
        loadDataWithPreLoad(cacheList, true)
    }

    /**
     * Finds the row for the unmounted path among the leading storage items, either a lone volume
     * or a volume inside a group. The loop stops at the first item of another type or at the first
     * group that contains the path, and a null result makes onItemClicked do nothing.
     */
    override fun onMediaUnmounted(path: String) {
        var br: BaseEntity? = null
        for (n in adapter!!.items!!) {
            if (n is UsbStorageInfo) {
                if (path != n.path) continue
                br = n
            } else if (n is VolumeList) {
                for (y in n.volumes) {
                    if (path == y.path) {
                        br = y
                    }
                }
                if (br == null) continue
            }
            break
        }
        onItemClicked(br)
    }

    /**
     * Clears the selection, rebinds every row with payload 101, removes the control fragment and
     * ends the action mode.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    fun shouldRemoveController(m: ControllerRemoveEvent) {
        adapter?.getSelected()?.clear()
        adapter?.let { it.notifyItemRangeChanged(0, it.itemCount, 101) }
        onBackPressedInternal()
        actionMode?.finish()
        actionMode = null
    }

    /**
     * Returns true only when a control fragment was found and removed, so a caller can treat the
     * back press as handled.
     */
    fun onBackPressedInternal(): Boolean {
        val activity = activity as? androidx.fragment.app.FragmentActivity ?: return false
        val fm = activity.supportFragmentManager
        val fragment = fm.findFragmentByTag("control_common") ?: return false
        fm.beginTransaction().remove(fragment).commit()
        return true
    }

    override fun replaceItem(b: FileItem, x: FileItem) {}

    /**
     * The saved state is kept so that loadInitMainData can request a scan for a restored fragment.
     * Registering here means the sticky LoadDataEvent is delivered to onHomeLoad at once.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedState = savedInstanceState
        lastUsbState = AppSettings.isShowNew()
        usbManager = UsbStorageMonitor(context).also {
            it.setListener(this)
        }
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        if (!isAlive()) {
            releaseResources()
        }
    }

    /**
     * Steps in order: handle a changed storage mode, apply any deferred refresh, show the password
     * dialog again if the controller can still submit, then check whether a listed USB volume has
     * vanished.
     */
    override fun onResume() {
        super.onResume()

        if (AppSettings.isShowNew() != lastUsbState) {
            lastUsbState = AppSettings.isShowNew()
            onStorageModeChanged()
        }
        if (needsRefresh) {
            needsRefresh = false
            SizeLoader.markAllDirty()
            notifyStorageChanged()
        }
        val s0 = cardController
        if (s0 != null && s0.canSubmit()) {
            if (!s0.dialogShowing) {
                s0.showPasswordDialog()
            }
        }
        val f01 = adapter ?: return
        val list = f01.items ?: return
        // The USB check is skipped after a manual eject, and also when the first row is not a
        // group or the group has no USB volume.
        if (usbManager?.isManualEject() == true || list.isEmpty() || list[0] !is VolumeList) return
        val sd = list[0] as VolumeList
        val list1 = sd.volumes
        if (list1.firstOrNull { it.isUsb() } == null) return
        val monitor = usbManager ?: return
        val list2 = monitor.getUsbDevices()
        // A null device list is also skipped. Only a non-null empty list counts as "device gone",
        // which marks manual eject, asks the monitor to check again and rebuilds the storage rows.
        if (list2 == null || !list2.isEmpty()) return
        monitor.setManualEject(true)
        monitor.scheduleCheck()
        loadMainData(true, false)
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        // From API 23 on, the top frame grows by the status bar height, and onCreateView has
        // already created the binding it reads.
        if (Build.VERSION.SDK_INT >= 23) {
            val layoutParams = requireBinding().firstFrame.layoutParams
            if (layoutParams != null) {
                layoutParams.height += DimenUtils.getStatusBarHeight(MyApplication.instance.resources)
            }
        }
    }

    /**
     * Starts selection mode unless one is already running. Interval selection is offered only when
     * more than one item is selected.
     */
    fun addMarkers() {
        if (actionMode != null) return
        val e = activity
        if (e is AppCompatActivity) {
            optionsMenu = SelectIntervalHelper(e, object : IntervalListener {
                override fun onIntervalSelected() { adapter?.selectRange() }
                override fun onCancelClicked() { adapter?.toggleSelectAll() }
                override fun onActionModeCreated() {}
                // Clearing both fields lets the next addMarkers call start a fresh action mode.
                override fun onActionModeDestroyed() {
                    adapter?.clearSelection()
                    actionMode = null
                    optionsMenu = null
                }
                override fun isIntervalSelectable() = (adapter?.getSelected()?.size ?: 0) > 1
            })
            actionMode = optionsMenu!!.startSelectMode()
        }
    }

    /**
     * Opens the explorer at the unlocked path only while the fragment is alive. The controller is
     * reset and dropped in every case, so getController builds a new one next time.
     */
    override fun onPasswordResult(s: String) {
        if (isAlive()) {
            finishActionMode()
            onBackPressedInternal()
            val context = activity ?: return
            val intent = Intent(context, FileExploreActivity::class.java)
            intent.putExtra("path", s)
            context.startActivity(intent)
        }
        cardController?.reset()
        cardController = null
    }

    /**
     * launchWhenStarted suspends the block while the fragment is below STARTED. Each value
     * received from the change channel triggers a full reload.
     */
    private fun observeStorageFlow() {
        lifecycleScope.launchWhenStarted {
            RecentFileTracker.start()
            FileChangeBus.changeChannel.openSubscription().consumeEach {
                loadMainData(true, true)
            }
        }
    }

    /**
     * Rebuilds the recent groups from the given tracks and keeps the volume, group and
     * FolderRecord rows from the current list.
     */
    private fun loadDataWithPreLoad(i: ArrayList<AudioTrack>, z1: Boolean = false): Job {
        return launch {
            // Waits for the initial load, so the kept storage rows are the real ones and not the
            // empty starting list.
            if (loadJob != null && !loadJob!!.isCompleted) {
                loadJob!!.join()
            }
            // Cleared so that later callers do not join it again.
            loadJob = null
            val list = ArrayList(i)
            val list1 = adapter!!.items ?: return@launch
            val list2 = ArrayList(list1)
            isLoading = true
            val list3 = ArrayList<BaseEntity>()
            // Filtering and grouping run on the Default dispatcher, on copies of both the tracks
            // and the items.
            withContext(Dispatchers.Default) {
                for (b in list2) {
                    if (b is UsbStorageInfo || b is VolumeList || b is FolderRecord) {
                        list3.add(b)
                    }
                }
                buildFileGroups(list3, groupFilesByDate(list))
            }
            val f2 = adapter!!
            val listNow = f2.items
            // The adapter's list is refilled in place when it exists, so the adapter keeps the
            // same list object.
            if (listNow == null) {
                adapter!!.setItems(list3)
            } else {
                listNow.clear()
                listNow.addAll(list3)
            }
            adapter?.notifyDataSetChanged()
            if (pendingExit) {
                finishActionMode()
                pendingExit = false
            }
            isLoading = false
        }
    }

    /**
     * Example: internal storage plus an SD card gives [VolumeList, FolderRecord], and internal
     * storage alone gives [UsbStorageInfo, FolderRecord]. The group is marked complete when any
     * non-USB volume is at least 95% used.
     */
    private fun loadInitMainData(): Job {
        return launch {
            val list = withContext(Dispatchers.IO) {
                val storages = buildStorageList()
                val items = ArrayList<BaseEntity>()
                if (storages.size > 1) {
                    val group = VolumeList(storages)
                    for (info in storages) {
                        if (!info.isUsb() && info.usedPercent >= 95.0f) {
                            group.complete = true
                        }
                    }
                    items.add(group)
                } else {
                    items.addAll(storages)
                }
                items.add(FolderRecord())
                items
            }
            adapter?.items?.let {
                it.clear()
                it.addAll(list)
            }
            adapter?.notifyDataSetChanged()

            // Only a fragment restored from saved state asks the scanner for a fresh scan here.
            if (savedState != null) {
                RecentFileScanner.requestScan(true)
            }
        }
    }

    /**
     * h rebuilds the volumes from the system, while false keeps the current ones. i regroups the
     * scanner's recent files, while false keeps the current non-storage rows. For example, (true,
     * false) gives new volumes, the old FolderRecord and the old recent rows.
     */
    private fun loadMainData(h: Boolean, i: Boolean): Job {
        return launch {
            // The first load puts the category row in; the snapshot below keeps it.
            loadJob?.join()
            val e1 = adapter!!.items ?: return@launch
            val list = ArrayList(e1)
            isLoading = true
            val o4 = withContext(Dispatchers.IO) {
                val items = ArrayList<BaseEntity>()
                if (h) {
                    val storages = buildStorageList()
                    if (storages.size > 1) {
                        val group = VolumeList(storages)
                        for (info in storages) {
                            if (!info.isUsb() && info.usedPercent >= 95.0f) {
                                group.complete = true
                            }
                        }
                        items.add(group)
                    } else {
                        items.addAll(storages)
                    }
                    // The FolderRecord row always comes from the snapshot. Only loadInitMainData
                    // creates it.
                    list.filterTo(items) { it is FolderRecord }
                } else {
                    list.filterTo(items) { it is UsbStorageInfo || it is VolumeList || it is FolderRecord }
                }
                if (i) {
                    buildFileGroups(items, groupFilesByDate(RecentFileScanner.getRecentFiles()))
                } else {
                    list.filterNotTo(items) { it is UsbStorageInfo || it is VolumeList || it is FolderRecord }
                }
                items
            }
            e1.clear()
            e1.addAll(o4)
            adapter?.notifyDataSetChanged()
            if (pendingExit) {
                finishActionMode()
                pendingExit = false
            }
            isLoading = false
        }
    }

    /**
     * A true fromCache reuses the scanner's list, or starts a scan when it is empty. False does a
     * full rebuild.
     */
    private fun loadHomeData(z: Boolean): Job {
        return launch {
            if (z) {
                reloadCached()
            } else {
                loadMainData(true, true)
            }
        }
    }

    /**
     * Posts HomeReloadEvent, then reloads now or, while a load is running, through the 500 ms
     * retry in scheduleRefresh.
     */
    private fun onVisibilityChanged() {
        lastLoadTime = System.currentTimeMillis()
        EventBus.getDefault().post(HomeReloadEvent())
        if (isLoading) {
            scheduleRefresh()
        } else {
            loadMainData(true, true)
        }
    }

    /**
     * With files cached, the groups are rebuilt from them. With none cached, a scan is requested
     * unless one is already running, in which case nothing happens here.
     */
    internal fun reloadCached() {
        val scanner = RecentFileScanner
        if (scanner.getRecentFiles().size > 0) {
            loadDataWithPreLoad(scanner.getRecentFiles())
        } else if (!scanner.getScanning().get()) {
            scanner.requestScan(true)
        }
    }

    /**
     * Rebinds only the first FolderRecord row. The method does nothing when there is none.
     */
    private fun notifyStorageChanged() {
        val f01 = adapter ?: return
        val list = f01.items ?: return
        for (n in list) {
            if (n is FolderRecord) {
                adapter?.notifyItemChanged(list.indexOf(n))
                return
            }
        }
    }

    /**
     * Strips every row that is not a volume, a group or the FolderRecord, which leaves only the
     * storage part of the list.
     */
    private fun removeStorageItems() {
        val f01 = adapter ?: return
        val list = f01.items ?: return
        val removed = ArrayList<BaseEntity>()
        for (n in list) {
            if (n !is UsbStorageInfo && n !is VolumeList && n !is FolderRecord) {
                removed.add(n)
            }
        }
        list.removeAll(removed)
        adapter?.notifyDataSetChanged()
    }

    /**
     * Measures path s on the IO dispatcher but reports the sizes under y.path, which may differ
     * from s. The index is passed through unchanged to updateUsbInfo.
     */
    private fun fetchSizeAsync(y: UsbStorageInfo, s: String?, i1: Int): Job {
        return launch {
            val sizes = withContext(Dispatchers.IO) {
                Pair.create(StorageUtils.getTotalSpace(s), StorageUtils.getAvailableSpace(s))
            }
            updateUsbInfo(y.path, sizes.first, sizes.second, i1)
        }
    }

    /**
     * Looks for a USB volume with zero capacity in each group. Each group overwrites the result,
     * so only the last group scanned decides. A match is measured through its stored path and
     * applied to the group at index 0.
     */
    internal fun updateUsbPermission() {
        val f01 = adapter!!
        val list = f01.items
        var pending: UsbStorageInfo? = null
        if (list != null) {
            for (n in list) {
                if (n is VolumeList) {
                    pending = n.volumes.firstOrNull { it.isUsb() && it.capacity == 0L }
                }
            }
        }
        val usb = pending
        if (usb != null && usb.path != null) {
            fetchSizeAsync(usb, PrefStore.getString2(usb.path, null), 0)
        }
    }

    /**
     * Keeps only the mounted volumes and converts each one through toSdInfo. Each volume is then
     * told how many were found, and the daily analytics run. Callers run it on the IO dispatcher.
     */
    internal fun buildStorageList(): ArrayList<UsbStorageInfo> {
        val list = StorageUtils.getAllVolumes()
        val list1 = ArrayList<UsbStorageInfo>()
        for (s in list) {
            if (!s.isMounted()) continue
            list1.add(toSdInfo(s))
        }
        val it: Iterator<UsbStorageInfo> = list1.iterator()
        while (it.hasNext()) {
            val y = it.next()
            y.setStorageCount(list1.size)
        }
        logDailyStorage(list1)
        return list1
    }

    /**
     * Runs on the Default dispatcher. It removes from the scanner's list every track whose path
     * matches one of the files.
     */
    private fun removeFromRecent(list: List<FileItem>): Job {
        return launch(Dispatchers.Default) {
            val paths = list.map { it.absolutePath }
            RecentFileScanner.getRecentFiles().removeAll { it.path in paths }
        }
    }

    /**
     * Updates the action mode title, tells a MainActivity host the new count and refreshes which
     * menu items are enabled.
     */
    fun updateSelectionCount(count: Int) {
        actionMode?.title = getString(R.string.n, count)
        val host = activity
        if (host is MainActivity) {
            host.onSelectCountChanged(count)
        }
        optionsMenu?.setItemsEnabled()
    }

    /**
     * On attach, a device check is scheduled unless a group already lists a USB volume. On detach,
     * the USB row is removed. Any other action schedules a check only when the monitor already
     * sees devices.
     */
    fun handleUsbIntent(intent: Intent) {
        val a1 = "android.hardware.usb.action.USB_DEVICE_ATTACHED" == intent.action
        if (a1) {
            val f01 = adapter ?: return
            val items = f01.items
            if (items != null) {
                for (n in items) {
                    if (n is VolumeList) {
                        if (n.volumes.firstOrNull { it.isUsb() } != null) return
                    }
                }
                usbManager?.scheduleCheck()
            }
        } else {
            if ("android.hardware.usb.action.USB_DEVICE_DETACHED" == intent.action) {
                onUsbDeviceDetached(null)
            } else {
                val collection = usbManager?.getUsbDevices()
                if (collection != null && !collection.isEmpty()) {
                    usbManager?.scheduleCheck()
                }
            }
        }
    }

    /**
     * Opens the platform's document-root settings for the volume named by the last path segment,
     * so "/storage/XXXX" becomes ".../root/XXXX". If that cannot start, it falls back to the
     * memory card settings. Both use request code 52001, which onActivityResult handles.
     */
    fun openStorageSettings(path: String) {
        val list = path.split("/")
        if (list.isNotEmpty()) {
            val s = "content://com.android.externalstorage.documents/root/" + list[list.size - 1]
            val intent = Intent("android.provider.action.DOCUMENT_ROOT_SETTINGS")
            intent.setDataAndType(Uri.parse(s), "vnd.android.document/root")
            try {
                startActivityForResult(intent, 52001)
                return
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            } catch (e: RuntimeException) {
                e.printStackTrace()
            }
        }
        try {
            startActivityForResult(Intent("android.settings.MEMORY_CARD_SETTINGS"), 52001)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        } catch (e: RuntimeException) {
            e.printStackTrace()
        }
    }

    override fun getItems(): List<FileItem>? {
        return getSelectedFiles()
    }

    /**
     * Inserts the placeholder USB row first, so updateUsbPermission can find a zero-capacity USB
     * volume to measure.
     */
    override fun onUsbDeviceReady(device: UsbDevice?) {
        launch {
            addStorageHeader()
            updateUsbPermission()
        }
    }

    /**
     * Reads the leading groups and stops at the first row that is not a group. The last group
     * scanned decides which USB volume is removed, and a null result does nothing.
     */
    override fun onUsbDeviceDetached(device: UsbDevice?) {
        val f01 = adapter!!
        val list = f01.items
        var o2: UsbStorageInfo? = null
        if (list != null) {
            for (n in list) {
                if (n !is VolumeList) {
                    break
                }
                o2 = n.volumes.firstOrNull { it.isUsb() }
            }
        }
        onItemClicked(o2)
    }

    /**
     * This host never supplies a first item.
     */
    override fun getFirstItem(): FileItem? {
        return null
    }

    override fun canRestore(): Boolean = false

    override fun getSelectionCount(): Int = adapter?.getSelected()?.size ?: 0

    override fun getSelectedItems(): List<FileItem>? = getSelectedFiles()

    override fun getTitle2(): String? = null

    override fun isAllSelected(): Boolean = adapter?.isAllSelected() ?: false

    fun getUsbManager(): UsbStorageMonitor? = usbManager

    /**
     * initViews runs here, before onViewCreated, so the list and loaders are set up before the
     * header height is adjusted.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        group: ViewGroup?,
        bundle: Bundle?
    ): View {
        binding = ListScreenBinding2.inflate(inflater, group, false)
        initViews(requireBinding().root)

        return requireBinding().root

    }

    /**
     * Throws when called between onDestroyView and the next onCreateView.
     */
    private fun requireBinding(): ListScreenBinding2 {
        return binding!!
    }

    companion object

}
