/*
 * A thin extension that exposes the StorageUtils volume query to fragment callers.
 */
package fragment

import app.storage.DiskInfo
import app.util.StorageUtils

/**
 * 获取磁盘信息的协程
 * 执行逻辑：返回存储卷查询结果。
 */
internal fun FileHomeFragment.diskInfoCoroutine(): MutableList<DiskInfo> {
    return StorageUtils.getStorageVolumes()
}
