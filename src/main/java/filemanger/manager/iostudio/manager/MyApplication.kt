/*
 * Sets up process-wide state when the app starts. onCreate stores the instance in the companion's
 * context, starts MMKV and migrates old shared preferences once, applies the stored theme, creates
 * a main-thread Handler, and then wires the analytics, logging and ad bridges in initSdks.
 * attachBaseContext runs before onCreate and applies the saved locale, and getResources reapplies
 * it on every call. A theme change goes through setTheme, which publishes a ThemeState on
 * ThemeChangeBus; the listener added in initSdks restarts MainActivity when the system-default
 * theme resolves to a different style. The companion holds the static accessors, soft references
 * to the last resumed activity and service, and notification channel setup.
 */
package filemanger.manager.iostudio.manager

import adbridge.AdHandler
import ads.CrashReporter
import ads.InterstitialAds
import ads.NativeAds
import ads.RewardedAds
import analytics2.Analytics
import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.LocaleList
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import app.handler.MainHandler
import app.res.AppInitializer
import app.util.ActivityCallbacks
import app.util.FileUtil
import app.util.HiddenApiBypass
import app.util.LanguageUtils
import app.util.StorageUtils
import app.util.ThemeManager
import analytics.AnalyticsHolder
import analytics.AnalyticsTracker
import com.blankj.utilcode.util.Utils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.tencent.mmkv.MMKV
import core.AppContextHolder
import core.ContextHolder
import debug.DebugFlags
import dropbox.Logger
import files.fileexplorer.filemanager.R
import logging.LogFileWriter
import logging.LoggerAdapter
import logging.LoggerConfig
import logging.LoggerFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import preload.PreloadManager
import settings.LocaleSettings
import settings.ThemeChangeBus
import settings.ThemeState
import java.lang.ref.SoftReference
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.Executors

