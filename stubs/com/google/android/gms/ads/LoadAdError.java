/* Stand-in for the Google Mobile Ads SDK (play-services-ads, not served here): no ad ever loads or shows. */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }

    /** The answer of every load here (used by the stand-ins only): no fill, delivered later on the main thread as the SDK does. */
    public static void postNoFill(java.util.function.Consumer<LoadAdError> callback) {
        LoadAdError error = new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads");
        new Handler(Looper.getMainLooper()).post(() -> callback.accept(error));
    }
}
