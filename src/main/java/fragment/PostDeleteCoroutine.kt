/*
 * Every step receives the same list in a fixed order: cache entries are removed, a DELETE
 * RefreshEvent carrying the list is posted, then the paths are passed to the media scanner.
 */
package fragment

import android.media.MediaScannerConnection
import app.media2.FileListCache
import app.model.FileItem
import event.RefreshEvent
import filemanger.manager.iostudio.manager.MyApplication
import org.greenrobot.eventbus.EventBus

/**
 * 删除操作后的后续处理
 * 1. 从文件列表缓存中移除已删除的文件
 * 2. 通过 EventBus 发送删除事件
 * 3. 扫描媒体库 (通知系统文件已变化)
 */
internal fun postDelete(list: List<FileItem>) {
  FileListCache.getInstance().removeMatchingAsync(list)

  val refreshEvent = RefreshEvent()
  refreshEvent.action = RefreshEvent.EventAction.DELETE

  refreshEvent.actionFiles = list

  // 发送事件
  EventBus.getDefault().post(refreshEvent)

  // 扫描媒体库
  // 将 FileItem 列表转换为路径数组
  val paths = Array(list.size) { list[it].absolutePath2 }

  // The null MIME types let the scanner work the types out from the files, and the null callback
  // means no completion is reported.
  MediaScannerConnection.scanFile(
    MyApplication.getInstance(),
    paths,
    null,
    null
  )
}
