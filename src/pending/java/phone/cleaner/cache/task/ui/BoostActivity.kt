/*
 * Runs one of three cleaning flows on a single screen, chosen by the "FROM" extra: phone boost
 * (mode 0), CPU cooler (mode 1) or battery saver (mode 2). onCreate reads the launch extras and
 * wires LiveData observers from the view model and ScanRepository, plus two coroutines. It then
 * either starts a scan through setupMode or, when no scan is requested, only prepares the exit
 * animation. Scan status drives the screen: SCAN_SUCCESS shows a result or progress fragment, or
 * starts cleaning when nothing was found; CLEANING drops the result fragment; CLEAN_SUCCESS plays
 * the completion and exit animations, reports through analytics and finishes. Shared flags
 * (scanState, cleanupStarted, animationActive, dialogVisible, cancelRequested) decide what back
 * presses, the confirm dialog and lifecycle callbacks do at each stage.
 */
package phone.cleaner.cache.task.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.airbnb.lottie.LottieDrawable
import app.res.BaseActivity
import com.cleaner.kit.base.util.ActivityUtils
import app.util.DimenUtils
import com.cleaner.kit.base.util.MemoryProvider
import com.cleaner.kit.base.util.StringUtils
import utils.ToolbarUtils
import files.fileexplorer.filemanager.R
import com.cleaner.kit.boost.data.prefs.BoostPreferences
import com.cleaner.kit.boost.databinding.BoostBinding
import com.cleaner.kit.boost.dialog.CleanConfirmDialog
import com.cleaner.kit.boost.dialog.ConfirmActionListener
import com.cleaner.kit.boost.model.CleanItem
import com.cleaner.kit.boost.repository.ScanRepository
import com.cleaner.kit.boost.service.AppServices
import com.cleaner.kit.boost.state.ScanStatus
import kotlin.coroutines.CoroutineContext
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch
import phone.cleaner.cache.task.ui.fragment.BoostProgressFragment
import phone.cleaner.cache.task.ui.fragment.BoostResultFragment
import phone.cleaner.cache.task.ui.whitelist.BoostWhiteListActivity

/**
 * Acts as its own CoroutineScope backed by a MainScope, so the bare launch calls in onCreate start
 * on the main thread unless given a dispatcher, and cancel() in onDestroy stops them all.
 */
class BoostActivity : BaseActivity(), CoroutineScope {
    private val scope = MainScope()
    private lateinit var binding: BoostBinding
    private var whitelistMenuItem: MenuItem? = null
    /**
     * Feature code: 0 phone boost, 1 CPU cooler, 2 battery saver. It is set from entryPoint and
     * passed to analytics, fragments and the dialog theme; it stays 2 when entryPoint matches none
     * of the three.
     */
    private var mode = 2
    private lateinit var viewModel: BoostViewModel
    /**
     * Replaced in onCreate by the come_from extra, which may be null; a non-blank value turns on
     * simpleMode.
     */
    private var comeFrom: String? = "home"
    /**
     * Holds the latest status from either observer; handleBackPress and finishCleaning branch on
     * it.
     */
    private var scanState = ScanStatus.SCANNING
    /**
     * True while the exit animation plays. Back presses are ignored then, and onPause rewinds the
     * animation.
     */
    private var animationActive = false
    /**
     * Set when comeFrom is not blank. It replaces the selectable result fragment with an ad and
     * the progress fragment, and switches getPercent to its randomised formula.
     */
    private var simpleMode = false
    /**
     * Replaced by each showProgressFragment call and removed in playCompletionAnimation.
     */
    private var progressFragment: BoostProgressFragment? = null
    /**
     * Guards playCompletionAnimation so it runs once, even though both observers can report
     * CLEAN_SUCCESS. It also makes finishCleaning and showConfirmDialog act on the exit animation
     * instead of the progress fragment.
     */
    private var cleanupStarted = false

