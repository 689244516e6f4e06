/*
 * Runs the junk-cleaning screen: a looping progress animation, then a result screen with a Lottie
 * success animation, then a hand-off to a finish screen or ad route before closing. onCreate
 * checks access and reads the intent extras, then setupContent either shows the result at once
 * (size of 0) or starts a 3-second icon animator that restarts itself until viewModel.loadingState
 * is true. A sticky CleanerFileDeleteEvent sets that state. showResult plays the Lottie animation,
 * and its end leads to cleanFinish and finish. Lifecycle, back and home handling pause or resume
 * whichever animation is active, chosen by animationStarted and pausedDuringFinish.
 */
package filemanger.manager.iostudio.manager.func.cleaner

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import androidx.activity.viewModels
import androidx.core.text.HtmlCompat
import androidx.lifecycle.lifecycleScope
import junk.JunkItems
import dialog.ExitDialog
import dialog.ExitDialogListener
import files.fileexplorer.filemanager.R
import viewmodel.CleanerViewModel
import databinding.ActivityJunkCleaningBinding
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import settings.GuideSettings
import tracking.Tracker
import app.res.BaseActivity
import util.CleanerConfig
import app.util.DimenUtils
import view.click.SizeFormatter
import util.StringUtils
import util.ToolbarStyler
import access.AccessChecker
import event.CleanerFileDeleteEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import hooks.AppHooks
import kotlin.math.abs

/**
 * 垃圾清理动画页面
 *
 * 流程:
 * 1. 显示进度动画
 * 2. 垃圾数据加载完毕后，隐藏进度动画
 * 3. 播放 Lottie 成功动画 + 清理结果文字
 * 4. 动画播放完后，进入清理完成流程并关闭当前页面
 */
class JunkCleaningActivityNew : BaseActivity() {

    /**
     * Inflated in onCreate after the access check; every later method that touches the views
     * relies on that having happened.
     */
    private lateinit var viewBinding: ActivityJunkCleaningBinding

    /**
     * The dialog currently shown by showExitDialog; its dismiss listener sets it back to null, so
     * the dialog callbacks dismiss only the live one.
     */
    private var exitDialog: ExitDialog? = null

    private val viewModel: CleanerViewModel by viewModels()

    /**
     * Icon animator that keeps the loading screen moving; it stays null when size is 0, so every
     * use goes through a safe call.
     */
    private var finishAnimator: ObjectAnimator? = null

