/*
 * Drives the cleaner home screen: a junk-scan hero card, tiles for file and app tools, and the
 * flows those tiles start. On each resume, updateCleanState uses the stored last-scan time to pick
 * one of three paths: show the card as ready, start a new scan through the activity-shared view
 * model, or show the stored scan size. Scan results come back through the view model's LiveData
 * into onScanFinished, which sets the card state. Tile taps may pass through an optional ad shower
 * that can defer the real action until the next resume, using awaitingPermission and
 * pendingCallback. Two result launchers handle the return from the usage-access settings screen
 * and from the system cache-clear screen.
 */
package cleaner.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import analytics2.Analytics
import analytics.AnalyticsEventSink
import app.binding.JunkScanBinding
import app.dialog.SizedDialog
import app.dialog2.MultiOptionDialog
import app.util.AppListSettings
import app.util.DlgUtils
import base.BaseFragment
import analytics.AnalyticsHolder
import event.CleanerFileDeleteEvent
import files.fileexplorer.filemanager.R
import filemanger.manager.iostudio.manager.MyApplication
import filemanger.manager.iostudio.manager.SortedActivity
import filemanger.manager.iostudio.manager.func.cleaner.CleanFinishActivity
import filemanger.manager.iostudio.manager.func.cleaner.JunkCleaningActivity
import filemanger.manager.iostudio.manager.func.cleaner.JunkScanActivity
import filemanger.manager.iostudio.manager.func.cleaner.ScanningActivity
import filemanger.manager.iostudio.manager.view.ViewState as JunkScanState
import junk.scan.CleanupPhase
import junk.scan.JunkScanViewModel
import kotlin.coroutines.CoroutineContext
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import permission.CleanPermissions
import phone.cleaner.cache.notification.ForegroundNotificationService
import settings.GuideSettings
import stats.EventStats
import app.util.CommonUtils
import view.click.clickWithTrigger
import app.util.DimenUtils

/**
 * Cleaner home screen.
 * Features:
 * - Hero card for junk scan (launches full scan flow)
 * - Tile for the app manager
 * - Entry points for cache files, large files, duplicate files, storage manager
 */
class CleanerHomeFragment : BaseFragment(), CoroutineScope {

    /**
     * MainScope runs on the main thread and is cancelled in onDestroy; both launch calls without a
     * receiver and the cache-size sum run in it.
     */
    private val coroutineScope: CoroutineScope = MainScope()
    /**
     * Set in onCreateView and nulled in onDestroyView, so every access goes through ?. and does
     * nothing when no view exists.
     */
    private var binding: JunkScanBinding? = null

    /**
     * True only while a scan started by updateCleanState is still pending; onScanFinished uses it
     * to decide whether to hold the scanning state for a minimum time.
     */
    private var scanning = false
    private var scanStartTime: Long = 0
    private var cleanEnabled = true
    /**
     * Total of app sizes summed on the IO dispatcher in onCacheFilesClick; onCacheClearResult
     * passes it on and then resets it to 0.
     */
    private var cleanedSize: Long = 0

    // When set, the pending callback runs on the next resume
    private var awaitingPermission = false
    /**
     * Set only when the ad shower reports that a request is needed; the matching cancel handler
     * can also run it immediately.
     */
    private var pendingCallback: (() -> Unit)? = null

    /**
     * Scoped to the host activity, so the scan state outlives this fragment's view.
     */
    private val viewModel: JunkScanViewModel by activityViewModels()

    /**
     * Delegates to coroutineScope, so an unqualified launch in this fragment shares the MainScope
     * cancelled in onDestroy.
     */
    override val coroutineContext: CoroutineContext
        get() = coroutineScope.coroutineContext

    // Activity result launchers
    private val settingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { onSettingsResult(it) }

    /**
     * The result is handled by onCacheClearResult, which ignores a cancelled result.
     */
    private val cacheClearLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { onCacheClearResult(it) }

