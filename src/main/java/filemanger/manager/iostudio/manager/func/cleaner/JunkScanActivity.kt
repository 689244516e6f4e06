/*
 * Runs a junk scan, animates its progress, lists the junk groups it finds, and passes the selected
 * paths to JunkCleaningActivity. The view model's LiveData drives the screen. Scanned size fills
 * the header, total size sets the status text and the footer, scan state starts the animations,
 * and selection shows the current path. After a successful scan the groups are sorted and the
 * result is revealed; if nothing was scanned, the cleaning screen opens at once. startClean slides
 * the rows out, stores the selected paths in PathRegistry after a delay and opens
 * JunkCleaningActivity. The flags dialogVisible, pendingCleanResume and finished decide whether
 * that launch happens now, later in onResume, or not at all.
 */
package filemanger.manager.iostudio.manager.func.cleaner

import analytics2.Analytics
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
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import app.res.BaseActivity
import app.util.ThemeManager
import viewbinding.JunkScanBinding
import app.dialog3.ExitCleaningDialog
import app.dialog3.ExitCleaningListener
import dialog.JunkItemDialog
import files.fileexplorer.filemanager.R
import guard.AppGuard
import kotlin.math.pow
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.model.apps.AppInfo
import app.model.apps.AppItem
import app.storage.FileItem
import app.model.apps.JunkGroup
import junk.scan.CleanupPhase
import junk.scan.ItemSpacingDecoration
import junk.scan.JunkGroupAdapter
import junk.scan.JunkScanViewModel
import junk.scan.PathRegistry
import settings.GuideSettings
import stats.StatLogger
import app.util.DimenUtils
import utils.NetworkChecks
import view.click.SizeFormatter
import utils.ToolbarUtils
import view.click.clickWithTrigger

class JunkScanActivity : BaseActivity() {

    private val viewModel: JunkScanViewModel by viewModels()

    /**
     * Latest value of viewModel.scannedSize; whether it is above zero decides how onScanComplete
     * ends the scan.
     */
    private var scannedSize: Long = 0L

    /**
     * Latest value of viewModel.totalSize; it is passed to the cleaning screen and added to the
     * GuideSettings totals.
     */
    private var junkSize: Long = 0L

    /**
     * Mirrors the scan phase from the view model; startClean sets it to CLEANING, and it picks
     * which exit dialog a back press shows.
     */
    private var state: CleanupPhase = CleanupPhase.SCANNING

    private lateinit var viewBinding: JunkScanBinding

    private lateinit var mAdapter: JunkGroupAdapter

    /**
     * Delayed coroutine that opens the cleaning screen; exitWithConfirm and a back press during
     * cleaning cancel it.
     */
    private var cleanJob: Job? = null

    private var stage: String = "clean_scanning"

    /**
     * Kept in sync by the exit dialog's show, dismiss and cancel listeners; while true, no
     * automatic launch of the cleaning screen happens.
     */
    private var dialogVisible: Boolean = false

    private var cleanInterrupted: Boolean = false

    /**
     * Taken from the come_from extra and forwarded to the cleaning screen; exitWithConfirm clears
     * it to an empty string.
     */
    private var comeFrom: String? = null

    /**
     * Set by finish(); onScanComplete checks it so a finishing activity does not open the cleaning
     * screen.
     */
    private var finished: Boolean = false

    /**
     * Set when the device is offline at launch time; onResume then opens the cleaning screen and
     * clears it.
     */
    private var pendingCleanResume: Boolean = false

    /**
     * Holds the current progress animator so finishProgressAnimation can end the 0 to 75 scan
     * animation before starting its own.
     */
    private var progressAnimator: ValueAnimator? = null

    /**
     * Comes from the come_start_time extra; onCreate replaces a missing or non-positive value with
     * the current time.
     */
    private var comeStartTime: Long = 0L

    /**
     * Becomes true only in finishProgressAnimation; until then refreshJunkSummary never re-enables
     * the footer.
     */
    private var scanComplete: Boolean = false

    private var dialogShowing: Boolean = false

