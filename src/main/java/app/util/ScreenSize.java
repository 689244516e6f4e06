/*
 * Sorts an activity's configured screen size into four buckets and gives each a device type: small
 * and normal map to phone, large and extra-large to tablet.
 */
package app.util;

import android.app.Activity;
import android.content.res.Configuration;

public enum ScreenSize {
    SMALL {
        @Override
        public DeviceType getDeviceType() {
            return DeviceType.ANDROID_PHONE;
        }
    },
    NORMAL {
        @Override
        public DeviceType getDeviceType() {
            return DeviceType.ANDROID_PHONE;
        }
    },
    LARGE {
        @Override
        public DeviceType getDeviceType() {
            return DeviceType.ANDROID_TABLET;
        }
    },
    XLARGE {
        @Override
        public DeviceType getDeviceType() {
            return DeviceType.ANDROID_TABLET;
        }
    };

    public abstract DeviceType getDeviceType();

    /**
     * Masks screenLayout down to its size bits. An undefined or unrecognized size falls back to
     * NORMAL, so it counts as a phone.
     */
    public static ScreenSize fromActivity(Activity activity) {
        int layout = activity.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (layout) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return SMALL;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return NORMAL;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return LARGE;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return XLARGE;
            default:
                return NORMAL;
        }
    }
}
