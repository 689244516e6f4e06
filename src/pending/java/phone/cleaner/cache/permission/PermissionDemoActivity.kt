/*
 * Shows a small guide window docked to the bottom of the screen that asks the user to find this
 * app and turn a setting on, with a looping switch animation as a demonstration. The activity is
 * its own coroutine scope on the main thread. onCreate launches three jobs in it: the animation
 * loop, a PermissionNotifier subscription that closes the window on any event, and an eight-second
 * timeout that also closes it. onDestroy cancels the scope so none of these jobs outlives the
 * activity.
 */
package phone.cleaner.cache.permission

import android.os.Bundle
import files.fileexplorer.filemanager.R
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import androidx.core.text.TextUtilsCompat
import app.res.BaseActivity
import app.util.DimenUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import phone.cleaner.cache.permission.databinding.ActivityPermissionDemoBinding
import kotlin.coroutines.CoroutineContext

class PermissionDemoActivity: BaseActivity(), CoroutineScope {
    companion object {

    }

    /**
     * Backs coroutineContext, so every launch in this class runs on the main thread and is
     * cancelled together by cancel() in onDestroy.
     */
    private val coroutineScope = MainScope()
    override val coroutineContext: CoroutineContext
        get() = coroutineScope.coroutineContext

    private lateinit var binding: ActivityPermissionDemoBinding
    private var slideAnimation: TranslateAnimation? = null

    /**
     * Docks the window to the bottom, full width and only as tall as its content;
     * FLAG_NOT_TOUCH_MODAL lets touches outside the window reach whatever lies behind it.
     */
    private fun configureWindow() {
        val wl = window.attributes
        wl.gravity = Gravity.BOTTOM
        wl.width = DimenUtils.getScreenWidth(this)
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window.attributes = wl
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPermissionDemoBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.btnClose.setOnClickListener {
            finish()
        }

        intent.getStringExtra("from")

        configureWindow()

        var touseTxt = resources.getString(R.string.find_app_and_turn_on)
        // If the string's format specifiers do not fit the single app-name argument, String.format
        // throws and the unformatted text is shown instead.
        try {
            touseTxt = String.format(touseTxt, DimenUtils.getAppName(this) ?: "")
        } catch (ex: Exception) {
            // ignore
        }
        binding.tvTip.text = touseTxt
        binding.tvAppName.text = DimenUtils.getAppName(this) ?: ""

        // Slide the other way for right-to-left layouts
        val sliderLength = DimenUtils.dp2px(this, if (TextUtilsCompat.getLayoutDirectionFromLocale(resources.configuration.locale) == 1) -20f else 20f)
        // Moves the slider horizontally from its start position by sliderLength, which is 20dp
        // right, or 20dp left in right-to-left locales.
        slideAnimation = TranslateAnimation(0f, sliderLength.toFloat(), 0f, 0f)
        slideAnimation?.duration = 800L
        // Keeps the slider at its end point after each run, so it stays shifted while the switch
        // shows as checked.
        slideAnimation?.fillAfter = true
        // Ties the switch to the slide: it is unchecked as the slider starts moving and checked
        // once the slider arrives.
        slideAnimation?.setAnimationListener(object :Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                binding.switchDemo.isChecked = false
            }

            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                binding.switchDemo.isChecked = true
            }

        })
        // Restarts the animation every 2500 ms. With an 800 ms duration, the slider rests about
        // 1700 ms at the end, then jumps back to the start as the next run unchecks the switch.
        launch {
            while (true) {
                slideAnimation?.let { binding.slideView.startAnimation(it) }
                delay(2500)
            }
        }

        // Close this activity on any event from the permission channel
        launch {
            PermissionNotifier.getInstance().subscribe().consumeEach {
                finish()
            }
        }

        // Permission Notice Timeout
        launch {
            // Closes the window after 8 seconds even if no permission event arrives.
            delay(8000)
            finish()
        }
    }

    override fun onDestroy() {
        // Stops the loop, the subscription and the timeout before the animation is cleared from
        // the binding's view.
        cancel()
        binding.slideView.clearAnimation()
        slideAnimation = null
        super.onDestroy()
    }
}
