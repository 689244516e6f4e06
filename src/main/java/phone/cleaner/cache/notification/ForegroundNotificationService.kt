/*
 * Keeps an ongoing notification built from custom RemoteViews and runs as a foreground service to
 * hold it; two buttons in it open ReminderDispatcherActivity with different type extras. Other
 * code drives it through the companion: sendCommand, start and sendAction put a COMMAND extra and
 * call startService, but only while ReminderSettings reports reminders enabled, and stop ends the
 * service. showNotification draws the plain layout at once, while updateNotification builds the
 * badge-aware layout off the main thread and then reposts it. Both paths end in
 * startForegroundWith under one notification ID, so each post replaces the last. Resources are
 * re-localized from LocaleSettings so the text follows the chosen language.
 */
package phone.cleaner.cache.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Build
import android.os.IBinder
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import files.fileexplorer.filemanager.R
import settings.ReminderSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import settings.LocaleSettings
import filemanger.manager.iostudio.manager.MyApplication.AppHelper as LocaleUtils
import phone.cleaner.cache.ReminderDispatcherActivity
import settings.GuideSettings

class ForegroundNotificationService : Service() {
    private var running = false
    private var context: Context = this

    /**
     * Applies the stored locale to the incoming context's resources before the base is attached; a
     * null locale leaves the system language in place.
     */
    override fun attachBaseContext(newBase: Context) {
        val locale = LocaleSettings.localeState().value
        if (locale != null) {
            LocaleUtils.applyLocale(newBase.resources, locale)
        }
        super.attachBaseContext(newBase)
    }

    /**
     * Reapplies the locale on every lookup, since the notification strings are read through this
     * method after the base context is set.
     */
    override fun getResources(): Resources {
        val resources = super.getResources()
        val locale = LocaleSettings.localeState().value
        if (locale != null) {
            LocaleUtils.applyLocale(resources, locale)
        }
        return resources
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        this.showNotification()
        // tryStartForeground asks the system to start this service in the foreground with
        // key_foreground set; on success the notification is posted again here.
        if (tryStartForeground(this.context)) {
            this.showNotification()
        }
    }

    /**
     * z selects whether the badge rule in bindActions is evaluated; with false the badge view
     * keeps whatever visibility the layout gives it.
     */
    private fun buildViews(z: Boolean): RemoteViews {
        val remoteViews = RemoteViews(this.packageName, R.layout.b_)
        bindViews(remoteViews, z)
        return remoteViews
    }

    private fun createContentIntent(): PendingIntent {
        val intent =
            Intent(this.context, ReminderDispatcherActivity::class.java)
        intent.putExtra("come_from", "foreground_notification")
        intent.flags = 268435456
        intent.putExtra("type", 11)
        // Request code 1004 differs from the 1003 used by the second button, so the two
        // PendingIntents to the same activity stay separate instead of one replacing the other's
        // extras.
        return PendingIntent.getActivity(
            this.context,
            1004,
            intent,
            getPendingIntentFlags()
        )
    }

    private fun getPendingIntentFlags(): Int {
        return if (Build.VERSION.SDK_INT >= 23) 201326592 else 134217728
    }

    /**
     * Creates the channel before posting so the builder's channel ID exists, then draws the
     * badge-free version right away.
     */
    private fun showNotification() {
        createChannel()
        this.startForegroundWith(buildViews(false))
    }

    private fun buildHeaderViews(): RemoteViews {
        val remoteViews = RemoteViews(
            this.context.packageName, R.layout.ba
        )
        remoteViews.setTextViewText(R.id.a5o, this.context.getString(R.string.dm))
        // White text in night mode, black otherwise
        val i = if ((this.resources.configuration.uiMode and 48) == 32) -1 else -16777216
        remoteViews.setTextColor(R.id.a5o, i)
        return remoteViews
    }

    private fun bindMainAction(remoteViews: RemoteViews, z: Boolean) {
        remoteViews.setOnClickPendingIntent(
            R.id.hd,
            createContentIntent()
        )
        remoteViews.setTextViewText(R.id.he, this.getString(R.string.nv))
    }

    private fun bindActions(remoteViews: RemoteViews, z: Boolean) {
        val intent =
            Intent(this.context, ReminderDispatcherActivity::class.java)
        intent.putExtra("come_from", "foreground_notification")
        intent.flags = 268435456
        intent.putExtra("type", 8)
        remoteViews.setOnClickPendingIntent(
            R.id.hc,
            PendingIntent.getActivity(
                this.context,
                1003,
                intent,
                getPendingIntentFlags()
            )
        )
        remoteViews.setTextViewText(R.id.h6, this.getString(R.string.nu))
        if (z) {
            // Badge only when the stored size is over 100 MB and more than two days have passed
            if (GuideSettings.getLastScanSize() <= 104857600 || Math.abs(
                    System.currentTimeMillis() - GuideSettings.getLastShownTime()
                ) <= 172800000
            ) {
                remoteViews.setViewVisibility(R.id.h7, 8)
            } else {
                remoteViews.setViewVisibility(R.id.h7, 0)
            }
        }
    }

