/*
 * Rebuilds the home list synchronously, from either a fresh storage scan or the storage rows
 * already in entities. It then adds a new folder entry and, when the new-files section is on, the
 * remaining items of entities.
 */
package fragment

import app.filecache.RecentFileScanner
import app.storage.BaseEntity
import app.storage.FolderRecord
import app.storage.UsbStorageInfo
import app.storage.VolumeList
import app.util.AppSettings

/**
 * 主数据加载协程：重建首页列表。
 * 执行逻辑：
 * 若isAll：重新构建存储设备列表（buildStorageList）
 * 否则：从entities中仅保留UsbStorageInfo和VolumeList条目
 * 追加FolderRecord
 * 若新最近功能开启：
 * 保留entities中所有其他条目（UsbStorageInfo/VolumeList/FolderRecord除外）
 * 若compressMove为true，调用RecentFileScanner.requestScan(false)
 */
internal fun FileHomeFragment.mainDataCoroutine(
    isAll: Boolean,
    entities: List<BaseEntity>,
    compressMove: Boolean,
): List<BaseEntity> {
    val temp = ArrayList<BaseEntity>()

    if (isAll) {
        val storageList = buildStorageList()
        if (storageList.size <= 1) {
            // 只有一个存储时不折叠为VolumeList，直接展开显示
            temp.addAll(storageList)
        } else {// 有多个存储时折叠为VolumeList
            val volumeList = VolumeList(storageList)

            // 非可移动存储已用空间达到95%以上时，设置标记
            storageList.forEach {
                if (!it.isRemovable && it.usedPercent >= 95f) {
                    volumeList.complete = true
                }
            }
            temp.add(volumeList)
        }
    } else {
        // Only UsbStorageInfo and VolumeList items are kept, in their original order; any old
        // FolderRecord is dropped because a new one is appended below.
        entities.forEach { entity ->
            when (entity) {
                is UsbStorageInfo -> {
                    temp.add(entity)
                }

                is VolumeList -> {
                    temp.add(entity)
                }
            }
        }
    }
    temp.add(FolderRecord())
    // takeIf turns false into null, so this block runs only when isShowNew is true; the copied
    // items keep their order after the FolderRecord.
    AppSettings.isShowNew().takeIf { it }?.run {
        entities.forEach { entity ->
            when (entity) {
                is UsbStorageInfo, is VolumeList, is FolderRecord -> {}
                else -> {
                    temp.add(entity)
                }
            }
        }
        if (compressMove) {
            RecentFileScanner.requestScan(false)
        }
    }

    return temp
}
