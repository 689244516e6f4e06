package fragment

import app.db.SortRuleStore
import app.util.PrefStore
import app.util.SortHelper
import analytics2.Analytics
import event.FileListRefreshEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

/**
 * Applies a confirmed sort choice to the download list or the file list, either for every folder
 * or only for the current path.
 */
class SortConfirmCoroutine(
    private val fragment: FileExploreFragment,
    private val sort: Int,
    private val applyToAll: Boolean,
    private val subSort: Int
) {
    suspend fun invoke() {
        if (fragment.isDownloadMode) {
            Analytics.trackEvent(
                "Sortby",
                SortHelper.buildSortKey(sort, "Download")
            )
            PrefStore.putBoolean2("apply_to_all_folder_check_download", this@SortConfirmCoroutine.applyToAll)
            if (this@SortConfirmCoroutine.applyToAll) {
                withContext(Dispatchers.IO) {
                    // Drop the per-folder download rules and store the sort globally
                    SortRuleStore.getInstance().deleteByMediaType(5)
                    SortHelper.setDownloadSort(this@SortConfirmCoroutine.sort)
                    SortHelper.setDownloadSubSort(this@SortConfirmCoroutine.subSort)
                }
            } else {
                withContext(Dispatchers.IO) {
                    SortRuleStore.getInstance().saveRule(
                        this@SortConfirmCoroutine.fragment.currentPath,
                        5,
                        this@SortConfirmCoroutine.sort,
                        this@SortConfirmCoroutine.subSort
                    )
                }
            }
        } else {
            Analytics.trackEvent(
                "Sortby",
                SortHelper.buildSortKey(sort, "Storage")
            )
            // The checkbox state is saved before the IO work, so it persists even if that work
            // throws.
            PrefStore.putBoolean2("apply_to_all_folder_check_file", this@SortConfirmCoroutine.applyToAll)
            if (this@SortConfirmCoroutine.applyToAll) {
                withContext(Dispatchers.IO) {
                    // Uses the same media type value as the saveRule call below, so only file-list
                    // folder rules are cleared before the global sort is stored.
                    SortRuleStore.getInstance().deleteByMediaType(18)
                    SortHelper.setFileSort(this@SortConfirmCoroutine.sort)
                    SortHelper.setFileSubSort(this@SortConfirmCoroutine.subSort)
                }
            } else {
                withContext(Dispatchers.IO) {
                    SortRuleStore.getInstance().saveRule(
                        this@SortConfirmCoroutine.fragment.currentPath,
                        18,
                        this@SortConfirmCoroutine.sort,
                        this@SortConfirmCoroutine.subSort
                    )
                }
            }
        }
        // Runs only after withContext returns, so the reload reads the rule just written.
        fragment.reloadFiles()
        EventBus.getDefault().post(FileListRefreshEvent())
    }
}
