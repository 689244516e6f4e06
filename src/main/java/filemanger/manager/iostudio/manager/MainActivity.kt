/*
 * Runs the home screen: a drawer, a bottom bar that swaps a files fragment and a cleaner fragment
 * inside one container, and a sidebar switch that turns the cleaner tab on. Storage access gates
 * data loading. onCreate returns early without it, and three return paths complete the load: the
 * all-files settings result, the runtime permission result, and onResume after a runtime request.
 * Each path posts a sticky LoadDataEvent and starts ads once. EventBus events and billing
 * callbacks switch cleaner and ad UI. As FileListHost it forwards queries to the files fragment it
 * finds by tag, and it relays selection counts to registered IndexListeners.
 */
package filemanger.manager.iostudio.manager

import android.Manifest
import android.annotation.TargetApi
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import com.android.facebook.ads
import com.blankj.utilcode.util.NetworkUtils
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import app.res.BannerActivity
import app.res.IndexListener
import app.binding.DrawerLayoutBinding
import app.dialog.SizedDialog
import app.dialog2.ConfirmDialog
import app.dialog2.MultiOptionDialog
import app.model.FileItem
import app.storage.UsbStorageInfo
import app.util.AppConfig
import app.util.AppSettings
import app.util.CommonUtils
import app.util.DlgUtils
import app.util.FileUtil
import app.util.IntentLauncher
import app.util.IntentPathResolver
import app.util.PermissionUtils
import app.util.PrefStore
import app.util.RatePrompter
import app.util.RatingHelper
import app.util.SortHelper
import app.util.StorageUtils
import app.util.ThemeManager
import app.unlock.AdPrefs
import app.billing.BillingManager
import app.viewmodel.DualFlagViewModel
import app.media2.MediaChangeObserver
import analytics2.Analytics
import analytics2.NewUserFlow
import cleaner.home.CleanerHomeFragment
import fragment.FileListHost
import fragment.FileHomeFragment
import fragment.FileItemDefaults
import fragment.MusicControllerFragment
import app.util.DimenUtils
import ui.StatusBarUtils
import utils.ToolbarUtils
import event.RemoveAdEvent
import event.AudioPlayerAttachedEvent
import event.CleanerToggleEvent
import event.LoadDataEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import files.fileexplorer.filemanager.R
import filemanger.manager.iostudio.manager.func.http.LocalHttpService
import filemanger.manager.iostudio.manager.func.safe.folder.SafeFolderActivity
import phone.cleaner.cache.notification.ForegroundNotificationService
import phone.cleaner.cache.notification.ReminderNotifier
import analytics.AnalyticsHolder
import player.PlaybackController
import install.InstallTimeProvider
import adinit.AdsBootstrap
import adcontrol.AdVisibility
import adcontrol.CleanerAds
import adcontrol.AdLifecycle
import adcontrol.AdLoader
import debug.DebugFlags
import ads2.AdSources
import app.common.AppInfoUtils
import format2.ToastUtils2
import settings.ReminderSettings
import sync.BackgroundSync