    // ==========================================================================
    // Lifecycle
    // ==========================================================================

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        binding = JunkScanBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        // Installs a sink that forwards events and errors to AnalyticsHolder.tracker(); when the
        // tracker is null, those calls are skipped.
        Analytics.setListener(object : AnalyticsEventSink {
            override fun onEvent(eventName: String, value: String) {
                AnalyticsHolder.tracker()?.logEvent(eventName, value)
            }

            override fun getVersionTag(): String {
                return "E"
            }

            override fun onError(e: Throwable) {
                AnalyticsHolder.tracker()?.logError(e)
            }

            override fun onJunkCleanFinish(context: Context, type: Int, from: String, size: Long, count: Int, scaned: Long, inorefer: Boolean, sysapp: Boolean) {
                // Ignores type, from, scaned and the two flags; it always reports type 3 with
                // source "Home" and the current time.
                CleanFinishActivity.startSimple(context, 3, size, count, "Home", System.currentTimeMillis())
            }

            override fun onAdShow(context: Context, isScan: Boolean) {
                AnalyticsHolder.tracker()?.logAdShow(context)
            }

            override fun onUpdateNotify(context: Context) {
                ForegroundNotificationService.start(context, "update")
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // With the sink above, the page-view value is "Cleanerhomepage_E".
        Analytics.eventSink()?.let {
            it.onEvent("PV", "Cleanerhomepage_" + it.getVersionTag())
        }
        updateCleanState()
        if (awaitingPermission) {
            // Clears the flag first, then nulls the callback after it runs, so one deferral fires
            // at most once.
            awaitingPermission = false
            pendingCallback?.invoke()
            pendingCallback = null
        }
    }

    override fun onDestroyView() {
        // Resets the scan flag and refreshes the card while binding is still set; after binding is
        // nulled, the refresh would do nothing.
        scanning = false
        binding?.junkScan?.refresh()
        super.onDestroyView()
        binding = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here also stops an unfinished cache-size sum.
        coroutineScope.cancel()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Recomputes the banner height for the new orientation.
        adjustBannerHeight()
    }

    // ==========================================================================
    // Initialization
    // ==========================================================================

    private fun initViews() {
        adjustBannerHeight()

        // Hero card — clicking opens the junk scan
        binding?.junkScan?.let { lifecycle.addObserver(it) }
        // The card observes the fragment lifecycle, not the view lifecycle.
        binding?.junkScan?.setClickAction { onJunkScanClick() }

        // Secondary action tiles
        binding?.panelFour?.let { it.clickWithTrigger { onLargeFilesClick() } }
        binding?.panelThree?.let { it.clickWithTrigger { onDuplicateFilesClick() } }
        binding?.panelFive?.let { it.clickWithTrigger { onStorageManagerClick() } }
        binding?.panelOne?.let { it.clickWithTrigger { onAppManagerClick() } }

        // Cache: only on Android 11+ (API 30) — hide tile on older devices
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            binding?.panelTwo?.let { it.clickWithTrigger { onCacheFilesClick() } }
        } else {
            binding?.panelTwo?.visibility = android.view.View.GONE
        }

        // Bound to viewLifecycleOwner, so the observer is removed with the view; only the success
        // and exception phases act.
        viewModel.scanState.observe(viewLifecycleOwner) { onScanStateChanged(it) }
    }

    // ==========================================================================
    // Click handlers
    // ==========================================================================

    private fun onLargeFilesClick() {
        // Taps that arrive while the fragment is not resumed are dropped.
        if (!isResumed) return
        AnalyticsHolder.tracker()?.logEvent("CleanerHomeClick", "LargeFiles_New")
        // Without an ad shower, the ad is shown directly; otherwise the first lambda receives
        // whether a request is needed, and the second handles cancel.
        val shower = AnalyticsHolder.adShower()
        if (shower != null) {
            shower.show(requireActivity(),
                { needsRequest -> onLargeFilesPermission(needsRequest) },
                { onLargeFilesCancel() })
        } else {
            showCleanerHomeAd()
        }
    }

    private fun onLargeFilesPermission(needsRequest: Boolean) {
        // A true value defers showCleanerHomeAd until onResume; false runs it at once.
        awaitingPermission = needsRequest
        if (!needsRequest) {
            showCleanerHomeAd()
        } else {
            pendingCallback = { onLargeFilesScanDone() }
        }
    }

    private fun onLargeFilesScanDone() {
        showCleanerHomeAd()
    }

    private fun onLargeFilesCancel() {
        // On cancel, any deferred callback still runs, so the ad shows after a cancel that
        // followed a deferral.
        pendingCallback?.invoke()
        pendingCallback = null
    }

    private fun onDuplicateFilesClick() {
        if (!isResumed) return
        AnalyticsHolder.tracker()?.logEvent("CleanerHomeClick", "DuplicateFiles_New")
        val intent = Intent(context, ScanningActivity::class.java)
        // Only the code extra separates this from onStorageManagerClick, which sends 1.
        intent.putExtra("code", 0)
        startActivity(intent)
    }

    private fun onStorageManagerClick() {
        if (!isResumed) return
        AnalyticsHolder.tracker()?.logEvent("CleanerHomeClick", "StorageManager_New")
        val intent = Intent(context, ScanningActivity::class.java)
        intent.putExtra("code", 1)
        startActivity(intent)
    }

    private fun onAppManagerClick() {
        if (!isResumed) return
        AnalyticsHolder.tracker()?.logEvent("CleanerHomeClick", "AppManager_New")
        // On API 26+ without usage access, a dialog asks for it first; older versions open the
        // list directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !AppListSettings.hasUsageAccess()) {
            requestSettingsPermission()
        } else {
            openSortedActivity()
        }
    }

