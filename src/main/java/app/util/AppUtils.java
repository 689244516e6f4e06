/*
 * Reads installed packages through the app's PackageManager. cacheAppIcons keeps a PNG of each
 * non-system app's icon in the app cache directory, and tracks which version each PNG came from
 * with empty marker files. The other methods load an icon from an APK file, list non-system apps
 * as AppEntry objects, and fetch an installed app's icon.
 */
package app.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;

import app.storage.AppEntry;

import filemanger.manager.iostudio.manager.MyApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AppUtils {
    /**
     * Marker files in the "version" subfolder are named "<package>_<versionCode>" and record the
     * version each cached PNG was drawn from. An icon is redrawn only when there is no marker or
     * the installed version is higher. Example: marker "com.a_12" with version 13 installed
     * redraws the icon and renames the marker to "com.a_13"; with 12 installed, nothing is done.
     */
    public static void cacheAppIcons() {
        File file = new File(FileUtil.getAppCacheDir());
        File file2 = new File(file, "version");
        // The .nomedia file keeps the cached PNGs out of media scans.
        File file3 = new File(file, ".nomedia");
        if (!file3.exists()) {
            try {
                file3.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!file2.exists()) {
            file2.mkdirs();
        }
        File[] versionFiles = file2.listFiles();
        Map map = new HashMap();
        if (versionFiles != null) {
            for (File file4 : versionFiles) {
                String[] parts = file4.getName().split("_");
                // Only names that split into exactly two parts, with no dot in the version part,
                // become map entries; a non-numeric version is printed and skipped.
                if (parts.length == 2 && !parts[1].contains(".")) {
                    try {
                        map.put(parts[0], Integer.valueOf(parts[1]));
                    } catch (NumberFormatException e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }
        PackageManager packageManager = MyApplication.requireApp().getPackageManager();
        // One try covers the whole loop, so the first exception stops processing for all remaining
        // packages.
        try {
            for (PackageInfo packageInfo : packageManager.getInstalledPackages(0)) {
                // Packages with the lowest flags bit set, ApplicationInfo.FLAG_SYSTEM, are
                // skipped.
                if ((packageInfo.applicationInfo.flags & 1) == 0) {
                    int versionCode = packageInfo.versionCode;
                    String packageName = packageInfo.packageName;
                    Integer num = (Integer) map.get(packageName);
                    boolean needsUpdate = true;
                    if (num != null && versionCode <= num.intValue()) {
                        needsUpdate = false;
                    }
                    if (needsUpdate) {
                        Drawable icon = packageInfo.applicationInfo.loadIcon(packageManager);
                        File file5 = new File(file, packageName + ".png");
                        if (!file5.exists()) {
                            file5.createNewFile();
                        }
                        Bitmap bitmap = DimenUtils.drawableToBitmap(icon);
                        // The marker changes only after the PNG is saved, so a failed save leaves
                        // the old version recorded and the icon is tried again next run.
                        if (bitmap != null && FileUtils.saveBitmapAsPng(file5, bitmap)) {
                            File file6 = new File(file2, packageName + "_" + versionCode);
                            if (num == null && !file6.exists()) {
                                file6.createNewFile();
                            } else {
                                new File(file2, packageName + "_" + num).renameTo(file6);
                            }
                        }
                    }
                }
            }
        } catch (Exception e3) {
            e3.printStackTrace();
        }
    }

    public static Drawable loadApkIcon(String sourceDir) {
        PackageManager packageManager = MyApplication.requireApp().getPackageManager();
        // Returns null when the archive cannot be parsed.
        PackageInfo packageArchiveInfo = packageManager.getPackageArchiveInfo(sourceDir, 1);
        if (packageArchiveInfo != null) {
            ApplicationInfo applicationInfo = packageArchiveInfo.applicationInfo;
            // Both source paths are pointed at the archive so that loadIcon reads the icon from
            // the APK file itself; an OutOfMemoryError while loading is logged and gives null.
            applicationInfo.sourceDir = sourceDir;
            applicationInfo.publicSourceDir = sourceDir;
            try {
                return applicationInfo.loadIcon(packageManager);
            } catch (OutOfMemoryError e) {
                Log.e("ApkIconLoader", e.toString());
            }
        }
        return null;
    }

    /**
     * Builds one AppEntry per non-system package. The size is the length of the base APK file
     * only, and name and apkPath copy label and sourceDir. An exception partway keeps the entries
     * added so far, and that partial list is still cached when caching is enabled.
     */
    public static List<AppEntry> listUserApps() {
        PackageManager packageManager = MyApplication.requireApp().getPackageManager();
        ArrayList<AppEntry> arrayList = new ArrayList<>();
        try {
            Iterator<PackageInfo> it = packageManager.getInstalledPackages(0).iterator();
            while (it.hasNext()) {
                PackageInfo next = it.next();
                if ((next.applicationInfo.flags & 1) == 0) {
                    AppEntry appEntry = new AppEntry();
                    appEntry.label = next.applicationInfo.loadLabel(packageManager).toString();
                    ApplicationInfo applicationInfo = next.applicationInfo;
                    appEntry.sourceDir = applicationInfo.sourceDir;
                    appEntry.packageName = next.packageName;
                    appEntry.splitSourceDirs = applicationInfo.splitSourceDirs;
                    appEntry.size = new File(appEntry.sourceDir).length();
                    appEntry.name = appEntry.label;
                    appEntry.apkPath = appEntry.sourceDir;
                    appEntry.date = next.firstInstallTime;
                    arrayList.add(appEntry);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppListSettings appListSettings = AppListSettings.INSTANCE;
        if (appListSettings.isCacheEnabled()) {
            appListSettings.saveAppList(arrayList);
        }
        return arrayList;
    }

    /**
     * Returns null, after printing the error, when the package is not installed.
     */
    public static Drawable getAppIcon(String packageName) {
        PackageManager packageManager = MyApplication.requireApp().getPackageManager();
        try {
            return packageManager.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
