package fragment

import app.db.SortRuleStore
import app.util.SortHelper

/**
 * 排序确认后清除类型 5 的已保存规则，并保存新的排序方式
 */
internal fun sortConfirm(sort: Int, subSort: Int) {
  // Download mode looks up type 5 rules per path. With them removed, it falls back to the
  // fragment's defaults.
  SortRuleStore.getInstance().deleteByMediaType(5)
  SortHelper.setFileDownloadSort(sort)
  SortHelper.setFileDownloadSubSort(subSort)
}
