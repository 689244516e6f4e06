/*
 * Shows a junk-cleaning progress screen driven by extras in its launch intent: size, type, count
 * and origin. When there is junk, it starts deleting the registered paths through the view model
 * (except for types 5 to 9) and bounces an icon until the view model's result becomes true, either
 * from the view model or from a sticky CleanerFileDeleteEvent. The result observer or the bounce's
 * end listener then calls startFinishAnim, which swaps in the footer animation; when that
 * animation ends, cleanFinish logs analytics or opens CleanFinishActivity and finishes. The
 * animationFinished flag tells pause, resume, back and up which animation to pause or restart, and
 * back and up open an exit dialog whose continue or cancel resumes progress.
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
import app.dialog3.ExitCleaningDialog
import app.dialog3.ExitCleaningListener
import app.junk.JunkCleanViewModel
import app.util.RatingHelper
import analytics2.Analytics
import app.res.BaseActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import event.CleanerFileDeleteEvent
import files.fileexplorer.filemanager.R
import junk.scan.PathRegistry
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import permission.StoragePermission
import settings.GuideSettings
import tracking.PageTracker
import view.click.ClickGate
import view.click.SizeFormatter
import utils.ToolbarUtils
import app.util.DimenUtils
import viewbinding.JunkCleanBinding

class JunkCleaningActivity : BaseActivity() {

    companion object {

        /**
         * Puts all six extras, including folder_count, and then finishes the caller; assigning
         * flags replaces any flags on the new intent with FLAG_ACTIVITY_NEW_TASK alone.
         */
        fun startCleanFinish(context: Activity, type: Int, size: Long, count: Int, folderCount: Int, from: String?, comeFromTime: Long) {
            val intent = Intent(context, JunkCleaningActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra("size", size)
            intent.putExtra("type", type)
            intent.putExtra("count", count)
            intent.putExtra("folder_count", folderCount)
            intent.putExtra("come_from", from)
            intent.putExtra("come_start_time", comeFromTime)
            context.startActivity(intent)
            context.finish()
        }

        /**
         * Same as startCleanFinish but without folder_count, so cleanFinish later forwards 0 for
         * it through the getIntExtra default.
         */
        fun startWithoutFolderCount(context: Activity, type: Int, size: Long, count: Int, from: String?, comeFromTime: Long) {
            val intent = Intent(context, JunkCleaningActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra("size", size)
            intent.putExtra("type", type)
            intent.putExtra("count", count)
            intent.putExtra("come_from", from)
            intent.putExtra("come_start_time", comeFromTime)
            context.startActivity(intent)
            context.finish()
        }

        /**
         * Same extras as startWithoutFolderCount, but the calling activity stays open.
         */
        fun startWithoutFinish(context: Activity, type: Int, size: Long, count: Int, from: String?, comeFromTime: Long) {
            val intent = Intent(context, JunkCleaningActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra("size", size)
            intent.putExtra("type", type)
            intent.putExtra("count", count)
            intent.putExtra("come_from", from)
            intent.putExtra("come_start_time", comeFromTime)
            context.startActivity(intent)
        }
    }

    private lateinit var viewBinding: JunkCleanBinding

    private val viewModel: JunkCleanViewModel by viewModels()

    /**
     * Captured when the activity object is built; the result observer compares against it so
     * progress stays visible for at least 3000 ms.
     */
    private val startTime = System.currentTimeMillis()

    /**
     * Set by onPause only once the finish animation has begun; it is never cleared, so every later
     * onResume replays the finish animation instead of the bounce.
     */
    private var wasPaused = false

    /**
     * Set by the overridden finish, so cleanFinish skips analytics and the follow-up screen once
     * finishing has started.
     */
    private var finishing = false

    private var comeFrom: String? = null

    private var source: String? = null

    /**
     * Clamped to zero or more in setupAnimation; it chooses the immediate-finish path, whether a
     * rating attempt counts, and the result title.
     */
    private var junkSize = 0L

    private var comeStartTime = 0L

    /**
     * Becomes true in startFinishAnim, and pause, resume, back and up use it to choose between the
     * footer animation and the bounce.
     */
    private var animationFinished = false

    private var exitDialog: ExitCleaningDialog? = null

    private var translationAnimator: ObjectAnimator? = null

    /**
     * Runs 100 ms after the footer animation ends. When not finishing and ClickGate allows it, it
     * emits junkSize in a coroutine, then opens CleanFinishActivity with the intent's extras for
     * types 5 to 9, or else logs a junk-clean event. It stores the last clean time and finishes in
     * every case.
     */
    private fun cleanFinish() {
        if (!finishing) {
            // False only when comeFrom is empty and junkSize is 0.
            val isEventEnable = !(comeFrom.isNullOrEmpty() && junkSize <= 0)
            if (ClickGate.isEnabled() && !finishing) {
                lifecycleScope.launch {
                    Analytics.dataService().emit(junkSize)
                }
                if (isCleanFinishType()) {
                    // Example: a launch with type 7, size 2048, count 3 and no folder_count
                    // forwards 7, 2048, 3, 0, a null origin and the current time.
                    CleanFinishActivity.start(this@JunkCleaningActivity,
                            intent.getIntExtra("type", -1),
                            intent.getLongExtra("size", 0),
                            intent.getIntExtra("count", 0),
                            intent.getIntExtra("folder_count", 0),
                            null,
                            System.currentTimeMillis()
                    )
                } else {
                    // The event carries the origin (empty when null), the number of registered
                    // paths and the caller's start time; with a null origin and size 0, both
                    // trailing flags are false.
                    Analytics.eventSink()?.logJunkClean(
                        this@JunkCleaningActivity,
                        3,
                        comeFrom.orEmpty(),
                        junkSize,
                        PathRegistry.INSTANCE.paths.size,
                        comeStartTime,
                        isEventEnable,
                        isEventEnable)
                }
            }
        }
        GuideSettings.setLastJunkCleanTime(System.currentTimeMillis())
        finish()
    }

    /**
     * Logs an exit unless the origin is "home", then asks the ad manager to show an ad. The first
     * callback finishes only when given false, and the second finishes unconditionally; if
     * adManager() returns null, the safe call runs neither.
     */
    private fun finishWithAd() {
        if (comeFrom != "home") {
            Analytics.eventSink()?.logExit(this, false)
        }
        Analytics.adManager()?.show(this,
            {
                if(!it) {
                    finish()
                }
            }) {
            finish()
        }
    }

    private fun setupCleanToolbar() {
        setSupportActionBar(viewBinding.toolbar)
        supportActionBar?.also { actionBar ->
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
        }
        //设置Toolbar标题
        val stringId = when (intent.getIntExtra("type", -1)) {
            // Types 5 to 9 each get their own title, and any other value, including the -1 default
            // for a missing extra, falls through to R.string.jf.
            5 -> R.string.jy
            6 -> R.string.fx
            7 -> R.string.tm
            8 -> R.string.br
            9 -> R.string.cs
            else -> R.string.jf
        }
        setTitle(stringId)

        // Pads the toolbar by the status bar height; a null outline provider removes the app bar's
        // elevation shadow.
        ToolbarUtils.fitStatusBar(viewBinding.toolbar, DimenUtils.statusBarHeight(this))
        viewBinding.appBar.outlineProvider = null
    }

    private fun setupAnimation() {

        // A negative size is clamped to 0 so it takes the same nothing-to-clean path as an empty
        // result.
        junkSize = intent.getLongExtra("size", 0)
        if (junkSize < 0) {
            junkSize = 0
        }

        if (junkSize <= 0) {
            // Nothing to clean: hides the hg view and goes straight to the finish animation, so no
            // cleaning starts and translationAnimator stays null.
            viewBinding.root.findViewById<View>(R.id.hg)?.visibility = View.GONE
            startFinishAnim()
        } else {

            // Posting defers setLoading until the view's message queue runs, after the inflation
            // in onCreate has completed.
            viewBinding.cleanView.post { viewBinding.cleanView.setLoading(true) }

            // A result that arrives inside the first 3 s is dropped here. Example: a result at
            // 1200 ms is ignored, and the bounce ends at about 3000 ms, reads true and starts the
            // finish animation instead.
            viewModel.getResult().observe(this) {
                //至少运行3秒再跳转页面
                if (abs(System.currentTimeMillis() - startTime) < 3000) {
                    return@observe
                }
                startFinishAnim()
            }

            // Types 5 to 9 start no deletion here and wait for the result to be set by the sticky
            // event.
            if (!isCleanFinishType()) {
                viewModel.cleanJunk(PathRegistry.INSTANCE.paths.toSet())
            }

            // One 3000 ms cycle moves the icon 30 px down, back, 30 px up and back again.
            translationAnimator = ObjectAnimator.ofFloat(viewBinding.icon, "translationY", 0.0f, 30.0f, 0.0f, -30.0f, 0.0f)
            translationAnimator?.let {
                it.duration = 3000
                it.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        // Restarts the bounce until the result is true; a null value counts as not
                        // done, so the icon keeps looping.
                        if ((viewModel.getResult().value == true)) {
                            viewBinding.root.findViewById<View>(R.id.hg)?.visibility = View.GONE
                            startFinishAnim()
                        } else {
                            translationAnimator?.start()
                        }
                    }
                })
                it.start()
            }
        }
    }

    /**
     * 是否到清理结束页面
     * @return boolean
     */
    private fun isCleanFinishType(): Boolean {
        // A missing type extra reads as -1 and returns false, so the deletion path and event
        // logging are used.
        val type = intent.getIntExtra("type", -1)
        return type == 5
                || type == 8
                || type == 7
                || type == 6
                || type == 9
    }

    /**
     * Called when the exit dialog is continued or cancelled; it restarts whichever phase was
     * paused before the dialog opened.
     */
    private fun resumeProgress() {
        if (animationFinished) {
            viewBinding.animation.resumeAnimation()
        } else {
            translationAnimator?.let {
                if (it.isPaused) {
                    it.resume()
                }
            }
            viewBinding.cleanView.setLoading(true)
        }
    }

    /**
     * The dismiss listener clears exitDialog, so the field is non-null only while a dialog is
     * showing.
     */
    private fun showExitDialog(fromBtn: Int, canExit: Boolean) {
        exitDialog = ExitCleaningDialog(this, canExit, fromBtn)
        exitDialog!!.setListener(object : ExitCleaningListener {

            override fun onExit() {
                exitDialog?.dismiss()

                finishWithAd()
                finish()
            }

            override fun onContinue() {
                exitDialog?.dismiss()
                resumeProgress()
            }
        })
        exitDialog!!.setCancelListener(object : ExitCleaningDialog.CancelListener {

            override fun onCancel() {
                resumeProgress()
            }
        })
        exitDialog!!.setOnDismissListener { exitDialog = null }
        exitDialog!!.show()
    }

    /**
     * 开始完成动画
     */
    private fun startFinishAnim() {
        // A rating attempt is counted only when something was actually cleaned.
        if (junkSize > 0) {
            RatingHelper.increaseRateAttempts()
        }

        viewBinding.cleanView.setLoading(false)

        viewBinding.cleanView.visibility = View.GONE
        viewBinding.footerLayout.visibility = View.VISIBLE

        viewBinding.icon.visibility = View.GONE
        viewBinding.toolbar.visibility = View.GONE

        // Pausing the bounce keeps it from continuing behind the footer animation.
        translationAnimator?.let {
            if (it.isRunning) {
                it.pause()
            }
        }

        val type by lazy { intent.getIntExtra("type", -1) }

        // launchWhenStarted suspends while the activity is stopped, so the title is set at least
        // 500 ms after this call, and only while started.
        lifecycleScope.launchWhenStarted {
            delay(500)
            //设置文本
            if (junkSize > 0) {
                // The formatted value and unit are joined into the dh string, which is parsed as
                // HTML so its markup renders.
                val sizeInfo = SizeFormatter.format(this@JunkCleaningActivity, junkSize)
                val str = getString(R.string.dh, sizeInfo.value + sizeInfo.unit)
                viewBinding.title.text = HtmlCompat.fromHtml(str, HtmlCompat.FROM_HTML_MODE_LEGACY)
            } else if (type == 9) {
                viewBinding.title.text = getString(R.string.b7)
                viewBinding.cleanView
            } else {
                viewBinding.title.text = getString(R.string.jj)
            }
        }

        // animationFinished is set at the end of this method, after the footer animation has been
        // started.
        viewBinding.animation.playAnimation()
        //动画播放完成
        viewBinding.animation.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {
                // The 100 ms delay runs only while started, so cleanFinish waits until the
                // activity is visible again.
                lifecycleScope.launchWhenStarted {
                    delay(100)
                    cleanFinish()
                }
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {

            }
        })
        animationFinished = true
    }

    override fun finish() {
        super.finish()
        // finishing becomes true only after super.finish returns; cleanFinish reads it on its next
        // call.
        finishing = true
    }

    // --------   Life Cycle   --------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without storage permission it logs an exit and returns before EventBus registration and
        // view inflation.
        if (!StoragePermission.isGranted(this)) {
            Analytics.eventSink()?.logExit(this, false)
            finish()
            return
        }

        // EventBus delivers an already posted sticky CleanerFileDeleteEvent during register, so
        // the result can be true before setupAnimation attaches its observer.
        EventBus.getDefault().register(this)

        viewBinding = JunkCleanBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)

        viewBinding.root.findViewById<View>(R.id.hg)?.visibility = View.VISIBLE

        source = "junk_cleaning"

        // The launching intent is read here; its origin and start time are later used for logging
        // in cleanFinish.
        val bundle = intent

        if (bundle != null) {
            comeFrom = bundle.getStringExtra("come_from")
            comeStartTime = bundle.getLongExtra("come_start_time", 0L)
        }

        setupCleanToolbar()
        setupAnimation()
    }

    override fun onStart() {
        super.onStart()
        Analytics.adManager()?.preload(this)
    }

    override fun onPause() {
        super.onPause()
        // In the finish phase it cancels the footer animation, rewinds it to frame 0 and marks it
        // for replay on resume; otherwise it pauses a running bounce and stops the loading state.
        if (animationFinished) {
            viewBinding.animation.cancelAnimation()
            viewBinding.animation.setFrame(0)
            wasPaused = true
            return
        }
        translationAnimator?.let {
            if (it.isRunning) {
                it.pause()
                viewBinding.cleanView.setLoading(false)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // A page view is recorded on every resume when the type is 9.
        if (intent.getIntExtra("type", -1) == 9) {
            PageTracker.trackPageView("CacheFiles")
        }

        if (wasPaused) {
            viewBinding.animation.playAnimation()
            animationFinished = true
        } else {
            translationAnimator?.let {
                if (it.isPaused) {
                    it.resume()
                }
            }
            // This branch also runs on the first resume after onCreate, when the bounce is running
            // rather than paused.
            viewBinding.cleanView.setLoading(true)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Pauses whichever phase is active before showing the exit dialog, so
                // resumeProgress can restart it.
                if (animationFinished) {
                    viewBinding.animation.cancelAnimation()
                    viewBinding.animation.frame = 0
                } else {
                    translationAnimator?.pause()
                    viewBinding.cleanView.setLoading(false)
                }
                showExitDialog(2, true)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Back is swallowed during the finish animation, so no dialog is shown there.
            if (animationFinished) {
                return true
            }

            translationAnimator?.let {
                if (it.isRunning) {
                    it.pause()
                    viewBinding.cleanView.setLoading(false)
                } else if (viewBinding.animation.isAnimating) {
                    viewBinding.animation.pauseAnimation()
                }
            }

            showExitDialog(2, true)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    @Subscribe(sticky = true)
    fun onCleanerFileDelete(bus: CleanerFileDeleteEvent) {
        // Marks the cleaning result as done; both the observer and the bounce end listener react
        // to this value.
        viewModel.getResult().value = true
    }
}