    companion object {
        /**
         * Finishes any live instance before starting a fresh one. startTime travels as
         * come_start_time; onCreate replaces it with the current time when it is not positive.
         */
        fun start(
            context: Context,
            entryPoint: String,
            scan: Boolean,
            comeFrom: String,
            startTime: Long, /* ms */
            fromBattery: Boolean = false,
        ) {
            /* if there is an alive instance, directly finish */
            if (ActivityUtils.isActivityAlive(BoostActivity::class.java)) {
                ActivityUtils.findActivity(BoostActivity::class.java)
                    .finish()
            }
            val intent =
                Intent(context, BoostActivity::class.java)

            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK; the
            // battery path forces a new task as well.
            if (context !is Activity || fromBattery) {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            intent.putExtra("need_scan", scan)
            intent.putExtra("FROM", entryPoint)
            intent.putExtra("come_from", comeFrom)
            intent.putExtra("come_start_time", startTime)
            context.startActivity(intent)
        }
    }

    /**
     * Maps the confirm dialog's two buttons to activity actions. handleBackPress passes actionType
     * 2 when a scan result exists or cleaning runs, and 1 otherwise.
     */
    private class ConfirmDialogListener(
        private val dialog: CleanConfirmDialog,
        private val actionType: Int,
        private val activity: BoostActivity,
    ) :
        ConfirmActionListener {
        /**
         * For actionType 2 the primary button leads to the exit confirmation; for other types it
         * resumes the paused stage through finishCleaning.
         */
        override fun onPrimaryAction() {
            dialog.dismiss()
            if (actionType == 2) {
                activity.showExitConfirm()
            } else {
                activity.finishCleaning()
            }
        }

        /**
         * For actionType 2 the secondary button logs the exit event and starts cleaning through
         * the result fragment, falling back to finishCleaning when boostFragment is null. For
         * other types it leads to the exit confirmation.
         */
        override fun onSecondaryAction() {
            dialog.dismiss()
            if (actionType == 2) {
                activity.reportExitEvent()
                activity.boostFragment?.performClean() ?: activity.finishCleaning()
            } else {
                activity.showExitConfirm()
            }
        }
    }

    /**
     * Latest list from the view model. Null or empty means nothing to clean, which changes the
     * back-press dialog, onScanSuccess, finishCleaning and the uninstall flag in showInterstitial.
     */
    private var cleanItems: List<CleanItem>? = null
    /**
     * Selectable result fragment, created only in normal mode by showScanResult; the dialog's
     * secondary action calls its performClean.
     */
    private var boostFragment: BoostResultFragment? = null
    /**
     * Creation time in ms; showProgressFragment measures its 8000 ms window from it.
     */
    private var createdTime: Long = 0
    private var entryPoint: String? = "phone_boost"

    /**
     * If animation is running when pausing, need to resume animation
     */
    private var resumePending = false
    private var comeStartTime: Long = 0

    /**
     * Called once from onCreate to begin the flow. With needScan it clears whatever fragment sits
     * in the container and starts the scan via setupMode. Without it, it sets the title, hides the
     * scan views and attaches an exit-animation listener that reports the result (unless
     * cancelRequested is set) and finishes.
     */
    private fun playFinalAnimation() {
        binding.resultText.setText(R.string.optimized)

        /* whether is cancel boosting */
        cancelRequested = false

        // Each run starts in SCANNING, so an early back press gets the scanning dialog.
        scanState = ScanStatus.SCANNING
        if (needScan) {
            // remove the current fragment
            val fragment =
                supportFragmentManager.findFragmentById(R.id.fragment_container)
            if (fragment != null) {
                removeFragment(fragment)
            }
            setupMode()
        } else {
            // Only the three known entry points set mode and title here; any other value keeps the
            // current mode.
            when (entryPoint) {
                "cpu_cooler" -> {
                    mode = 1
                    setTitle(R.string.cpu_cooler)
                    binding.statusText.visibility = android.view.View.GONE
                }

                "phone_boost" -> {
                    mode = 0
                    setTitle(R.string.phone_boost)
                    binding.statusText.visibility = android.view.View.GONE
                }

                "battery_saver" -> {
                    mode = 2
                    setTitle(R.string.battery_saver)
                    binding.statusText.visibility = android.view.View.GONE
                }
            }
            binding.loopAnimation.visibility = android.view.View.GONE
            binding.exitAnimation.setAnimation("bf.json")
            binding.resultText.visibility = android.view.View.VISIBLE

            binding.exitAnimation.addAnimatorListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    binding.resultText.visibility = android.view.View.GONE
                    binding.exitAnimation.visibility = android.view.View.GONE
                    // showExitConfirm sets cancelRequested, so a user who chose to leave gets no
                    // result report.
                    if (!cancelRequested) {
                        AppServices.analytics()?.openResult(
                            this@BoostActivity,
                            mode,
                            comeFrom ?: "",
                            getPercent().toLong(),
                            viewModel.selectedCount(),
                            comeStartTime,
                            false,
                            false,
                        )
                    }
                    finish()
                }

                override fun onAnimationCancel(animation: Animator) {
                }
            })
        }
    }

    /**
     * Extras are read before the mode switch, simpleMode and setup use them, and the observers are
     * registered before playFinalAnimation starts the scan.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = BoostBinding.inflate(layoutInflater)
        setContentView(binding.root)

        ToolbarUtils.setTint(
            binding.toolbar,
            DimenUtils.tintColor(this),
        )
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        viewModel = ViewModelProvider(this)[BoostViewModel::class.java]
        createdTime = System.currentTimeMillis()
        val intent = intent
        if (intent != null) {
            comeFrom = intent.getStringExtra("come_from")
            entryPoint = intent.getStringExtra("FROM")
            needScan = intent.getBooleanExtra(
                "need_scan",
                true
            )
            comeStartTime = intent.getLongExtra(
                "come_start_time",
                0
            )
            // A missing or non-positive start time is replaced by the current time.
            if (comeStartTime <= 0) {
                comeStartTime = System.currentTimeMillis()
            }
        }

        // The page-view event name joins the feature name with analytics' current page. Unknown
        // entry points keep mode 2 and send no event.
        when (entryPoint) {
            "cpu_cooler" -> {
                mode = 1
                val analytics = AppServices.analytics()
                analytics?.trackEvent("PV", "CPUCooler_" + analytics.currentPage())
            }

            "phone_boost" -> {
                mode = 0
                val analytics = AppServices.analytics()
                analytics?.trackEvent("PV", "PhoneBoost_" + analytics.currentPage())
            }

            "battery_saver" -> {
                mode = 2
                val analytics = AppServices.analytics()
                analytics?.trackEvent("PV", "BatterySaver_" + analytics.currentPage())
            }

            else -> {}
        }
        simpleMode = !StringUtils.isBlank(
            comeFrom
        )

        // Only caches the list; status handlers read cleanItems when they run.
        viewModel.cleanItemsLiveData().observe(this) { items ->
            onCleanItemsChanged(items)
        }

        viewModel.scanStatusLiveData().observe(this) { status -> onScanStateChanged(status) }

        // Repository clean status also writes scanState. Both observers can deliver CLEAN_SUCCESS,
        // and cleanupStarted makes the second delivery a no-op.
        ScanRepository.cleanStatus().observe(this) { status -> onCleanStateChanged(status) }

        // Runs on the main thread for each item the repository channel emits. It reveals and
        // resumes the result animation primed by setupMode and shows a new progress fragment each
        // time. consumeEach cancels the channel when this coroutine ends, including on cancel() in
        // onDestroy.
        launch {
            ScanRepository.instance().items().consumeEach {
                binding.resultAnimation.alpha = 1f
                binding.resultAnimation.resumeAnimation()
                showProgressFragment()
            }
        }

        /* update memory progress */
        launch(Dispatchers.IO) {
            val usedMemory = MemoryProvider.instance().usedMemory(this@BoostActivity)
            val totalMemory = MemoryProvider.instance().totalMemory(this@BoostActivity)
            // Free memory as a share of total: 3 GB used of 4 GB gives 0.25, stored as 25.
            val progress = (totalMemory - usedMemory) * 1f / totalMemory
            viewModel.setProgress((100 * progress).toInt())
        }
        playFinalAnimation()

        unregisterCallback()
    }

    /**
     * A null status throws through the !!. SCAN_SUCCESS chooses between showing results and
     * cleaning, CLEANING drops the result fragment, and CLEAN_SUCCESS starts the finish sequence;
     * other states only update scanState.
     */
    private fun onScanStateChanged(status: ScanStatus?) {
        scanState = status!!
        when (scanState) {
            ScanStatus.SCAN_SUCCESS -> {
                onScanSuccess()
            }

            ScanStatus.CLEANING -> {
                removeResultFragment()
            }

            ScanStatus.CLEAN_SUCCESS -> {
                playCompletionAnimation()
            }

            else -> {}
        }
    }

    /**
     * With items, shows them. With none, it goes straight to cleaning unless the confirm dialog is
     * open; in that case finishCleaning takes the same step when the dialog resumes the flow.
     */
    private fun onScanSuccess() {
        if (cleanItems != null && !cleanItems!!.isEmpty()) {
            showScanResult()
        } else if (!dialogVisible) {
            resetAnimations()
            viewModel.startClean()
        }
    }

    private fun onCleanItemsChanged(items: List<CleanItem>?) {
        cleanItems = items
    }

    private fun onCleanStateChanged(status: ScanStatus?) {
        scanState = status!!
        if (scanState == ScanStatus.CLEAN_SUCCESS) {
            playCompletionAnimation()
        }
    }

    override fun onBackPressed() {
        handleBackPress()
    }

    private var cancelRequested = false
    private var destroyed = false

    /**
     * destroyed blocks later result reports in showInterstitial, cancel() stops the launched
     * coroutines, and ad resources held for this activity are released.
     */
    override fun onDestroy() {
        binding.scanAnimation.resumeAnimation()
        super.onDestroy()
        destroyed = true
        cancel()
        AppServices.ads()?.release(this)
    }

    /**
     * Each setup method plays the one-shot scan animation, loops its feature animation and asks
     * the view model to scan. Results come back through the scanStatus observer.
     */
    private fun setupPhoneBoost() {
        setTitle(R.string.phone_boost)
        binding.statusText.setText(R.string.checking_memory)
        binding.scanAnimation.visibility = android.view.View.VISIBLE
        binding.scanAnimation.playAnimation()
        binding.loopAnimation.setAnimation("pb.json")
        binding.loopAnimation.repeatCount = LottieDrawable.INFINITE
        binding.loopAnimation.repeatMode = LottieDrawable.RESTART
        binding.loopAnimation.playAnimation()
        viewModel.startScan()
        val analytics = AppServices.analytics()
        analytics?.trackSetup(this) // track feature
    }

    private fun setupBatterySaver() {
        setTitle(R.string.battery_saver)
        binding.statusText.setText(R.string.analyzing_battery_usage)
        binding.scanAnimation.visibility = android.view.View.VISIBLE
        binding.scanAnimation.playAnimation()
        binding.loopAnimation.repeatCount = LottieDrawable.INFINITE
        binding.loopAnimation.repeatMode = LottieDrawable.RESTART
        binding.loopAnimation.imageAssetsFolder = "bs_images/"
        binding.loopAnimation.setAnimation("bs.json")
        binding.loopAnimation.playAnimation()
        viewModel.startScan()
        val analytics = AppServices.analytics()
        analytics?.trackSetup(this) // track feature
    }

    private fun setupCpuCooler() {
        setTitle(R.string.cpu_cooler)
        binding.scanAnimation.visibility = android.view.View.VISIBLE
        binding.scanAnimation.playAnimation()
        binding.statusText.setText(R.string.scanning_cpu_status)
        binding.loopAnimation.imageAssetsFolder = "cc_images"
        binding.loopAnimation.setAnimation("cc.json")
        binding.loopAnimation.repeatCount = LottieDrawable.INFINITE
        binding.loopAnimation.playAnimation()
        viewModel.startScan()
        val analytics = AppServices.analytics()
        analytics?.trackSetup(this) // track feature
    }

    /**
     * Resumes whatever the confirm dialog paused. Once cleanup has started, that is the exit
     * animation. After a scan that found nothing, it starts cleaning. Otherwise, if the loop
     * animation has stopped, it resumes the progress fragment or, in simple mode, creates one.
     */
    private fun finishCleaning() {
        if (cleanupStarted) {
            binding.exitAnimation.resumeAnimation()
            return
        }
        if (scanState == ScanStatus.SCAN_SUCCESS && (cleanItems == null || cleanItems!!.isEmpty())) {
            resetAnimations()
            viewModel.startClean()
            return
        }
        // loopAnimation runs from setup until resetAnimations or the completion step stops it, so
        // while it runs there is no progress stage to resume.
        if (!binding.loopAnimation.isAnimating) {
            if (progressFragment != null) {
                progressFragment!!.resumeProgress()
            } else if (simpleMode) {
                showProgressFragment()
            }
        }
    }

    /**
     * Does nothing for an empty entry point. Otherwise it starts the feature's scan and then loads
     * the matching result animation as an infinite loop.
     */
    private fun setupMode() {
        if (TextUtils.isEmpty(entryPoint)) {
            return
        }
        when (entryPoint) {
            "cpu_cooler" -> setupCpuCooler()
            "phone_boost" -> setupPhoneBoost()
            "battery_saver" -> setupBatterySaver()
            else -> {}
        }
        binding.resultAnimation.run {
            repeatCount = LottieDrawable.INFINITE
            repeatMode = LottieDrawable.RESTART
            when (entryPoint) {
                "phone_boost" -> {
                    this.setAnimation("pbc.json")
                }

                "cpu_cooler" -> {
                    this.imageAssetsFolder = "ccc_images/"
                    this.setAnimation("ccc.json")
                }

                "battery_saver" -> {
                    this.imageAssetsFolder = "bsc_images/"
                    this.setAnimation("bsc.json")
                }
            }
            // Played and immediately paused at alpha 0.01, so the animation stays nearly invisible
            // until resetAnimations (simple mode) or the item collector sets alpha 1 and resumes
            // it.
            alpha = 0.01f
            playAnimation()
            pauseAnimation()
        }
    }

    /**
     * True between the dialog's show and dismiss callbacks; onScanSuccess and showScanResult hold
     * back automatic steps while it is set.
     */
    private var dialogVisible = false
    private fun onDialogShow() {
        dialogVisible = true
    }

    private fun onDialogDismiss() {
        dialogVisible = false
    }

    /**
     * Modes 1 and 2 map to their own features; 0 and any other value log the phone boost event.
     */
    private fun reportExitEvent() {
        when (mode) {
            1 -> {
                AppServices.analytics()?.trackEvent("CPUCooler", "Exit_CoolNow")
            }

            2 -> {
                AppServices.analytics()?.trackEvent("BatterySaver", "Exit_CheckNow")
            }

            else -> {
                AppServices.analytics()?.trackEvent("PhoneBoost", "Exit_BoostNow")
            }
        }
    }

    /**
     * animationType follows the mode numbering. When the animation ends it reports the result,
     * stores the last boost time only for type 0, and finishes. A cancel only clears
     * animationActive, leaving onResume to replay the animation.
     */
    private fun playExitAnimation(animationType: Int) {
        binding.run {
            exitAnimation.visibility = android.view.View.VISIBLE
            exitAnimation.cancelAnimation()
            exitAnimation.setAnimation("bf.json")
            exitAnimation.playAnimation()
            exitAnimation.addAnimatorListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    animationActive = false
                    resultText.visibility = android.view.View.GONE
                    exitAnimation.visibility = android.view.View.GONE
                    showInterstitial(animationType, comeFrom ?: "")
                    if (animationType == 0) {
                        // update the last boost time
                        BoostPreferences.setLastBoostTime(System.currentTimeMillis())
                    }
                    finish()
                }

                override fun onAnimationCancel(animation: Animator) {
                    animationActive = false
                }
            })
            // Set after playback starts, so handleBackPress ignores back presses and onPause knows
            // to rewind.
            animationActive = true
        }
    }

    /**
     * Runs at most once per instance. It removes the result and progress fragments. Phone boost
     * then plays pbca.json once (repeatCount 0) and calls showResult only when it ends; other
     * features call showResult at once.
     */
    private fun playCompletionAnimation() {
        if (cleanupStarted) return
        cleanupStarted = true
        if (boostFragment != null) {
            whitelistMenuItem?.isVisible = false
            removeFragment(boostFragment!!)
        }
        binding.loopAnimation.visibility = android.view.View.GONE
        if (progressFragment != null) {
            removeFragment(progressFragment!!)
        }
        if (entryPoint == "phone_boost") {
            binding.resultAnimation.run {
                alpha = 1f
                setAnimation("pbca.json")
                repeatCount = 0
                addAnimatorListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        showResult()
                    }
                })
                playAnimation()
            }
        } else {
            showResult()
        }
    }

    /**
     * Setting cancelRequested suppresses the result reports in showInterstitial and in the
     * playFinalAnimation listener. The activity finishes when the ad's first callback passes false
     * or when the second callback fires.
     */
    private fun showExitConfirm() {
        cancelRequested = true
        AppServices.analytics()?.trackExitConfirm(this, true)
        AppServices.ads()?.showExitAd(
            this,
            { close -> if (!close) finish() },
            { finish() },
        )
    }

    /**
     * Pauses the current stage before showing the dialog, and finishCleaning resumes it. Button
     * callbacks go through ConfirmDialogListener, and the dialog's action callback calls
     * finishCleaning.
     */
    private fun showConfirmDialog(
        actionType: Int,
        cleaning: Boolean,
    ) {
        // 弹窗出来时, 暂停动画
        if (cleanupStarted) {
            binding.exitAnimation.pauseAnimation()
        } else {
            progressFragment?.pauseProgress()
        }
        // display confirm dialog
        val theme = when (mode) {
            0 -> {
                1
            }

            1 -> {
                4
            }

            2 -> {
                2
            }
            else -> {
                1
            }
        }
        val dialog =
            CleanConfirmDialog(
                this,
                cleaning,
                actionType,
                theme,
            )
        // The show and dismiss listeners keep dialogVisible in step with the screen.
        dialog.setOnDismissListener {
            onDialogDismiss()
        }
        dialog.setConfirmActionListener(
            ConfirmDialogListener(
                dialog,
                actionType,
                this,
            )
        )
        dialog.setOnShowListener {
            onDialogShow()
        }
        dialog.setDialogActionListener(object : CleanConfirmDialog.DialogActionListener {
            override fun onAction() {
                finishCleaning()
            }
        })
        dialog.show()
    }

    /**
     * Returns a percentage clamped to 2..80. Simple mode scales memoryPercent by a random factor
     * in [0.6, 0.7), so 50 becomes 30 to 35. Otherwise it scales by the selected share of items
     * after trimming percent by 0.8 above 0.85 or 0.9 above 0.3. For 50: 9 of 10 selected gives
     * 50*0.8*0.9 = 36, while 3 of 10 (exactly 0.3) gives 50*0.3 = 15.
     */
    private fun getPercent(): Int {
        var percent = viewModel.memoryPercent()
        var rounded: Int
        if (simpleMode) {
            rounded =
                (percent * (Math.random() * 0.1f + 0.6f)).roundToInt()
        } else {
            val progress =
                1.0f * viewModel.selectedCount() / viewModel.cleanItemsLiveData().getValue()!!.size
            if (progress > 0.85) {
                percent *= 0.8f
            } else if (progress > 0.3
                && progress <= 0.85
            ) {
                percent *= 0.9f
            }
            rounded = (percent * progress).roundToInt()
        }
        // Values below 2 become 2 and values above 80 become 80, e.g. 1 becomes 2.
        rounded = rounded.coerceAtLeast(2).coerceAtMost(80)
        return rounded
    }

    /**
     * Clears the scan visuals, hides the toolbar and picks the exit type from entryPoint; any
     * entry other than cpu_cooler and phone_boost uses type 2.
     */
    private fun showResult() {
        binding.resultAnimation.cancelAnimation()
        binding.resultAnimation.visibility = android.view.View.GONE
        binding.loopAnimation.visibility = android.view.View.GONE
        binding.toolbar.visibility = android.view.View.INVISIBLE

        when (entryPoint) {
            "cpu_cooler" -> {
                playExitAnimation(1)
            }

            "phone_boost" -> {
                playExitAnimation(0)
            }

            else -> {
                playExitAnimation(2)
            }
        }
    }

    /**
     * Ends the scanning look. It lets the scan animation continue, reveals and resumes the primed
     * result animation in simple mode, and stops and hides the loop animation and status text.
     */
    private fun resetAnimations() {
        binding.scanAnimation.resumeAnimation()
        if (simpleMode) {
            binding.resultAnimation.alpha = 1.0f
            binding.resultAnimation.resumeAnimation()
        }
        binding.loopAnimation.cancelAnimation()
        binding.loopAnimation.visibility = android.view.View.GONE
        binding.statusText.visibility = android.view.View.GONE
    }

    /**
     * Logs a start event and puts a new progress fragment in the container. It passes mode as type
     * and the time left of an 8000 ms window since creation: created 3000 ms ago gives 5000, while
     * 9000 ms ago gives -1000, floored to 0.
     */
    private fun showProgressFragment() {
        val feature = when (entryPoint) {
            "cpu_cooler" -> "CPUCooler"
            "phone_boost" -> "PhoneBoost"
            else -> "BatterySaver"
        }
        AppServices.analytics()?.trackEvent(feature, "start")
        val waitTime: Long = 8000 - (System.currentTimeMillis() - createdTime)
        progressFragment = BoostProgressFragment().apply {
            val bundle = Bundle()
            bundle.putLong(
                "time",
                if (waitTime >= 0) waitTime else 0
            )
            bundle.putInt(
                "type",
                mode
            )
            setArguments(bundle)
            replaceFragment(this)
        }
        whitelistMenuItem?.isVisible = false
    }

    /**
     * Reports the result through analytics.openResult with the second-to-last flag true. It is
     * skipped once the user chose to exit or the activity is destroyed.
     */
    private fun showInterstitial(
        animationType: Int,
        comeFrom: String,
    ) {
        if (!cancelRequested
            && !destroyed
        ) {
            val percent = if (viewModel.selectedCount() == 0) 0 else getPercent()
            // uninstall is true only when comeFrom is blank and the item list is null or empty;
            // openResult receives its negation.
            val uninstall = StringUtils.isBlank(comeFrom) && (cleanItems == null || cleanItems!!.isEmpty())

            AppServices.analytics()?.openResult(
                this,
                animationType,
                comeFrom,
                percent.toLong(),
                viewModel.selectedCount(),
                comeStartTime,
                true,
                !uninstall,
            )
        }
    }

    /**
     * Called on CLEANING, so the selectable list disappears while cleaning runs.
     */
    private fun removeResultFragment() {
        if (boostFragment != null) {
            removeFragment(boostFragment!!)
            whitelistMenuItem?.isVisible = false
        }
    }

    /**
     * Normal mode shows the selectable result fragment and the whitelist item, skipping the commit
     * once the activity is destroyed. Simple mode shows an ad and goes straight to the progress
     * fragment, unless the confirm dialog is open.
     */
    private fun showScanResult() {
        resetAnimations()
        if (!simpleMode) {
            boostFragment =
                BoostResultFragment.create(mode, comeFrom)
            if (!isDestroyed) {
                replaceFragment(
                    boostFragment!!
                )
                whitelistMenuItem?.isVisible = true
            }
        } else {
            if (!dialogVisible) {
                AppServices.ads()?.showInterstitial(this)
                showProgressFragment()
            }
        }
    }

    /**
     * Fragment transactions can throw, for example when committed after state is saved. replace
     * prints the error and remove ignores it, so the flow continues without the fragment change.
     */
    private fun replaceFragment(fragment: Fragment) {
        try {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.fragment_container, fragment)
            transaction.commit()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun removeFragment(fragment: Fragment) {
        try {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.remove(fragment)
            transaction.commit()
        } catch (e: Exception) {
        }
    }

    /**
     * Delegates to the MainScope, making this activity the scope for launch in onCreate and the
     * target of cancel() in onDestroy.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /**
     * The whitelist item starts hidden. Only showScanResult in normal mode shows it; the progress,
     * removal and completion steps hide it again.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (menu != null) {
            menuInflater.inflate(
                R.menu.cleaner_boost_menu,
                menu
            )
            whitelistMenuItem = menu.findItem(R.id.menu_whitelist)
            whitelistMenuItem?.isVisible = false
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Ignored while the exit animation plays. Scanning, or a scan that found nothing, asks with
     * actionType 1. A scan with items, or running cleaning, asks with actionType 2, with the
     * cleaning flag true only while cleaning. Other states except CLEAN_SUCCESS go to the exit
     * confirmation, and CLEAN_SUCCESS does nothing.
     */
    private fun handleBackPress() {
        if (!animationActive) {
            if (scanState == ScanStatus.SCANNING) {
                showConfirmDialog(
                    1,
                    false
                )
            } else if (scanState == ScanStatus.SCAN_SUCCESS) {
                if (cleanItems != null && !cleanItems!!.isEmpty()) {
                    showConfirmDialog(
                        2,
                        false
                    )
                } else {
                    showConfirmDialog(
                        1,
                        false
                    )
                }
            } else if (scanState == ScanStatus.CLEANING) {
                showConfirmDialog(
                    2,
                    true
                )
            } else if (scanState != ScanStatus.CLEAN_SUCCESS) {
                showExitConfirm()
            }
        }
    }

    /**
     * Read from need_scan, defaulting to true; false makes playFinalAnimation skip the scan.
     */
    private var needScan = true
    /**
     * The toolbar home button goes through the same back-press logic.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        } else if (id == R.id.menu_whitelist) {
            BoostWhiteListActivity.start(this)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun unregisterCallback() {
        AppServices.ads()?.unregister(this)
    }

    /**
     * A running exit animation is cancelled, rewound to frame 0 and marked with resumePending, so
     * onResume replays it from the start.
     */
    override fun onPause() {
        super.onPause()
        if (animationActive) {
            binding.exitAnimation.cancelAnimation()
            binding.exitAnimation.setFrame(0)
            resumePending = true
        }
    }


    override fun onResume() {
        super.onResume()
        if (resumePending) {
            binding.exitAnimation.playAnimation()
            animationActive = true
        }
    }
}
