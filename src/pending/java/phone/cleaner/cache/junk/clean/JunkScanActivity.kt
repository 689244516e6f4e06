/*
 * Runs the junk-scan screen: it starts a view-model scan on create and mirrors the scan's LiveData
 * (scanned size, selected total, phase and current item) into the layout. When the scan ends, it
 * finishes the progress animation and reveals the result list and the clean button. Tapping clean
 * records the clean-size totals, slides the rows away, stores the checked file paths in
 * PathRegistry and, after a delay, opens JunkCleaningActivity. The `state` field follows
 * CleanupPhase and decides what back does. The flags dialogOpen, launchHeld and pendingResume
 * defer that launch while an exit dialog is up or the network check fails; the dialog callbacks or
 * onResume replay it later.
 */
package phone.cleaner.cache.junk.clean

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import access.AccessChecker
import app.res.BaseActivity
import app.util.ThemeManager
import analytics2.Analytics
import core.AppColors
import core.AppStrings
import viewbinding.JunkScanBinding
import dialog.ConfirmDeleteDialog
import app.dialog3.ExitCleaningDialog
import app.dialog3.ExitCleaningListener
import kotlin.math.pow
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.model.apps.AppGroup
import app.model.apps.AppInfo
import app.model.apps.AppItem
import app.model.apps.JunkGroup
import junk.scan.CleanupPhase
import junk.scan.ItemSpacingDecoration
import junk.scan.JunkGroupAdapter
import junk.scan.JunkScanViewModel
import junk.scan.PathRegistry
import settings.GuideSettings
import app.util.DimenUtils
import utils.NetworkUtils
import view.click.SizeFormatter
import utils.ToolbarUtils
import view.click.clickWithTrigger

class JunkScanActivity : BaseActivity() {

    private lateinit var viewBinding: JunkScanBinding
    private val viewModel by viewModels<JunkScanViewModel>()
    private lateinit var mAdapter: JunkGroupAdapter

    /**
     * Text label of the current step, reassigned to scanning, cleaning or scan_complete as the
     * flow moves on.
     */
    private var stage: String = "clean_scanning"
    private var scanJob: Job? = null
    private var junkSize: Long = 0
    private var totalSize: Long = 0
    /**
     * Becomes true once any exit dialog has been shown and is not reset in this class; it is
     * passed on to JunkCleaningActivity.start.
     */
    private var dialogShowing: Boolean = false
    private var comeFrom: String? = null
    private var cancelPending: Boolean = false
    private var startTime: Long = 0
    /**
     * True from a dialog's show callback until its dismiss or cancel callback, so a launch is not
     * made on top of an open exit dialog.
     */
    private var dialogOpen: Boolean = false
    private var progressAnimator: ValueAnimator? = null
    /**
     * Set by the finish override; it stops the zero-junk path from launching the cleaning screen
     * after the page was closed.
     */
    private var finished: Boolean = false
    /**
     * Set when the network check fails at launch time; onResume then performs the launch.
     */
    private var pendingResume: Boolean = false
    /**
     * Becomes true in finishProgressAnimation; only after that can updateSizeText re-enable the
     * footer.
     */
    private var resultShown: Boolean = false
    /**
     * Marks a launch that was skipped because a dialog was open; startHeldCleaning consumes it
     * once.
     */
    private var launchHeld: Boolean = false
    private var state: CleanupPhase = CleanupPhase.SCANNING

    companion object {
        /**
         * Lives in the companion, so the value is shared by every instance for the life of the
         * process.
         */
        private var lastScanTime: Long = 0

        fun saveScanTime(time: Long) {
            lastScanTime = time
        }
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The early return is needed because viewBinding is still uninitialized at this point.
        if (!AccessChecker.hasAccess(this)) {
            Analytics.eventSink()?.trackExit(this, false)
            finish()
            return
        }

        Analytics.eventSink()?.let { it.logEvent("PV", "JunkClean_" + it.currentPage()) }

        viewBinding = JunkScanBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)

        // When startTime is missing or not positive, it falls back to now; for example, 0 becomes
        // the current time. With no extras at all, startTime stays 0 and comeFrom stays null.
        intent?.extras?.let { extras ->
            comeFrom = extras.getString("come_from", "")
            startTime = extras.getLong("come_start_time", 0L)
            if (startTime <= 0) {
                startTime = System.currentTimeMillis()
            }
        }

        if (!TextUtils.isEmpty(comeFrom)) {
            stage = "clean_scanning"
        }