    /**
     * Set when the instance is created; onSizeLoaded ignores loading updates within 3000 ms of it,
     * one animator cycle.
     */
    private var startTime: Long = System.currentTimeMillis()
    /**
     * Bytes to report, read from SIZE and clamped to zero or more; 0 picks the "nothing cleaned"
     * text and skips Tracker.markCleaned.
     */
    private var size = 0L
    private var comeStartTime = 0L
    /**
     * True once showResult has started the Lottie animation; from then on pause, resume, back and
     * home act on the Lottie view instead of finishAnimator.
     */
    private var animationStarted = false
    /**
     * Set when onPause cancels the result animation, so onResume replays it from the start instead
     * of resuming loading.
     */
    private var pausedDuringFinish = false
    /**
     * Set by the finish override; cleanFinish checks it so the finish screen or ad route is not
     * started after the activity is already closing.
     */
    private var finishing = false
    private var comeFrom: String? = null
    private var sourceTag: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When access is refused, an ad is requested and the activity closes before any view or
        // extra is set up.
        if (!AccessChecker.isAllowed(this)) {
            AppHooks.adRouter?.showAd(this, false)
            finish()
            return
        }
        EventBus.getDefault().register(this)
        viewBinding = ActivityJunkCleaningBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)
        // View hd is shown during cleaning and hidden by the animator's end listener just before
        // the result appears.
        viewBinding.root.findViewById<View>(R.id.hd)?.visibility = View.VISIBLE
        sourceTag = JUNK_CLEANING_SOURCE
        intent?.let { i ->
            comeFrom = i.getStringExtra(COME_FROM)
            comeStartTime = i.getLongExtra(COME_START_TIME, 0L)
        }
        setupToolbar()
        setupContent()
    }

    override fun onStart() {
        super.onStart()
        AppHooks.adFlow?.register(this)
    }

    override fun onResume() {
        super.onResume()
        // onPause reset the Lottie view to frame 0, so it plays again from the start; otherwise a
        // paused loading animator and drawable are resumed.
        if (pausedDuringFinish) {
            viewBinding.lottieView.playAnimation()
            animationStarted = true
        } else {
            finishAnimator?.takeIf { it.isPaused }?.resume()
            viewBinding.loadingView.setLoading(true)
        }
    }

    override fun onPause() {
        super.onPause()
        // Cancelling and rewinding the Lottie view keeps its end listener from running cleanFinish
        // while the screen is not visible.
        if (animationStarted) {
            viewBinding.lottieView.cancelAnimation()
            viewBinding.lottieView.setFrame(0)
            pausedDuringFinish = true
        } else {
            finishAnimator?.takeIf { it.isRunning }?.apply {
                pause()
                viewBinding.loadingView.setLoading(false)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    private fun setupToolbar() {
        setSupportActionBar(viewBinding.toolbar)
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
        // Types 5 to 8 get their own titles, the same set isSpecialType checks; any other value,
        // including the missing-extra default -1, uses j0.
        val type = intent.getIntExtra(TYPE, -1)
        val titleRes = when (type) {
            5 -> R.string.ji
            6 -> R.string.fh
            7 -> R.string.sx
            8 -> R.string.bq
            else -> R.string.j0
        }
        setTitle(titleRes)
        ToolbarStyler.apply(viewBinding.toolbar, DimenUtils.tintColor(this))
        // With no outline provider the app bar casts no elevation shadow.
        viewBinding.appBar.outlineProvider = null
    }

    private fun setupContent() {
        // A negative extra such as -5 becomes 0, which then goes straight to the result screen
        // below.
        size = intent.getLongExtra(SIZE, 0L).let { if (it < 0L) 0L else it }

        if (size <= 0L) {
            showResult()
            return
        }

        // Post the first frame so the Drawable progress is visible
        viewBinding.loadingView.post { showLoadingState() }

        // Any loading update is passed to onSizeLoaded, which decides by elapsed time, not by the
        // value.
        viewModel.loadingState.observe(this) { onSizeLoaded(it) }

        // For types 5 to 8 the view model gets no junk items; loading is then marked done only by
        // the delete event.
        if (!isSpecialType()) {
            viewModel.setItems(JunkItems.items().toList())
        }

        // Keyframes move the icon 30 px down, back, 30 px up and back over 3000 ms.
        finishAnimator = ObjectAnimator.ofFloat(viewBinding.cleanIcon, "translationY", 0f, 30f, 0f, -30f, 0f).apply {
            duration = 3000L
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    // Each cycle end checks the loading flag and starts another cycle if it is not
                    // yet true, so at least one full 3-second cycle is always shown.
                    if (viewModel.loadingState.value == true) {
                        viewBinding.root.findViewById<View>(R.id.hd)?.visibility = View.GONE
                        showResult()
                    } else {
                        finishAnimator?.start()
                    }
                }
            })
            start()
        }
    }

    /**
     * Show loading state on the progress view.
     */
    private fun showLoadingState() {
        viewBinding.loadingView.setLoading(true)
    }

    private fun onSizeLoaded(loaded: Boolean?) {
        // For example, an update 1200 ms after creation returns here and the animator's end check
        // picks it up later; one at 3500 ms shows the result at once.
        if (abs(System.currentTimeMillis() - startTime) < 3000L) return
        showResult()
    }

    private fun showResult() {
        // Only a real cleaned size is recorded as a clean.
        if (size > 0L) {
            Tracker.markCleaned()
        }

        // Stop progress drawable
        viewBinding.loadingView.setLoading(false)
        viewBinding.loadingView.visibility = View.GONE

        // Show result layout, hide the cleaning views
        viewBinding.resultLayout.visibility = View.VISIBLE
        viewBinding.cleanIcon.visibility = View.GONE
        viewBinding.toolbar.visibility = View.GONE

        // When the result comes from the observer, the animator is still running; pausing it keeps
        // it from reaching its end listener.
        finishAnimator?.takeIf { it.isRunning }?.pause()

        // The text is filled 500 ms later and only while resumed; the size is formatted as value
        // plus unit, put into string d2 and parsed as HTML.
        lifecycleScope.launchWhenResumed {
            delay(500)
            if (size <= 0L) {
                viewBinding.resultText.text = getString(R.string.j4)
            } else {
                val fileSize = SizeFormatter.format(this@JunkCleaningActivityNew, size)
                val str = getString(R.string.d2, fileSize.value + fileSize.unit)
                viewBinding.resultText.text = HtmlCompat.fromHtml(str, HtmlCompat.FROM_HTML_MODE_LEGACY)
            }
        }

        // When the Lottie animation ends, cleanFinish runs 100 ms later, and only once the
        // activity is resumed.
        viewBinding.lottieView.apply {
            playAnimation()
            addAnimatorListener(object : Animator.AnimatorListener {
                override fun onAnimationCancel(animator: Animator) {}
                override fun onAnimationEnd(animator: Animator) {
                    lifecycleScope.launchWhenResumed {
                        delay(100)
                        cleanFinish()
                    }
                }
                override fun onAnimationRepeat(animator: Animator) {}
                override fun onAnimationStart(animator: Animator) {}
            })
        }
        animationStarted = true
    }

    private fun isSpecialType(): Boolean {
        val type = intent.getIntExtra(TYPE, -1)
        // Types 5 to 8 skip the view model's item list and go to CleanFinishActivityNew instead of
        // the ad route.
        return type == 5 || type == 6 || type == 7 || type == 8
    }

    private fun cleanFinish() {
        if (!finishing) {
            // True when a source was passed or anything was cleaned; it is passed to the ad route
            // twice.
            val hasCleanInfo = !StringUtils.isBlank(comeFrom) || size > 0

            // With the native-ad config off, nothing is handed off; the time is still recorded and
            // the activity closes.
            if (CleanerConfig.canShowNativeAd.isEnabled() && !finishing) {
                lifecycleScope.launch {
                    AppHooks.delayer.emit(size)
                }

                // Special types forward the original extras with a null source; others call the ad
                // route with code 3 and the current junk item count.
                if (isSpecialType()) {
                    CleanFinishActivityNew.start(
                        this,
                        intent.getIntExtra(TYPE, -1),
                        intent.getLongExtra(SIZE, 0L),
                        intent.getIntExtra(COUNT, 0),
                        intent.getIntExtra(FOLDER_COUNT, 0),
                        null,
                        System.currentTimeMillis()
                    )
                } else {
                    AppHooks.adRouter?.showCleanFinishAd(
                        this,
                        3,
                        comeFrom.orEmpty(),
                        size,
                        JunkItems.items().size,
                        comeStartTime,
                        hasCleanInfo,
                        hasCleanInfo
                    )
                }
            }
        }

        // Runs on every call, even when already finishing.
        GuideSettings.setLastJunkCleanTime(System.currentTimeMillis())
        finish()
    }

    override fun finish() {
        super.finish()
        // Set after super.finish, so every route that closes the activity blocks a later hand-off
        // in cleanFinish.
        finishing = true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Once the result animation has started, back is swallowed with no dialog; before that
            // the active animation is paused and the exit dialog shown.
            if (animationStarted) return true
            finishAnimator?.let { animator ->
                if (!animator.isRunning) {
                    if (viewBinding.lottieView.isAnimating()) viewBinding.lottieView.pauseAnimation()
                } else {
                    animator.pause()
                    viewBinding.loadingView.setLoading(false)
                }
            }
            showExitDialog(2, true)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            if (animationStarted) {
                // Unlike back, home still opens the dialog during the result, cancelling and
                // rewinding the Lottie view first.
                viewBinding.lottieView.apply { cancelAnimation(); setFrame(0) }
            } else {
                finishAnimator?.pause()
                viewBinding.loadingView.setLoading(false)
            }
            showExitDialog(2, true)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Called when the exit dialog is continued or cancelled, undoing the pause made by back or
     * home.
     */
    private fun restartLoading() {
        if (animationStarted) {
            viewBinding.lottieView.resumeAnimation()
        } else {
            finishAnimator?.takeIf { it.isPaused }?.resume()
            viewBinding.loadingView.setLoading(true)
        }
    }

    private fun showExitDialog(dialogType: Int, dialogFlag: Boolean) {
        exitDialog = ExitDialog(this, dialogFlag, dialogType).apply {
            setListener(object : ExitDialogListener {
                override fun onExit() {
                    exitDialog?.dismiss()
                    // Exiting closes the activity and sets finishing, so cleanFinish will not hand
                    // off afterwards.
                    exitWithAd()
                    finish()
                }

                override fun onContinue() {
                    exitDialog?.dismiss()
                    restartLoading()
                }
            })
            setCancelListener(object : ExitDialog.CancelListener {
                override fun onCancel() {
                    restartLoading()
                }
            })
            setOnDismissListener {
                exitDialog = null
            }
            show()
        }
    }

    private fun exitWithAd() {
        // Sources other than HOME also get the router ad; the exit ad's callbacks close the
        // activity when it is not shown or is dismissed.
        if (comeFrom != HOME) {
            AppHooks.adRouter?.showAd(this, false)
        }
        AppHooks.adFlow?.showExitAd(
            this,
            onShown = { shown ->
                if (!shown) finish()
            },
            onDismiss = { finish() }
        )
    }

    /**
     * Being sticky, an event posted before registration is still delivered when onCreate
     * registers, marking loading done.
     */
    @Subscribe(sticky = true)
    fun onCleanerFileDelete(bus: CleanerFileDeleteEvent) {
        viewModel.loadingState.value = true
    }

    companion object {

        /**
         * Intent extra keys shared by the start helpers and the reads above.
         */
        private const val JUNK_CLEANING_SOURCE = "junk_cleaning"
        private const val SIZE = "size"
        private const val TYPE = "type"
        private const val COUNT = "count"
        private const val FOLDER_COUNT = "folder_count"
        private const val COME_FROM = "come_from"
        private const val COME_START_TIME = "come_start_time"
        private const val HOME = "home"

        /**
         * Starts the screen in a new task with all extras and closes the calling activity.
         */
        fun start(
            activity: Activity,
            type: Int,
            size: Long,
            count: Int,
            folderCount: Int,
            comeFrom: String?,
            startTime: Long
        ) {
            activity.startActivity(
                Intent(activity, JunkCleaningActivityNew::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    putExtra(SIZE, size)
                    putExtra(TYPE, type)
                    putExtra(COUNT, count)
                    putExtra(FOLDER_COUNT, folderCount)
                    putExtra(COME_FROM, comeFrom)
                    putExtra(COME_START_TIME, startTime)
                }
            )
            activity.finish()
        }

        /**
         * Same as start but without FOLDER_COUNT, so cleanFinish forwards the default folder count
         * of 0.
         */
        fun startWithoutFolder(activity: Activity, type: Int, size: Long, count: Int, comeFrom: String?, startTime: Long) {
            activity.startActivity(
                Intent(activity, JunkCleaningActivityNew::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    putExtra(SIZE, size)
                    putExtra(TYPE, type)
                    putExtra(COUNT, count)
                    putExtra(COME_FROM, comeFrom)
                    putExtra(COME_START_TIME, startTime)
                }
            )
            activity.finish()
        }
    }
}