    private fun onCacheFilesClick() {
        if (!isResumed) return
        EventStats.track("CleanerHomeClick", "CacheFiles")
        // The clean ad is shown before the version check and before the system screen opens.
        activity?.let { Analytics.cleanAdShower()?.showAd(it) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Sums app.size over AppListSettings.getApps() off the main thread while the system
            // screen is open; for example, apps of 10 MB and 20 MB give 30 MB.
            coroutineScope.launch(Dispatchers.IO) {
                var total = 0L
                for (app in AppListSettings.getApps()) {
                    total += app.size
                }
                cleanedSize = total
            }
            // The system cache-clear action; its result returns to onCacheClearResult.
            cacheClearLauncher.launch(Intent("android.os.storage.action.CLEAR_APP_CACHE"))
        }
    }

    // ==========================================================================
    // Hero card: junk scan
    // ==========================================================================

    private fun onJunkScanClick() {
        if (!isResumed) return
        val shower = AnalyticsHolder.adShower()
        if (shower != null) {
            shower.show(requireActivity(),
                { needsRequest -> onJunkScanPermission(needsRequest) },
                { onJunkScanCancel() })
        } else {
            openJunkScan()
        }
    }

    private fun onJunkScanPermission(needsRequest: Boolean) {
        // Same deferral scheme as onLargeFilesPermission, with openJunkScan as the action.
        awaitingPermission = needsRequest
        if (!needsRequest) {
            openJunkScan()
        } else {
            pendingCallback = { onJunkScanDone() }
        }
    }

    private fun onJunkScanDone() {
        openJunkScan()
    }

    private fun onJunkScanCancel() {
        // Runs openJunkScan at once if a deferral was pending, then clears it.
        pendingCallback?.invoke()
        pendingCallback = null
    }

    // ==========================================================================
    // Result callbacks
    // ==========================================================================

    private fun onSettingsResult(result: ActivityResult) {
        // The result code is ignored; access is re-checked, so leaving settings after granting
        // still opens the list.
        if (AppListSettings.hasUsageAccess()) {
            openSortedActivity()
        }
    }

    private fun adjustBannerHeight() {
        // Posted so the resize runs after the view has been attached and its layout params exist.
        binding?.content?.let { content ->
            content.post { adjustLayoutHeight(content) }
        }
    }

