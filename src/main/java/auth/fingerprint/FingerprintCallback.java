/*
 * Receives the four fingerprint events FingerprintAuthenticator forwards, one method each.
 */
package auth.fingerprint;

public interface FingerprintCallback {

    void onError(int errorResult, CharSequence errString);

    void onHelp(CharSequence helpString);

    void onSucceeded();

    void onFailed();
}
