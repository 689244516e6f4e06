/*
 * Runs a junk scan through JunkScanViewModel and shows its progress with a Lottie animation, a
 * progress bar and a RecyclerView of junk groups, then passes the selected file paths to
 * JunkCleaningActivityNew. The view model's totalSize, selectedSize, scanState and scanProgress
 * LiveData feed the local fields and views, and scanState decides which animation runs. A clean
 * request, from the button or from the exit dialog, slides the list out and, after a delay, stores
 * the paths in CleanPathHolder before starting the cleaning screen. The flags dialogVisible,
 * finished and pendingCleanReport hold that hand-off back while a dialog is showing, after finish,
 * or while the app is in the background.
 */
package filemanger.manager.iostudio.manager.func.cleaner

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.res.BaseActivity
import app.util.ThemeManager
import databinding.ActivityJunkScanBinding
import dialog.AppInfoDialog
import dialog.ExitDialog
import dialog.ExitDialogListener
import files.fileexplorer.filemanager.R
import kotlin.math.pow
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import model.AppJunk
import model.FileJunk
import app.model.apps.JunkGroup
import app.model.apps.AppInfo as SizeSelector
import permission.PermissionHelper
import scan.CleanPathHolder
import scan.JunkAdapter
import scan.JunkItemDecoration
import junk.scan.JunkScanViewModel
import junk.scan.CleanupPhase as ScanState
import sdk.CleanerSdk
import stats.CleanStats
import util.AppState
import util.ClickUtils
import util.ScreenUtils
import view.click.SizeFormatter
import utils.ToolbarUtils

class JunkScanActivityNew : BaseActivity() {

    /**
     * Taken from the launching intent, or the current time when the extra is missing or not
     * positive; it is passed on unchanged to the cleaning screen.
     */
    private var startTime: Long = 0L

    /**
     * exitActivity skips opening home when this is "home", then clears it to "".
     */
    private var fromSource: String? = null

    /**
     * Stage label that moves through "clean_scanning", "scan_complete" and "clean_cleaning".
     */
    private var pageState = "clean_scanning"

    private lateinit var viewBinding: ActivityJunkScanBinding

    private lateinit var mAdapter: JunkAdapter

    /**
     * A value of zero or less when the scan completes means there is nothing to show, so
     * onScanComplete goes straight to the cleaning screen with size 0.
     */
    private var totalJunkSize: Long = 0

    private var selectedSize: Long = 0

    /**
     * Follows the view model's state, but startClean also sets CLEANING locally; back handling and
     * the guard against counting the cleaned size twice both read it.
     */
    private var scanState: ScanState = ScanState.SCANNING

    /**
     * Runs 0 to 75 during the scan and is then replaced by a 75 to 100 run in showCleanDone.
     */
    private var progressAnimator: ValueAnimator? = null

    private var cleanCancelled = false

    /**
     * updateSelectedSize re-enables the clean button only once this is true, so selection changes
     * during the scan cannot enable it early.
     */
    private var cleanReady = false

    private val viewModel: JunkScanViewModel by viewModels()

    /**
     * The delayed hand-off started by startClean; a back press during cleaning and exitActivity
     * both cancel it.
     */
    private var pendingJob: Job? = null

    /**
     * Kept in step by the exit dialog's show, dismiss and cancel listeners; while it is true the
     * automatic hand-off is skipped.
     */
    private var dialogVisible = false

    private var finished = false

    /**
     * Set when the hand-off is due but the app is not in the foreground; onResume then starts the
     * cleaning screen.
     */
    private var pendingCleanReport = false

