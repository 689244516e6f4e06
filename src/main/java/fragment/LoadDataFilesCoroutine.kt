/*
 * Lists the fragment's current directory by delegating to its suspending loader.
 */
package fragment

import app.storage.MediaItem

/**
 * 加载当前路径下的文件列表
 */
internal suspend fun loadDataFilesCoroutine(fragment: FileExploreFragment): List<MediaItem> {
  return fragment.loadFilesSuspend(fragment.currentPath)
}
