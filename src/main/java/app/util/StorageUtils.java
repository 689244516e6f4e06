/*
 * Discovers the device's storage volumes and classifies paths against them. On API 30+ it uses the
 * public StorageManager API, and otherwise calls hidden StorageManager, VolumeInfo and DiskInfo
 * members by reflection, turning results into DiskInfo objects. The scans also write the static
 * primary and removable path caches, which main-thread callers read instead of scanning.
 * getAllVolumes puts the primary volume first and is the base for findVolumeByPath and the path
 * tests. Space queries go through StatFs and yield 0 when the path is empty or unreadable.
 */
package app.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;

import filemanger.manager.iostudio.manager.MyApplication;

import files.fileexplorer.filemanager.R;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.dialog.PermissionUI;
import app.model.FileItem;
import app.model.LocalFile;
import app.model.UriDocumentFile;
import app.storage.DiskInfo;

public final class StorageUtils {
    /**
     * Written by getStorageVolumePaths(false) and getAllVolumes. Main-thread callers of
     * getPrimaryStoragePath read it, falling back to "/storage/emulated/0" while it is still null.
     */
    private static String primaryStoragePath = null;
    /**
     * Overwritten by every volume scan that finds a non-USB removable volume, so the last one
     * found wins. getRemovableStoragePath returns it on the main thread.
     */
    private static String removableStoragePath = null;

    /**
     * Volumes are tested in getAllVolumes order, primary first, using a plain string prefix match.
     * Returns null when no volume path prefixes the file's path.
     */
    public static DiskInfo findVolumeByPath(FileItem file) {
        Iterator iterator = getAllVolumes().iterator();
        while(iterator.hasNext()) {
            DiskInfo volumeInfo = (DiskInfo) iterator.next();
            if (file.getAbsolutePath2().startsWith(volumeInfo.getPath())) {
                return volumeInfo;
            }
        }
        return null;
    }