    private var exitDialogShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the needed permissions the user is sent home, and the early return keeps the
        // code from touching the lateinit binding or adapter.
        if (!PermissionHelper.hasPermissions(this)) {
            CleanerSdk.callback?.openHome(this, false); finish(); return
        }
        CleanerSdk.callback?.let { it.logEvent("PV", "JunkClean_${it.source()}") }
        viewBinding = ActivityJunkScanBinding.inflate(layoutInflater).also { setContentView(it.root) }
        intent?.extras?.let { b ->
            fromSource = b.getString("come_from", "")
            // takeIf turns 0 or a negative value into null, so an extra of 0 falls back to the
            // current time.
            startTime = b.getLong("come_start_time", 0L).takeIf { it > 0L } ?: System.currentTimeMillis()
        }
        if (!TextUtils.isEmpty(fromSource)) pageState = "clean_scanning"
        // Has to run before the observers are registered, because they use mAdapter.
        setupViews()
        viewModel.totalSize.observe(this) { totalJunkSize = it; updateTotalSize() }
        viewModel.selectedSize.observe(this) { selectedSize = it; updateSelectedSize() }
        viewModel.scanState.observe(this) { state ->
            scanState = state
            when (state) {
                ScanState.SCANNING -> startScanAnimation()
                ScanState.SCAN_SUCCESS -> {
                    mAdapter.notifyDataSetChanged()
                    // Waits 500 ms, then lets the adapter finish its scan state, sorts the groups
                    // and reports completion. The sort is stable on a 1/0 key, so groups keep
                    // their order within the checked and unchecked sets.
                    lifecycleScope.launch {
                        delay(500)
                        mAdapter.onScanFinished()
                        val list = mAdapter.mList.mGroups
                        // Groups with checked items first
                        list.sortByDescending { if (it.checkedCount() > 0) 1 else 0 }
                        mAdapter.notifyDataSetChanged()
                        onScanComplete()
                    }
                }
                ScanState.SCAN_EXCEPTION -> showScanError()
                else -> {}
            }
        }
        // The first value of the pair is handed to the adapter as the group just scanned; the
        // second is the item whose path is shown under the animation.
        viewModel.scanProgress.observe(this) { pair ->
            mAdapter.onGroupScanned(pair.first)
            when (val v = pair.second) {
                is AppJunk -> showCurrentPath(v.scanPath())
                is FileJunk -> showCurrentPath(v.path)
                else -> {}
            }
        }
        viewModel.startScan(30000L)
    }

    override fun onStart() {
        super.onStart()
        // Asks the ad provider to preload each time the activity starts.
        CleanerSdk.adProvider?.preload(this)
    }

    override fun onResume() {
        super.onResume()
        // Finishes a hand-off that was put off while the app was in the background, and recomputes
        // the paths in case the selection has changed.
        if (pendingCleanReport) {
            CleanPathHolder.paths = selectedPathSet()
            JunkCleaningActivityNew.start(this, 3, selectedSize, CleanPathHolder.paths.size, fromSource, startTime)
            pendingCleanReport = false
        }
    }

    /**
     * The back key, the system back action and the toolbar home button all go through
     * handleBackByState.
     */
    override fun onBackPressed() = handleBackByState()

    override fun onKeyDown(keyCode: Int, event: KeyEvent) =
        if (keyCode == KeyEvent.KEYCODE_BACK) { onBackPressed(); true } else super.onKeyDown(keyCode, event)

    override fun onOptionsItemSelected(item: MenuItem) =
        if (item.itemId == android.R.id.home) { onBackPressed(); true } else super.onOptionsItemSelected(item)

    /**
     * finished tells onScanComplete not to open the cleaning screen after this activity has
     * finished.
     */
    override fun finish() { super.finish(); finished = true }

    private fun setupViews() {
        setSupportActionBar(viewBinding.toolbar)
        setTitle(R.string.j0)
        ToolbarUtils.fitStatusBar(viewBinding.toolbar, ScreenUtils.statusBarHeight(this))
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // A dark theme loads the dark animation and image assets; a null theme value counts as
        // light.
        if (ThemeManager.theme.f()?.isDark() ?: false) {
            viewBinding.lottieView.setAnimation("js_dark.json")
            viewBinding.lottieView.setImageAssetsFolder("js_dark_images")
        } else {
            viewBinding.lottieView.setAnimation("js.json")
            viewBinding.lottieView.setImageAssetsFolder("js_images")
        }
        // The scan plays frames up to 45, and showCleanDone later plays 45 to 78.
        viewBinding.lottieView.setMaxFrame(45)
        // The button and bottom bar stay hidden until showResultAnimation shows them.
        viewBinding.cleanButton.visibility = View.GONE
        viewBinding.bottomLayout.visibility = View.GONE
        ClickUtils.setSingleClick(viewBinding.cleanButton) {
            CleanerSdk.callback?.logEvent("JunkClean", "Clean_Start")
            startClean()
        }
        // Built on the view model's groups, which must not be null. A check change asks the view
        // model to recompute the selected size, and tapping an item opens the app info dialog.
        mAdapter = JunkAdapter(
            viewModel.junkGroups.f()!!,
            { viewModel.refreshSelectedSize() },
            { group, child -> showSizeSelectorDialog(group, child) }
        )
        viewBinding.recyclerView.run {
            adapter = mAdapter
            layoutManager = LinearLayoutManager(this@JunkScanActivityNew)
            (itemAnimator as? androidx.recyclerview.widget.SimpleItemAnimator)?.supportsChangeAnimations = false
            addItemDecoration(JunkItemDecoration(mAdapter.mList))
        }
    }

    private fun startScanAnimation() {
        viewBinding.recyclerView.isEnabled = false
        viewBinding.lottieView.playAnimation()
        // Fills only to 75 over 3 s and leaves the last quarter to showCleanDone.
        progressAnimator = ValueAnimator.ofInt(0, 75).apply {
            addUpdateListener { viewBinding.progressBar.setProgress(it.animatedValue as Int) }
            duration = 3000
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator, isReverse: Boolean) {}
            })
            start()
        }
        pageState = "clean_scanning"
        scanState = ScanState.SCANNING
    }

    /**
     * When nothing was found there is no result screen, and the user is taken straight to the
     * cleaning screen.
     */
    private fun onScanComplete() {
        pageState = "scan_complete"
        if (totalJunkSize <= 0L) {
            lastScanTime = System.currentTimeMillis()
            // In the background the hand-off is put off until onResume; in the foreground it is
            // skipped while the exit dialog is up or after finish.
            if (!AppState.instance.isForeground()) pendingCleanReport = true
            else if (!dialogVisible && !finished) {
                CleanPathHolder.paths = selectedPathSet()
                JunkCleaningActivityNew.start(this, 3, 0L, CleanPathHolder.paths.size, fromSource, startTime)
            }
        } else {
            showCleanDone()
        }
    }

    /**
     * Also used after a scan error. It ends any running progress run, so the bar jumps to its
     * final 75, and removes that run's listeners before animating 75 to 100 over 600 ms.
     */
    private fun showCleanDone() {
        cleanReady = true
        viewBinding.recyclerView.isEnabled = true
        viewBinding.cleanButton.isEnabled = true
        viewBinding.cleanButton.alpha = 1f
        progressAnimator?.let { if (it.isRunning) { it.end(); it.removeAllUpdateListeners() } }
        progressAnimator = ValueAnimator.ofInt(75, 100).apply {
            addUpdateListener { viewBinding.progressBar.setProgress(it.animatedValue as Int) }
            duration = 600
            addListener(object : AnimatorListenerAdapter() {
                // Sends cancel to the end handler so the result view still appears.
                override fun onAnimationCancel(animator: Animator) {
                    onAnimationEnd(animator)
                }
                override fun onAnimationEnd(animator: Animator) {
                    viewBinding.scanPathText.visibility = View.GONE
                    showResultAnimation()
                }
                override fun onAnimationStart(animator: Animator) {}
            })
            start()
        }
        viewBinding.lottieView.setMinAndMaxFrame(45, 78)
        viewBinding.lottieView.playAnimation()
    }

    private fun showResultAnimation() {
        viewBinding.cleanButton.visibility = View.VISIBLE
        viewBinding.bottomLayout.visibility = View.VISIBLE
        updateSelectedSize()
        // Fades the progress bar out and, at the same time, shrinks the header from 300 dp to 220
        // dp over 500 ms.
        val fadeOut = ObjectAnimator.ofFloat(viewBinding.progressBar, "alpha", 1f, 0f)
        val shrinkContainer = ValueAnimator.ofInt(ScreenUtils.dpToPx(this, 300f), ScreenUtils.dpToPx(this, 220f)).apply {
            addUpdateListener {
                val lp = viewBinding.headerLayout.layoutParams
                lp.height = Integer.parseInt(it.animatedValue.toString())
                viewBinding.headerLayout.layoutParams = lp
            }
        }
        AnimatorSet().apply {
            playTogether(fadeOut, shrinkContainer)
            duration = 500
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    viewBinding.progressBar.visibility = View.INVISIBLE
                    viewBinding.totalUnitText.setTextColor(ContextCompat.getColor(this@JunkScanActivityNew, R.color.jh))
                }
            })
            start()
        }
    }

    /**
     * Type 1 is shown during the scan and type 2 after it or during cleaning; showCleanNow is true
     * only when cleaning. Negative exits for type 2 and only dismisses for type 1, while positive
     * cleans for type 2 and exits otherwise.
     */
    private fun showCleanDialog(type: Int, showCleanNow: Boolean) {
        val d = ExitDialog(this, showCleanNow, type)
        d.setListener(object : ExitDialogListener {
            override fun onNegative() {
                d.dismiss()
                handleDialogAction(type)
            }

            override fun onPositive() {
                d.dismiss()
                if (type == 2) {
                    CleanerSdk.callback?.logEvent("JunkClean", "Exit_CleanNow")
                    startClean()
                } else {
                    exitActivity()
                }
            }
        })
        d.setCancelListener(object : ExitDialog.CancelListener {
            // During cleaning, the back press that opened this dialog cancelled pendingJob, so
            // cancelling the dialog starts the cleaning screen directly.
            override fun onCancel() {
                dialogVisible = false
                if (scanState == ScanState.CLEANING) {
                    // The delayed hand-off was cancelled by the back press, so the paths are set here.
                    CleanPathHolder.paths = selectedPathSet()
                    JunkCleaningActivityNew.start(this@JunkScanActivityNew, 3, selectedSize, CleanPathHolder.paths.size, fromSource, startTime)
                }
            }
        })
        d.setOnDismissListener { dialogVisible = false }
        d.setOnShowListener { dialogVisible = true }
        d.show()
        exitDialogShown = true
    }

    private fun handleDialogAction(type: Int) { if (type == 2) exitActivity() }

    /**
     * Any state not listed, such as a scan error, exits straight away without a dialog.
     */
    private fun handleBackByState() {
        when (scanState) {
            ScanState.SCANNING -> showCleanDialog(1, false)
            ScanState.SCAN_SUCCESS -> showCleanDialog(2, false)
            ScanState.CLEANING -> {
                pendingJob?.cancel()
                cleanCancelled = true
                showCleanDialog(2, true)
            }
            else -> exitActivity()
        }
    }

    private fun exitActivity() {
        pendingJob?.cancel()
        // The exit ad's first callback finishes only when it is given false; the second one always
        // finishes.
        if (fromSource != "home") CleanerSdk.callback?.openHome(this, false)
        fromSource = ""
        CleanerSdk.adProvider?.showExitAd(this, { if (!it) finish() }, { finish() })
    }

    private fun startClean() {
        // Does nothing when no path is selected. lastCleanedSize is overwritten on each call.
        if (selectedPathSet().isEmpty()) return
        CleanStats.lastCleanedSize = selectedSize
        // "Clean now" from the exit dialog calls this again while cleaning; count the size once.
        if (scanState != ScanState.CLEANING) {
            CleanStats.totalCleanedSize = CleanStats.totalCleanedSize + selectedSize
        }
        viewBinding.recyclerView.setAnimation(null)
        mAdapter.onCleanStart()
        viewBinding.cleanButton.setEnabled(false)
        // launchWhenStarted holds the slide-out while the activity is not started.
        lifecycleScope.launchWhenStarted {
            delay(200)
            // Slide the list items out to the left with staggered delays
            val childCount = viewBinding.recyclerView.childCount
            val screenWidth = ScreenUtils.screenWidth(this@JunkScanActivityNew)
            for (i in 0 until childCount) {
                // The fraction runs from -1 to just under 0, and fraction^5 + 1 maps it onto a
                // delay of 0 to 600 ms. With 4 children, i=0 gives 0 ms, i=1 gives (1-0.237)*600 ≈
                // 457 ms, i=2 gives 581 ms and i=3 gives 599 ms.
                val fraction = i.toFloat() / childCount - 1f
                viewBinding.recyclerView.getChildAt(i).animate()
                    .translationX((-screenWidth).toFloat())
                    .setDuration(300L)
                    .setStartDelay(((fraction.pow(5) + 1f) * 600f).toInt().toLong())
                    .start()
            }
        }
        // The 1200 ms delay lets the slide-out finish first. The job records the time, stores the
        // paths and then either hands off now or leaves it to onResume.
        pendingJob = lifecycleScope.launchWhenStarted {
            delay(1200)
            lastScanTime = System.currentTimeMillis()
            CleanPathHolder.paths = selectedPathSet()
            if (!AppState.instance.isForeground()) pendingCleanReport = true
            else if (!dialogVisible) JunkCleaningActivityNew.start(this@JunkScanActivityNew, 3, selectedSize, CleanPathHolder.paths.size, fromSource, startTime)
        }
        pageState = "clean_cleaning"
        // Set locally so that a later back press opens the "clean now" dialog and a repeat call
        // does not add to the total again.
        scanState = ScanState.CLEANING
        CleanerSdk.callback?.onCleanStarted(this)
    }

    /**
     * Cleans one app item through the view model and updates its group in the adapter.
     */
    private fun cleanGroup(group: JunkGroup, child: SizeSelector) { viewModel.cleanItem(group, child); mAdapter.onItemCleaned(group) }

    private fun showCurrentPath(path: String?) { if (path != null) viewBinding.scanPathText.text = getString(R.string.r8, path) }

    private fun showSizeSelectorDialog(junkGroup: JunkGroup, child: SizeSelector) {
        // Items whose app is already cleaned do not open the dialog.
        if (viewModel.isAppCleaned(child.pkgName())) return
        val builder = AppInfoDialog.Builder(this)
        builder.setName(child.name()).setSize(child.size()).setPkgName(child.pkgName())
        val d = AppInfoDialog(builder)
        d.setOnConfirmListener(object : AppInfoDialog.OnConfirmListener {
            override fun onConfirm() {
                cleanGroup(junkGroup, child)
            }
        })
        d.show()
    }

    /**
     * Counts children with check state 1 that are not cleaned yet, even when selectedSize is still
     * 0.
     */
    private fun countSelectable() =
        mAdapter.mList.mGroups.sumBy { g -> g.children.count { it.checkState() == 1 && !it.isCleaned() } }

    /**
     * Collecting into a set removes duplicate paths, so the count given to the cleaning screen is
     * the number of distinct paths.
     */
    private fun selectedPathSet() =
        mAdapter.mList.mGroups.filter { it.checkedCount() > 0 }
            .flatMap { it.items() }
            .filter { !it.isCleaned() && it.checkState() == 1 }
            .mapTo(mutableSetOf()) { it.filePath() }

    private fun updateTotalSize() {
        val formatted = SizeFormatter.format(this, totalJunkSize)
        viewBinding.totalSizeText.text = formatted.value
        viewBinding.totalUnitText.text = formatted.unit
    }

    private fun updateSelectedSize() {
        // With anything selected, the button is enabled only after cleanReady, and before that its
        // state is left as it is. With nothing selected it is disabled and shown at half opacity.
        if (selectedSize > 0 || countSelectable() > 0) { if (cleanReady) { viewBinding.cleanButton.isEnabled = true; viewBinding.cleanButton.alpha = 1f } }
        else { viewBinding.cleanButton.isEnabled = false; viewBinding.cleanButton.alpha = 0.5f }
        val formatted = SizeFormatter.format(this, selectedSize)
        viewBinding.selectedSizeText.text = "${formatted.value} ${formatted.unit}"
    }

    /**
     * A scan error still moves on to the result display with whatever was found.
     */
    private fun showScanError() { CleanerSdk.callback?.logEvent("JunkClean", "ScanException"); showCleanDone() }

    companion object {
        /**
         * Kept in the companion, so it is shared by every instance in the process; it is set when
         * the hand-off happens.
         */
        private var lastScanTime = 0L

        /**
         * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start this screen.
         */
        fun start(context: Context, fromSource: String, startTime: Long) {
            context.startActivity(
                Intent(context, JunkScanActivityNew::class.java)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("come_from", fromSource)
                    .putExtra("come_start_time", startTime)
            )
        }
    }
}
