/*
 * Vibrates the device once for the given milliseconds through the system vibrator service.
 */
package app.util;

import android.content.Context;
import android.os.Vibrator;

public class VibratorUtils {
    public static void vibrate2(Context context, long ms) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(ms);
    }
}
