package app.junk.whitelist

import android.content.Context
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.clean.WhiteListManager
import core.AppContextHolder
import app.common.AppInfoUtils
import app.common.TextComparison
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * [ViewModel] for junk whitelist management.
 *
 * Queries the PackageManager for all launcher-visible apps (excluding the caller),
 * sorts them with the currently-whitelisted apps first, and exposes the list via
 * [LiveData].  Persistent whitelist state is delegated to [WhiteListManager].
 */
class JunkWhitelistViewModel : ViewModel() {

    private val apps = MutableLiveData<List<JunkItem>>()
    private val noneWhitelisted = MutableLiveData<Boolean>()
    private val whitelistStore = WhiteListManager(AppContextHolder.get())
    /**
     * Set on the calling thread before the store write is launched, so hasChanges() reports true
     * even while that write is still running. Nothing shown resets it.
     */
    private var dirty = false

    /** Observable list of all launchable apps with their whitelist state. */
    fun getApps(): LiveData<List<JunkItem>> = apps

    /** Observable boolean: `true` when no app in the list is whitelisted. */
    fun isNoneWhitelisted(): LiveData<Boolean> = noneWhitelisted

    /** Whether the whitelist has been modified through this view model. */
    fun hasChanges(): Boolean = dirty

    /**
     * Loads the list of launchable apps and merges with stored whitelist state.
     */
    fun loadApps() {
        // Package and whitelist lookups run on the IO dispatcher, so results are published with
        // postValue rather than setValue.
        viewModelScope.launch(Dispatchers.IO) {
            val whitelisted = whitelistStore.getEntries()
            val appList = queryApps(AppContextHolder.get())
            // A whitelisted package that the launcher query did not return is appended with its
            // label and icon looked up by package name. It stays visible and can still be
            // unticked.
            for (entry in whitelisted) {
                val pkg = entry.packageName
                val current = appList.firstOrNull { it.packageName == pkg }
                if (current == null) {
                    val junkItem = JunkItem().apply {
                        packageName = pkg
                        label = AppInfoUtils.getAppLabel(AppContextHolder.get(), pkg)
                        icon = AppInfoUtils.getAppIcon(AppContextHolder.get(), pkg)
                        selected = true
                    }
                    appList.add(junkItem)
                }
                current?.selected = true
            }
            // sortWith is stable, so the last sort sets the main order and earlier sorts break
            // ties. The result is selected apps first, then TextComparison order on labels, then
            // plain label order, where a null label sorts first.
            if (appList.size > 1) {
                appList.sortWith(AppLabelComparator())
            }
            appList.sortWith(Comparator { a, b -> compareApps(a, b) })
            if (appList.size > 1) {
                appList.sortWith(CheckedFirstComparator())
            }
            apps.postValue(appList)
            // An empty list reports true.
            noneWhitelisted.postValue(appList.none { it.selected })
        }
    }

    /**
     * Queries the system for all launcher-visible apps.
     *
     * An app qualifies only when it has a launcher activity **and** it is
     * **not** the calling app itself.
     *
     * @param context the caller context (usually the Application context).
     * @return mutable list of [JunkItem]s representing launchable apps.
     */
    private fun queryApps(context: Context): ArrayList<JunkItem> {
        val selfPkg = context.packageName
        val result = ArrayList<JunkItem>()
        val mainIntent = Intent("android.intent.action.MAIN", null).apply {
            addCategory("android.intent.category.LAUNCHER")
        }
        try {
            val pm = context.packageManager
            val activities = pm.queryIntentActivities(mainIntent, 0)
            for (info in activities) {
                val pkg = info.activityInfo.applicationInfo.packageName
                // Skip this app itself, and keep only the first launcher activity per package,
                // since one app can expose several.
                if (pkg == selfPkg) continue
                if (result.any { it.packageName == pkg }) continue
                result.add(
                    JunkItem().apply {
                        packageName = pkg
                        label = info.loadLabel(pm).toString()
                        icon = info.activityInfo.applicationInfo.loadIcon(context.packageManager)
                    }
                )
            }
        } catch (_: Exception) {
            // ignored; the apps collected so far are returned
        }
        return result
    }

    private class AppLabelComparator : Comparator<JunkItem> {
        override fun compare(o1: JunkItem, o2: JunkItem): Int {
            return compareValues(o1.label, o2.label)
        }
    }

    private class CheckedFirstComparator : Comparator<JunkItem> {
        override fun compare(o1: JunkItem, o2: JunkItem): Int {
            // Arguments are swapped so that selected (1) sorts before unselected (0).
            return compareValues(
                if (o2.selected) 1 else 0,
                if (o1.selected) 1 else 0
            )
        }
    }

    private fun compareApps(a: JunkItem, b: JunkItem): Int {
        return TextComparison(a.label, b.label).result()
    }

    /**
     * Toggles a single app's whitelist membership.
     * When *whitelisted* is `true` the app is added to the whitelist store;
     * when `false` it is removed.
     *
     * @param app        the app whose state is being toggled
     * @param whitelisted target state
     */
    fun setAppWhitelisted(app: JunkItem, whitelisted: Boolean) {
        dirty = true
        viewModelScope.launch(Dispatchers.IO) {
            if (whitelisted) {
                // packageName and label must be non-null, otherwise the !! throws inside the
                // coroutine.
                whitelistStore.addEntry(JunkEntry(app.packageName!!, app.label!!))
            } else {
                whitelistStore.removePackage(app.packageName!!)
            }
            // The flag is derived from the items' selected fields, not from the store, so the
            // caller must update app.selected first. No loaded list counts as none whitelisted.
            val appList = apps.value
            noneWhitelisted.postValue(appList?.none { it.selected } ?: true)
        }
    }

    /**
     * Clears the entire whitelist asynchronously, then deselects every app
     * in the currently displayed list.
     */
    fun removeAll() {
        dirty = true
        viewModelScope.launch(Dispatchers.IO) {
            whitelistStore.clearAll()
            val appList = apps.value
            if (appList != null) {
                for (app in appList) {
                    app.selected = false
                }
                // The same list instance is mutated in place and posted again, so observers
                // receive the object they already hold.
                apps.postValue(appList)
            }
            // Always true after clearing, even when no list was loaded.
            noneWhitelisted.postValue(true)
        }
    }
}
