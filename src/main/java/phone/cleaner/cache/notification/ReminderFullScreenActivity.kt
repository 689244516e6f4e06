/*
 * Shows a narrow, top-anchored, non-modal reminder window whose title and icon depend on an
 * integer type carried in the launch intent. start() puts the type and source into extras.
 * onCreate reads the type, inflates the layout, sizes the window and then fills the views. Each
 * display records its time, increments a count in ReminderSettings, refreshes notifications on the
 * IO dispatcher and closes itself a minute later. Tapping the thumbnail closes the window, and
 * tapping the text view forwards the type to ReminderDispatcherActivity.
 */
package phone.cleaner.cache.notification

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.binding.GridItemBinding
import files.fileexplorer.filemanager.R
import settings.GuideSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import phone.cleaner.cache.ReminderDispatcherActivity
import settings.ReminderSettings
import app.util.DimenUtils
import utils.onClick

class ReminderFullScreenActivity : AppCompatActivity() {
    private lateinit var viewBinding: GridItemBinding
    /**
     * -1 means no type was supplied, which falls through to the else branch and leaves both texts
     * empty.
     */
    private var reminderType = -1

    companion object {
        fun start(context: Context, type: Int, from: String) {
            val intent = Intent(context, ReminderFullScreenActivity::class.java)
            intent.putExtra("type", type)
            intent.putExtra("come_from", from)
            // NEW_TASK lets start() be called with a non-Activity context such as a service or
            // receiver.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        reminderType = intent?.getIntExtra("type", -1) ?: -1

        viewBinding = GridItemBinding.inflate(layoutInflater)

        setContentView(viewBinding.root)
        configureWindow()
        initViews()
    }

    private fun configureWindow() {
        val wmLayoutParams = window.attributes
        wmLayoutParams.gravity = Gravity.TOP

        // Width is the screen width minus 18dp: a 1080px screen at density 3 gives 1080 - 54 =
        // 1026px.
        val dialogWidth = DimenUtils.screenWidth(this) - DimenUtils.dpToPx(this, 18f)
        window.setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT)

        window.attributes = wmLayoutParams
        // FLAG_NOT_TOUCH_MODAL lets touches outside this window pass through to whatever lies
        // behind it.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        )
    }

    private fun initViews() {
        val title: String
        val content: String

        // Types 8, 9 and 10 share the body text and icon and differ only in the title. Each of
        // them also stamps the current time into GuideSettings.
        when (reminderType) {
            8 -> {
                title = getString(R.string.qb)
                content = getString(R.string.db)
                viewBinding.icon.setImageResource(R.drawable.fb)
                GuideSettings.setTime(System.currentTimeMillis())
            }

            9 -> {
                title = getString(R.string.qc)
                content = getString(R.string.db)
                viewBinding.icon.setImageResource(R.drawable.fb)
                GuideSettings.setTime(System.currentTimeMillis())
            }

            10 -> {
                title = getString(R.string.qd)
                content = getString(R.string.db)
                viewBinding.icon.setImageResource(R.drawable.fb)
                GuideSettings.setTime(System.currentTimeMillis())
            }

            else -> {
                title = ""
                content = ""
            }
        }
        viewBinding.subtitle.text = title
        viewBinding.title.text = content

        viewBinding.thumbnail.onClick {
            finish()
        }

        viewBinding.title.onClick {
            // Passes the same type on, with "notification" as the source.
            ReminderDispatcherActivity.start(this, reminderType, "notification")
        }

        // These run for every display, including unknown types that show empty text.
        ReminderSettings.setLastShownTime(System.currentTimeMillis())
        ReminderSettings.setCount(ReminderSettings.getCount() + 1)

        // The timer starts only after the refresh returns, so the one-minute close counts from
        // then.
        lifecycleScope.launchWhenCreated {
            withContext(Dispatchers.IO) {
                NotificationHelper.refresh(applicationContext)
            }
            // Close automatically after one minute
            delay(60000)
            finish()
        }
    }
}
