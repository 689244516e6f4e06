/*
 * Picks which CompatService to create from the device SDK level: SdkCompat from level 34 up,
 * including when the level is unknown, and the parent's service below that.
 */
package app.compat;

import impl.SdkCompat;
import platform.DefaultCompat;
import service.CompatService;

public class AndroidCompat extends DefaultCompat {

    // An unknown SDK version counts as new enough
    private boolean isSdkAtLeast(int sdkVersion) {
        Integer sdkInt = SdkVersion.sdkInt;
        return sdkInt == null || sdkInt >= sdkVersion;
    }

    @Override
    public CompatService createCompatService() {
        return isSdkAtLeast(34) ? new SdkCompat() : super.createCompatService();
    }

    private static final class SdkVersion {
        public static final SdkVersion INSTANCE = new SdkVersion();

        public static final Integer sdkInt;

        static {
            Integer num = null;
            Integer num2;
            // Reading the field by reflection lets this run where the Android class cannot be
            // loaded. Any failure, a non-Integer value, or a value of zero or less leaves sdkInt
            // null, which isSdkAtLeast treats as new enough.
            try {
                Object obj = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
                num2 = obj instanceof Integer ? (Integer) obj : null;
            } catch (Throwable unused) {
                num2 = null;
            }
            if (num2 != null && num2.intValue() > 0) {
                num = num2;
            }
            sdkInt = num;
        }

    }

}
