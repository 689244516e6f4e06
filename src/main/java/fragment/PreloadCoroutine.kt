/*
 * Appends home-list rows to the caller-supplied temp list instead of returning one, so any items
 * already in temp stay in front. Storage rows come first, then the folder entry, then, when the
 * new-files section is on, date groups built from audioTracks.
 */
package fragment

import app.storage.AudioTrack
import app.storage.BaseEntity
import app.storage.FolderRecord
import app.storage.HomeFooterData
import app.storage.LocalEntity
import app.storage.UsbStorageInfo
import app.storage.VolumeList
import app.util.AppSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 预加载协程：根据是否需要重新构建存储列表，组装首页列表数据。
 * 执行逻辑：
 * 若不重建（!isAll）→ 从已有列表开头依次保留UsbStorageInfo或VolumeList条目，遇到其他条目即停止
 * 若重建（isAll）→ 在IO线程构建存储设备列表并加入temp
 * 追加FolderRecord（文件夹入口）
 * 若开启新最近功能（showNew），则：分组文件 → 加入LocalEntity及分组列表 → 附加HomeFooterData尾部占位
 */
internal suspend fun FileHomeFragment.preloadCoroutine(
    isAll: Boolean,
    entities: ArrayList<BaseEntity>,
    temp: MutableList<BaseEntity>,
    audioTracks: ArrayList<AudioTrack>,
) {
    if (!isAll) {

        val iterator = entities.iterator()
        // Copying stops at the first non-storage item, so later storage rows are lost; for
        // example, [UsbStorageInfo, FolderRecord, UsbStorageInfo] keeps only the first item.
        while (iterator.hasNext()) {
            val entity = iterator.next()
            if (entity !is UsbStorageInfo && entity !is VolumeList) {
                break
            }
            temp.add(entity)
        }
    } else {
        // 切换至IO线程获取存储卷列表
        withContext(Dispatchers.IO) {

            // 构建存储设备列表（内部/外部/USB）
            val storageList = buildStorageList()
            if (storageList.size <= 1) {
                // 只有一个存储时不折叠为VolumeList，直接展开显示
                temp.addAll(storageList)
            } else {
                // 有多个存储时折叠为VolumeList
                val volumeList = VolumeList(storageList)

                // 非可移动存储已用空间达到95%以上时，设置标记
                storageList.forEach {
                    if (!it.isRemovable && (it.usedPercent >= 95f)) {
                        volumeList.complete = true
                    }
                }
                temp.add(volumeList)
            }
        }
    }

    temp.add(FolderRecord())


    // 处理"新"子列表，无分组结果则不显示
    if (AppSettings.isShowNew()) {

        // 分组文件
        val grouped = groupFilesByDate(audioTracks)

        // A null result from groupFilesByDate adds nothing, so LocalEntity and HomeFooterData are
        // only added together, around the groups.
        grouped?.let {
            temp.add(LocalEntity())
            buildFileGroups(temp, grouped)

            temp.add(HomeFooterData())
        }
    }

}