    companion object {

        /**
         * Static, so it is shared by every instance; setScanTime and the empty-scan branch of
         * onScanComplete write it.
         */
        private var lastScanTime: Long = 0L

        /**
         * NEW_TASK lets this start from a non-activity context; the extra keys must match the ones
         * onCreate reads.
         */
        fun start(context: Context, from: String, startTime: Long) {
            val intent = Intent(context, JunkScanActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                putExtra("come_from", from)
                putExtra("come_start_time", startTime)
            }
            context.startActivity(intent)
        }

        fun setScanTime(time: Long) {
            lastScanTime = time
        }
    }

    private fun updateScanProgress(it: ValueAnimator) {
        val value = it.animatedValue as Int
        viewBinding.progress.progress = value
    }

    /**
     * The footer is disabled when junkSize is zero or less and no child is checked and not
     * ignored. Otherwise it is enabled only after scanComplete, and before that it keeps its
     * current state. Example: junkSize 0 with 2 checked children is not disabled, so it stays as
     * it is during the scan and becomes enabled after it.
     */
    private fun refreshJunkSummary() {
        when {
            junkSize <= 0L && countUnselectedFiles() <= 0 -> {
                viewBinding.footer.isEnabled = false
                viewBinding.footer.alpha = 0.5f
            }
            scanComplete -> {
                viewBinding.footer.isEnabled = true
                viewBinding.footer.alpha = 1.0f
            }
        }

        val fileSizeFormat = SizeFormatter.format(this, junkSize)

        viewBinding.status.text = "${fileSizeFormat.value} ${fileSizeFormat.unit}"
    }

    /**
     * A null path leaves the previous text in place.
     */
    private fun showScanPath(path: String?) {
        if (path != null) {
            viewBinding.count.text = getString(R.string.rw, path)
        }
    }

    /**
     * The formatted size is split across two views: the number goes into unit and the unit string
     * into label.
     */
    private fun showScannedSize() {
        val fileSizeFormat = SizeFormatter.format(this, scannedSize)

        viewBinding.unit.text = fileSizeFormat.value

        viewBinding.label.text = fileSizeFormat.unit
    }

    /**
     * The view model drops the item first, so resetGroup redraws the group from the updated data.
     */
    private fun removeJunkItem(group: JunkGroup, item: AppInfo) {
        viewModel.removeAppCache(group, item)
        mAdapter.resetGroup(group)
    }

    /**
     * Type 1 comes from scanning and type 2 from the result or cleaning phases. The primary button
     * starts cleaning for type 2 and exits for any other type; the secondary button exits only for
     * type 2, through onDialogResult.
     */
    private fun showCleanDialog(type: Int, cleaning: Boolean) {
        val dialog = ExitCleaningDialog(this, cleaning, type)
        dialog.setListener(object : ExitCleaningListener {
            override fun onSecondaryClick() {
                dialog.dismiss()
                onDialogResult(type)
            }

            override fun onPrimaryClick() {
                dialog.dismiss()
                if (type == 2) {
                    Analytics.getTracker()?.logEvent("JunkClean", "Exit_CleanNow")
                    startClean()
                } else {
                    exitWithConfirm()
                }
            }
        })
        dialog.setCancelListener(object : ExitCleaningDialog.CancelListener {
            override fun onCancel() {
                dialogVisible = false
                // A back press during cleaning cancelled cleanJob, so cancelling the dialog opens
                // the cleaning screen directly with the current selection.
                if (state == CleanupPhase.CLEANING) {
                    PathRegistry.INSTANCE.setPaths(getSelectedPaths())
                    JunkCleaningActivity.startWithoutFolderCount(
                        this@JunkScanActivity,
                        3,
                        junkSize,
                        PathRegistry.INSTANCE.paths.size,
                        comeFrom,
                        comeStartTime
                    )
                }
            }
        })
        dialog.setOnDismissListener { dialogVisible = false }
        dialog.setOnShowListener { dialogVisible = true }
        dialog.show()
        dialogShowing = true
    }

