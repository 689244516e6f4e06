/*
 * Builds the first home list: storage rows followed by one folder-entry record.
 */
package fragment

import app.storage.BaseEntity
import app.storage.FolderRecord
import app.storage.VolumeList

/**
 * 初始化列表协程：为首页列表提供基础存储设备条目数据。
 * 执行逻辑：调用buildStorageList()构建存储设备列表，
 * 追加FolderRecord（文件夹入口标记），作为首页文件夹浏览入口。
 */
internal fun FileHomeFragment.initListCoroutine():ArrayList<BaseEntity> {
    val temp = ArrayList<BaseEntity>()

    // 构建存储设备列表（内部/外部/USB）
    val storageList = buildStorageList()

    // Zero or one volume is added as is, and two or more are wrapped in one VolumeList, so at most
    // one storage row comes before the FolderRecord.
    if (storageList.size <= 1) {
        temp.addAll(storageList)
    } else {
        val volumeList = VolumeList(storageList)

        // 非可移动存储已用空间达到95%以上时，设置标记
        storageList.forEach {
            // Any non-removable volume at 95% or more used sets complete; for example, 95.0 sets
            // it and 94.9 does not.
            if (!it.isRemovable && it.usedPercent >= 95f) {
                volumeList.complete = true
            }
        }
        temp.add(volumeList)
    }
    temp.add(FolderRecord())
    return temp
}
