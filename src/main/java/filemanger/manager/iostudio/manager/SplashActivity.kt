/*
 * Runs the launch screen on a main-thread coroutine scope. It first checks free space on the data
 * directory, and if space is low it shows a blocking dialog that finishes the activity. Otherwise
 * it inflates the layout, starts the animations, may request a recent-file scan and schedule a
 * reminder, and then starts the ad flow. The ad flow either waits and navigates (ad-free), shows
 * an app-open ad that is already prepared, or starts a fresh load with a fallback timer. The
 * AdLoadListener callbacks cancel that timer, then show the ad or navigate; onPause (when
 * finishing) and onDestroy clear the ad's callback.
 */
package filemanger.manager.iostudio.manager

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import app.util.AppSettings
import app.util.StorageUtils
import analytics2.Analytics
import analytics2.NewUserFlow
import files.fileexplorer.filemanager.R
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import adsruntime.AdsAppRuntime
import phone.cleaner.cache.notification.ReminderNotifier
import install.InstallTimeProvider
import app.media2.ViewAnimations
import app.appopen.AppOpenAdHolder
import app.appopen.AppOpenAdManager
import app.filecache.RecentFileScanner
import adsupport.AdLoadListener

/**
 * Splash screen: checks for low storage, optionally shows an app-open ad,
 * then launches [MainActivity].
 */
class SplashActivity : AppCompatActivity(), AdLoadListener, CoroutineScope {

  /**
   * Cancelled in onDestroy, so pending delays in launched coroutines never navigate after the
   * activity is destroyed.
   */
  private val scope = MainScope()

  private var ad: AppOpenAdManager? = null
  /**
   * Holds the fallback-timer job so the ad callbacks can cancel it and keep navigateToMain from
   * running twice.
   */
  private var adJob: Job? = null
  private var splashView: View? = null

  override val coroutineContext: CoroutineContext
    get() = scope.coroutineContext

  override fun onCreate(savedInstanceState: Bundle?) {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
      installSplashScreen()
    }
    window.decorView
    super.onCreate(savedInstanceState)
    val app = application
    if (app is MyApplication) {
      MyApplication.registerInstance(app)
    }

    NewUserFlow.trackNewUserFlow("SplashPV")

    launch {
      // When the low-storage dialog is shown, the rest of the setup is skipped; the dialog's only
      // button finishes the activity.
      if (checkLowStorage(this@SplashActivity)) return@launch

      setContentView(R.layout.ao)
      splashView = findViewById(R.id.wa)

      ViewAnimations.INSTANCE.apply {
        animateImage(findViewById<AppCompatImageView>(R.id.a1d))
        animateView(findViewById(R.id.a1c))
      }

      markStoragePermissionGranted()
      showCleanupNotification()

      adJob = loadAd()
    }
  }

  private fun navigateToMain() {
    splashView?.visibility = View.GONE
    startActivity(Intent(this, MainActivity::class.java))
    finish()
  }

  /**
   * On R and later, all-files access is required. Below M there are no runtime permissions, so the
   * result is true. Between M and R, WRITE_EXTERNAL_STORAGE is checked.
   */
  private fun hasStoragePermission(): Boolean =
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
      Environment.isExternalStorageManager()
    } else {
      android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M ||
        ContextCompat.checkSelfPermission(
          this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }

  private fun showCleanupNotification() {
    if (AppSettings.isCleanerTab()) {
      ReminderNotifier.instance.scheduleNext(applicationContext)
    }
  }

  private fun markStoragePermissionGranted() {
    if (hasStoragePermission() && AppSettings.isShowNew()) {
      RecentFileScanner.requestScan(true)
    }
  }

  private fun loadAd() = launch {
    if (AdsAppRuntime.isAdFree()) {
      delay(1_500L)
      navigateToMain()
      return@launch
    }

    ad = AppOpenAdHolder.getInstance().getReadyManager()
    if (ad != null) {
      delay(1_500L)
      showAdAndNavigate()
      return@launch
    }

    // The ad unit is chosen by whether this is a new install. The activity is passed as the
    // listener, so onAdLoaded or onAdFailedToLoad resumes the flow.
    ad = AppOpenAdManager().also {
      val idStr = if (InstallTimeProvider.getInstance().isNewInstall()) "ADID_NSplashAO" else "ADID_SplashAO"
      val id = if (InstallTimeProvider.getInstance().isNewInstall()) {
        "YOUR_NEW_USER_SPLASH_AD_UNIT_ID"
      } else {
        "YOUR_SPLASH_AD_UNIT_ID"
      }
      it.loadAdFromPreferences(idStr, id, this@SplashActivity)
    }

    // Timeline: the splash view appears at 800 ms, and if no callback cancels this job first,
    // navigation happens at 5000 ms in total.
    delay(800L)
    splashView?.visibility = View.VISIBLE

    delay(4_200L)
    navigateToMain()
  }

  private fun showAdAndNavigate() {
    // Guards against showing an ad after the activity has started finishing.
    if (isFinishing) return
    val loaded = ad
    if (loaded != null && loaded.isAdAvailable()) {
      // Navigation is deferred until the ad finishes and is rechecked then, since the activity may
      // be finishing by that point.
      loaded.showAd(this) { navigateToMainIfAlive() }
      return
    }
    navigateToMain()
  }

  private fun navigateToMainIfAlive() {
    if (!isFinishing) navigateToMain()
  }

  override fun onAdLoaded() {
    // Cancelling stops the 5000 ms fallback from also navigating once the ad is shown.
    adJob?.cancel()
    splashView?.visibility = View.GONE
    showAdAndNavigate()
  }

  override fun onAdFailedToLoad() {
    adJob?.cancel()
    navigateToMain()
  }

  override fun onDestroy() {
    super.onDestroy()
    cancel()
    ad?.clearCallback(this)
    ad = null
  }

  /**
   * Releases the ad manager's callback when the activity is finishing.
   */
  override fun onPause() {
    super.onPause()
    if (isFinishing) {
      ad?.clearCallback(this)
      ad = null
    }
  }

  companion object {
    /**
     * Returns true only when the dialog was actually shown. Integer division floors the MB count:
     * 10,485,760 bytes gives 10, which is not above 10, so the dialog appears, while 11 MB returns
     * false. A failure while building the dialog returns false, so the splash continues.
     */
    suspend fun checkLowStorage(activity: Activity): Boolean {
      if (activity.isDestroyed || activity.isFinishing) return false
      val availableSpace = StorageUtils.getAvailableSpace(Environment.getDataDirectory().absolutePath)
      val freeMegs = availableSpace / 1024 / 1024
      if (freeMegs > 10) {
        return false
      }
      try {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(activity.getString(R.string.p5, freeMegs.toString()))
        builder.setCancelable(false)
        builder.setPositiveButton(R.string.o8) { dialog, which -> finishOnDialogDismiss(activity, dialog, which) }
        builder.show()
        Analytics.trackEvent("Storageislow", "")
        return true
      } catch (e: Exception) {
        e.printStackTrace()
        return false
      }
    }

    private fun finishOnDialogDismiss(
      activity: Activity,
      dialogInterface: DialogInterface,
      i: Int
    ) {
      dialogInterface.dismiss()
      // Finishing here ends the app launch, because the setup coroutine has already returned.
      activity.finish()
    }
  }
}
