/* Stand-in for the Google auth part of Play services (play-services-auth, not served here), which google-api-client-android calls: nobody is signed in. */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
