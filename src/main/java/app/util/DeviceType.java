/*
 * Two constants that tell an Android phone apart from an Android tablet.
 */
package app.util;

public enum DeviceType {
    ANDROID_PHONE,
    ANDROID_TABLET
}
