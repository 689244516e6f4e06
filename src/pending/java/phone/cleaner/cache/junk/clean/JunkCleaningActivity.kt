/*
 * Runs the junk-cleaning screen: it reads a byte size and a source tag from the launching Intent,
 * asks JunkCleanViewModel to clean the paths in PathRegistry, and loops a shake animation until
 * cleaning is reported done. It then plays a finish animation whose end calls cleanFinish, which
 * records analytics and closes the screen. The flags finishAnimPlaying and pausedDuringFinish and
 * the shakeAnimator are shared by the back key, the up button, the exit dialog and
 * onPause/onResume, so these know which of the two animations to pause or restart. onCreate must
 * inflate the binding before setupToolbar and initData use it.
 */
package phone.cleaner.cache.junk.clean

import android.app.Activity
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import androidx.activity.viewModels
import androidx.core.text.HtmlCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import app.res.BaseActivity
import hr.AppFeatures
import app.util.DimenUtils
import hr.ItemViewHolder
import view.click.SizeFormatter
import utils.ToolbarUtils
import hs.ActivityGuard
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import analytics2.Analytics
import nr.AppStrings
import junk.scan.JunkCleanViewModel
import junk.scan.PathRegistry
import app.dialog3.ExitCleaningDialog
import app.dialog3.ExitCleaningListener
import viewbinding.JunkCleanBinding
import settings.GuideSettings

class JunkCleaningActivity : BaseActivity() {

    private lateinit var viewBinding: JunkCleanBinding
    private var comeFrom: String? = null
    private var comeStartTime = 0L
    private var pageName: String? = null
    /**
     * Bytes to clean, taken from the "size" extra and clamped so it is never negative.
     */
    private var junkSize = 0L
    private var exitDialog: ExitCleaningDialog? = null
    private val viewModel: JunkCleanViewModel by viewModels()
    /**
     * Set by the finish override, so cleanFinish skips analytics once the activity has already
     * been closed another way.
     */
    private var finished: Boolean = false
    private var finishAnimPlaying = false
    private var shakeAnimator: ObjectAnimator? = null
    /**
     * Set when the activity object is created; the cleanFinished observer measures the minimum
     * shake time from here.
     */
    private var startTime = System.currentTimeMillis()

    /**
     * Opens the main screen unless the user came from "home", then asks the ad manager for an ad.
     * When the first callback reports no ad shown, or when the second callback fires, the activity
     * finishes.
     */
    private fun exitWithAd() {
        val comeFrom = comeFrom
        if (comeFrom != "home") {
            Analytics.tracker()?.openMain(this, false)
        }
        Analytics.adManager()?.showAd(this, { hasShow ->
            if (!hasShow) {
                finish()
            }
        }, { finish() })

    }