        // Views must be set up first because the observers use the lateinit mAdapter, through
        // updateSizeText and onItemChanged.
        setupViews()
        setupObservers()

        // Starts the scan with a 30-second timeout.
        viewModel.startScan(timeoutMs = 30_000)
    }

    override fun onBackPressed() {
        handleBack()
    }

    private fun setupViews() {
        setSupportActionBar(viewBinding.toolbar)
        setTitle(AppStrings.TITLE)

        ToolbarUtils.fitStatusBar(viewBinding.toolbar, DimenUtils.getStatusBarHeight(this))
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Picks the dark or light animation assets. Scanning plays up to frame 45;
        // finishProgressAnimation later plays frames 45 to 78.
        val isDark = ThemeManager.themeData().f()?.isDarkMode() == true
        if (isDark) {
            viewBinding.animation.setAnimation("js_dark.json")
            viewBinding.animation.setImageAssetsFolder("js_dark_images")
        } else {
            viewBinding.animation.setAnimation("js.json")
            viewBinding.animation.setImageAssetsFolder("js_images")
        }
        viewBinding.animation.setMaxFrame(45)
        // Footer and header stay hidden until collapseHeader shows them.
        viewBinding.footer.visibility = View.GONE
        viewBinding.header.visibility = View.GONE
        viewBinding.footer.clickWithTrigger {
            Analytics.eventSink()?.logEvent("JunkClean", "Clean_Start")
            triggerClean()
        }

        // The `!!` requires the view model's groups to exist before the adapter is built. A
        // selection change recomputes the total, which returns through the totalSize observer into
        // updateSizeText.
        mAdapter = JunkGroupAdapter(
            groups = viewModel.groups.f()!!,
            onSelectionChanged = { viewModel.updateTotalSize() },
            onItemClick = { junkGroup, sizeSelector -> showItemDetail(junkGroup, sizeSelector) }
        )

        viewBinding.list.apply {
            adapter = mAdapter
            layoutManager = LinearLayoutManager(this@JunkScanActivity)
            (itemAnimator as? DefaultItemAnimator)?.supportsChangeAnimations = false
            addItemDecoration(ItemSpacingDecoration(mAdapter.mList))
        }
    }

    /**
     * Does nothing when no file is checked. Otherwise it adds totalSize to the stored running
     * total; for example, a stored 100 MB plus a 50 MB selection gives 150 MB.
     */
    private fun triggerClean() {
        val selectedCount = collectSelectedPaths().size
        if (selectedCount == 0) return

        GuideSettings.setLastCleanSize(totalSize)
        GuideSettings.setTotalCleanSize(GuideSettings.getTotalCleanSize() + totalSize)

        // Locking the adapter and disabling the footer keeps a second tap or a checkbox change
        // from altering the clean in progress.
        viewBinding.list.setAnimation(null)
        mAdapter.lockForCleaning()
        viewBinding.footer.isEnabled = false

        // Slides the list rows out one after another
        lifecycleScope.launchWhenStarted {
            delay(200)
            val childCount = viewBinding.list.childCount
            val screenWidth = DimenUtils.getScreenWidth(this@JunkScanActivity)

            for (i in 0 until childCount) {
                // This is an ease-out curve scaled to 600 ms. With 4 rows, the start delays are 0,
                // 457, 581 and 599 ms, so later rows bunch near the end.
                val delay = (((i.toFloat() / childCount.toFloat()) - 1.0f).pow(5) + 1.0f) * 600.0f
                viewBinding.list.getChildAt(i)
                    .animate()
                    .translationX(-screenWidth.toFloat())
                    .setDuration(300L)
                    .setStartDelay(delay.toInt().toLong())
                    .start()
            }
        }

        // The 1200 ms wait outlasts the slide-out: 200 ms, plus under 600 ms of stagger, plus 300
        // ms of duration comes to under 1100 ms. launchWhenStarted also pauses this while the
        // screen is stopped.
        lifecycleScope.launchWhenStarted {
            delay(1200)

            saveScanTime(System.currentTimeMillis())

            // Paths are collected again at launch time so they match what is checked then.
            val selectedPaths = collectSelectedPaths()
            PathRegistry.setPaths(selectedPaths)

            if (!NetworkUtils.isOnline()) {
                pendingResume = true
            } else if (!dialogOpen) {
                JunkCleaningActivity.start(
                    this@JunkScanActivity,
                    dialogShowing,
                    totalSize,
                    comeFrom,
                    startTime
                )
            } else {
                launchHeld = true
            }
        }

        // Set synchronously, before either coroutine resumes, so a back press during the animation
        // takes the CLEANING branch.
        stage = "clean_cleaning"
        state = CleanupPhase.CLEANING
        Analytics.eventSink()?.trackCleanStart(this)
    }

    /**
     * Collects only non-group entries whose checkedState is 1, inside groups that have children;
     * the Set drops duplicate paths.
     */
    private fun collectSelectedPaths(): Set<String> {
        val paths = mutableSetOf<String>()
        mAdapter.mList.mGroups.forEach { group ->
            if (group.childCount > 0) {
                group.items.forEach { sizeSelector ->
                    if (!sizeSelector.isGroup && sizeSelector.checkedState == 1) {
                        paths.add(sizeSelector.filePath())
                    }
                }
            }
        }
        return paths
    }

    private fun setupObservers() {
        with(viewModel) {
            scannedSize.observe(this@JunkScanActivity) { size ->
                junkSize = size
                updateScannedText()
            }
            // Inside with(viewModel), totalSize names the LiveData, so the activity field needs
            // the explicit this@ qualifier.
            totalSize.observe(this@JunkScanActivity) { size ->
                this@JunkScanActivity.totalSize = size
                updateSizeText()
            }
            scanState.observe(this@JunkScanActivity) { onScanStateChanged(it) }
            selection.observe(this@JunkScanActivity) { onItemChanged(it) }
        }
    }

    /**
     * SCAN_SUCCESS uses launch rather than launchWhenStarted, so after 500 ms the groups are
     * reset, sorted and completed even if the screen is stopped.
     */
    private fun onScanStateChanged(newState: CleanupPhase) {
        state = newState
        when (newState) {
            CleanupPhase.SCANNING -> startScanAnimation()
            CleanupPhase.SCAN_SUCCESS -> {
                mAdapter.notifyDataSetChanged()
                lifecycleScope.launch {
                    delay(500)
                    mAdapter.resetAllGroups()

                    // Groups that still have children go first
                    val groups = mAdapter.mList.mGroups
                    if (groups.size > 1) {
                        // The comparator compares b's flag with a's, giving descending order.
                        // sortWith is stable, so [empty A, B with 3 items, empty C] becomes [B, A,
                        // C].
                        groups.sortWith { a, b ->
                            compareValues(
                                (if (b.childCount > 0) 1 else 0),
                                (if (a.childCount > 0) 1 else 0)
                            )
                        }
                    }

                    mAdapter.notifyDataSetChanged()
                    onScanComplete()
                }
            }
            CleanupPhase.SCAN_EXCEPTION -> showScanError()
            else -> {}
        }
    }

    /**
     * The group is always refreshed. The path line changes only for AppItem or AppGroup; any other
     * type returns early.
     */
    private fun onItemChanged(info: Pair<JunkGroup, AppInfo>) {
        mAdapter.refreshGroup(info.first)
        val name = when (val app = info.second) {
            is AppItem -> app.getText()
            is AppGroup -> app.name
            else -> return
        }
        showCurrentPath(name)
    }

    private fun startScanAnimation() {
        viewBinding.list.isEnabled = false
        viewBinding.animation.playAnimation()

        // Fills the progress bar from 0 to 75 over 3 s; finishProgressAnimation covers the rest,
        // from 75 to 100.
        progressAnimator = ValueAnimator.ofInt(0, 75).apply {
            addUpdateListener { viewBinding.progress.setProgress(it.animatedValue as Int) }
            duration = 3_000
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator, isReverse: Boolean) {}
            })
            start()
        }

        stage = "clean_scanning"
        state = CleanupPhase.SCANNING
    }

    /**
     * Splits the formatted scanned size into its number and its unit, shown in two separate views.
     */
    private fun updateScannedText() {
        val formattedSize = SizeFormatter.format(this, junkSize)
        viewBinding.unit.setText(formattedSize.value)
        viewBinding.label.setText(formattedSize.unit)
    }

    private fun updateSizeText() {
        // The footer is disabled only when the total is 0 and nothing is checked; a total of 0
        // with one checked item leaves it alone. It is re-enabled only after the result is shown;
        // otherwise its state is left unchanged.
        if (totalSize <= 0 && countSelectableItems() <= 0) {
            viewBinding.footer.isEnabled = false
            viewBinding.footer.alpha = 0.5F
        } else if (resultShown) {
            viewBinding.footer.isEnabled = true
            viewBinding.footer.alpha = 1.0F
        }

        val formattedSize = SizeFormatter.format(this, totalSize)
        viewBinding.status.setText("${formattedSize.value} ${formattedSize.unit}")
    }

    /**
     * Counts checked non-group children across every group.
     */
    private fun countSelectableItems(): Int {
        var count = 0
        mAdapter.mList.mGroups.forEach { group ->
            group.children.forEach { child ->
                if (child.checkedState == 1 && !child.isGroup) count++
            }
        }
        return count
    }

    private fun onScanComplete() {
        stage = "scan_complete"

        // Nothing found: go straight to the cleaning screen
        if (junkSize <= 0) {
            // Writes the companion's lastScanTime directly, just as saveScanTime does.
            lastScanTime = System.currentTimeMillis()
            if (!NetworkUtils.isOnline()) {
                pendingResume = true
            } else if (!dialogOpen && !finished) {
                val selectedPaths = collectSelectedPaths()
                PathRegistry.setPaths(selectedPaths)
                JunkCleaningActivity.start(this, dialogShowing, 0L, comeFrom, startTime)
            }
        } else {
            finishProgressAnimation()
        }
    }

    private fun showScanError() {
        Analytics.eventSink()?.logEvent("JunkClean", "ScanException")
        // Runs the same finishing sequence as a successful scan, so the list and footer are
        // unlocked after an error too.
        finishProgressAnimation()
    }

    private fun showCurrentPath(pathName: String?) {
        pathName?.let { viewBinding.count.setText(this@JunkScanActivity.getString(AppStrings.PATH_FORMAT, it)) }
    }

    private fun finishProgressAnimation() {
        resultShown = true

        viewBinding.list.isEnabled = true
        viewBinding.footer.isEnabled = true
        viewBinding.footer.alpha = 1.0F

        // end() jumps the first animator to 75; removing its listener stops it from writing
        // progress while the new animator runs.
        progressAnimator?.let {
            if (it.isRunning) {
                it.end()
                it.removeAllUpdateListeners()
            }
        }

        ValueAnimator.ofInt(75, 100).also {
            progressAnimator = it
            it.addUpdateListener { animator -> viewBinding.progress.setProgress(animator.animatedValue as Int) }
            it.duration = 600L
            it.addListener(object : AnimatorListenerAdapter() {
                // Cancellation goes through the end handler, so the header still collapses if the
                // animator is cancelled.
                override fun onAnimationCancel(animation: Animator) {
                    onAnimationEnd(animation)
                }

                override fun onAnimationEnd(animation: Animator) {
                    viewBinding.count.visibility = View.GONE
                    collapseHeader()
                }

                override fun onAnimationStart(animation: Animator) {}
            })
            it.start()
        }

        viewBinding.animation.apply {
            setMinAndMaxFrame(45, 78)
            playAnimation()
        }
    }

    /**
     * Fades the progress bar while shrinking the container from 300 dp to 220 dp, both over 500
     * ms.
     */
    private fun collapseHeader() {
        viewBinding.footer.visibility = View.VISIBLE
        viewBinding.header.visibility = View.VISIBLE
        updateSizeText()

        val fadeOut = ObjectAnimator.ofFloat(viewBinding.progress, "alpha", 1.0f, 0.0f)
        val heightAnim = ValueAnimator.ofInt(
            DimenUtils.dpToPx(this, 300.0f),
            DimenUtils.dpToPx(this, 220.0f)
        ).apply {
            addUpdateListener {
                val params = viewBinding.container.layoutParams
                params.height = it.animatedValue.toString().toInt()
                viewBinding.container.setLayoutParams(params)
            }
        }

        AnimatorSet().apply {
            playTogether(fadeOut, heightAnim)
            duration = 500L
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    // INVISIBLE rather than GONE keeps the progress bar's layout space.
                    viewBinding.progress.visibility = View.INVISIBLE
                    viewBinding.label.setTextColor(
                        androidx.core.content.ContextCompat.getColor(
                            this@JunkScanActivity,
                            AppColors.ACCENT
                        )
                    )
                }
            })
            start()
        }
    }

    private fun handleBack() {
        // During scanning this shows dialog type 1 and after success type 2. While cleaning it
        // shows type 2 in its cleaning mode and sets cancelPending. Any other phase exits at once.
        when (state) {
            CleanupPhase.SCANNING -> showDialog(1, false)
            CleanupPhase.SCAN_SUCCESS -> showDialog(2, false)
            CleanupPhase.CLEANING -> {
                scanJob?.cancel()
                cancelPending = true
                showDialog(2, true)
            }
            else -> exitPage()
        }
    }

    private fun showDialog(dialogType: Int, isCleaning: Boolean) {
        val dialog = ExitCleaningDialog(this, isCleaning, dialogType)
        dialog.setListener(object : ExitCleaningListener {
            override fun onPrimaryClick() {
                dialog.dismiss()
                handleDialogAction(dialogType)
            }

            // For type 2, the secondary button starts a clean, or releases a held launch if
            // cleaning has already begun; for type 1, it leaves the page.
            override fun onSecondaryClick() {
                dialog.dismiss()
                if (dialogType == 2) {
                    Analytics.eventSink()?.logEvent("JunkClean", "Exit_CleanNow")
                    if (state != CleanupPhase.CLEANING) triggerClean() else startHeldCleaning()
                } else {
                    exitPage()
                }
            }
        })
        // Cancelling clears dialogOpen itself, then releases any launch held while cleaning.
        dialog.setCancelListener(object : ExitCleaningDialog.CancelListener {
            override fun onCancel() {
                dialogOpen = false
                if (state == CleanupPhase.CLEANING) {
                    startHeldCleaning()
                }
            }
        })
        dialog.setOnDismissListener { dialogOpen = false }
        dialog.setOnShowListener { dialogOpen = true }
        dialog.show()
        // Set after show(), so it already reads true for any launch the dialog later triggers.
        dialogShowing = true
    }

    /**
     * Returns unless a launch is held; clearing the flag first makes the launch happen at most
     * once.
     */
    private fun startHeldCleaning() {
        if (!launchHeld) return
        launchHeld = false
        JunkCleaningActivity.start(this, dialogShowing, totalSize, comeFrom, startTime)
    }

    private fun showItemDetail(group: JunkGroup, sizeSelector: AppInfo) {
        // Whitelisted packages open no confirm dialog.
        if (viewModel.isWhiteListed(sizeSelector.pkgName())) return

        val builder = ConfirmDeleteDialog.Builder(this)
        builder.setName(sizeSelector.name())
            .setIcon(sizeSelector.icon)
            .setPackageName(sizeSelector.pkgName())

        val dialog = ConfirmDeleteDialog(builder)
        dialog.setDeleteListener(object : ConfirmDeleteDialog.DeleteListener {
            override fun onConfirm() {
                deleteItem(group, sizeSelector)
            }
        })
        dialog.show()
    }

    /**
     * Removes the app's cache through the view model, then resets the group in the adapter.
     */
    private fun deleteItem(group: JunkGroup, app: AppInfo) {
        viewModel.removeAppCache(group, app)
        mAdapter.resetGroup(group)
    }

    /**
     * Only type 2 exits here, so the primary button on a type 1 dialog just closes it.
     */
    private fun handleDialogAction(action: Int) {
        if (action == 2) {
            exitPage()
        }
    }

    private fun exitPage() {
        scanJob?.cancel()
        // The exit is tracked unless the page was opened from home, and comeFrom is cleared
        // afterwards. The page finishes when the exit ad was not shown, or through the ad
        // manager's second callback.
        if (comeFrom != "home") {
            Analytics.eventSink()?.trackExit(this, false)
        }
        comeFrom = ""
        Analytics.adManager()?.showExitAd(
            this,
            { showed -> if (!showed) finish() },
            { finish() }
        )
    }

    override fun finish() {
        super.finish()
        // Finishing the activity also sets the finished flag checked by onScanComplete.
        finished = true
    }

    protected override fun onStart() {
        super.onStart()
        // Preloads the ad each time the screen starts.
        Analytics.adManager()?.preload(this)
    }

    // Starts the cleaning screen that was deferred while the app was not ready
    public override fun onResume() {
        super.onResume()
        if (pendingResume) {
            val selectedPaths = collectSelectedPaths()
            PathRegistry.setPaths(selectedPaths)
            JunkCleaningActivity.start(this, dialogShowing, totalSize, comeFrom, startTime)
            // Cleared after the launch so a later resume does not start the cleaning screen again.
            pendingResume = false
        }
    }

    public override fun onDestroy() {
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, keyEvent: KeyEvent): Boolean {
        // Routes the back key to the same phase-based handling; returning true consumes the event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed()
            return true
        }
        return super.onKeyDown(keyCode, keyEvent)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // This item id is routed to the back handling; every other item goes to the superclass.
        if (menuItem.itemId == 16908332) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(menuItem)
    }
}
