/*
 * Hosts browsing of one cloud account. On creation it reads the account from the launching intent,
 * builds a CloudStorage on the IO dispatcher, may open a paste controller for pending copy or move
 * work, and then shows the root folder fragment, asking for authorization first when the storage
 * supports sharing. File-list queries are passed to the fragment tagged "explore", whose path and
 * folder id are kept in relativePath and folderId and re-read whenever the back stack changes. It
 * also binds a local HTTP service for a server handle and listens on EventBus for controller,
 * paste and audio events. cleanup undoes the registration, the binding and the cloud session, and
 * it can run from both onPause and onDestroy.
 */
package filemanger.manager.iostudio.manager.func.cloud

import analytics2.Analytics
import android.accounts.Account
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.Menu
import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.cloud.CloudStorage
import app.dialog.DelayedProgressDialog
import app.dialog.ZipHelper
import app.http.HttpServer
import app.http.LocalServer
import app.model.FileItem
import app.res.BannerActivity
import app.res.IndexListener
import app.util.ApkInstaller
import app.util.DlgUtils
import cloud.CloudExploreFragment
import cache.CloudCache as CloudSessionManager
import player.PlaybackController
import fragment.CommonControlFragment
import fragment.FileListHost
import fragment.MusicControllerFragment
import fragment.PasteController
import files.fileexplorer.filemanager.R
import filemanger.manager.iostudio.manager.func.http.LocalHttpService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import event.AudioPlayerAttachedEvent
import event.ControllerRemoveEvent
import event.RefreshEvent2
import task.TaskQueue
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import navigation.BackNavigation
import listener.BackPressHandler

