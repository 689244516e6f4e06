/*
 * Routes a notification tap to a screen after a short splash; start packs a type code and source
 * string into the intent, and onCreate reads them back. Unless the tracker refuses, it cancels
 * notification 100, waits 600 ms once started, opens junk scan or home, refreshes the foreground
 * service and finishes.
 */
package phone.cleaner.cache.notification

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import os.AnalyticsHub
import phone.cleaner.cache.junk.clean.JunkScanActivity
import files.fileexplorer.filemanager.R
import app.res.BaseActivity

class ReminderDispatcherActivity : BaseActivity() {

    companion object{
        fun start(context:Context, type:Int, from:String){
            val it = Intent(context, ReminderDispatcherActivity::class.java)
            it.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            it.putExtra("type", type)
            it.putExtra("come_from", from)
            context.startActivity(it)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_splash_ani)

        // A missing tracker counts as permission to continue.
        val shouldStay = AnalyticsHub.tracker()?.canProceed(this) ?: true
        if(!shouldStay){
            // Returning here skips both the routing and the notification cancel below.
            return
        }
        // A missing type becomes -1, which falls to the home branch.
        val type = intent?.getIntExtra("type", -1)?:-1
        val comeFrom = intent?.getStringExtra("come_from")?:""

        // Short pause before routing to the requested screen
        this.lifecycleScope.launchWhenStarted{
            delay(600)
            when(type){
                // Types 8 to 10 open the junk scan; type 3, for example, goes home.
                8, 9, 10 -> {
                    if(comeFrom == "foreground_notification")
                        AnalyticsHub.tracker()?.logEvent("NotificationToggleClick", "JunkClean")
                    JunkScanActivity.start(this@ReminderDispatcherActivity, comeFrom, System.currentTimeMillis())
                }else -> {
                    if(comeFrom == "foreground_notification")
                        AnalyticsHub.tracker()?.logEvent("NotificationToggleClick", "Home")
                    AnalyticsHub.tracker()?.openHome(this@ReminderDispatcherActivity)
                }


            }
            ForegroundNotificationService.start(this@ReminderDispatcherActivity, "update")
            finish()
        }

        // This runs right away, before the delayed routing, because the launched block suspends.
        NotificationManagerCompat.from(this).cancel(100)
    }
}
