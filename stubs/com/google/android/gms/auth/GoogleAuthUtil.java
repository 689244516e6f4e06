/* Stand-in for the Google auth part of Play services (play-services-auth, not served here), which google-api-client-android calls: nobody is signed in. */
package com.google.android.gms.auth;

import android.content.Context;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    /** No account is signed in here, so no token is ever issued. */
    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        throw new GoogleAuthException("Not signed in: " + accountName);
    }

    public static void clearToken(Context context, String token) {
    }
}