    private fun initData() {
        junkSize = intent.getLongExtra("size", 0)
        // A negative extra is treated as zero, so the next check sends it straight to the finish
        // animation.
        if (junkSize < 0L) {
            // no clean junk
            junkSize = 0L
        }
        if (junkSize <= 0L) {
            startFinishAnim()
            return
        }

        // Loading starts on the view's own queue rather than right away.
        viewBinding.cleanView.post {
            viewBinding.cleanView.setLoading(true)
        }

        viewModel.cleanFinished.observe(this) { cleanFinish ->
            // finish anim duration 3 seconds at lease
            if (abs(System.currentTimeMillis() - startTime) < 3000) {
                return@observe
            }
            startFinishAnim()
        }

        viewModel.clean(PathRegistry.paths.toSet())

        // One cycle moves the icon down 30, back, up 30 and back over 3000 ms, which matches the
        // minimum wait above.
        shakeAnimator = ObjectAnimator.ofFloat(
            viewBinding.icon,
            "translationY",
            0f,
            30f,
            0f,
            -30f,
            0f
        )?.apply {
            duration = 3000
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    // The animator restarts itself until cleaning is done, so the shake loops for
                    // as long as cleaning takes.
                    if (viewModel.cleanFinished.value == true) {
                        startFinishAnim()
                    } else {
                        shakeAnimator?.start()
                    }
                }
            })
        }
        shakeAnimator?.start()
    }

    /**
     * Called when the exit dialog is left by "stay" or by cancel. It resumes whichever animation
     * was paused before the dialog was shown.
     */
    private fun resumeLoading() {
        if (finishAnimPlaying) {
            viewBinding.animation.resumeAnimation()
            return
        }
        if (shakeAnimator?.isPaused == true) {
            shakeAnimator?.resume()
        }
        viewBinding.cleanView.setLoading(true)
    }

    private fun setupToolbar() {
        setSupportActionBar(viewBinding.toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
        // set title
        setTitle(AppStrings.junkCleanTitle)
        ToolbarUtils.fitStatusBar(viewBinding.toolbar, DimenUtils.getStatusBarHeight(this))
        viewBinding.appBar.setOutlineProvider(null) // 去除阴影
    }

    /**
     * backBehavior and autoDismissOnClick are passed unchanged to ExitCleaningDialog. exitDialog
     * holds the open dialog so the listeners can dismiss it, and it is cleared on dismiss.
     */
    private fun showExitDialog(backBehavior: Int, autoDismissOnClick: Boolean) {
        val ed = ExitCleaningDialog(this, autoDismissOnClick, backBehavior)
        exitDialog = ed
        ed.setListener(object : ExitCleaningListener {
            override fun onExit() {
                exitDialog?.dismiss()
                // finish runs right after exitWithAd, without waiting for the ad callbacks.
                exitWithAd()
                finish()
            }

            override fun onStay() {
                exitDialog?.dismiss()
                resumeLoading()
            }
        })
        ed.setCancelListener(object : ExitCleaningDialog.CancelListener {
            override fun onCancel() {
                resumeLoading()
            }
        })
        ed.setOnDismissListener {
            exitDialog = null
        }
        ed.show()
    }

    override fun finish() {
        super.finish()
        // The flag is set after super.finish, so any later cleanFinish skips the tracking block.
        finished = true
    }

    private fun cleanFinish() {
        if (!finished) {
            // Reports not cleaned only when the source is a tracked one and nothing was cleaned.
            // For example, a tracked source with a size of 0 gives false, and an untracked source
            // with a size of 0 gives true.
            val isCleaned = if (comeFrom?.let { ItemViewHolder.isTrackedSource(it) } == true && junkSize <= 0) {
                false
            } else {
                true
            }
            if (AppFeatures.isTrackingEnabled() && !finished) {
                lifecycleScope.launch {
                    Analytics.cleanedSizeFlow().emit(junkSize)
                }
                Analytics.tracker()?.trackClean(
                    this@JunkCleaningActivity,
                    3,
                    comeFrom.orEmpty(),
                    junkSize,
                    PathRegistry.paths.size,
                    comeStartTime,
                    isCleaned,
                    isCleaned
                )
            }
        }
        // The last clean time is saved even when tracking is skipped.
        GuideSettings.setLastJunkCleanTime(System.currentTimeMillis())
        finish()
    }

    /**
     * Switches the screen to its result state: the loading view, icon and toolbar are hidden and
     * the footer is shown. The finish animation starts, and finishAnimPlaying reroutes the back
     * key, the up button and onPause.
     */
    private fun startFinishAnim() {
        viewBinding.cleanView.setLoading(false)
        viewBinding.cleanView.isVisible = false
        viewBinding.footerLayout.isVisible = true
        viewBinding.icon.isVisible = false
        viewBinding.toolbar.isVisible = false
        if (shakeAnimator?.isRunning == true) {
            shakeAnimator?.pause()
        }
        // The title appears 500 ms later. launchWhenStarted holds the delay while the activity is
        // stopped.
        lifecycleScope.launchWhenStarted {
            delay(500)
            if (junkSize > 0) {
                val format = SizeFormatter.format(this@JunkCleaningActivity, junkSize)
                // The localized string receives the formatted size with its value and unit joined.
                // Its HTML markup is then rendered.
                val text = getString(AppStrings.cleanedSize, "${format.value}${format.unit}")
                viewBinding.title.text = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)
            } else {
                viewBinding.title.text = getString(AppStrings.cleanedNothing)
            }
        }
        viewBinding.animation.playAnimation()
        viewBinding.animation.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {}
            override fun onAnimationEnd(animator: Animator) {
                // A short pause after the animation ends, then cleanFinish records analytics and
                // closes the screen.
                lifecycleScope.launchWhenStarted {
                    delay(100)
                    cleanFinish()
                }
            }

            override fun onAnimationRepeat(animator: Animator) {}
            override fun onAnimationCancel(animator: Animator) {}

        })
        finishAnimPlaying = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When ActivityGuard refuses, the main screen is opened and this screen closes before any
        // layout is set.
        if (!ActivityGuard.canOpen(this)) {
            Analytics.tracker()?.openMain(this, false)
            finish()
            return
        }
        viewBinding = JunkCleanBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)

        pageName = "junk_cleaning"
        // get comeFrom
        intent?.let {
            comeFrom = it.getStringExtra("come_from")
            comeStartTime = it.getLongExtra("come_start_time", 0)
        }

        setupToolbar()
        initData()
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        return when (menuItem.itemId) {
            android.R.id.home -> {
                // pause
                if (finishAnimPlaying) {
                    viewBinding.animation.cancelAnimation()
                    viewBinding.animation.setFrame(0)
                } else {
                    shakeAnimator?.pause()
                    viewBinding.cleanView.setLoading(false)
                }
                showExitDialog(2, true)
                true
            }

            else -> {
                super.onOptionsItemSelected(menuItem)
            }
        }
    }

    // keyboard
    override fun onKeyDown(keyCode: Int, keyEvent: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed with no effect so the result flow can finish.
            if (finishAnimPlaying) {
                // not react to back event when cleaning finish animation is playing
                return true
            }
            // If the shake is running it is paused with the loading view. Otherwise a running
            // finish animation is paused. Nothing happens when there is no shakeAnimator.
            shakeAnimator?.apply {
                if (!isRunning) {
                    if (viewBinding.animation.isAnimating()) {
                        viewBinding.animation.pauseAnimation()
                    }
                } else {
                    pause()
                    viewBinding.cleanView.setLoading(false)
                }
            }
            showExitDialog(2, true)
            return true
        }
        return super.onKeyDown(keyCode, keyEvent)
    }

    override fun onStart() {
        super.onStart()
        Analytics.adManager()?.attach(this)
    }

    /**
     * Records that the finish animation was reset by onPause, so onResume replays it from the
     * start.
     */
    private var pausedDuringFinish = false

    override fun onPause() {
        super.onPause()
        if (finishAnimPlaying) {
            viewBinding.animation.cancelAnimation()
            viewBinding.animation.setFrame(0)
            // Cancelling and going back to frame 0 means the end listener does not run while the
            // activity is in the background.
            pausedDuringFinish = true
        } else if (shakeAnimator?.isRunning == true) {
            shakeAnimator?.pause()
            viewBinding.cleanView.setLoading(false)
        }
    }

    override fun onResume() {
        super.onResume()
        // Once the flag has been set, each later resume replays the finish animation. Otherwise it
        // resumes the shake and the loading view.
        if (pausedDuringFinish) {
            viewBinding.animation.playAnimation()
            finishAnimPlaying = true
        } else {
            if (shakeAnimator?.isPaused == true) {
                shakeAnimator?.resume()
            }
            viewBinding.cleanView.setLoading(true)
        }
    }

    /**
     * Builds the Intent with the extra keys that onCreate and initData read, starts the activity
     * in a new task, and always finishes the caller.
     */
    companion object Launcher {
        // start cleaning activity
        fun start(
            activity: Activity,
            finishCurrentActivity: Boolean,
            size: Long,
            comeFrom: String?,
            comeStartTime: Long
        ) {
            val intent = Intent(activity, JunkCleaningActivity::class.java)
            intent.putExtra("size", size)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra("come_from", comeFrom)
            intent.putExtra("come_start_time", comeStartTime)
            activity.startActivity(intent)
            activity.finish()
        }
    }
}
