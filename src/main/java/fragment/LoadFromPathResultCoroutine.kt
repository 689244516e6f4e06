/*
 * Picks the sort order for a directory and appends its sorted contents to results, folders first
 * and then files. A rule saved for the path, using media type 5 in download mode and 18 otherwise,
 * overrides fragment.sortDefaults. The return value is that of the last addAll, so it is false
 * when fileItems is empty.
 */
package fragment

import app.db.SortRuleStore
import app.storage.MediaItem
import app.util.SortHelper

internal fun loadFromPathResultCoroutine(
  path: String,
  fragment: FileExploreFragment,
  specialItems: ArrayList<MediaItem>,
  results: ArrayList<MediaItem>,
  fileItems: ArrayList<MediaItem>
): Boolean {
  val store = SortRuleStore.getInstance()
  // 读取该路径的排序规则
  val rule = store.queryRule(
    path,
    if (fragment.isDownloadMode) 5 else 18
  )
  val sort = if (rule == null) {
    fragment.sortDefaults
  } else {
    intArrayOf(rule.first, rule.second)
  }

  // 排序方式为 3 时，文件夹改按方式 1 排序
  if (sort[0] == 3) {
    // Secondary key 4 becomes 5 and any other value becomes 4. For example, [3, 4] sorts folders
    // with (1, 5) and [3, 2] with (1, 4), while files still use (3, x).
    SortHelper.sortDocFiles(1, if (sort[1] != 4) 4 else 5, specialItems)
  } else {
    SortHelper.sortDocFiles(sort[0], sort[1], specialItems)
  }

  if (fragment.needsSort()) {
    // The fragment's own ordering runs after the rule-based sort, so it has the final say over
    // folder order.
    fragment.sortItemList(specialItems)
  }

  results.addAll(specialItems)
  SortHelper.sortDocFiles(sort[0], sort[1], fileItems)

  return results.addAll(fileItems)
}
