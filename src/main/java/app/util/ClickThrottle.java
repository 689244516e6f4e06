/*
 * Rate-limits clicks app-wide: isClickAllowed returns true and records the time only when at least
 * 500 ms of elapsed realtime have passed since the last accepted click.
 */
package app.util;

import android.os.SystemClock;

public class ClickThrottle {
    private static long lastClickTime = 0;

    public static boolean isClickAllowed() {
        if (isIntervalElapsed()) {
            lastClickTime = SystemClock.elapsedRealtime();
            return true;
        }
        return false;
    }

    private static boolean isIntervalElapsed() {
        // 检查距上次点击是否已过至少500毫秒
        return (SystemClock.elapsedRealtime() - lastClickTime) >= 500;
    }
}
