/*
 * Stores the user's sort choice and then refreshes the listing. Download mode uses media type 5
 * and the download sort settings; the normal view uses type 18 and the file sort settings. These
 * are the same types loadFromPathResultCoroutine queries. With applyToAll, every saved folder rule
 * of that type is deleted before the global sort is stored, because saved rules take precedence
 * over the defaults when a listing is sorted. Otherwise only a rule for the current path is saved.
 */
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
 * 排序确认后清除类型 5 的已保存规则，并保存新的排序方式
 */
internal fun sortConfirm(sort: Int, subSort: Int) {
  SortRuleStore.getInstance().deleteByMediaType(5)
  SortHelper.INSTANCE.setFileDownloadSort(sort)
  SortHelper.INSTANCE.setFileDownloadSubSort(subSort)
}

class SortConfirmCoroutine(
    private val fragment: FileExploreFragment,
    private val sort: Int,
    private val applyToAll: Boolean,
    private val subSort: Int
) {
    /**
     * Each store write runs in withContext(Dispatchers.IO), which suspends until it finishes, so
     * reloadFiles below always sees the new rule or settings.
     */
    suspend fun invoke() {
        if (fragment.isDownloadMode) {
            Analytics.trackEvent(
                "Sortby",
                SortHelper.buildSortKey(sort, "Download")
            )
            // The checkbox state is saved whichever branch runs, so the dialog can restore it next
            // time.
            PrefStore.putBoolean2("apply_to_all_folder_check_download", this@SortConfirmCoroutine.applyToAll)
            if (this@SortConfirmCoroutine.applyToAll) {
                withContext(Dispatchers.IO) {
                    // Drop the per-folder download rules and store the sort globally
                    sortConfirm(this@SortConfirmCoroutine.sort, this@SortConfirmCoroutine.subSort)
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
            PrefStore.putBoolean2("apply_to_all_folder_check_file", this@SortConfirmCoroutine.applyToAll)
            if (this@SortConfirmCoroutine.applyToAll) {
                withContext(Dispatchers.IO) {
                    // This mirrors sortConfirm for type 18, deleting the folder rules before the
                    // global file sort is set.
                    SortRuleStore.getInstance().deleteByMediaType(18)
                    SortHelper.INSTANCE.setFileSort(this@SortConfirmCoroutine.sort)
                    SortHelper.INSTANCE.setFileSubSort(this@SortConfirmCoroutine.subSort)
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
        fragment.reloadFiles()
        // The event is posted after the reload so that other list screens also pick up the changed
        // sort.
        EventBus.getDefault().post(FileListRefreshEvent())
    }
}