    /**
     * Takes the first SD volume that is not USB and whose directory exists with non-zero length.
     * Returns null when none qualifies or when the volume scan failed.
     */
    public static String findRemovableStoragePath() {
        List<DiskInfo> list = getStorageVolumes();
        if (list != null) {
            for (DiskInfo volumeInfo : list) {
                if (volumeInfo.isSdCard() && !volumeInfo.isUsb()) {
                    File file = new File(volumeInfo.getPath());
                    if (file.exists() && file.length() > 0) {
                        return file.getAbsolutePath();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Only the main thread gets the cached value. Other threads always rescan, which also
     * refreshes the cache through getStorageVolumes.
     */
    public static String getRemovableStoragePath() {
        if (removableStoragePath != null && Looper.myLooper() == Looper.getMainLooper()) {
            return removableStoragePath;
        }
        return findRemovableStoragePath();
    }

    /**
     * The main thread never queries the system. It gets the cached path, or "/storage/emulated/0"
     * if nothing has been cached yet.
     */
    public static String getPrimaryStoragePath() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            String path = primaryStoragePath;
            return path == null ? "/storage/emulated/0" : path;
        }
        // Off the main thread, the first non-removable volume wins. Next comes a removable volume
        // only if it lies under "/storage/emulated/0", and otherwise the default. These lookups
        // also refresh the caches.
        List<String> storageVolumePaths = getStorageVolumePaths(false);
        if (storageVolumePaths.size() > 0) {
            return storageVolumePaths.get(0);
        }
        List<String> removablePaths = getStorageVolumePaths(true);
        if (removablePaths.size() > 0 && removablePaths.get(0).startsWith("/storage/emulated/0")) {
            return removablePaths.get(0);
        }
        return "/storage/emulated/0";
    }

    /**
     * Below API 23 the legacy list is used. Otherwise this reads hidden VolumeInfo and DiskInfo
     * members by reflection. Any reflection failure, or an NPE, makes it return null, so every
     * caller must handle null.
     */
    public static List<DiskInfo> getStorageVolumes() {
        DiskInfo usbVolume;
        StorageManager storageManager = (StorageManager) MyApplication.requireApp().getSystemService(Context.STORAGE_SERVICE);
        if (Build.VERSION.SDK_INT < 23) {
            return getLegacyVolumes(storageManager);
        }
        try {
            Method getVolumes = storageManager.getClass().getDeclaredMethod("getVolumes", new Class[0]);
            getVolumes.setAccessible(true);
            List<?> volumes = (List<?>) getVolumes.invoke(storageManager, new Object[0]);
            Class<?> volumeInfoClass = Class.forName("android.os.storage.VolumeInfo");
            Method isMountedWritable = volumeInfoClass.getDeclaredMethod("isMountedWritable", new Class[0]);
            isMountedWritable.setAccessible(true);
            Field pathField = volumeInfoClass.getDeclaredField("path");
            pathField.setAccessible(true);
            Field internalPathField = volumeInfoClass.getDeclaredField("internalPath");
            Field fsLabelField = volumeInfoClass.getDeclaredField("fsLabel");
            internalPathField.setAccessible(true);
            Field diskField = volumeInfoClass.getDeclaredField("disk");
            diskField.setAccessible(true);
            Field fsUuidField = volumeInfoClass.getDeclaredField("fsUuid");
            fsUuidField.setAccessible(true);
            Class<?> diskInfoClass = Class.forName("android.os.storage.DiskInfo");
            Method isUsbMethod = diskInfoClass.getDeclaredMethod("isUsb", new Class[0]);
            isUsbMethod.setAccessible(true);
            Method isSdMethod = diskInfoClass.getDeclaredMethod("isSd", new Class[0]);
            isSdMethod.setAccessible(true);
            ArrayList volumeList = new ArrayList();
            Iterator<?> iterator = volumes.iterator();
            while (iterator.hasNext()) {
                Object volume = iterator.next();
                String uuid = (String) fsUuidField.get(volume);
                // Volumes without a file-system UUID, or not mounted writable, are skipped.
                if (uuid != null && ((Boolean) isMountedWritable.invoke(volume, new Object[0])).booleanValue()) {
                    String path = (String) pathField.get(volume);
                    String internalPath = (String) internalPathField.get(volume);
                    Object disk = diskField.get(volume);
                    String label = null;
                    boolean isMyFiles = true;
                    // ChromeOS "My files" volume is shown under its file system label
                    if ("/home/chronos/user/MyFiles".equals(internalPath)) {
                        label = (String) fsLabelField.get(volume);
                    } else {
                        isMyFiles = false;
                    }
                    Boolean usb = false;
                    // A null result from isUsb leaves usb false. The method is invoked a second
                    // time to read the value.
                    if (isUsbMethod.invoke(disk, new Object[0]) != null) {
                        usb = (Boolean) isUsbMethod.invoke(disk, new Object[0]);
                    }
                    boolean isUsb = usb.booleanValue();
                    // isSd is unboxed directly, so a null here throws an NPE. The catch below then
                    // turns the whole scan into null.
                    boolean isSd = ((Boolean) isSdMethod.invoke(disk, new Object[0])).booleanValue();
                    // A different SD card than last time: drop the permission granted for the old one
                    if (isSd && !TextUtils.isEmpty(uuid) && path.contains("/sdcard")) {
                        String lastUuid = PrefStore.getString2("last_sd_uuid", "");
                        // An empty stored value means no card has been recorded yet. The first
                        // card is stored without releasing anything, and a later different UUID
                        // releases the old grant.
                        if ("".equals(lastUuid)) {
                            PrefStore.putString2("last_sd_uuid", uuid);
                        } else if (!uuid.equals(lastUuid)) {
                            PrefStore.putString2("last_sd_uuid", uuid);
                            FileOps.releasePermission(FileOps.toUri(path));
                        }
                    }
                    // The "My files" volume keeps its file-system label. Any other volume is named
                    // by string resource R.string.vb or R.string.s1, chosen by isUsb.
                    String name = label == null ? MyApplication.requireApp().getString(isUsb ? R.string.vb : R.string.s1) : label;
                    DiskInfo volumeInfo = new DiskInfo(uuid, true, path, true, isUsb, isSd, name, null, null);
                    if (isMyFiles) {
                        // The "My files" volume is marked read-only and never becomes the cached
                        // removable path.
                        volumeInfo.setReadOnly(true);
                    }
                    if (!isMyFiles && !isUsb) {
                        removableStoragePath = path;
                    }
                    volumeList.add(volumeInfo);
                }
            }
            // Move the first USB volume to the end of the list
            Iterator<DiskInfo> volumeIterator = volumeList.iterator();
            while (true) {
                if (!volumeIterator.hasNext()) {
                    usbVolume = null;
                    break;
                }
                usbVolume = volumeIterator.next();
                if (usbVolume.isUsb()) {
                    break;
                }
            }
            // Only the first USB volume found is moved to the end. Any later USB volumes keep
            // their positions.
            if (usbVolume != null) {
                volumeList.remove(usbVolume);
                volumeList.add(usbVolume);
            }
            return volumeList;
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException | NoSuchFieldException | ClassNotFoundException | NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Keeps only removable volumes whose state is "mounted". A volume counts as USB when its
     * lowercased path contains "usb", and as SD otherwise. Returns null when the system list is
     * empty or reflection fails.
     */
    private static List<DiskInfo> getLegacyVolumes(StorageManager storageManager) {
        try {
            Method getVolumeList = storageManager.getClass().getDeclaredMethod("getVolumeList", new Class[0]);
            getVolumeList.setAccessible(true);
            Object[] volumes = (Object[]) getVolumeList.invoke(storageManager, new Object[0]);
            if (volumes == null || volumes.length == 0) {
                return null;
            }
            ArrayList volumeList = new ArrayList();
            for (Object volume : volumes) {
                Method isRemovable = volume.getClass().getDeclaredMethod("isRemovable", new Class[0]);
                isRemovable.setAccessible(true);
                if (((Boolean) isRemovable.invoke(volume, new Object[0])).booleanValue()) {
                    Method getState = volume.getClass().getDeclaredMethod("getState", new Class[0]);
                    getState.setAccessible(true);
                    if ("mounted".equals((String) getState.invoke(volume, new Object[0]))) {
                        Method getPath = volume.getClass().getDeclaredMethod("getPath", new Class[0]);
                        getPath.setAccessible(true);
                        String path = (String) getPath.invoke(volume, new Object[0]);
                        boolean contains = path.toLowerCase().contains("usb");
                        int nameRes = contains ? R.string.vb : R.string.s1;
                        DiskInfo volumeInfo = new DiskInfo(true, path, true, contains, !contains, MyApplication.requireApp().getString(nameRes), null, null);
                        if (!contains) {
                            removableStoragePath = path;
                        }
                        volumeList.add(volumeInfo);
                    }
                }
            }
            // On Meizu devices each non-empty subdirectory of /data/system/scsi is added as an
            // extra USB volume.
            if (DeviceBrand.isMeizu()) {
                File[] scsiDirs = new File("/data/system/scsi").listFiles();
                if (scsiDirs != null) {
                    for (File file : scsiDirs) {
                        File[] children = file.listFiles();
                        if (children != null && children.length > 0) {
                            volumeList.add(new DiskInfo(true, file.getAbsolutePath(), true, true, false, MyApplication.requireApp().getString(R.string.vb), null, null));
                        }
                    }
                }
            }
            return volumeList;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return null;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return null;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the paths of volumes whose removable flag equals isRemovable. Each match also
     * overwrites the matching cache, so the last match is cached. Reflection failures are printed
     * and leave the list empty; the result is never null.
     */
    public static List<String> getStorageVolumePaths(boolean isRemovable) {
        ArrayList paths = new ArrayList();
        StorageManager storageManager = (StorageManager) MyApplication.requireApp().getSystemService(Context.STORAGE_SERVICE);
        if (Build.VERSION.SDK_INT >= 30) {
            List<StorageVolume> storageVolumes = storageManager.getStorageVolumes();
            if (storageVolumes != null && storageVolumes.size() > 0) {
                for (StorageVolume storageVolume : storageVolumes) {
                    if (isRemovable == storageVolume.isRemovable()) {
                        File directory = storageVolume.getDirectory();
                        // A volume with no directory gets a path built from its UUID, for example
                        // "/storage/ABCD-1234".
                        String path = directory == null ? "/storage/" + storageVolume.getUuid() : directory.getPath();
                        if (isRemovable) {
                            removableStoragePath = path;
                        } else {
                            primaryStoragePath = path;
                        }
                        paths.add(path);
                    }
                }
            }
        } else {
            try {
                Class<?> volumeClass = Class.forName("android.os.storage.StorageVolume");
                Method getVolumeList = StorageManager.class.getMethod("getVolumeList", new Class[0]);
                Method getPath = volumeClass.getMethod("getPath", new Class[0]);
                Method isRemovableMethod = volumeClass.getMethod("isRemovable", new Class[0]);
                Object volumes = getVolumeList.invoke(storageManager, new Object[0]);
                int length = Array.getLength(volumes);
                for (int i = 0; i < length; i++) {
                    Object volume = Array.get(volumes, i);
                    String path = (String) getPath.invoke(volume, new Object[0]);
                    if (isRemovable == ((Boolean) isRemovableMethod.invoke(volume, new Object[0])).booleanValue()) {
                        if (isRemovable) {
                            removableStoragePath = path;
                        } else {
                            primaryStoragePath = path;
                        }
                        paths.add(path);
                    }
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return paths;
    }

    /**
     * Builds the full list with the primary volume first, labelled with R.string.jc, followed by
     * the scanned volumes.
     */
    public static List<DiskInfo> getAllVolumes() {
        String primaryPath = getPrimaryStoragePath();
        ArrayList volumes = new ArrayList();
        if (primaryPath != null) {
            DiskInfo primaryVolume = new DiskInfo(false, primaryPath, true, false, false, MyApplication.requireApp().getString(R.string.jc), null, null);
            primaryStoragePath = primaryPath;
            volumes.add(primaryVolume);
        }
        List<DiskInfo> storageVolumes = getStorageVolumes();
        if (storageVolumes != null) {
            for (DiskInfo volumeInfo : storageVolumes) {
                if (volumeInfo.getPath() != null && volumeInfo.getPath().startsWith("/mnt/expand/")) {
                    volumeInfo.setPath("/storage/emulated/0");
                }
                if (primaryPath == null || !primaryPath.equals(volumeInfo.getPath())) {
                    volumes.add(volumeInfo);
                }
            }
        }
        return volumes;
    }

    /**
     * Returns 0 for an empty path or when StatFs cannot be built for it.
     */
    public static long getTotalSpace(String path) {
        if (TextUtils.isEmpty(path)) {
            return 0;
        }
        StatFs statFs;
        try {
            statFs = new StatFs(path);
        } catch (Exception ignored) {
            return 0;
        }
        return statFs.getTotalBytes();
    }

    /**
     * Same as getTotalSpace, but records why it returned 0. status[0] becomes -1 for an empty path
     * and -2 when StatFs fails, and stays untouched on success. status needs at least one element.
     */
    public static long getTotalSpaceWithStatus(String path, int[] status) {
        if (TextUtils.isEmpty(path)) {
            status[0] = -1;
            return 0;
        }
        StatFs statFs;
        try {
            statFs = new StatFs(path);
        } catch (Exception ignored) {
            status[0] = -2;
            return 0;
        }
        return statFs.getTotalBytes();
    }

    public static long getAvailableSpace(String path) {
        if (TextUtils.isEmpty(path)) {
            return 0;
        }
        StatFs statFs;
        try {
            statFs = new StatFs(path);
        } catch (Exception ignored) {
            return 0;
        }
        // Free space counts only blocks available to the app: block size times available blocks.
        return statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
    }


    public static long getUsedSpace(String path) {

        // Each term builds its own StatFs, so the two readings are taken one after the other.
        return getTotalSpace(path) - getAvailableSpace(path);
    }

    /**
     * A path passes if it contains the primary path, or is a SAF document URI whose resolved path
     * contains it.
     */
    private static boolean isPathOnStorageVolume(String path) {
        String primaryStoragePath = getPrimaryStoragePath();
        if (primaryStoragePath == null || path == null) {
            return false;
        }
        if (path.contains(primaryStoragePath)) {
            return true;
        }
        if (FileUtil.isScopedStorageUri(path) && FileUtil.getPathFromDocumentUri(path).contains(primaryStoragePath)) {
            return true;
        }
        // By Java precedence, the && chain before || forms one group. The persisted-permission
        // check on the volume root therefore runs on every API level whenever that group is false.
        return Build.VERSION.SDK_INT >= 30 && Environment.isExternalStorageManager() && !path.startsWith("content://") && FileUtils.canWriteToDir(PermissionUI.findStorageVolumePath(path)) || FileOps.isPersisted(FileOps.resolvePath(PermissionUI.findStorageVolumePath(path)));
    }

    public static boolean isWritablePath(String path) {
        if (path == null) {
            return false;
        }
        // A path containing "*", an SMB or FTP path, or a storage-volume path counts as writable.
        // Below API 23, a direct write check on the volume root is also accepted.
        return path.contains("*") || NetworkUtils.isSmbOrFtpPath(path) || isPathOnStorageVolume(path) || (Build.VERSION.SDK_INT < 23 && FileUtils.canWriteToDir(PermissionUI.findStorageVolumePath(path)));
    }

    public static boolean isPrimaryPath(String path) {
        if (path == null) {
            return false;
        }
        // The main thread gets only a string prefix test. Other threads look up the owning volume.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return path.startsWith("/storage/emulated/0");
        }
        return isInternalPath(new LocalFile(path));
    }

    public static boolean isInternalPath(FileItem file) {
        DiskInfo volumeInfo = findVolumeByPath(file);
        // A path with no matching volume counts as internal. Otherwise the volume must be neither
        // SD nor USB.
        return volumeInfo == null || !(volumeInfo.isSdCard() || volumeInfo.isUsb());
    }

    public static boolean isInStorage(File file) {
        return isUnderRemovableStorage(file.getAbsolutePath());
    }

    public static boolean isUnderRemovableStorage(String path) {
        String removablePath = getRemovableStoragePath();
        // Plain string prefix test. False when no removable path is cached or found.
        return removablePath != null && path.startsWith(removablePath);
    }

    public static boolean isPrimaryVolumePath(FileItem file) {
        DiskInfo volumeInfo = findVolumeByPath(file);
        // True when no volume matches or when the matching volume is USB.
        return volumeInfo == null || volumeInfo.isUsb();
    }

    /** A path on this device's file system (not a content URI, cloud or network path). */
    public static boolean isLocalPath(String path) {
        return path != null && path.startsWith("/");
    }

    /** A document inside a tree the user granted through SAF (content://.../tree/...). */
    public static boolean isSafDocument(UriDocumentFile file) {
        List<String> segments = file.getUri().getPathSegments();
        return segments.size() >= 2 && "tree".equals(segments.get(0));
    }

    public static boolean isStorageRoot(String path) {
        // A root match that includes USB volumes.
        return isStorageRootMounted(path, false);
    }

    /** A storage root or the Android/data, Android/obb folders: no rename, hide, favorite or safe folder. */
    public static boolean isProtected(FileItem item) {
        if (item == null) {
            return false;
        }
        String path = item.getAbsolutePath();
        return isStorageRoot(path) || FileUtil.isRestrictedAndroidDir(path);
    }

    /** A path on the primary storage, or with includeRemovable also on an SD card or USB volume. */
    public static boolean isStoragePath(String path, boolean includeRemovable) {
        if (path == null) {
            return false;
        }
        // Primary storage is checked first, without scanning volumes.
        if (path.startsWith(getPrimaryStoragePath())) {
            return true;
        }
        if (includeRemovable) {
            // Each call rescans all volumes, and the primary volume appears again at the head of
            // this list.
            for (DiskInfo volume : getAllVolumes()) {
                if (volume.getPath() != null && path.startsWith(volume.getPath())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The external storage directory matches with or without a trailing slash. Other roots must
     * equal a removable volume path exactly, and excludeUsb skips USB volumes. A failed scan gives
     * false.
     */
    public static boolean isStorageRootMounted(String path, boolean excludeUsb) {
        String absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (absolutePath.equals(path) || (absolutePath + "/").equals(path)) {
            return true;
        }
        List<DiskInfo> list = getStorageVolumes();
        if (list != null) {
            Iterator<DiskInfo> iterator = list.iterator();
            while (iterator.hasNext()) {
                DiskInfo volumeInfo = iterator.next();
                if (!volumeInfo.isRemovable() || !volumeInfo.getPath().equals(path)) {
                    continue;
                }
                if (excludeUsb && volumeInfo.isUsb()) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }

}