    /**
     * Whitelisted packages get no dialog; confirming removes the item from its group.
     */
    private fun showJunkItemDialog(group: JunkGroup, item: AppInfo) {
        if (viewModel.isWhiteListed(item.pkgName())) {
            return
        }
        val builder = JunkItemDialog.Builder(this)
        builder.setName(item.name()).setDescription(item.getDescription()).setPackageName(item.pkgName())
        val dialog = JunkItemDialog(builder)
        dialog.setCallback(object : JunkItemDialog.Callback {
            override fun onConfirm() {
                removeJunkItem(group, item)
            }
        })
        dialog.show()
    }

    private fun startClean() {
        // With nothing selected, nothing happens: no totals, no animation, no launch.
        if (getSelectedPaths().isEmpty()) return

        GuideSettings.setLastCleanSize(junkSize)

        // Adding junkSize to the lifetime total only outside CLEANING keeps a restart from the
        // exit dialog from counting the same size twice.
        if (state != CleanupPhase.CLEANING) {
            GuideSettings.setTotalCleanSize(
                GuideSettings.getTotalCleanSize() + junkSize
            )
        }

        viewBinding.list.animation = null

        mAdapter.resetAllGroups()

        // The footer stays disabled so a second tap cannot start another clean while the rows
        // slide out.
        viewBinding.footer.isEnabled = false

        lifecycleScope.launch {
            delay(200)
            val childCount = viewBinding.list.childCount
            val displayWidth = DimenUtils.getScreenWidth(this@JunkScanActivity)
            // Slide the rows out to the left, staggered by position
            for (i in 0 until childCount) {
                val child = viewBinding.list.getChildAt(i)
                // position runs from -1 for the first row toward 0 for the last, and pow(5)+1
                // turns it into a delay. Example with 4 rows: row 0 gives 0 ms, row 2 gives
                // (−0.03125+1)×600 ≈ 581 ms, and row 3 about 599 ms, so the first row leaves at
                // once and the rest bunch near 600 ms.
                val position = i.toFloat() / childCount - 1f
                child.animate()
                    .translationX(-displayWidth.toFloat())
                    .setDuration(300)
                    .setStartDelay(((position.pow(5) + 1f) * 600f).toInt().toLong())
                    .start()
            }
        }

        // The 1200 ms wait outlasts the longest slide-out: 200 ms initial delay plus up to 600 ms
        // stagger plus 300 ms duration.
        cleanJob = lifecycleScope.launch {
            delay(1200)

            setScanTime(System.currentTimeMillis())

            PathRegistry.INSTANCE.setPaths(getSelectedPaths())

            // Offline defers the launch to onResume. A visible dialog skips it here; cancelling
            // that dialog in CLEANING opens the cleaning screen instead.
            if (!NetworkChecks.isOnline()) {
                pendingCleanResume = true
            } else if (!dialogVisible) {
                JunkCleaningActivity.startWithoutFolderCount(
                    this@JunkScanActivity,
                    3,
                    junkSize,
                    PathRegistry.INSTANCE.paths.size,
                    comeFrom,
                    comeStartTime
                )
            }
        }

        stage = "clean_cleaning"

        // This is set synchronously, before either coroutine runs, so the delayed work and any
        // back press already see CLEANING.
        state = CleanupPhase.CLEANING

        Analytics.getTracker()?.onCleanStarted(this)
    }

