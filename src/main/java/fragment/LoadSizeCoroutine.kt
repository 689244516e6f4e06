/*
 * Fills in a USB entry's capacity off the main thread and reports it through updateUsbInfo at list
 * position pos. A null path only refreshes the row. Otherwise the checks go in order (permission,
 * reachability, filesystem path, then a SAF URI or device read), and the first source that gives a
 * result is used.
 */
package fragment

import android.net.Uri
import android.os.Build
import app.storage.UsbStorageInfo
import app.util.FileOps
import app.util.StorageUtils
import filemanger.manager.iostudio.manager.MyApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import storage.usb.UsbStorageMonitor

/**
 * SAF USB 加载容量信息协程：后台查询U盘容量信息，更新列表显示。
 * 执行逻辑：
 * 若path==null，直接通知列表项刷新
 * 否则切换至IO线程，使用多阶段容量查询策略：
 * StorageUtils.getTotalSpace(usb.path)
 * SDK ≤ 30时通过SAF URI读取容量
 * SDK > 30时取第一个USB设备，延迟后读取容量信息
 * 以上均失败时回退为通过SAF URI读取容量
 */
internal fun FileHomeFragment.loadSizeCoroutine(
    scope: CoroutineScope,
    path: String?,
    pos: Int,
    usb: UsbStorageInfo,
) {
    if (path == null) {
        adapter?.notifyItemChanged(pos)
        return
    }

    scope.launch(Dispatchers.IO) {
        // 无SAF权限则以0容量更新后返回
        if (!FileOps.isPersisted(path)) {
            updateUsbInfo(usb.path, 0, 0, pos)
            return@launch
        }

        // 路径不可访问时释放权限
        if (!FileOps.isPathAccessible(path)) {
            FileOps.releasePermission(Uri.parse(path))
            return@launch
        }
        val totalSize = StorageUtils.getTotalSpace(usb.path)
        // A total of zero or less from the filesystem path counts as no result, so the SAF and
        // device fallbacks are tried.
        if (totalSize > 0) {
            //通过路径获取USB容量
            updateUsbInfo(usb.path, totalSize, StorageUtils.getAvailableSpace(usb.path), pos)
            return@launch
        }

        // Android 11及以下，直接读取
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            val space = UsbStorageMonitor.getStorageSpace(Uri.parse(path))
            updateUsbInfo(usb.path, space.totalBytes, space.freeBytes, pos)
            return@launch
        }


        // Android 12+：通过 UsbStorageMonitor 读取设备容量
        val usbManager = getUsbManager()
        if (usbManager == null) {
            val space = UsbStorageMonitor.getStorageSpace(Uri.parse(path))
            updateUsbInfo(usb.path, space.totalBytes, space.freeBytes, pos)
            return@launch
        }

        val usbDevices = usbManager.usbDevices
        if (usbDevices == null) {
            val space = UsbStorageMonitor.getStorageSpace(Uri.parse(path))
            updateUsbInfo(usb.path, space.totalBytes, space.freeBytes, pos)
            return@launch
        }

        // Only the first device in usbDevices is read, even when several are attached.
        val targetDevice = usbDevices.firstOrNull()

        if (targetDevice == null) {
            val space = UsbStorageMonitor.getStorageSpace(Uri.parse(path))
            updateUsbInfo(usb.path, space.totalBytes, space.freeBytes, pos)
            return@launch
        }
        delay(1500L)

        // When deviceInfo is null, the SAF URI read below is used; otherwise firstValue is taken
        // as the total and secondValue as the free space.
        val deviceInfo = UsbStorageMonitor.readDeviceInfo(targetDevice, MyApplication.getInstance())
        if (deviceInfo != null) {
            val space = UsbStorageMonitor.StorageSpace()
            space.totalBytes = deviceInfo.firstValue
            space.freeBytes = deviceInfo.secondValue
            updateUsbInfo(usb.path, space.totalBytes, space.freeBytes, pos)
            return@launch
        }

        val space = UsbStorageMonitor.getStorageSpace(Uri.parse(path))
        updateUsbInfo(usb.path, space.totalBytes, space.freeBytes, pos)
    }
}
