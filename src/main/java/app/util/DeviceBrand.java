/*
 * Identifies the device maker from the manufacturer string that utilcode's DeviceUtils reports,
 * using case-insensitive substring checks; each check returns false when that string is null.
 */
package app.util;

public class DeviceBrand {
    public static String getManufacturer() {
        return com.blankj.utilcode.util.DeviceUtils.getManufacturer();
    }

    public static boolean isMeizu() {
        return com.blankj.utilcode.util.DeviceUtils.getManufacturer() != null && com.blankj.utilcode.util.DeviceUtils.getManufacturer().toLowerCase().contains("meizu");
    }

    public static boolean isVivo() {
        return getManufacturer() != null && getManufacturer().toLowerCase().contains("vivo");
    }


    public static boolean isXiaomi() {
        return com.blankj.utilcode.util.DeviceUtils.getManufacturer() != null && com.blankj.utilcode.util.DeviceUtils.getManufacturer().toLowerCase().contains("xiaomi");
    }

}
