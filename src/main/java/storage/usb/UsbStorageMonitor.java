/*
 * Watches USB mass-storage devices and storage media events and reports them to a single listener.
 * The constructor registers two broadcast receivers, one for media mount, unmount and eject and
 * one for USB attach, detach and permission results, then fills the device list from UsbManager.
 * An attach or a granted permission adds the device and starts scheduleCheck, which polls through
 * a main-looper handler until the system lists a USB volume. A detach removes the device and
 * cancels that polling. A manual-eject flag, cached in memory and stored in PrefStore, stops the
 * initial scan from listing devices and stops each check from reporting a specific device, until a
 * new attach or permission grant clears it. Two static helpers read endpoint values from a device
 * and the size of a document-tree volume.
 */
package storage.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.system.Os;
import android.system.StructStatVfs;

import androidx.core.content.ContextCompat;

import app.storage.DiskInfo;
import app.util.IoUtils;
import app.util.PrefStore;
import app.util.StorageUtils;

import filemanger.manager.iostudio.manager.MyApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import usbhost.UsbConnection;
import usbendpoint.UsbEndpointInfo;
import usbinterface.UsbInterfaceInfo;

public class UsbStorageMonitor {
    /**
     * Sizes in bytes filled by getStorageSpace; both stay 0 when the lookup fails.
     */
    public static class StorageSpace {
        public long totalBytes;
        public long freeBytes;
    }

    /**
     * Holds the two values readDeviceInfo reads from the endpoint of the first interface.
     */
    public static class UsbDeviceInfo {
        public long firstValue;
        public long secondValue;
    }

    public interface UsbMonitorListener {
        void onUsbDeviceReady(UsbDevice device);

        void onUsbDeviceDetached(UsbDevice device);

        void onMediaMounted(String path);

        void onMediaUnmounted(String path);
    }