    /**
     * Ending the running scan animator jumps it to 75, and removing its listeners stops it writing
     * progress. This animator then continues from 75 to 100 over 600 ms. The animation view plays
     * frames 45 to 78, the part after the scan loop that setupViews capped at frame 45.
     */
    private fun finishProgressAnimation() {
        scanComplete = true
        viewBinding.list.isEnabled = true
        viewBinding.footer.isEnabled = true
        viewBinding.footer.alpha = 1.0f
        progressAnimator?.let {
            if (it.isRunning) {
                it.end()
                it.removeAllUpdateListeners()
            }
        }
        val animator = ValueAnimator.ofInt(75, 100)
        progressAnimator = animator
        animator.addUpdateListener { updateFinishProgress(it) }
        animator.duration = 600
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {}

            // Cancelling is routed to the same end handling, so the count is hidden and the result
            // layout is revealed either way.
            override fun onAnimationCancel(animation: Animator) {
                onAnimationEnd(animation)
            }

            override fun onAnimationEnd(animation: Animator) {
                viewBinding.count.visibility = View.GONE
                runFinishAnimation()
            }
        })
        animator.start()
        viewBinding.animation.setMinAndMaxFrame(45, 78)
        viewBinding.animation.playAnimation()
    }

    private fun updateFinishProgress(it: ValueAnimator) {
        val value = it.animatedValue as Int
        viewBinding.progress.progress = value
    }

    /**
     * Reveals the header and footer, then over 500 ms fades the progress bar while shrinking the
     * container from 300 dp to 220 dp.
     */
    private fun runFinishAnimation() {
        viewBinding.footer.visibility = View.VISIBLE
        viewBinding.header.visibility = View.VISIBLE
        refreshJunkSummary()
        val alpha = ObjectAnimator.ofFloat(viewBinding.progress, "alpha", 1.0f, 0f)
        val height = ValueAnimator.ofInt(
            DimenUtils.dp2px(this, 300f),
            DimenUtils.dp2px(this, 220f)
        )
        height.addUpdateListener { updateScanLayoutHeight(it) }
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(alpha, height)
        animatorSet.duration = 500
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                viewBinding.progress.visibility = View.INVISIBLE
                viewBinding.label.setTextColor(ContextCompat.getColor(this@JunkScanActivity, R.color.jg))
            }
        })
        animatorSet.start()
    }

    private fun updateScanLayoutHeight(it: ValueAnimator) {
        val layoutParams = viewBinding.container.layoutParams
        // animatedValue is typed Any, so it is turned into an Int through its string form.
        layoutParams.height = Integer.parseInt(it.animatedValue.toString())
        viewBinding.container.layoutParams = layoutParams
    }

    /**
     * Any pending launch is cancelled first. backToHome is reported unless the user came from
     * home, and comeFrom is cleared so later launches pass an empty string. The exit handler's
     * callbacks finish the activity on cancel or on an unconfirmed result; a confirmed result
     * leaves it open.
     */
    private fun exitWithConfirm() {
        cleanJob?.cancel()
        if (comeFrom != "home") {
            Analytics.getTracker()?.backToHome(this, false)
        }
        comeFrom = ""
        Analytics.getExitHandler()?.onExit(
            this,
            { exitOnConfirm(it) },
            { exitOnCancel() }
        )
    }

    private fun exitOnConfirm(confirmed: Boolean) {
        if (!confirmed) {
            finish()
        }
    }

    private fun exitOnCancel() {
        finish()
    }

    /**
     * Counts children whose checkState is 1 and that are not ignored; refreshJunkSummary uses the
     * count to decide whether the footer is disabled.
     */
    private fun countUnselectedFiles(): Int {
        var count = 0
        val list = mAdapter.mList.mGroups
        for (group in list) {
            for (item in group.children) {
                if (item.checkState == 1 && !item.isIgnored) {
                    count++
                }
            }
        }
        return count
    }

    private fun getSelectedPaths(): Set<String> {
        // A LinkedHashSet drops duplicate paths and keeps group order; empty groups are skipped
        // before their items are read.
        val set = LinkedHashSet<String>()
        val list = mAdapter.mList.mGroups
        for (group in list) {
            if (group.size() > 0) {
                for (item in group.items) {
                    if (!item.isIgnored && item.checkState == 1) {
                        set.add(item.filePath())
                    }
                }
            }
        }
        return set
    }

    private fun setupViews() {
        setSupportActionBar(viewBinding.toolbar)
        setTitle(R.string.jf)
        val toolbar = viewBinding.toolbar
        ToolbarUtils.fitStatusBar(toolbar, DimenUtils.getStatusBarHeight(this))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // The theme picks the animation file and its image folder; setMaxFrame(45) limits scanning
        // playback to the first part.
        val currentScheme = ThemeManager.isDarkTheme()
        if (currentScheme) {
            viewBinding.animation.setAnimation("js_dark.json")
            viewBinding.animation.setImageAssetsFolder("js_dark_images")
        } else {
            viewBinding.animation.setAnimation("js.json")
            viewBinding.animation.setImageAssetsFolder("js_images")
        }
        viewBinding.animation.setMaxFrame(45)
        // Header and footer stay hidden until runFinishAnimation shows them.
        viewBinding.footer.visibility = View.GONE
        viewBinding.header.visibility = View.GONE
        viewBinding.footer.clickWithTrigger { onCleanButtonClick(it) }
        // The groups LiveData must already hold a value here, or the non-null assertion throws.
        val groups = viewModel.groups.value!!
        mAdapter = JunkGroupAdapter(groups, { onRetryScan() }, { group, item -> onJunkItemClick(group, item) })
        val list = viewBinding.list
        list.adapter = mAdapter
        list.layoutManager = LinearLayoutManager(this)
        val itemAnimator = list.itemAnimator
        // Turning off change animations makes notify calls on a group redraw it in place.
        if (itemAnimator is DefaultItemAnimator) {
            itemAnimator.supportsChangeAnimations = false
        }
        list.addItemDecoration(ItemSpacingDecoration(mAdapter.mList))
    }

    private fun onJunkItemClick(junkGroup: JunkGroup, sizeSelector: AppInfo) {
        showJunkItemDialog(junkGroup, sizeSelector)
    }

    private fun onCleanButtonClick(it: ConstraintLayout) {
        Analytics.getTracker()?.logEvent("JunkClean", "Clean_Start")
        startClean()
    }

    /**
     * Recomputes the total, which flows back through totalSize into onJunkSizeChanged.
     */
    private fun onRetryScan() {
        viewModel.updateTotalSize()
    }

    private fun handleBackByState() {
        when (state) {
            CleanupPhase.SCANNING -> showCleanDialog(1, false)
            CleanupPhase.SCAN_SUCCESS -> showCleanDialog(2, false)
            // Cancelling cleanJob stops the pending launch while the dialog is up; the dialog's
            // buttons or cancel restart it or exit.
            CleanupPhase.CLEANING -> {
                cleanJob?.cancel()
                cleanInterrupted = true
                showCleanDialog(2, true)
            }
            else -> exitWithConfirm()
        }
    }

    private fun onScanComplete() {
        stage = "scan_complete"

        when {
            // A positive scanned size shows the result list; otherwise the result is skipped and
            // cleaning starts with size 0.
            scannedSize > 0L -> {
                finishProgressAnimation()
            }

            else -> {
                lastScanTime = System.currentTimeMillis()
                when {
                    !NetworkChecks.isOnline() -> {
                        pendingCleanResume = true
                    }

                    // Not launched when the exit dialog is visible or the activity has finished.
                    !dialogVisible && !finished -> {
                        val paths = getSelectedPaths()
                        PathRegistry.INSTANCE.setPaths(paths)
                        JunkCleaningActivity.startWithoutFolderCount(
                            this,
                            3,
                            0L,
                            PathRegistry.INSTANCE.paths.size,
                            comeFrom,
                            comeStartTime
                        )
                    }
                }
            }
        }
    }

    private fun onScannedSizeChanged(size: Long) {
        scannedSize = size
        showScannedSize()
    }

    private fun onJunkSizeChanged(size: Long) {
        junkSize = size
        refreshJunkSummary()
    }

    private fun onScanStateChanged(phase: CleanupPhase) {
        state = phase
        when (phase) {
            CleanupPhase.SCANNING -> startScanAnimation()

            CleanupPhase.SCAN_SUCCESS -> {
                mAdapter.notifyDataSetChanged()
                // After the first refresh, the sort waits 500 ms and runs after finishScan, then a
                // second refresh shows the new order.
                lifecycleScope.launch {
                    delay(500)
                    mAdapter.finishScan()
                    // Non-empty groups first
                    mAdapter.mList.mGroups.sortWith(Comparator { o, o1 ->
                        compareValues(
                            if (o1.size() > 0) 1 else 0,
                            if (o.size() > 0) 1 else 0
                        )
                    })
                    mAdapter.notifyDataSetChanged()
                    onScanComplete()
                }
            }

            CleanupPhase.SCAN_EXCEPTION -> onScanException()
            else -> Unit
        }
    }

    private fun onGroupSelected(group: JunkGroup, item: AppInfo) {
        mAdapter.refreshGroup(group)
        // Only AppItem and FileItem carry a path; any other type returns after the group refresh,
        // leaving the path text unchanged.
        val path = when (item) {
            is AppItem -> item.path
            is FileItem -> item.path
            else -> return
        }
        showScanPath(path)
    }

    private fun onDialogResult(type: Int) {
        if (type == 2) {
            exitWithConfirm()
        }
    }

    private fun onScanException() {
        Analytics.getTracker()?.logEvent("JunkClean", "ScanException")
        finishProgressAnimation()
    }

    private fun startScanAnimation() {
        viewBinding.list.isEnabled = false
        viewBinding.animation.playAnimation()
        // The scan fills only 0 to 75 over 3 s; finishProgressAnimation completes the bar to 100.
        val animator = ValueAnimator.ofInt(0, 75)
        progressAnimator = animator
        animator.addUpdateListener { updateScanProgress(it) }
        animator.duration = 3000
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator, isReverse: Boolean) {
            }
        })
        animator.start()
        stage = "clean_scanning"
        // state is reset here as well, so a direct call leaves the activity in SCANNING.
        state = CleanupPhase.SCANNING
    }

    override fun finish() {
        super.finish()
        // Set after super.finish so onScanComplete can tell the activity is finishing.
        finished = true
    }

    override fun onBackPressed() {
        handleBackByState()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // On a failed guard, the activity reports and finishes before the binding or the adapter
        // exist, so no other handler may run.
        if (!AppGuard.isAllowed(this)) {
            Analytics.getTracker()?.backToHome(this, false)
            finish()
            return
        }
        Analytics.getTracker()?.let { it.logEvent("PV", "JunkClean_${it.pageSuffix()}") }
        viewBinding = JunkScanBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)
        val intent = intent
        if (intent != null) {
            val extras = intent.extras
            if (extras != null) {
                comeFrom = extras.getString("come_from", "")
                comeStartTime = extras.getLong("come_start_time", 0L)
                if (comeStartTime <= 0L) {
                    comeStartTime = System.currentTimeMillis()
                }
            }
        }
        if (!TextUtils.isEmpty(comeFrom)) {
            stage = "clean_scanning"
        }
        // The views must be set up before the observers are registered, because the handlers use
        // mAdapter and viewBinding.
        setupViews()
        viewModel.scannedSize.observe(this) { onScannedSizeChanged(it) }
        viewModel.totalSize.observe(this) { onJunkSizeChanged(it) }
        viewModel.scanState.observe(this) { onScanStateChanged(it) }
        viewModel.selection.observe(this) { if (it != null) onGroupSelected(it.first, it.second) }
        viewModel.startScan(30000L)
    }

    override fun onKeyDown(keyCode: Int, keyEvent: KeyEvent): Boolean {
        // This key code is consumed and sent through onBackPressed, so it follows the same
        // phase-based exit path as the toolbar's up button.
        if (keyCode == 4) {
            onBackPressed()
            return true
        }
        return super.onKeyDown(keyCode, keyEvent)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        if (menuItem.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(menuItem)
    }

    override fun onResume() {
        super.onResume()
        StatLogger.log("JunkClean_152")
        // Paths are read again here, so any selection change made while away is included in the
        // deferred launch.
        if (pendingCleanResume) {
            PathRegistry.INSTANCE.setPaths(getSelectedPaths())
            JunkCleaningActivity.startWithoutFolderCount(
                this,
                3,
                junkSize,
                PathRegistry.INSTANCE.paths.size,
                comeFrom,
                comeStartTime
            )
            pendingCleanResume = false
        }
    }

    override fun onStart() {
        super.onStart()
        // Prepares the exit handler on each start, before exitWithConfirm asks it to handle an
        // exit.
        Analytics.getExitHandler()?.prepare(this)
    }

}