    private fun bindViews(remoteViews: RemoteViews, z: Boolean) {
        bindMainAction(remoteViews, z)
        bindActions(remoteViews, z)
    }

    private fun updateNotification() {
        // The views are built on Dispatchers.Default, where the settings reads happen, and the
        // notification is posted back on the main scope's thread.
        MainScope().launch {
            val buildViews: RemoteViews = withContext(Dispatchers.Default) {
                buildViews(true)
            }
            startForegroundWith(buildViews)
        }
    }

    private fun createChannel() {
        if (Build.VERSION.SDK_INT >= 26) {
            val notificationManager =
                context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Because of this check, the silent sound, light and vibration settings are applied
            // only when the channel is first created.
            if (notificationManager.getNotificationChannel("notification_tools") == null) {
                val notificationChannel =
                    NotificationChannel("notification_tools", "Cleaner Tools", 3)
                notificationChannel.enableVibration(false)
                notificationChannel.enableLights(false)
                notificationChannel.setSound(null, null)
                notificationChannel.description = "Cleaner Tools"
                notificationManager.createNotificationChannel(notificationChannel)
            }
        }
    }

    private fun startForegroundWith(remoteViews: RemoteViews) {
        val builder =
            NotificationCompat.Builder(this.context, "notification_tools")
                .setSmallIcon(R.drawable.f7).setOngoing(true)
        // On API 31 and above the passed views become the collapsed content inside the system
        // decoration, buildHeaderViews supplies the expanded view, and the notification gets the
        // type 11 content intent; older versions show only the passed views.
        if (Build.VERSION.SDK_INT >= 31) {
            builder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
            builder.setCustomContentView(remoteViews)
            builder.setCustomBigContentView(buildHeaderViews())
            builder.setContentIntent(createContentIntent())
        } else {
            builder.setContent(remoteViews)
        }
        // A failure to go foreground is printed and swallowed rather than crashing the service.
        try {
            startForeground(9528, builder.build())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onStartCommand(intent: Intent?, i: Int, i2: Int): Int {
        val onStartCommand = super.onStartCommand(intent, i, i2)
        // A null intent or the key_foreground flag both lead to the badge-aware update; an intent
        // with neither this flag nor a COMMAND does nothing here.
        if (intent == null || intent.getBooleanExtra("key_foreground", false)) {
            updateNotification()
        } else if (intent.getStringExtra("COMMAND") != null) {
            when (intent.getStringExtra("COMMAND")) {
                "deliver" -> {
                    // deliver forwards the nested Intent stored under extra_target_intent to
                    // startService, and skips it when the extra is absent.
                    val parcelableExtra =
                        intent.getParcelableExtra<Intent>("extra_target_intent")
                    if (parcelableExtra != null) {
                        startServiceSafely(this.context, parcelableExtra)
                    }
                }
                "show" -> {
                    // show posts the badge-free view at once, then replaces it with the
                    // badge-aware one once built.
                    showNotification()
                    updateNotification()
                }
                "update" -> updateNotification()
                else -> updateNotification()
            }
        }
        return onStartCommand
    }

    override fun onDestroy() {
        this.running = false
        stopForeground(true)
        super.onDestroy()
    }

    companion object {
        /**
         * Returns true only when startForegroundService was reached without throwing; below API 26
         * it falls back to an update command and returns false.
         */
        private fun tryStartForeground(context: Context): Boolean {
            var success = false
            if (isForegroundSupported(context)) {
                val intent = Intent(context, ForegroundNotificationService::class.java)
                intent.putExtra("key_foreground", true)
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(intent)
                    }
                    success = true
                } catch (th: Throwable) {
                }
            } else {
                sendCommand(context, "update")
            }
            return success
        }

        fun isForegroundSupported(context: Context): Boolean {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        }

        fun sendCommand(context: Context, command: String) {
            if (!ReminderSettings.isEnabled()) {
                return
            }
            val intent = Intent(context, ForegroundNotificationService::class.java)
            intent.putExtra("COMMAND", command)
            startServiceSafely(context, intent)
        }

        /**
         * Any exception from startService is printed and not rethrown, so callers never see a
         * failed start.
         */
        private fun startServiceSafely(context: Context, intent: Intent) {
            try {
                context.startService(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /** The command names the other screens send: "show" and "update". */
        fun start(context: Context, command: String) = sendCommand(context, command)

        fun sendAction(context: Context, command: String) = sendCommand(context, command)

        fun stop(context: Context) {
            context.stopService(Intent(context, ForegroundNotificationService::class.java))
        }
    }
}
