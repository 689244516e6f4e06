/*
 * Reacts to a newly attached device by rebuilding the storage list and cancelling pending monitor
 * work for each mounted USB volume.
 */
package fragment

import app.util.StorageUtils

/**
 * 处理设备插入事件的协程
 * 执行逻辑：扫描所有卷，对于带路径的USB设备重新构建存储列表，
 * 如果UsbStorageMonitor存在，则调用cancelPending()。
 **/
internal fun FileHomeFragment.deviceAddedCoroutine() {
    val storageVolumes = StorageUtils.getAllVolumes()
    for (diskInfo in storageVolumes) {
        // Volumes that are not USB, or have no mount path yet, are skipped.
        if (!diskInfo.isUsb || diskInfo.path == null) continue
        buildStorageList()
        val usbManager = getUsbManager()
        if (usbManager != null) {
            usbManager.cancelPending()
        }
    }
}
