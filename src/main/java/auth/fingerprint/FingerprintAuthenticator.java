/*
 * Wraps the platform FingerprintManager to check for sensor and enrollment, start a scan, and
 * cancel it. The same object is the system's authentication callback. It forwards each result to a
 * FingerprintCallback while one is set. Use canAuthenticate, then startAuthentication, then
 * cancelAuthentication or wait for a result. Call clearCallback to stop results from reaching a
 * listener that is leaving.
 */
package auth.fingerprint;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

public class FingerprintAuthenticator extends FingerprintManager.AuthenticationCallback {
    private FingerprintManager fingerprintManager;
    private FingerprintCallback callback;
    private CancellationSignal cancelSignal;

    /**
     * On API 23 the manager is fetched without a feature check; above 23 only if the device
     * reports FEATURE_FINGERPRINT. Below 23 it stays null, so every check returns false.
     */
    @SuppressWarnings("deprecation")
    public FingerprintAuthenticator(Context context, FingerprintCallback callback) {
        fingerprintManager = null;
        if (Build.VERSION.SDK_INT == 23) {
            fingerprintManager = context.getSystemService(FingerprintManager.class);
        } else if (Build.VERSION.SDK_INT > 23 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
            fingerprintManager = context.getSystemService(FingerprintManager.class);
        }

        this.callback = callback;
    }

    /**
     * Has a fingerprint been enrolled on the device?
     *
     * @return true: if the device has a fingerprint registered
     */
    @SuppressWarnings("deprecation")
    public boolean isEnrolled() {
        return fingerprintManager != null && Build.VERSION.SDK_INT >= 23 && fingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * Is the hardware fingerprint sensor available?
     *
     * @return true: has a fingerprint sensor
     */
    @SuppressWarnings("deprecation")
    public boolean isHardwareSupported() {
        return fingerprintManager != null && Build.VERSION.SDK_INT >= 23 && fingerprintManager.isHardwareDetected();
    }

    /**
     * Can identity verification be performed?
     *
     * @return true: Yes because a fingerprint sensor is available and has a fingerprint registered
     */
    @SuppressWarnings("deprecation")
    public boolean canAuthenticate() {
        // Both hardware and at least one enrolled fingerprint are required; missing either one
        // returns false.
        return fingerprintManager != null && Build.VERSION.SDK_INT >= 23 && fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * Each override checks for null, so events arriving after this call are dropped.
     */
    public void clearCallback() {
        this.callback = null;
    }


    /**
     * Start Fingerprint Verification
     */
    @SuppressWarnings("deprecation")
    public void startAuthentication() {
        // Returns without notifying the callback, so callers should check canAuthenticate first if
        // they need to know why nothing started.
        if (!canAuthenticate()) {
            return;
        }

        // A new signal for each start lets cancelAuthentication stop the most recent scan.
        cancelSignal = new CancellationSignal();
        if (Build.VERSION.SDK_INT >= 23) {
            // Passes no crypto object, flags 0 and this object as the receiver of results; with a
            // null handler the events are delivered on the main thread.
            fingerprintManager.authenticate(null, cancelSignal, 0, this, null);
        }
    }

    /**
     * Cancel the authentication
     */
    public void cancelAuthentication() {
        // The null check and reset make a second cancel, or a cancel before any start, do nothing.
        if (cancelSignal != null) {
            cancelSignal.cancel();
            cancelSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errorResult, CharSequence errString) {
        // Each override calls the base method and then forwards to the callback; help events pass
        // only the text, not the id.
        super.onAuthenticationError(errorResult, errString);
        if (callback != null) {
            callback.onError(errorResult, errString);
        }
    }

    @Override
    public void onAuthenticationFailed() {
        super.onAuthenticationFailed();
        if (callback != null) {
            callback.onFailed();
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        super.onAuthenticationHelp(helpMsgId, helpString);
        if (callback != null) {
            callback.onHelp(helpString);
        }
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);
        if (callback != null) {
            callback.onSucceeded();
        }
    }
}