class CloudExploreActivity : BannerActivity(), FragmentManager.OnBackStackChangedListener, BackNavigation,
    FileListHost, ZipHelper.PasswordListener {

    private var account: Account? = null
    private var accountName: String? = null
    private var cloudStorage: CloudStorage? = null
    /**
     * Built on first read of the dialog getter, once the activity exists as a context.
     */
    private val dialogLazy: Lazy<DelayedProgressDialog> = lazy { DelayedProgressDialog(this) }

    /**
     * Stored here, and setIndex passes each new value to every registered IndexListener in the
     * order they were added.
     */
    private var index: Int = 0

    // Created on first access, reset to null once the password result arrives
    override var pathSelector: ZipHelper? = null
        get() {
            // The getter never returns null, so reading the property after onPasswordResult
            // cleared it builds a new helper. This includes the reads in onResume,
            // onActivityResult and cleanup.
            if (field == null) {
                field = ZipHelper(this, this)
            }
            return field
        }

    fun setIndex(index: Int) {
        this.index = index
        for (indexListener in indexListeners) {
            indexListener.onIndexChanged(index)
        }
    }

    override fun isBannerEnabled(): Boolean {
        return false
    }

    /**
     * True only for a nonzero "code" extra, the same extra that sends onCreate into paste mode.
     */
    fun hasCode(): Boolean {
        return intent.getIntExtra("code", 0) != 0
    }

    /**
     * These pass-throughs give null, false or 0 when findFileList finds no suitable fragment.
     */
    override fun getFirstItem(): FileItem? {
        return findFileList(relativePath)?.getFirstItem()
    }

    override fun getItems(): List<FileItem>? {
        return findFileList(relativePath)?.getItems()
    }

    override fun canRestore(): Boolean = findFileList(relativePath)?.canRestore() ?: false

    override fun getSelectionCount(): Int = findFileList(relativePath)?.getSelectionCount() ?: 0

    override fun getSelectedItems(): List<FileItem>? = findFileList(relativePath)?.getSelectedItems()

    override fun getTitle2(): String? = findFileList(relativePath)?.getTitle2()

    override fun isAllSelected(): Boolean = findFileList(relativePath)?.isAllSelected() ?: false

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.clear()
        // The menu is cleared before inflating so items are not added a second time when the menu
        // is rebuilt.
        menuInflater.inflate(R.menu.j, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * onBackPressed checks these in the order they were added, and the first one that returns true
     * consumes the press.
     */
    private val backPressListeners = ArrayList<BackPressHandler>()

    fun addBackPressListener(onBackPressListener: BackPressHandler) {
        backPressListeners.add(onBackPressListener)
    }

    fun removeBackPressListener(onBackPressListener: BackPressHandler) {
        backPressListeners.remove(onBackPressListener)
    }

    private fun addMusicFragment() {
        val fm = supportFragmentManager
        // The "music" tag check keeps a single controller even though both onCreate and
        // AudioPlayerAttachedEvent call this. commitAllowingStateLoss lets an event handled after
        // state saving still commit.
        val fragment = fm.findFragmentByTag("music")
        if (fragment != null) return
        fm.beginTransaction()
            .replace(R.id.t0, MusicControllerFragment(), "music")
            .commitAllowingStateLoss()
    }

    /**
     * This can run twice when the activity finishes, from onPause and again from onDestroy. The
     * registered and serviceBound flags make the unregister and unbind happen once, and the unbind
     * uses applicationContext to match the bind.
     */
    private fun cleanup() {
        backPressListeners.clear()
        CloudSessionManager.clearSession()
        supportFragmentManager.removeOnBackStackChangedListener(this)
        if (registered) {
            registered = false
            EventBus.getDefault().unregister(this)
        }
        if (serviceBound) {
            applicationContext.unbindService(serviceConnection)
            serviceBound = false
        }
        pathSelector?.reset()
    }

    fun showCommonFragment() {
        // The control fragment and the paste controller share container R.id.id, so replace swaps
        // out whichever of them is showing.
        if (supportFragmentManager.findFragmentByTag("common") != null) return
        supportFragmentManager.beginTransaction()
            .replace(R.id.id, CommonControlFragment(), "common")
            .commitAllowingStateLoss()
    }

    fun dismissExploreProgress() {
        val fragment = supportFragmentManager.findFragmentById(R.id.mi)
        if (fragment is CloudExploreFragment) {
            fragment.dismissProgress()
        }
    }

    /**
     * Returns whether a control fragment was removed; handleBack reports this to its caller.
     */
    fun popCommonFragment(): Boolean {
        val fragment = supportFragmentManager.findFragmentByTag("common") ?: return false
        supportFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
        return true
    }

    override fun handleBack(): Boolean {
        return popCommonFragment()
    }

    fun getAccountName(): String? {
        return accountName
    }

    /**
     * Replaces the contents of R.id.mi without adding a back-stack entry, so this is the bottom
     * folder that back navigation cannot leave.
     */
    private fun openExploreFragment(path: String, uniqueKey: String?) {
        relativePath = path

        val fragment: Fragment = CloudExploreFragment()

        val j = intent
        var logCode = 0
        // isAccountClick wins over code. Both set with code 3 gives 1, code 3 alone gives 2, and
        // neither gives 0.
        when {
            j.getBooleanExtra("isAccountClick", false) -> logCode = 1
            j.getIntExtra("code", 0) != 0 -> logCode = 2
            else -> {}
        }

        val bundle = Bundle()
        bundle.putInt("code", intent.getIntExtra("code", 0))
        bundle.putString("folderId", uniqueKey)
        bundle.putString("relativePath", path)
        bundle.putInt("logCode", logCode)
        fragment.setArguments(bundle)

        supportFragmentManager.beginTransaction()
            .replace(R.id.mi, fragment,"explore")
            .commitAllowingStateLoss()
    }

    private fun openPasteFragment(selectedPaths: ArrayList<String>?, code: Int, inPasteMode: Boolean = false) {
        val fragment = supportFragmentManager.findFragmentByTag("paste")
        // An existing "paste" fragment is kept, so repeated RefreshEvent2 posts do not stack
        // controllers.
        if (fragment != null) {
            return
        }
        val paste = PasteController()
        paste.setSelectedPaths(selectedPaths)
        paste.pasteMode = code
        paste.setInPasteMode(inPasteMode)
        supportFragmentManager.beginTransaction()
            .replace(R.id.id, paste, "paste")
            .commitAllowingStateLoss()
    }

    override fun replaceItem(oldItem: FileItem?, newItem: FileItem?) {
        findFileList(relativePath)?.replaceItem(oldItem, newItem)
    }

    /**
     * A CloudExploreFragment whose path matches, ignoring case, is returned. Any other
     * FileListHost under the "explore" tag is returned whatever its path. Null when the tag holds
     * neither.
     */
    private fun findFileList(path: String?): FileListHost? {
        val fm = supportFragmentManager
        val fragment = fm.findFragmentByTag("explore")
        if (fragment is CloudExploreFragment && fragment.currentPath().equals(path, true)) {
            return fragment as FileListHost
        }
        if (fragment is FileListHost) {
            return fragment
        }
        return null
    }

    /**
     * Adds the folder on the back stack so back returns to the previous folder; onBackStackChanged
     * then re-syncs the path and id from the fragment found by the "explore" tag.
     */
    fun navigateTo(path: String, uniqueKey: String?) {
        this.relativePath = path
        // The field stores "" for a null key, while the bundle below receives the null itself.
        this.folderId = if (uniqueKey == null) "" else uniqueKey
        val fragment: Fragment = CloudExploreFragment()
        val bundle = Bundle()
        bundle.putInt("code", intent.getIntExtra("code", 0))
        bundle.putString("folderId", uniqueKey)
        bundle.putString("relativePath", path)
        fragment.setArguments(bundle)
        supportFragmentManager.beginTransaction()
            .addToBackStack("explore")
            .add(R.id.mi, fragment, "explore")
            .commitAllowingStateLoss()
    }

    private var relativePath: String = ""

    /**
     * A password result closes select mode and drops the helper, so the next read creates a fresh
     * one.
     */
    override fun onPasswordResult(password: String) {
        popCommonFragment()
        dismissExploreProgress()
        pathSelector?.reset()
        pathSelector = null
    }

    fun isShareDrive(): Boolean {
        return folderId == "SHARE_DRIVE"
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Installer results are handled only by the installer. Other results reach pathSelector
        // only when it can submit.
        if (requestCode == ApkInstaller.requestCode) {
            apkInstaller.handleActivityResult(requestCode, resultCode, data)
            return
        }
        if (pathSelector?.canSubmit() == true) {
            pathSelector?.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onBackPressed() {
        for (onBackPressListener in backPressListeners) {
            if (onBackPressListener.handleBackPress()) {
                return
            }
        }
        super.onBackPressed()
    }

    private var folderId: String? = ""
    private var registered: Boolean = false
    private val indexListeners: MutableList<IndexListener> = ArrayList()

    override fun onBackStackChanged() {
        val fragment = supportFragmentManager.findFragmentByTag("explore")
        if (fragment is CloudExploreFragment) {
            relativePath = fragment.currentPath()
            folderId = fragment.currentFolderId() ?: ""
            // While a queued task is active, RefreshEvent2(2) is posted so onDirectCopyMove can
            // bring the paste controller back.
            if (TaskQueue.isActive()) {
                EventBus.getDefault().post(RefreshEvent2(2))
            }
            if (fragment.needsReload()) {
                fragment.reload()
            }
        }
    }

    @Subscribe
    fun onControlRemove(controllerRemoveBus: ControllerRemoveEvent) {
        // Finishes only when the controller asks for it, the activity was opened without a code,
        // and no queued task is active. Otherwise, a refresh request closes the control UI.
        if (controllerRemoveBus.shouldFinish() && intent.getIntExtra("code", 0) == 0 && !TaskQueue.isActive()) {
            finish()
        } else if (controllerRemoveBus.needsRefresh) {
            popCommonFragment()
            dismissExploreProgress()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHomeButtonEnabled(true)
        setTitle(R.string.dv)

        supportFragmentManager.addOnBackStackChangedListener(this)
        EventBus.getDefault().register(this)
        // Set right after registering so cleanup knows to unregister.
        registered = true

        val serviceIntent = Intent(this@CloudExploreActivity, LocalHttpService::class.java)
        // Records only whether binding began. httpServer is filled later by serviceConnection, so
        // ensureServer returns null until the connection arrives.
        serviceBound = applicationContext.bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE)

        if (PlaybackController.getInstance().isPlaying) {
            addMusicFragment()
        }

        val j = intent

        accountName = j.getStringExtra("accountName")
        account = j.getParcelableExtra<Account>("account")

        launch {
            getAccount()?.let {
                // Storage is created off the main thread. withContext then resumes in the
                // coroutine's own context for the fragment transactions below.
                cloudStorage = withContext(Dispatchers.IO) { CloudStorage.createStorage(it) }
            }
            val code = j.getIntExtra("code", 0)
            if (code != 0) {
                var pathList = j.getStringArrayListExtra("list")
                // An empty or missing "list" extra falls back to the items in TaskQueue.
                if ((pathList == null || pathList.size == 0) && TaskQueue.getItems() != null) {
                    pathList = ArrayList(TaskQueue.getItems())
                }
                openPasteFragment(pathList, code)
            } else if (TaskQueue.isActive()) {
                openPasteFragment(ArrayList(TaskQueue.getItems()), TaskQueue.getPosition(), true)
            }

            // With no storage, whether from no account or a null result, no folder is ever shown.
            // With sharing support, the root opens only if authorization is granted.
            getCloudStorage()?.let {
                if (it.supportsSharing()) {
                    DlgUtils.show(dialog)
                    it.requestAuthorization(this@CloudExploreActivity) { enabled ->
                        dialog.hideWhenReady()
                        if (enabled) {
                            openExploreFragment("/", null)
                        }
                    }
                } else {
                    openExploreFragment("/", null)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        cleanup()
    }

    @Subscribe
    fun onDirectCopyMove(bus: RefreshEvent2) {
        if (bus.shouldShowPaste()) {
            openPasteFragment(ArrayList<String>(TaskQueue.getItems()), TaskQueue.getPosition(), true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The home button goes through onBackPressed so the registered handlers get the press
            // first.
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Cleans up early when finishing, without waiting for onDestroy.
        if (isFinishing) {
            cleanup()
        }
    }

    override fun onResume() {
        super.onResume()
        // On return, for example from another activity, the password dialog is shown again if the
        // helper can submit and the dialog is not already up.
        if (pathSelector?.canSubmit() == true && pathSelector?.isDialogShowing == false) {
            pathSelector!!.showPasswordDialog()
        }
        // Page views are logged only at the root and only for three account types. Any other type
        // logs nothing.
        if ((relativePath == "/" || relativePath == "") && account != null) {
            when (account!!.type) {
                "com.google" -> Analytics.trackPageView("GoogleDrivePage_150")
                "com.dropbox" -> Analytics.trackPageView("DropboxPage")
                "com.one.drive" -> Analytics.trackPageView("OneDrivePage")
            }
        }
    }

    private var serviceBound: Boolean = false

    private val serviceConnection: ServiceConnection =
        object : ServiceConnection {
            // Called when the connection with the service is established
            override fun onServiceConnected(className: ComponentName, service: IBinder) {
                // The binder the service returns is used directly as the HttpServer handle.
                httpServer = service as HttpServer
            }

            // Called when the connection with the service is disconnected
            override fun onServiceDisconnected(arg0: ComponentName) {
                httpServer = null
            }
        }

    override fun getLayoutId(): Int {
        return R.layout.a6
    }

    private val dialog: DelayedProgressDialog
        get() = dialogLazy.value

    fun addIndexListener(listener: IndexListener) {
        indexListeners.add(listener)
    }

    fun removeIndexListener(listener: IndexListener) {
        indexListeners.remove(listener)
    }

    // The names the control fragment calls these jobs by.
    fun registerControlFragment(listener: IndexListener) = addIndexListener(listener)

    fun unregisterControlFragment(listener: IndexListener) = removeIndexListener(listener)

    fun exitSelectMode() {
        popCommonFragment()
        dismissExploreProgress()
    }

    /**
     * Null when there is no server yet or when the server is not a LocalServer.
     */
    fun getCacheServer(): LocalServer? = ensureServer() as? LocalServer

    /** The folder shown, as a cloud path (cloud://name*type*folderId:relativePath); null without an account. */
    fun getCurrentPath(): String? {
        val acc = account ?: return null
        return "cloud://" + acc.name + "*" + acc.type + "*" + folderId + ":" + relativePath
    }

    fun isAtRoot(): Boolean = relativePath == "/" || relativePath == ""

    fun ensureServer(): HttpServer? {
        if (serviceBound && httpServer != null) {
            // Starts the service when the server is not running and returns the handle at once,
            // without waiting for it to start.
            if (!httpServer!!.isRunning) {
                startService(Intent(this, LocalHttpService::class.java))
            }
            return httpServer
        }
        return null
    }

    fun getCloudStorage(): CloudStorage? {
        return cloudStorage
    }
    fun getAccount(): Account? = account

    private var httpServer: HttpServer? = null

    private val installerLazy: Lazy<ApkInstaller> = lazy { ApkInstaller(this) }

    override val apkInstaller: ApkInstaller get() = installerLazy.value

    /**
     * Null unless the file list found is a CloudExploreFragment.
     */
    fun currentSortKey(): String? {
        val fragment = findFileList(relativePath)
        if (fragment is CloudExploreFragment) {
            return fragment.currentSortKey()
        }
        return null
    }

    @Subscribe
    fun onAudioPlayerAttached(event: AudioPlayerAttachedEvent?) {
        addMusicFragment()
    }
}