    private fun adjustLayoutHeight(bannerLayout: LinearLayout) {
        val params = bannerLayout.layoutParams
        // Orientation comes from the application resources, not from the Configuration passed to
        // onConfigurationChanged.
        val config = MyApplication.getInstance().resources.configuration
        // Landscape uses the full DimenUtils.height(); portrait uses 56%, for example 2000 px
        // becomes 1120 px.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params.height = DimenUtils.height()
        } else {
            params.height = (DimenUtils.height() * 0.56).roundToInt()
        }
        // Reassigning the params is what makes the new height take effect.
        bannerLayout.layoutParams = params
    }

    // ==========================================================================
    // Helpers
    // ==========================================================================

    private fun requestSettingsPermission() {
        // Does nothing if the fragment is no longer attached to an activity.
        val act = activity ?: return
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val dialog = MultiOptionDialog(act)
                .setTitleRes(R.string.p3)
                .setMessage(act.getString(R.string.p4))
                .setPositiveNegativeButtons(act.getString(R.string.o8), act.getString(R.string.d1))
                .setListener(object : MultiOptionDialog.ActionListener() {
                    override fun onPositiveClick(dialog: SizedDialog) {
                        val intent = AppListSettings.getPermissionIntent()
                        // The settings screen returns to onSettingsResult, which re-checks access.
                        settingsLauncher.launch(intent)
                        super.onPositiveClick(dialog)
                    }
                })
            // DlgUtils.showSafely handles showing the dialog.
            DlgUtils.showSafely(dialog)
        }
    }

    private fun showCleanerHomeAd() {
        AnalyticsHolder.tracker()?.showAd(requireContext(), "CleanerHome")
    }

    private fun openJunkScan() {
        // Passes "home" as the source together with the launch time.
        JunkScanActivity.start(requireContext(), "home", System.currentTimeMillis())
    }

    // ==========================================================================
    // Scan state management
    // ==========================================================================

    private fun updateCleanState() {
        // Skipped unless resumed; onResume calls it again each time.
        if (!isResumed) return

        val now = System.currentTimeMillis()

        // Last scan was today: show the ready state
        if (CommonUtils.isSameDay(now, GuideSettings.getLastScanTime())) {
            // A scan already ran today, so no new scan starts and the card shows the ready state.
            binding?.junkScan?.setState(JunkScanState.Ready)
            cleanEnabled = false
            return
        }

        // More than ten minutes since the last check: start a new scan
        if (Math.abs(System.currentTimeMillis() - GuideSettings.getLastScanTime()) > 10 * 60 * 1000) {
            scanning = true
            scanStartTime = System.currentTimeMillis()
            // A stored 0 means no earlier scan; it is replaced with a time 24 hours ago.
            if (GuideSettings.getLastScanTime() == 0L) {
                GuideSettings.setLastScanTime(System.currentTimeMillis() - 24 * 60 * 60 * 1000)
            }
            binding?.junkScan?.setState(JunkScanState.Scanning)

            // With permission granted, the scan starts now; otherwise the view waits for adLoader
            // to emit.
            if (CleanPermissions.hasPermission(requireContext())) {
                lifecycleScope.launch {
                    viewModel.startScan()
                }
            } else {
                // Removing first stops repeated resumes from stacking observers on the same
                // LiveData.
                AnalyticsHolder.adLoader().removeObservers(viewLifecycleOwner)
                AnalyticsHolder.adLoader().observe(viewLifecycleOwner) { granted ->
                    onCleanPermissionResult(granted)
                }
            }

            cleanEnabled = true
        } else {
            scanning = false
            // No new scan runs, so the stored size is shown at once.
            onScanFinished(GuideSettings.getLastScanSize())
        }
    }

    private fun onCleanPermissionResult(granted: Boolean) {
        // The emitted value is ignored; the permission is checked again before scanning.
        if (CleanPermissions.hasPermission(requireContext())) {
            lifecycleScope.launch {
                viewModel.startScan()
            }
        }
    }

    private fun onScanFinished(bytes: Long) {
        // Keeps the scanning state visible for a while. A scan that ends 1200 ms after starting
        // waits a full 3000 ms more, not the 1800 ms remainder, so the result appears after 4200
        // ms.
        if (scanning) {
            val elapsed = System.currentTimeMillis() - scanStartTime
            if (elapsed > 3000) {
                setScanProgress(bytes)
            } else {
                lifecycleScope.launch {
                    delay(3000)
                    setScanProgress(bytes)
                }
            }
        } else {
            setScanProgress(bytes)
        }
    }

    private fun onScanStateChanged(phase: CleanupPhase) {
        if (phase == CleanupPhase.SCAN_SUCCESS || phase == CleanupPhase.SCAN_EXCEPTION) {
            onScanFinished(GuideSettings.getLastScanSize())
        }
    }

    private fun setScanProgress(bytes: Long) {
        // An update that arrives when the fragment is not resumed is dropped; the next resume
        // recomputes the state.
        if (!isResumed) return

        // Zero or a negative size shows the finished state instead of a size.
        if (bytes <= 0) {
            binding?.junkScan?.setState(JunkScanState.Finished)
            return
        }

        binding?.junkScan?.setState(JunkScanState.Progress(bytes))
    }

    private fun onCacheClearResult(result: ActivityResult) {
        // Only a cancelled result is ignored; any other code counts as a completed clear.
        if (result.resultCode == Activity.RESULT_CANCELED) return

        // Reports cleanedSize, the total summed in onCacheFilesClick before the system screen
        // opened.
        JunkCleaningActivity.startWithoutFinish(
            requireActivity(),
            9,
            cleanedSize,
            0,
            null,
            System.currentTimeMillis()
        )
        cleanedSize = 0

        // Posted as sticky, so subscribers that register later still receive the delete event.
        EventBus.getDefault().postSticky(CleanerFileDeleteEvent())
    }

    private fun openSortedActivity() {
        val intent = Intent(context, SortedActivity::class.java)
        // The type extra 21 is the only value this fragment passes to SortedActivity.
        intent.putExtra("type", 21)
        startActivity(intent)
    }
}
