/*
 * Counts a folder's children by its name on Dispatchers.IO and stores the result on the item. The
 * adapter row is then refreshed with payload 102, and the refresh is skipped if there is no
 * adapter.
 */
package fragment

import app.storage.MediaItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 用于计算给定文件夹下的项目数量，并更新适配器
 */
internal suspend fun subCountCoroutine(item: MediaItem, fragment: FileExploreFragment) {
  val name = item.name
  var count = 0

  // 在后台线程计算子项数量
  withContext(Dispatchers.IO) { count = fragment.countChildrenMatching(name) }

  // 更新 item 的计数
  item.count = count

  // 使用 payload (第二个参数) 通知列表局部刷新该项
  fragment.adapter?.notifyItemChanged(fragment.adapter?.items?.indexOf(item) ?: 0, 102)
}