class MainActivity : BannerActivity(), View.OnClickListener, FileListHost,
    BillingManager.BillingListener {
    /**
     * Registered as a field initializer because result launchers must exist before the activity
     * starts. Every return from the settings screen goes to onPermissionResult, which checks the
     * permission itself instead of reading the result code.
     */
    private val manageStorageLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        onPermissionResult(result)
    }

    /**
     * Set only after a runtime storage request goes out from checkStorageAndLoadAction. onResume
     * uses it once: when the flag is set and access now exists, it loads data, clears the flag and
     * starts ads.
     */
    private var pendingPermissionReturn = false

    // Binding
    private lateinit var binding: DrawerLayoutBinding

    // Fragments & ViewModels
    private var filesFragment: FileHomeFragment? = null
    private var cleanerFragment: CleanerHomeFragment? = null
    /**
     * Its two LiveData flags drive label11 and label14 through the observers added in
     * observeViewModel.
     */
    private val storageViewModel: DualFlagViewModel by viewModels()

    // Flags & Objects
    private var pendingIntent: Intent? = null
    /**
     * Created and registered in observeViewModel and unregistered in releaseResources. The
     * null-safe call there lets release run even if setup never reached it.
     */
    private var cacheMonitor: MediaChangeObserver? = null

    /**
     * A plain list, so the same listener can be added twice and is then notified twice.
     * notifyIndexChanged calls listeners in the order they were added.
     */
    private val listeners: MutableList<IndexListener> = ArrayList<IndexListener>()
    /**
     * Registered in onCreate and unregistered in releaseResources, so the two calls stay paired
     * with the activity's life.
     */
    private val cleanerHelper = RatePrompter()

    /**
     * Captured in onPrepareOptionsMenu, so it stays null until the menu is first prepared. Until
     * then the setVisible calls in hideProFeatures and onStateChanged do nothing.
     */
    private var proMenuItem: MenuItem? = null
    /**
     * Several permission paths can call initializeAds, and this flag limits AdsBootstrap.init to
     * one run per activity instance.
     */
    private var initialized = false

    /**
     * Used for the notification permission request. It is launched from
     * requestNotificationPermission and again from onPermissionResult once storage access is
     * granted on Android 13 and later.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        onNotificationPermissionResult(isGranted)
    }

    /**
     * Shows the all-files-access prompt.
     */
    private fun requestStorageAccess() {
        // The dialog flags here are (true, false), unlike the (flag, true) passed in
        // checkStorageAndLoad. Confirming opens the all-files access settings through the result
        // launcher.
        DlgUtils.show(


            ConfirmDialog(this, true, false) {
                requestAllFilesAccessAction()
            }
        )
    }

    private fun requestAllFilesAccessAction() {
        openAllFilesAccessSettings()
    }

    /**
     * Setting the pref makes onPrepareOptionsMenu hide the wq item. invalidateOptionsMenu makes
     * that re-prepare happen right away instead of at the next menu refresh.
     */
    private fun showFeedbackDialog() {
        DlgUtils.show(FeedbackDialog(this))

        PrefStore.putBoolean2("is_show_cleaner_feature_remove", true)
        invalidateOptionsMenu()
    }

    /**
     * Looks the fragment up by tag, so an instance the FragmentManager restored after recreation
     * is reused rather than added a second time. Hiding the files fragment in the same transaction
     * leaves only one of the two visible in container i5.
     */
    private fun showCleanerFragment() {
        var cleanerFrag = supportFragmentManager.findFragmentByTag("CleanerFragment")
        val transaction = supportFragmentManager.beginTransaction()

        // Hide files
        val filesFrag = supportFragmentManager.findFragmentByTag("FilesFragment")
        if (filesFrag != null) transaction.hide(filesFrag)

        if (cleanerFrag == null) {
            cleanerFrag = CleanerHomeFragment()
            this.cleanerFragment = cleanerFrag
            transaction.add(R.id.i5, cleanerFrag, "CleanerFragment")
        } else {
            transaction.show(cleanerFrag)
        }
        transaction.commit()
    }

    /**
     * With false, the bottom bar is hidden and the sidebar switch row is shown in its place. The
     * bar is forced back to m3 first, so the cleaner fragment does not stay on screen with no way
     * to leave it. With true, the bar comes back and the switch listener is removed.
     */
    private fun updateCleanerVisibility(isVisible: Boolean) {
        if (!isVisible) {
            if (binding.mainContent.bottomNav.selectedItemId != R.id.m3) {
                binding.mainContent.bottomNav.selectedItemId = R.id.m3
            }
            binding.mainContent.bottomNav.visibility = View.GONE
            binding.label1.visibility = View.GONE
            binding.container.setVisibility(View.VISIBLE)

            binding.container.setOnClickListener(this)

            // The switch is reset before its listener is attached, so the reset itself does not
            // run the new listener.
            binding.toggleSwitch.isChecked = false

            // The posted CleanerToggleEvent comes back through onCleanerShowHide as another
            // updateCleanerVisibility call with the same value. When the switch is on, the delayed
            // block also starts the reminder work and shows the tab directly.
            binding.toggleSwitch.setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
                /**
                 * Called when the cleaner switch changes
                 */
                Analytics.trackEvent("MainMenu", "Sidebar_TurnonCleaner")
                // Written as true for both on and off changes of the switch.
                AppSettings.setCleanerTab(true)
                EventBus.getDefault().post(
                    CleanerToggleEvent(
                        isChecked
                    )
                )
                // The 500 ms delay runs before the foreground service start and the reminder
                // scheduling. Both use the switch's context.
                launch {
                    delay(500L)
                    if (isChecked) {
                        // Start ForegroundService
                        if (ReminderSettings.isEnabled()) {
                            // Starts the foreground service only when ReminderSettings reports
                            // that reminders are enabled. The reminder is scheduled either way.
                            ForegroundNotificationService.start(
                                buttonView.getContext(),
                                "show"
                            )
                        }

                        //enqueue reminder notification
                        ReminderNotifier.instance.scheduleNext(buttonView.getContext())
                        // Calling with true removes this same listener, so later switch changes no
                        // longer start services until a false call attaches it again.
                        updateCleanerVisibility(true)
                    }
                }
            }
        } else {
            //Update the UI so that the bottom bar is visible
            binding.mainContent.bottomNav.visibility = View.VISIBLE
            binding.label1.visibility = View.VISIBLE
            binding.container.setVisibility(View.GONE)

            //clear toggle listener
            binding.toggleSwitch.setOnCheckedChangeListener(null)
        }
    }

    /**
     * Mirror of showCleanerFragment. It reuses the tagged instance, hides the cleaner fragment and
     * keeps the created instance in filesFragment for filesFragmentInstance.
     */
    private fun showFilesFragment() {
        var filesFrag = supportFragmentManager.findFragmentByTag("FilesFragment")
        val transaction = supportFragmentManager.beginTransaction()

        // Hide cleaner
        val cleanerFrag = supportFragmentManager.findFragmentByTag("CleanerFragment")
        if (cleanerFrag != null) transaction.hide(cleanerFrag)

        if (filesFrag == null) {
            filesFrag = FileHomeFragment()
            this.filesFragment = filesFrag
            transaction.add(R.id.i5, filesFrag, "FilesFragment")
        } else {
            transaction.show(filesFrag)
        }
        transaction.commit()
    }

    private fun initializeAds() {
        if (initialized) return
        initialized = true
        AdsBootstrap.init(this, null)
    }

    /**
     * The flag chooses the route taken after the user confirms: true sends Android 11 and later to
     * the all-files settings page, and false always uses the runtime permission request.
     */
    private fun checkStorageAndLoad(isShowManageStorage: Boolean = false) {
        DlgUtils.show(ConfirmDialog(this, isShowManageStorage, true) {
            checkStorageAndLoadAction(isShowManageStorage)
        })
    }


    private fun checkStorageAndLoadAction(isShowManageStorage: Boolean) {
        // On versions before R the flag is ignored, because the all-files settings page exists
        // only from R onward.
        if (isShowManageStorage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            openAllFilesAccessSettings()
        } else {
            PermissionUtils.requestAccess(this)
            // Set after the request so that onResume, reached when the user returns from the
            // system prompt or settings, can finish loading.
            pendingPermissionReturn = true
        }
    }

    /**
     * Reached from onActivityResult when SettingActivity (request 1011) returns RESULT_OK.
     * CLEAR_TASK with NEW_TASK starts the new instance in a fresh task with no old activities
     * behind it.
     */
    private fun restartActivity() {
        finish()
        val intent =
            Intent(this@MainActivity, MainActivity::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    /**
     * Add Music Fragment
     */
    private fun addMusicFragment() {
        val fm = supportFragmentManager
        // The tag check keeps a single controller fragment. Both the AudioPlayerAttachedEvent and
        // the playback check in onCreate can reach this method.
        if (fm.findFragmentByTag("music") != null) return
        fm.beginTransaction().replace(
            R.id.t0,
            MusicControllerFragment(),
            "music"
        ).commit()
    }

    /**
     * Logs the folder colour at most once per day, as CommonUtils.isSameDay decides. On first run
     * lastLog is 0, so the event fires. Folder index 1 reports "Yellow", and any other value,
     * including the default 0, reports "Blue".
     */
    private fun logDailyFolderColor() {
        val now = System.currentTimeMillis()
        val lastLog = PrefStore.getLong2("last_daily_folder_color_time", 0L)
        if (!CommonUtils.isSameDay(lastLog, now)) {
            PrefStore.putLong2("last_daily_folder_color_time", now)
            val folderIndex = PrefStore.getInt2("theme_folder_index", 0)
            val colorName = if (folderIndex == 1) "Yellow" else "Blue"
            Analytics.trackEvent("StyleFolder", colorName)
        }
    }

    private fun requestNotificationPermission() {
        // The prompt is offered at most once across runs, because the pref is set before
        // launching. Example: an Android 13 device that has never been asked and lacks the
        // permission is flagged and prompted after 500 ms. Later starts skip the prompt even if
        // the user denied it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !PrefStore.getBoolean2("is_post_notification_permission", false) &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            launch {
                delay(500L)
                PrefStore.putBoolean2("is_post_notification_permission", true)
                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    /**
     * Besides answering, this starts the matching request flow when access is missing: the
     * settings dialog on R and later, the legacy runtime flow before R. onCreate then returns
     * early, leaving loading to the permission callbacks.
     */
    private fun hasStorageAccess(): Boolean {
        if (!hasAllStoragePermission()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                requestStorageAccess()
            } else {
                requestLegacyStoragePermission()
            }
            return false
        }
        return true
    }

    /**
     * Can be reached from onPause while finishing and again from onDestroy.
     */
    private fun releaseResources() {
        BillingManager.getInstance().removeListener(this)
        cacheMonitor?.unregister()
        stopService(Intent(this, LocalHttpService::class.java))
        EventBus.getDefault().unregister(this)
        cleanerHelper.unregister(this)
    }

    /**
     * Returns the cached field when set. Otherwise it looks up the tag, which finds a fragment the
     * FragmentManager recreated after restore while the field was still null, and it caches that
     * result. It returns null when the files tab was never shown.
     */
    private val filesFragmentInstance: FileHomeFragment?
        get() {
            filesFragment?.let { return it }

            val frag = supportFragmentManager.findFragmentByTag("FilesFragment")
            return if (frag is FileHomeFragment) {
                filesFragment = frag
                frag
            } else null
        }

    /**
     * When the files fragment exists it opens the volume in place. Otherwise the first volume
     * whose SD and USB flags both match is found off the main thread and opened in
     * FileExploreActivity, with 0 passed for both size fields. For example, (false, false) picks a
     * volume that is neither SD nor USB. If nothing matches, nothing opens.
     */
    private fun openStorageRoot(isSd: Boolean, isUsb: Boolean) {
        binding.drawer.closeDrawer(GravityCompat.START, false)
        val frag = filesFragmentInstance
        if (frag != null) {
            frag.openSdItems(isSd, isUsb)
        } else {
            launch {
                val info = withContext(Dispatchers.IO) {
                    StorageUtils.getAllVolumes().firstOrNull { v ->
                        v.isSdCard() == isSd && v.isUsb() == isUsb
                    }?.let { v ->
                        UsbStorageInfo(
                            v.getPath(),
                            v.isSdCard(),
                            v.isUsb(),
                            0L, 0L,
                            v.getName()
                        )
                    }
                }
                info?.let {
                    startActivity(
                        Intent(
                            this@MainActivity,
                            FileExploreActivity::class.java
                        ).putExtra(
                            "data",
                            it
                        )
                    )
                }
            }
        }
    }

    /**
     * Closes the drawer without animation and passes the type code through the "type" extra. The
     * drawer uses codes 4, 14, 10 and 17.
     */
    private fun openSortedList(type: Int) {
        binding.drawer.closeDrawer(GravityCompat.START, false)
        startActivity(
            Intent(
                this@MainActivity,
                SortedActivity::class.java
            ).putExtra("type", type)
        )
    }

    /**
     * True whenever the system says no rationale is needed, which is also the case before the
     * first request. requestLegacyStoragePermission therefore combines it with the "requested"
     * pref.
     */
    @TargetApi(23)
    private fun isPermissionPermanentlyDenied(): Boolean {
        return !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /**
     * Android 11 and later require the all-files manager grant. Android 6 to 10 check the write
     * permission at runtime. Older versions grant it at install, so the result there is true.
     */
    private fun hasAllStoragePermission(): Boolean {
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> Environment.isExternalStorageManager()
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED

            else -> true
        }
    }

    /**
     * Must run after setupViews, because the observers write to views from binding. Observers are
     * bound to this activity's lifecycle.
     */
    private fun observeViewModel() {
        storageViewModel.primaryFlag.observe(this) { visible ->
            binding.label11.setVisibility(if (visible) View.VISIBLE else View.GONE)
        }
        storageViewModel.secondaryFlag.observe(this) { visible ->
            binding.label14.setVisibility(if (visible) View.VISIBLE else View.GONE)
        }

        cacheMonitor = MediaChangeObserver(this)
        cacheMonitor!!.register()
    }

    /**
     * False when the files fragment does not exist yet. onBottomNavItemSelected uses it to refuse
     * the ha tab.
     */
    private val isSelectionActive: Boolean
        get() = filesFragmentInstance?.hasAnyItem() ?: false

    /**
     * Forwards only intents that resolve to an exported activity of this same package. An intent
     * that resolves to nothing returns false.
     */
    private fun isForwardableIntent(target: Intent): Boolean {
        val info = target.resolveActivityInfo(packageManager, 0) ?: return false
        return info.packageName == packageName && info.exported
    }

    /**
     * If the direct start throws, paths are resolved from the intent off the main thread. When at
     * least one path is found, the intent is resent as ACTION_SEND to the same component class
     * with its extras and the first path under EXTRA_PATH_KEY. Nothing is sent when the intent has
     * no component or yields no paths.
     */
    private fun startIntentSafely(intent: Intent) {
        try {
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            // GlobalScope means this retry is not cancelled when the activity is destroyed.
            GlobalScope.launch(Dispatchers.IO) {
                val paths = IntentPathResolver(intent).resolvePaths(this@MainActivity)
                if (paths != null && !paths.isEmpty()) {
                    launch(Dispatchers.Main) {
                        val component = intent.getComponent()
                        if (component != null) {
                            try {
                                val clz = Class.forName(component.getClassName())
                                val send = Intent(this@MainActivity, clz)
                                send.setAction(Intent.ACTION_SEND)
                                intent.extras?.let { send.putExtras(it) }
                                send.putExtra(IntentLauncher.EXTRA_PATH_KEY, paths[0])
                                send.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                startActivity(send)
                            } catch (cnf: ClassNotFoundException) {
                                cnf.printStackTrace()
                            }
                        }
                    }
                }
            }
        }
    }

    private fun loadData(showLoading: Boolean) {
        // Posted as sticky so that subscribers registering later, such as a fragment created
        // afterwards, still receive the latest LoadDataEvent. The block waits until the lifecycle
        // is at least CREATED.
        lifecycleScope.launchWhenCreated {
            EventBus.getDefault().postSticky(
                LoadDataEvent(
                    showLoading
                )
            )
            AnalyticsHolder.storageGranted.postValue(true)
        }
    }

    private fun setupViews(savedInstanceState: Bundle?) {
        setSupportActionBar(binding.mainContent.toolbar)
        ToolbarUtils.fitStatusBar(
            binding.mainContent.toolbar,
            DimenUtils.getStatusBarHeight(this)
        )

        // Drawer toggle wiring needs the toolbar, so setSupportActionBar must run first.
        val drawer = findViewById<DrawerLayout>(R.id.kh)!!
        supportActionBar?.setDisplayShowTitleEnabled(false)

        val toggle = object : ActionBarDrawerToggle(
            this, drawer, binding.mainContent.toolbar,
            R.string.n9, R.string.n8
        ) {
            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
                Analytics.trackEvent("HomepageClick", "MainMenu")
            }
        }

        toggle.drawerArrowDrawable.setColor(ThemeManager.getThemeColor(R.attr.hc))
        drawer.addDrawerListener(toggle)
        toggle.syncState()

        val bottomNav = binding.mainContent.bottomNav

        bottomNav.setOnNavigationItemSelectedListener { item: MenuItem ->
            onBottomNavItemSelected(bottomNav, item)
        }
        // For new users tab_cleaner_new is cleared first, so the badge stays hidden for them. For
        // others it shows until the cleaner tab is tapped (tab_cleaner_new defaults to true) and
        // while has_tap_cleaner is unset.
        val badge = bottomNav.getOrCreateBadge(R.id.ha)
        if (badge != null) {
            if (InstallTimeProvider.getInstance().isNewUser()) {
                PrefStore.putBoolean2("tab_cleaner_new", false)
            }
            badge.setVisible(
                PrefStore.getBoolean2(
                    "tab_cleaner_new",
                    true
                ) && !PrefStore.getBoolean2(
                    "has_tap_cleaner", false
                )
            )
            badge.setBackgroundColor(ThemeManager.getThemeColor(R.attr.j0))
        }

        // The start tab is chosen in order: the intent extra, then the saved state, then m3.
        // Example: after a rotation with no extra in the intent, the id saved by
        // onSaveInstanceState is restored.
        val startTabId = if (intent.hasExtra("home_tab_id"))
            intent.getIntExtra("home_tab_id", R.id.m3)
        else if (savedInstanceState != null)
            savedInstanceState.getInt("home_tab_id")
        else
            R.id.m3
        bottomNav.setSelectedItemId(startTabId)


        binding.label4.setOnClickListener(this)
        binding.label11.setOnClickListener(this)
        binding.label14.setOnClickListener(this)
        binding.label3.setOnClickListener(this)

        // The label10 entry is offered only on Android 6 and later. Below that it is hidden and
        // gets no click listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            binding.label10.visibility = View.VISIBLE
            binding.label10.setOnClickListener(this)
        } else {
            binding.label10.visibility = View.GONE
        }
        binding.label2.setOnClickListener(this)
        binding.label5.setOnClickListener(this)
        binding.label6.setOnClickListener(this)


        // Applies the saved cleaner-tab setting. When it is off, this also installs the switch
        // listener.
        updateCleanerVisibility(AppSettings.isCleanerTab())

        binding.label1.setOnClickListener(this)
        binding.label8.setOnClickListener(this)
        // label7 is hidden for users RatingHelper.isIndonesianUser reports, unless the remote
        // config key "rateAllowInNi" is true. Otherwise the label gets a click listener.
        if (RatingHelper.isIndonesianUser(MyApplication.getInstance()) &&
            !AppConfig.getInstance().getBoolean("rateAllowInNi", false)
        ) {
            binding.label7.visibility = View.GONE
        } else {
            binding.label7.setOnClickListener(this)
        }
        binding.label13.setOnClickListener(this)
        binding.label12.setOnClickListener(this)
        // label9 is hidden and has no listener when AdPrefs.setAdEnabled() returns false.
        // onStateChanged can show it again later.
        if (!AdPrefs.setAdEnabled()) {
            binding.label9.visibility = View.GONE
        } else {
            binding.label9.setOnClickListener(this)
        }

        // The volume scan runs off the main thread. It only sets labels to VISIBLE, one for SD and
        // one for USB, and never hides them, so it adds to what the ViewModel observers set.
        launch {
            val volumes = withContext(Dispatchers.IO) { StorageUtils.getAllVolumes() }
            for (volume in volumes) {
                if (volume.isSdCard()) {
                    binding.label11.visibility = View.VISIBLE
                } else if (volume.isUsb()) {
                    binding.label14.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Returning false rejects the selection, so the bar keeps its previous tab.
     */
    private fun onBottomNavItemSelected(
        bottomNav: BottomNavigationView,
        item: MenuItem
    ): Boolean {
        return when (item.getItemId()) {
            R.id.m3 -> {
                showFilesFragment()
                return true
            }

            R.id.ha -> {
                // Switching to the cleaner is refused while the files fragment has any selected
                // item.
                if (isSelectionActive) return false
                Analytics.trackEvent("HomepageClick", "Cleaner")


                PrefStore.putBoolean2("tab_cleaner_new", false)
                bottomNav.getOrCreateBadge(R.id.ha)?.setVisible(false)
                showCleanerFragment()

                // AD
                if (!PrefStore.getBoolean2("key_cleaner_tab_click", false)) {
                    PrefStore.putBoolean2("key_cleaner_tab_click", true)
                } else {
                    CleanerAds.showAd(this, null)
                }

                return true
            }

            else -> false
        }
    }

    /**
     * Called each time the user returns from the all-files settings page. Without access it
     * re-prompts through checkStorageAndLoad(true), which can repeat for as long as the user
     * declines.
     */
    private fun onPermissionResult(result: ActivityResult) {
        if (this.hasAllStoragePermission()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }

            // RESUME PENDING INTENT
            val resumeIntent = this.pendingIntent ?: intent
            val actualIntent =
                resumeIntent?.getParcelableExtra<Intent?>("extra_intent")
            actualIntent?.takeIf { isForwardableIntent(it) }?.let {
                startIntentSafely(it)
                pendingIntent = null
            }

            // Loads with the loading indicator shown. Ad setup waits until the activity is
            // resumed.
            loadData(true)
            // init ads
            lifecycleScope.launchWhenResumed { this@MainActivity.initializeAds() }
        } else {
            checkStorageAndLoad(true)
        }
    }

    private fun onNotificationPermissionResult(isGranted: Boolean) {
    }

    private fun openProActivity() {
        startActivity(Intent(this@MainActivity, ProMemberActivity::class.java))
    }

    /**
     * Hides the Pro menu item, label9 and the ad views, then binds AdLifecycle and loads through
     * AdLoader in that order.
     */
    private fun hideProFeatures() {
        proMenuItem?.setVisible(false)
        binding.label9.setVisibility(View.GONE)
        AdVisibility.setVisible(false)
        CleanerAds.hide(this)

        AdLifecycle.bind(this)
        AdLoader.load(this)

    }

    /**
     * Opens MANAGE_APP_ALL_FILES_ACCESS so the user can grant our "All files / access" flag.
     * Launches through the activity result launcher so we can react when they return.
     */
    private fun openAllFilesAccessSettings() {
        // First tries the per-app all-files page. On any exception it tries the general list. If
        // that activity does not exist either, it falls back to the legacy runtime request.
        try {
            val intent = Intent(
                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + MyApplication.getInstance().packageName)
            )
            manageStorageLauncher.launch(intent)
        } catch (e: Exception) {
            try {
                val intent = Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
                manageStorageLauncher.launch(intent)
            } catch (e2: ActivityNotFoundException) {
                e2.printStackTrace()
                requestLegacyStoragePermission()
            }
        }
    }

    /** Legacy (pre-11) runtime permission flow. */
    @TargetApi(23)
    private fun requestLegacyStoragePermission() {
        // Example flow: on the first call "requested" is false and no rationale is shown, so the
        // request is sent and the flag recorded. After one denial a rationale is due, so it asks
        // again. After a denial with no rationale, the first check holds and a dialog is shown
        // instead.
        val hasPermanentlyDenied =
            PrefStore.getBoolean2("requested", false) && isPermissionPermanentlyDenied()
        if (hasPermanentlyDenied) {
            checkStorageAndLoad(false)
        } else if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestPermissions(
                arrayOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                1001
            )
        } else if (PrefStore.getBoolean2("requested", false)) {
            checkStorageAndLoad(false)
        } else {
            requestPermissions(
                arrayOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                1001
            )
            PrefStore.putBoolean2("requested", true)
        }
    }

    // ---- BillingManager.BillingListener Implementation ----
    override fun onPurchaseResult(requestCode: Int, success: Boolean, message: Int) {
        if (success) {
            ToastUtils2.show(R.string.u0)
            hideProFeatures()
        } else if (!isFinishing && !isDestroyed) {
            DlgUtils.show(
                MultiOptionDialog(this)
                    .setMessage(DlgUtils.getStringRes(R.string.qg))
                    .setPositiveNegativeButtons(
                        DlgUtils.getStringRes(R.string.r_), DlgUtils.getStringRes(
                            R.string.d1
                        )
                    ).setListener(object : MultiOptionDialog.ActionListener() {
                        override fun onPositiveClick(dialog: SizedDialog) {
                            if (!isFinishing) {
                                openProActivity()
                            }
                            super.onPositiveClick(dialog)
                        }
                    }
                    )
                    .setCancelableOption(false)
            )
        }
    }

    /**
     * Returns null both when the files fragment is missing and when its list is empty.
     */
    override fun getFirstItem(): FileItem? {
        val items = getItems()
        return if (items.isNullOrEmpty()) null else items[0]
    }

    override fun getItems(): List<FileItem>? {
        return filesFragmentInstance?.getItems()
    }

    /**
     * This value and those of canRestore, getTitle2 and getSelectedItems come from
     * FileItemDefaults for this activity, not from the files fragment.
     */
    override fun getSelectionCount(): Int {
        return FileItemDefaults.getDefaultCount(this)
    }

    override fun canRestore(): Boolean {
        return FileItemDefaults.isDefaultHidden(this)
    }

    fun addListener(listener: IndexListener) {
        listeners.add(listener)
    }

    fun closeFilesPanel() {
        filesFragmentInstance?.finishActionMode()
    }

    override fun getTitle2(): String? {
        return FileItemDefaults.getDefaultPath(this)
    }

    /**
     * False when the files fragment does not exist. onBackPressed relies on this to choose between
     * leaving and ending action mode.
     */
    override fun isAllSelected(): Boolean {
        return filesFragmentInstance?.isAllSelected() ?: false
    }

    /**
     * Called when the billing state changes
     */
    override fun onStateChanged(state: BillingManager.BillingState?) {
        // Ad UI is shown only while ads are not marked removed and are enabled. Any other state
        // hides it through hideProFeatures.
        if (!AdPrefs.markAdRemoved() && AdPrefs.setAdEnabled()) {
            AdVisibility.setVisible(true)

            proMenuItem?.setVisible(true)
            binding.label9.setVisibility(View.VISIBLE)
        } else {
            hideProFeatures()
        }
    }

    override fun getLayoutId(): Int = R.layout.ad

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // 1011 is the request code used to open SettingActivity from both the drawer and the
        // options menu.
        if (requestCode == 1011 && resultCode == RESULT_OK) {
            restartActivity()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAdRemove(event: RemoveAdEvent) {
        hideProFeatures()
    }

    @Subscribe
    fun onAudioPlayerAttached(event: AudioPlayerAttachedEvent?) {
        addMusicFragment()
    }

    /**
     * Back first closes an open drawer. While all items are selected it ends action mode instead
     * of leaving the activity.
     */
    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.kh)!!
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else if (!this.isAllSelected()) {
            super.onBackPressed()
        } else {
            filesFragmentInstance?.finishActionMode()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCleanerShowHide(event: CleanerToggleEvent) {
        // Runs on the main thread because it changes views. It also receives the event the sidebar
        // switch posts.
        updateCleanerVisibility(event.isVisible())
    }

    override fun onClick(v: View) {
        when (v.getId()) {
            R.id.h4 -> {
                // Toggling runs the switch listener installed by updateCleanerVisibility(false),
                // if one is attached.
                binding.toggleSwitch.toggle()
            }

            R.id.t7 -> {
                binding.drawer.closeDrawer(GravityCompat.START, true)

                Analytics.trackEvent("MainMenu", "Sidebar_Cleaner")
                // Selecting ha goes through onBottomNavItemSelected, which refuses it while files
                // are selected.
                binding.mainContent.bottomNav.setSelectedItemId(R.id.ha)
            }

            R.id.te -> {
                binding.drawer.closeDrawer(GravityCompat.START, false)
                Analytics.trackEvent("Pro", "Pro_Mainmemu")
                openProActivity()
            }

            R.id.ti -> {
                Analytics.trackEvent("MainMenu", "Sidebar_Share")
                IntentLauncher.shareAppLink(this@MainActivity)
            }

            // Shows the rating dialog in the current theme and records a preference flag.
            R.id.tc -> {
                RatingHelper.showRateDialog(this@MainActivity, ThemeManager.isDarkTheme())
                PrefStore.putBoolean2("kgecOlVO", true)
            }

            R.id.th -> {
                binding.drawer.closeDrawer(GravityCompat.START, false)
                Analytics.trackEvent("MainMenu", "Sidebar_Settings")
                startActivityForResult(
                    Intent(this@MainActivity, SettingActivity::class.java),
                    1011
                )
            }

            R.id.t_ -> {
                Analytics.trackEvent("MainMenu", "Sidebar_Internal")
                openStorageRoot(false, false)
            }

            R.id.tg -> {
                Analytics.trackEvent("MainMenu", "Sidebar_SD")
                openStorageRoot(true, false)
            }

            R.id.tj -> {
                Analytics.trackEvent("MainMenu", "Sidebar_USB")
                openStorageRoot(false, true)
            }

            R.id.t8 -> {
                Analytics.trackEvent("MainMenu", "Sidebar_Cloud")
                openSortedList(4)
            }

            R.id.t9 -> {
                Analytics.trackEvent("MainMenu", "Sidebar_Myfavorite")
                openSortedList(14)
            }

            R.id.td -> {
                binding.drawer.closeDrawer(GravityCompat.START, false)
                Analytics.trackEvent("MainMenu", "Sidebar_Recyclebin")
                // The recycle bin opens as a plain path in FileExploreActivity.
                val intent = Intent(this@MainActivity, FileExploreActivity::class.java)
                    .putExtra("path", FileUtil.getRecycleBinDir().absolutePath)
                startActivity(intent)
            }

            R.id.tf -> {
                Analytics.trackEvent("MainMenu", "Sidebar_Safefolder")
                binding.drawer.closeDrawer(GravityCompat.START, false)
                startActivity(Intent(this@MainActivity, SafeFolderActivity::class.java))
            }

            R.id.tb -> {
                Analytics.trackEvent("MainMenu", "Sidebar_ManageonPC")
                openSortedList(10)
            }

            R.id.ta -> {
                Analytics.trackEvent("MainMenu", "Sidebar_Localnetwork")
                openSortedList(17)
            }
        }
    }

    /**
     * Order matters: the binding must exist before setupViews, and views before observeViewModel.
     * The storage check comes last, so without access the data load, notification prompt, ad setup
     * and colour logging are all skipped until a permission path runs them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = DrawerLayoutBinding.inflate(layoutInflater)
        setContentView(binding.getRoot())

        StatusBarUtils.setLightStatusBar(this, !ThemeManager.isDarkTheme())

        NewUserFlow.trackNewUserFlow("HomePagePV")

        setupViews(savedInstanceState)

        observeViewModel()

        // Registered here and unregistered in releaseResources, so the subscriber methods only
        // receive events while this instance is alive.
        EventBus.getDefault().register(this)
        lifecycleScope.launchWhenStarted {
            val isPlaying = withContext(Dispatchers.IO) {
                PlaybackController.getInstance().isPlaying()
            }
            if (isPlaying) {
                addMusicFragment()
            }
        }

        // Registered here and unregistered in releaseResources.
        cleanerHelper.register(this)
        if (AdPrefs.markAdRemoved() || !AdPrefs.setAdEnabled()) {
            binding.label9.setVisibility(View.GONE)
        }
        // Waits until at least CREATED, then configures DebugFlags, syncs ad visibility and
        // subscribes to billing state.
        lifecycleScope.launchWhenCreated {
            val config = DebugFlags.AdConfig()
            config.url = "https://ad.example/app"
            config.appId = 1540001
            config.publisherId = AdSources.getPublisherId(this@MainActivity)
            config.versionSuffix = AppInfoUtils.hasNonDigitVersionSuffix(this@MainActivity)
            DebugFlags.init(this@MainActivity, config)



            AdVisibility.setVisible(!AdPrefs.markAdRemoved() && AdPrefs.setAdEnabled())

            // Registered here and removed in releaseResources.
            BillingManager.getInstance().addListener(this@MainActivity)

            // The one-second delay runs in GlobalScope, so the service start is not cancelled with
            // this activity's lifecycle.
            if (AppSettings.isCleanerTab()) {
                GlobalScope.launch {
                    delay(1000L)
                    ForegroundNotificationService.start(this@MainActivity, "show")
                }
            }

            // Starts sync only when a network is available at that moment. The second argument is
            // this coroutine's scope.
            GlobalScope.launch(Dispatchers.IO) {
                if (NetworkUtils.isAvailable()) {
                    BackgroundSync.start(this@MainActivity, this)
                }
            }


            // New users get defaults once, guarded by is_init_new_pref. Existing users get a
            // one-time migration of view_icon_size_image: 0 when the image sort is 2, otherwise 1.
            // Example: image sort 3 stores 1. Both branches then mark the migration done.
            val provider = InstallTimeProvider.getInstance()
            if (provider.isNewUser()) {
                if (!PrefStore.getBoolean2("is_init_new_pref", false)) {
                    AppSettings.initDefaults()
                }
                PrefStore.putBoolean2("is_trans_image_icon_size", true)
            } else {
                if (!PrefStore.getBoolean2("is_trans_image_icon_size", false)) {
                    PrefStore.putInt2(
                        "view_icon_size_image",
                        if (SortHelper.getImageSort() != 2) 1 else 0
                    )
                    PrefStore.putBoolean2("is_trans_image_icon_size", true)
                }
            }
        }

        //Check storage access before proceeding
        if (!hasStorageAccess()) return

        loadData(false)
        requestNotificationPermission()
        initializeAds()
        logDailyFolderColor()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.d, menu)

        // For new users this sets the flag that keeps the wq item hidden in onPrepareOptionsMenu.
        if (InstallTimeProvider.getInstance().isNewUser()) {
            PrefStore.putBoolean2("is_show_cleaner_feature_remove", true)
        }
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        NewUserFlow.markNewFlowEnd()
        releaseResources()
    }

    /**
     * Without storage access the new intent is kept as pendingIntent and a request flow starts. A
     * permission callback later forwards its "extra_intent". With access, an explicit tab extra
     * switches tabs, and the intent then goes to the files fragment.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (!hasAllStoragePermission()) {
            pendingIntent = intent
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                requestStorageAccess()
            } else {
                requestLegacyStoragePermission()
            }
            return
        }

        // onNewIntent does not replace the activity's intent property, so this reads the
        // parameter. The permission callbacks fall back to the original launching intent.
        val targetTabId = intent.getIntExtra("home_tab_id", R.id.m3)
        if (intent.hasExtra("home_tab_id")) {
            binding.mainContent.bottomNav.setSelectedItemId(targetTabId)
        }
        filesFragmentInstance?.handleUsbIntent(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            R.id.wq -> showFeedbackDialog()
            R.id.xt -> {
                Analytics.trackEvent("Pro", "Pro_Homepage")
                openProActivity()
            }

            R.id.zf -> {
                startActivity(Intent(this@MainActivity, SearchActivity::class.java))
                Analytics.trackEvent("HomepageClick", "Search")
            }

            R.id.a05 -> {
                startActivityForResult(
                    Intent(this@MainActivity, SettingActivity::class.java),
                    1011
                )
                Analytics.trackEvent("HomepageClick", "Settings")
            }
        }
        // Always returns the superclass result, even for items handled here.
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Releases early when the activity is finishing, without waiting for onDestroy.
        if (isFinishing || isDestroyed) {
            releaseResources()
        }
    }

    /**
     * zf is shown only on tab m3. wq is shown only off m3 and until the feedback flag is set. xt
     * is shown on m3 while ads are active. The xt item is captured into proMenuItem here.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menu?.findItem(R.id.zf)
            ?.setVisible(binding.mainContent.bottomNav.selectedItemId == R.id.m3)
        menu?.findItem(R.id.wq)?.setVisible(
            binding.mainContent.bottomNav.selectedItemId != R.id.m3 &&
                    !PrefStore.getBoolean2("is_show_cleaner_feature_remove", false)
        )
        proMenuItem = menu?.findItem(R.id.xt)
        proMenuItem?.setVisible(
            binding.mainContent.bottomNav.selectedItemId == R.id.m3 &&
                    !AdPrefs.markAdRemoved() && AdPrefs.setAdEnabled()
        )
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A cancelled request arrives with empty grantResults and takes the else branch.
        if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // 1001 is the code used by requestLegacyStoragePermission. The forwarding and loading
            // steps match onPermissionResult.
            if (requestCode == 1001) {
                // RESUME PENDING INTENT
                val resumeIntent = this.pendingIntent ?: intent
                val actualIntent =
                    resumeIntent?.getParcelableExtra<Intent?>("extra_intent")
                actualIntent?.takeIf { isForwardableIntent(it) }?.let {
                    startIntentSafely(it)
                    pendingIntent = null
                }

                loadData(true)
                lifecycleScope.launchWhenResumed { initializeAds() }
            }
        } else {
            // On Android 6 to 10, a denial with no rationale left opens the explaining dialog,
            // which leads to the runtime request again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    checkStorageAndLoad(false)
                }
            }
        }
    }

    override fun onResume() {
        ads.get(this)
        super.onResume()
        Analytics.trackPageView("HomePage")
        // Returning from the permission settings page.
        if (pendingPermissionReturn && hasAllStoragePermission()) {
            loadData(true)
            pendingPermissionReturn = false
            initializeAds()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Read back in setupViews when the activity is recreated without a home_tab_id extra.
        outState.putInt("home_tab_id", binding.mainContent.bottomNav.selectedItemId)
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        // Runs CleanerAds.onStart only after the cleaner tab has been tapped at least once.
        if (PrefStore.getBoolean2("key_cleaner_tab_click", false)) {
            CleanerAds.onStart(this)
        }
    }

    /**
     * Passes the value to every registered listener in the order they were added.
     */
    fun notifyIndexChanged(index: Int) {
        for (listener in listeners) {
            listener.onIndexChanged(index)
        }
    }

    override fun getSelectedItems(): MutableList<FileItem>? {
        // The cast assumes FileItemDefaults returns a mutable list of FileItem or null.
        return FileItemDefaults.getDefaultItems(this) as MutableList<FileItem>?
    }

    override fun replaceItem(oldItem: FileItem?, newItem: FileItem?) {}

    fun removeListener(listener: IndexListener) {
        listeners.remove(listener)
    }

    // The names the control fragment and the files tab call these jobs by.
    fun registerControlFragment(listener: IndexListener) = addListener(listener)

    /**
     * Counterpart of registerControlFragment. Like removeListener, it removes only the first
     * matching entry.
     */
    fun unregisterControlFragment(listener: IndexListener) = removeListener(listener)

    fun exitSelectMode() = closeFilesPanel()

    fun onSelectCountChanged(count: Int) = notifyIndexChanged(count)

    /**
     * A bottom-anchored dialog whose text is filled from string qj with a support address. Its mu
     * button dismisses it through DlgUtils.
     */
    class FeedbackDialog(context: Context) : SizedDialog(context, -2) {
        init {
            this.setGravity(Gravity.BOTTOM)
            var view = LayoutInflater.from(context).inflate(R.layout.c0, null)
            setContentView(view)
            view.findViewById<TextView>(R.id.xy)!!.text =
                context.getString(R.string.qj, "support@mail.example")
            view.findViewById<MaterialButton?>(R.id.mu)!!.setOnClickListener { v: View? ->
                DlgUtils.dismiss(this)
            }
        }
    }

    companion object
}