    /**
     * Only a broadcast with exactly this action is treated by the USB receiver as a permission
     * result.
     */
    private final String usbPermissionAction = "com.android.usb.host.USB_PERMISSION";
    private UsbManager usbManager;
    /**
     * Counts failed volume checks in the current polling round. As a field it carries across
     * scheduleCheck calls and is reset only when a volume is found or the limit of 30 is reached.
     */
    private int retryCount;
    private UsbMonitorListener listener;
    /**
     * Mass-storage devices currently known. refreshDevices and the USB receiver edit this list in
     * place, while updateDevices replaces it with a new list.
     */
    private ArrayList<UsbDevice> devices;
    private Context context;
    /**
     * Passes the filesystem path of the media URI to the listener, treating both unmount and eject
     * as unmounted; an intent without data is ignored.
     */
    private final BroadcastReceiver storageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                Uri uri = intent.getData();
                if (uri != null) {
                    String path = uri.getPath();
                    if (listener != null) listener.onMediaMounted(path);
                }
            } else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action) || Intent.ACTION_MEDIA_EJECT.equals(action)) {
                Uri uri = intent.getData();
                if (uri != null) {
                    String path = uri.getPath();
                    if (listener != null) listener.onMediaUnmounted(path);
                }
            }
        }
    };
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Handles only devices whose first interface is mass storage (class 8).
                // getDeviceClass returns 0 for a null device, so a missing extra is dropped here
                // and the getDeviceId calls below never see null.
                if (getDeviceClass(device) != UsbConstants.USB_CLASS_MASS_STORAGE) return;
                // Devices are matched by getDeviceId, so a repeated attach broadcast for the same
                // device neither adds a duplicate nor restarts the check.
                for (int i = 0; i < devices.size(); i++) {
                    if (devices.get(i).getDeviceId() == device.getDeviceId()) {
                        return;
                    }
                }
                // A fresh attach clears an earlier manual eject; otherwise the scheduled check
                // would never report this device.
                setManualEject(false);
                devices.add(device);
                scheduleCheck();
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (getDeviceClass(device) != UsbConstants.USB_CLASS_MASS_STORAGE) return;
                // The listener hears of the detach before the device leaves the list, and only the
                // first entry with that id is removed.
                if (listener != null) listener.onUsbDeviceDetached(device);
                for (int i = 0; i < devices.size(); i++) {
                    if (devices.get(i).getDeviceId() == device.getDeviceId()) {
                        devices.remove(i);
                        break;
                    }
                }
                // Drops all queued checks so none fires for a device that is gone.
                cancelPending();
            } else if (usbPermissionAction.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (getDeviceClass(device) != UsbConstants.USB_CLASS_MASS_STORAGE) return;
                // A denied permission changes nothing. A grant adds the device if it is missing
                // and restarts the check, just as an attach does.
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (granted) {
                    setManualEject(false);
                    boolean listed = false;
                    for (int i = 0; i < devices.size(); i++) {
                        if (devices.get(i).getDeviceId() == device.getDeviceId()) {
                            listed = true;
                            break;
                        }
                    }
                    if (!listed) devices.add(device);
                    scheduleCheck();
                }
            }
        }
    };

    /**
     * Main-looper handler that runs every scheduled check, so the device-ready call made from run
     * happens on the main thread.
     */
    private final Handler handler;

    public UsbStorageMonitor(Context context) {
        this.context = context;
        this.devices = new ArrayList<>();
        setUp();
        refreshDevices();
        handler = new Handler(Looper.getMainLooper());
    }

    private void unregisterReceivers() {
        context.unregisterReceiver(usbReceiver);
        context.unregisterReceiver(storageReceiver);
    }

    /**
     * Initial scan that keeps only mass-storage devices that have USB permission, and keeps none
     * while manual eject is set. An empty or failed device list returns early and leaves the
     * current list untouched rather than clearing it.
     */
    private void refreshDevices() {
        UsbManager manager = getUsbManager();
        if (manager == null) return;
        HashMap<String, UsbDevice> deviceList = null;
        try {
            deviceList = manager.getDeviceList();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (deviceList == null || deviceList.isEmpty()) return;
        devices.clear();
        Iterator<UsbDevice> iterator = deviceList.values().iterator();
        while (iterator.hasNext()) {
            UsbDevice device = iterator.next();
            int devClass = getDeviceClass(device);
            if (devClass != UsbConstants.USB_CLASS_MASS_STORAGE) continue;
            boolean hasPermission = hasUsbPermission(device);
            if (!hasPermission) continue;
            boolean manEject = isManualEject();
            if (manEject) continue;
            devices.add(device);
        }
    }

    /**
     * Takes the class of interface 0 as the device class. A null device, or one with no
     * interfaces, gives 0, which never equals the mass-storage class checked elsewhere.
     */
    private int getDeviceClass(UsbDevice device) {
        if (device == null) return 0;
        if (device.getInterfaceCount() > 0) {
            UsbInterface usbInterface = device.getInterface(0);
            return usbInterface.getInterfaceClass();
        }
        return 0;
    }

    /**
     * True once StorageUtils lists at least one volume whose isUsb is true, that is, once the
     * system exposes the USB storage as a volume; false for a null or empty volume list.
     */
    private boolean hasActiveTransfer() {
        List<DiskInfo> storageVolumes = StorageUtils.getStorageVolumes();
        if (storageVolumes == null || storageVolumes.isEmpty()) return false;
        Iterator<DiskInfo> it = storageVolumes.iterator();
        while (it.hasNext()) {
            DiskInfo volume = it.next();
            if (volume.isUsb()) return true;
        }
        return false;
    }

    /**
     * Tries each connection from UsbConnection.getConnections and returns the two endpoint values
     * of the first interface on the first connection that has any interfaces. An init failure on
     * any connection ends the search with null instead of trying the next one. Null is also
     * returned for a null device or when no connection has interfaces.
     */
    public static UsbDeviceInfo readDeviceInfo(UsbDevice device, Context context) {
        if (device == null) return null;
        for (UsbConnection connection : UsbConnection.getConnections(device, context)) {
            try {
                connection.init();
            } catch (IOException | IllegalStateException | IllegalArgumentException e) {
                e.printStackTrace();
                return null;
            }
            List<UsbInterfaceInfo> interfaces = connection.getInterfaces();
            if (!interfaces.isEmpty()) {
                UsbEndpointInfo endpoint = interfaces.get(0).getEndpoint();
                UsbDeviceInfo usbDeviceInfo = new UsbDeviceInfo();
                usbDeviceInfo.firstValue = endpoint.getFirstValue();
                usbDeviceInfo.secondValue = endpoint.getSecondValue();
                connection.close();
                return usbDeviceInfo;
            }
        }
        return null;
    }

    /**
     * Measures the filesystem behind a document-tree URI by opening the tree's root document for
     * reading and calling fstatvfs on its descriptor. For example, 1,000,000 blocks of 4096 bytes
     * give 4,096,000,000 total bytes. Free space uses f_bavail, the blocks available to
     * unprivileged callers.
     */
    public static StorageSpace getStorageSpace(Uri uri) {
        StorageSpace storageSpace = new StorageSpace();
        try {
            String treeDocumentId = DocumentsContract.getTreeDocumentId(uri);
            Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(uri, treeDocumentId);
            ParcelFileDescriptor openedFileDescriptor = MyApplication.requireApp().getContentResolver().openFileDescriptor(documentUri, "r");
            StructStatVfs statVfs = Os.fstatvfs(openedFileDescriptor.getFileDescriptor());

            // The StructStatVfs fields are long, so these products are computed in 64 bits.
            storageSpace.totalBytes = statVfs.f_blocks * statVfs.f_bsize;
            storageSpace.freeBytes = statVfs.f_bavail * statVfs.f_bsize;
            IoUtils.closeQuietly(openedFileDescriptor);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On any failure the result still comes back, with zeros instead of null.
        return storageSpace;
    }

    private void registerStorageReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file URI, and an intent with data matches a filter only if the
        // filter names its scheme; without this line no media event would arrive.
        filter.addDataScheme("file");
        ContextCompat.registerReceiver(context, storageReceiver, filter, 2);
    }

    private void registerReceivers() {
        registerStorageReceiver();
        registerUsbReceiver();
    }

    private void registerUsbReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(usbPermissionAction);
        ContextCompat.registerReceiver(context, usbReceiver, filter, 2);
    }

    private void setUp() {
        registerReceivers();
    }

    /**
     * Clears everything queued on the handler; it only ever holds scheduled checks.
     */
    public void cancelPending() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Rescans before returning, so the list includes every attached mass-storage device, even one
     * without permission or after a manual eject. The returned list is the live field, and the
     * next rescan replaces it.
     */
    public ArrayList<UsbDevice> getUsbDevices() {
        updateDevices();
        return devices;
    }

    public android.hardware.usb.UsbManager getUsbManager() {
        if (usbManager == null) {
            usbManager = (android.hardware.usb.UsbManager) MyApplication.requireApp().getSystemService(Context.USB_SERVICE);
        }
        return usbManager;
    }

    public boolean hasUsbPermission(UsbDevice device) {
        UsbManager manager = getUsbManager();
        if (manager == null) return false;
        return usbManager.hasPermission(device);
    }

    /**
     * Null until the first read from PrefStore; after that it mirrors the stored flag, and
     * setManualEject writes both.
     */
    private Boolean manualEject;

    public boolean isManualEject() {
        if (manualEject == null) {
            manualEject = PrefStore.getBoolean2("isManEject", false);
        }
        return manualEject;
    }

    /**
     * Replaces devices with a new list of every attached mass-storage device, with no permission
     * or manual-eject filter, unlike refreshDevices. A null device list keeps the old list, and an
     * empty one empties it. Only a NullPointerException is caught here.
     */
    public void updateDevices() {
        UsbManager manager = getUsbManager();
        if (manager == null) return;
        try {
            HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
            if (deviceList != null) {
                ArrayList<UsbDevice> list = new ArrayList<>();
                Iterator<UsbDevice> iterator = deviceList.values().iterator();
                while (iterator.hasNext()) {
                    UsbDevice device = iterator.next();
                    int devClass = getDeviceClass(device);
                    if (devClass != UsbConstants.USB_CLASS_MASS_STORAGE) continue;
                    list.add(device);
                }

                devices = list;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unregisters both receivers before clearing the context, because unregistering needs the
     * context they were registered with.
     */
    public void release() {
        unregisterReceivers();
        context = null;
        listener = null;
    }

    public void setManualEject(boolean z) {
        manualEject = z;
        PrefStore.putBoolean2("isManEject", z);
    }

    public void setListener(UsbMonitorListener usbMonitorListener) {
        listener = usbMonitorListener;
    }

    // Checks once a second, up to 30 times, until a USB storage volume is reported.
    public void scheduleCheck() {
        // Cancelling first keeps at most one polling chain queued.
        cancelPending();
        Runnable postRun = new Runnable() {

            // Runs after each background check. A found volume ends the round with
            // onUsbDeviceReady(null) and resets the counter; otherwise the counter grows and the
            // check runs again one second later.
            private void onUsbVolumeChecked(boolean hasTransfer) {
                if (hasTransfer) {
                    if (listener != null) {
                        listener.onUsbDeviceReady(null);
                    }
                    retryCount = 0;
                } else {
                    retryCount++;
                    handler.postDelayed(this::run, 1000);
                }
            }

            // The volume lookup runs on a background thread, and only its boolean result is sent
            // back through runOnMainThread.
            private void checkUsbVolume() {
                boolean hasTransfer = hasActiveTransfer();
                MyApplication.requireApp().runOnMainThread(() -> onUsbVolumeChecked(hasTransfer));
            }

            @Override
            public void run() {
                // Removes any other queued copy of this runnable, so this attempt is the only one
                // pending.
                handler.removeCallbacks(this);
                // After 30 failed checks the round stops and the counter resets, so the next
                // scheduleCheck starts again from zero.
                if (retryCount >= 30) {
                    retryCount = 0;
                    return;
                }
                // Rescans only when the list is empty, for example after a detach removed the last
                // entry.
                if (devices == null || devices.isEmpty()) {
                    updateDevices();
                }
                // While a device is listed, the first one is reported on every attempt, so the
                // listener may get onUsbDeviceReady several times before the final call with null.
                if (devices != null && !devices.isEmpty() && listener != null && !isManualEject()) {
                    listener.onUsbDeviceReady(devices.get(0));
                }

                MyApplication.requireApp().runOnBackground(this::checkUsbVolume);
            }
        };
        handler.postDelayed(postRun, 1000);
    }
}