class MyApplication : Application() {
    /**
     * The pool size is twice the core count, for example 8 threads on a 4-core device; it serves
     * runOnBackground calls made from the main thread.
     */
    private val backgroundExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2)
    private var themeRes = 0
    /**
     * Set only by initMmkv; it stays false when the MMKV native library failed to load.
     */
    private var mmkvReady = false
    /**
     * Stays null until updateLocale or getLocale sets it. updateLocale can reset it to null when
     * the saved index maps to no locale, and getLocale then refills it with the system default.
     */
    private var appLocale: Locale? = null
    /**
     * Created in onCreate; runOnMainThread, postDelayedTask and cancelMainTask dereference it with
     * !!, so they throw if called before then.
     */
    private var mainHandler: Handler? = null

    private fun registerLifecycleCallbacks() {
        // The tracker keeps the most recently resumed activity for getCurrentActivity.
        registerActivityLifecycleCallbacks(ActivityResumeTracker())
    }

    private fun migrateOldPrefs() {
        // A flag in the default MMKV store makes the import run only once. The old preferences are
        // cleared after the import, and then the flag is written.
        if (!MMKV.defaultMMKV().decodeBool("is_trans_old_pref", false)) {
            val mmkv = MMKV.mmkvWithID("manager_pref_info")
            val sharedPreferences = getSharedPreferences("manager_pref_info", MODE_PRIVATE)
            mmkv.importFromSharedPreferences(sharedPreferences)
            sharedPreferences.edit().clear().apply()
            MMKV.defaultMMKV().encode("is_trans_old_pref", true)
        }
    }

    private fun openHomeTab(context: Context, isPhoto: Boolean) {
        val intent = Intent(context, MainActivity::class.java)
        // isPhoto chooses the tab id: R.id.m3 when true, otherwise R.id.ha. The tracker's openHome
        // passes false and its openHomeTab passes true.
        intent.putExtra(
            "home_tab_id",
            if (isPhoto) R.id.m3 else R.id.ha
        )
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the stack. It removes the
        // activities above it and hands it the intent, instead of creating a second instance.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        context.startActivity(intent)
    }

    /**
     * On API 24 and later the first entry of the locale list is used; older versions read the
     * single locale field.
     */
    private fun resolveLocale(configuration: Configuration): Locale =
        if (Build.VERSION.SDK_INT >= 24) configuration.locales.get(0)!! else configuration.locale!!

    private fun initSdks() {
        ContextHolder.init(this)
        AppContextHolder.init(this)
        CrashReporter.init(this)
        DebugFlags.init(this)

        // The tracker routes calls from other modules back into this app. Events go to Analytics,
        // exceptions go to Crashlytics, and navigation requests start this app's activities.
        AnalyticsHolder.setTracker(object : AnalyticsTracker {
            override fun trackEvent(eventName: String, value: String) {
                Analytics.trackEvent(eventName, value)
            }

            override fun reportError(e: Throwable) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }

            override fun openHome(context: Context) {
                this@MyApplication.openHomeTab(context, false)
            }

            override fun openHomeTab(context: Context) {
                this@MyApplication.openHomeTab(context, true)
            }

            override fun openSorted(context: Context, from: String) {
                context.startActivity(
                    Intent(context, SortedActivity::class.java)
                        .putExtra("type", 12)
                        .putExtra("isFromCleaner", true)
                )
            }

            // True when more than 10 MB are free on the data partition.
            override fun hasLowStorage(activity: Activity): Boolean {
                val path = Environment.getDataDirectory().absolutePath
                // Free bytes divided by 1024 twice give whole megabytes, truncated. For example,
                // 10.9 MB free becomes 10, which is not above 10, so the result is false.
                return StorageUtils.getAvailableSpace(path) / 1024 / 1024 > 10L
            }
        })

        setupLogger()

        // Runs on every published ThemeState; the published payload is ignored and the style is
        // read again from ThemeManager.
        ThemeChangeBus.addListener {
            applySystemThemeOnResume()
        }

        AnalyticsHolder.setAdHandler(AdLifecycleHandler())
    }

    // Restarts the main screen when following the system theme resolves to another style.
    private fun applySystemThemeOnResume() {
        // When the theme mode is explicitly light or dark, nothing happens here.
        if (ThemeManager.getThemeMode() == ThemeManager.ThemeMode.SYSTEM_DEFAULT) {
            val theme = ThemeManager.getCurrentStyle()
            // Compares against themeRes on the companion instance, which setTheme updates. The
            // nested setTheme call below publishes again, but by then themeRes already equals the
            // style, so the nested check does not restart a second time.
            if (theme != context.themeRes) {
                context.setTheme(theme)
                // CLEAR_TASK with NEW_TASK replaces the whole task, so MainActivity is inflated
                // again with the new style. NEW_TASK is needed because this starts from the
                // application context.
                startActivity(
                    Intent(this, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
    }

    private fun setupLogger() {
        // Console output goes through logPrintln to logcat, with an empty tag, no thread name and
        // no method stack lines.
        val config = LoggerConfig.builder()
            .setShowThread(false)
            .setMethodCount(0)
            .setMethodOffset(0)
            .setTag("")
            .setPrinter { priority, tag, message ->
                logPrintln(priority, tag, message)
            }
            .build()

        LoggerFactory.add(LoggerAdapter(config))

        // The file writer is added later, on an IO thread. Log calls made before it is added reach
        // only the logcat adapter.
        GlobalScope.launch(Dispatchers.IO) {
            var externalCacheDir = context.externalCacheDir
            // The external cache directory is null when external storage is unavailable, and the
            // internal cache directory is used instead.
            if (externalCacheDir == null) {
                externalCacheDir = context.cacheDir
            }
            if (!externalCacheDir!!.exists()) {
                externalCacheDir.mkdirs()
                if (!externalCacheDir.isDirectory) {
                    externalCacheDir.mkdirs()
                }
            }
            LoggerFactory.add(LogFileWriter(externalCacheDir.absolutePath))
        }
    }

    private fun initMmkv() {
        val rootDir = try {
            // initialize returns the MMKV root directory. UnsatisfiedLinkError means the native
            // library could not load; the flag then stays false and the preference migration is
            // skipped.
            MMKV.initialize(this).also { mmkvReady = true }
        } catch (_: UnsatisfiedLinkError) {
            mmkvReady = false
            null
        }
        if (rootDir != null) migrateOldPrefs()
    }

    fun isMmkvReady(): Boolean = mmkvReady

    fun updateLocale(context: Context) {
        // The saved value is an index into the language list, and -1 is the case
        // onConfigurationChanged treats as following the system. When the lookup yields null,
        // LocaleSettings is left untouched.
        val language = LanguageUtils.getLocaleByIndex(
            LanguageUtils.getSavedLanguage(context)
        )
        appLocale = language
        language?.let { LocaleSettings.apply(it) }
    }

    fun runOnBackground(runnable: Runnable?) {
        runnable ?: return
        // Called from the main thread, the work is queued on the pool. Called from any other
        // thread, it runs inline and blocks that caller until it finishes.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            backgroundExecutor.execute(runnable)
        } else {
            runnable.run()
        }
    }

    fun runOnMainThread(runnable: Runnable?) {
        runnable ?: return
        // On the main thread the work runs immediately; otherwise it is posted to the main looper
        // through mainHandler, so it runs after work already queued there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run()
        } else {
            mainHandler!!.post(runnable)
        }
    }

    fun postDelayedTask(runnable: Runnable?, delayMs: Long) {
        // Unlike the two methods above, which ignore null, this throws on a null runnable.
        mainHandler!!.postDelayed(runnable!!, delayMs)
    }

    override fun attachBaseContext(base: Context) {
        // This runs before onCreate. The locale is resolved and written into the base resources
        // before super stores the base context.
        updateLocale(base)
        applyLocale(base.resources, appLocale)
        super.attachBaseContext(base)
    }

    override fun getResources(): Resources {
        // Runs on every call. applyLocale returns early when the configuration already holds the
        // locale, so repeat calls cost only a comparison.
        val resources = super.getResources()
        applyLocale(resources, appLocale)
        return resources!!
    }

    fun cancelMainTask(runnable: Runnable?) {
        mainHandler!!.removeCallbacks(runnable!!)
    }

    /**
     * Bridges AdHandler calls to the ad classes. The show methods send the ad result through the
     * companion helpers to the caller's two callbacks.
     */
    class AdLifecycleHandler : AdHandler {
        override fun showAppOpenAd(activity: Activity) {
            if (RewardedAds.isLoaded()) {
                RewardedAds.load(activity)
            }
        }

        override fun checkNativeAd(activity: Activity) {
            if (NativeAds.isLoaded()) {
                NativeAds.show(activity)
            }
        }

        override fun showRewardedAd(
            activity: Activity,
            onComplete: ((Boolean) -> Unit)?,
            onSkip: (() -> Unit)?
        ) {
            RewardedAds.show(activity) { rewarded ->
                invokeRewardCallbacks(onComplete, onSkip, rewarded)
            }
        }

        override fun showInterstitialAd(
            activity: Activity,
            onComplete: ((Boolean) -> Unit)?,
            onSkip: (() -> Unit)?
        ) {
            InterstitialAds.show(activity) { shown ->
                invokeAdCallbacks(onComplete, onSkip, shown)
            }
        }

        override fun loadRewardedAd(activity: Activity) = RewardedAds.request(activity)
        override fun loadNativeAd(activity: Activity) = NativeAds.load(activity)
        override fun showNativeAd(context: Activity, adContainer: ViewGroup) {
            NativeAds.show(context, adContainer)
        }

        /**
         * Wraps a plain lambda as the library's close callback; the lambda runs once that ad
         * reports it has closed.
         */
        private class ShowAdCallback(val action: () -> Unit) : InterstitialAds.Callback {
            override fun onClosed() {
                action()
            }
        }

        private class ShowRewardCallback(val action: () -> Unit) : RewardedAds.Callback {
            override fun onClosed() {
                action()
            }
        }

        private companion object {
            /**
             * The first callback always gets the flag. If a second callback exists, another
             * interstitial is shown whatever the flag was, and the callback runs when that ad
             * closes.
             */
            fun invokeAdCallbacks(
                dismiss: ((Boolean) -> Unit)?,
                showAd: (() -> Unit)?,
                isLoaded: Boolean
            ) {
                dismiss?.invoke(isLoaded)
                if (showAd != null) InterstitialAds.show(ShowAdCallback(showAd))
            }

            /**
             * The first callback always gets the flag. The second callback is used only when the
             * flag is true: with false, only dismiss(false) runs; with true and both callbacks
             * set, a rewarded ad is shown and showAd runs when it closes.
             */
            fun invokeRewardCallbacks(
                dismiss: ((Boolean) -> Unit)?,
                showAd: (() -> Unit)?,
                isLoaded: Boolean
            ) {
                dismiss?.invoke(isLoaded)
                if (isLoaded && showAd != null) RewardedAds.show(ShowRewardCallback(showAd))
            }
        }
    }

    class ActivityResumeTracker : ActivityCallbacks() {
        override fun onActivityResumed(activity: Activity) {
            super.onActivityResumed(activity)
            // Each resume replaces the reference. Because it is soft, the activity can still be
            // garbage collected under memory pressure, and getCurrentActivity then returns null.
            currentActivityRef = SoftReference(activity)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The locale is updated only when no language is saved (-1) and the new system locale
        // differs from the current one; getLocale fills in the default first if it is still null.
        if (LanguageUtils.getSavedLanguage(this) == -1 && resolveLocale(newConfig) != getLocale()) {
            updateLocale(this)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Must be set first: context is lateinit, and the companion accessors throw until it is
        // assigned.
        context = this

        initMmkv()
        themeRes = ThemeManager.getCurrentStyle()
        // setTheme also publishes on ThemeChangeBus, but the listener from initSdks is not yet
        // registered at this point.
        setTheme(themeRes)

        AppInitializer.initialize(this)
        Utils.init(this)
        GlobalScope.launch(Dispatchers.IO) {
            FileUtil.createCacheDirs()
        }
        PreloadManager.init()
        HiddenApiBypass.INSTANCE.loadHiddenApiLibrary()

        // A Handler built with no arguments binds to the current thread's looper, which is the
        // main one, because onCreate runs on the main thread.
        mainHandler = Handler()
        MainHandler.init(applicationContext)
        registerLifecycleCallbacks()
        initSdks()
    }

    /** Kotlin callers read getLocale() as locale as well. */
    val locale: Locale
        /**
         * JvmName avoids a JVM signature clash with getLocale().
         */
        @JvmName("localeValue") get() = getLocale()

    fun getLocale(): Locale {
        if (appLocale == null) {
            // Filled lazily with the system default; once set it stays until updateLocale changes
            // it.
            appLocale = if (Build.VERSION.SDK_INT >= 24) {
                LocaleList.getDefault().get(0)
            } else Locale.getDefault()
        }
        return appLocale!!
    }

    /**
     * Publishes the style from ThemeManager, not the theme argument. themeRes is assigned before
     * publishing, so a listener that compares it sees the new theme.
     */
    override fun setTheme(theme: Int) {
        super.setTheme(theme)
        themeRes = theme
        ThemeChangeBus.publish(
            ThemeState(
                ThemeManager.getCurrentStyle(),
                ThemeManager.isDarkTheme()
            )
        )
    }

    fun getStringById(id: Int): String {
        // Uses the overridden getResources, so the app locale is applied before the string is
        // looked up.
        val resources = resources
        return resources.getString(id)
    }

    fun getThemeRes(): Int = themeRes

    /**
     * Java callers reach it as MyApplication.helper (type MyApplication.AppHelper) or through the
     * static members; requireApp, getInstance, getApp, instance and app all return context.
     */
    companion object AppHelper {
        /**
         * Assigned by onCreate or registerInstance; reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        @JvmStatic
        lateinit var context: MyApplication
            private set
        @JvmField
        val helper: AppHelper = this
        private var currentActivityRef: SoftReference<Activity>? = null
        private var serviceRef: SoftReference<Service>? = null

        @JvmStatic
        fun requireApp(): MyApplication = context

        @JvmStatic
        fun getInstance(): MyApplication = context

        @JvmStatic
        fun getApp(): MyApplication = context

        val instance: MyApplication
            /**
             * JvmName avoids a clash with getInstance(); the same applies to appRef and getApp().
             */
            @JvmName("instanceRef") get() = context

        val app: MyApplication
            @JvmName("appRef") get() = context

        /**
         * Keeps the last created service, like currentActivityRef keeps the last resumed activity.
         */
        @JvmStatic
        fun registerService(service: Service) {
            serviceRef = SoftReference(service)
        }
        /**
         * Set before the NotificationManager lookup, so if the manager is null the channels are
         * not attempted again in this process.
         */
        private var channelsCreated = false

        private val loggerLazy: Lazy<Logger> = lazy { Logger() }

        @JvmStatic
        fun createNotificationChannels(context: Context) {
            // Channels exist only on API 26 and later; after the first call, later calls do
            // nothing.
            if (Build.VERSION.SDK_INT >= 26 && !channelsCreated) {
                channelsCreated = true
                val notificationManager = context.applicationContext.getSystemService(
                    NotificationManager::class.java
                )
                if (notificationManager != null) {
                    val channels = ArrayList<NotificationChannel>()

                    // Copy, Task, Download and Backup use default importance, while Audio and Ftp
                    // use low importance, which makes no sound. Lights and vibration are off for
                    // all six.
                    val copyChannel = NotificationChannel(
                        "Copy",
                        context.getString(R.string.eq),
                        NotificationManager.IMPORTANCE_DEFAULT
                    )
                    copyChannel.enableLights(false)
                    copyChannel.enableVibration(false)
                    channels.add(copyChannel)

                    val taskChannel = NotificationChannel(
                        "Task",
                        context.getString(R.string.u7),
                        NotificationManager.IMPORTANCE_DEFAULT
                    )
                    taskChannel.enableLights(false)
                    taskChannel.enableVibration(false)
                    channels.add(taskChannel)

                    val downloadChannel = NotificationChannel(
                        "Download",
                        context.getString(R.string.fs),
                        NotificationManager.IMPORTANCE_DEFAULT
                    )
                    downloadChannel.enableLights(false)
                    downloadChannel.enableVibration(false)
                    channels.add(downloadChannel)

                    val backupChannel = NotificationChannel(
                        "Backup",
                        context.getString(R.string.c8),
                        NotificationManager.IMPORTANCE_DEFAULT
                    )
                    backupChannel.enableLights(false)
                    backupChannel.enableVibration(false)
                    channels.add(backupChannel)

                    val audioChannel = NotificationChannel(
                        "Audio",
                        context.getString(R.string.mz),
                        NotificationManager.IMPORTANCE_LOW
                    )
                    audioChannel.enableLights(false)
                    audioChannel.enableVibration(false)
                    channels.add(audioChannel)

                    val ftpChannel = NotificationChannel(
                        "Ftp",
                        context.getString(R.string.kv),
                        NotificationManager.IMPORTANCE_LOW
                    )
                    ftpChannel.enableLights(false)
                    ftpChannel.enableVibration(false)
                    channels.add(ftpChannel)

                    // Creating a channel whose id already exists does not reset settings the user
                    // has changed for it.
                    notificationManager.createNotificationChannels(channels)
                }
            }
        }

        fun registerInstance(application: MyApplication) {
            context = application
        }

        /**
         * If either argument is null, nothing changes. On API 24 and later it also sets the
         * process default LocaleList so that default-locale lookups agree with the configuration.
         */
        fun applyLocale(resources: Resources?, locale: Locale?) {
            if (resources != null && locale != null) {
                val configuration = resources.configuration
                // Compares against the configuration's primary locale field; when they are equal,
                // the configuration is not updated.
                if (locale != configuration.locale) {
                    if (Build.VERSION.SDK_INT >= 24) {
                        configuration.setLocale(locale)
                        val localeList = LocaleList(locale)
                        LocaleList.setDefault(localeList)
                        configuration.setLocales(localeList)
                    } else {
                        configuration.setLocale(locale)
                    }
                    // updateConfiguration changes these Resources in place, so later string
                    // lookups use the new locale.
                    resources.updateConfiguration(configuration, resources.displayMetrics)
                }
            }
        }

        @JvmStatic
        fun getAppContext(): Context = context.applicationContext

        /**
         * The Logger is created on the first call and shared after that; Kotlin's lazy is
         * synchronized by default.
         */
        fun getLogger(): Logger = loggerLazy.value

        @JvmStatic
        fun getCurrentActivity(): Activity? = currentActivityRef?.get()

        private fun logPrintln(priority: Int, tag: String?, message: String) {
            // priority takes the android.util.Log level constants, as passed in by the logger
            // config printer.
            Log.println(priority, tag, message)
        }
    }
}
