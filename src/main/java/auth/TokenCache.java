/*
 * Stores each account's AuthResponse as four entries, each keyed by the account name plus a
 * suffix, in a private preferences file. The save and clear methods write asynchronously with
 * apply, and load rebuilds a session from whatever entries exist.
 */
package auth;

import android.content.Context;
import android.content.SharedPreferences;

import filemanger.manager.iostudio.manager.MyApplication;

/** Keeps each OneDrive account's tokens across runs, in the app's own preferences. */
public class TokenCache {
    private final SharedPreferences prefs = MyApplication.getInstance()
            .getSharedPreferences("onedrive_tokens", Context.MODE_PRIVATE);

    public void save(String accountName, AuthResponse session) {
        // A null token or scope passed to putString removes that key, so load reads it back as
        // null.
        prefs.edit()
                .putString(accountName + ".access", session.getAccessToken())
                .putString(accountName + ".refresh", session.getRefreshToken())
                .putString(accountName + ".scope", session.getScope())
                .putLong(accountName + ".expires", session.getExpiresAt())
                .apply();
    }

    /** The saved session; an empty one when the account has none. */
    public AuthResponse load(String accountName) {
        AuthResponse session = new AuthResponse();
        // Missing entries give nulls and an expiry of 0, so an unknown account yields a session
        // that isValid reports as not signed in.
        session.restore(prefs.getString(accountName + ".access", null),
                prefs.getString(accountName + ".refresh", null),
                prefs.getString(accountName + ".scope", null),
                prefs.getLong(accountName + ".expires", 0L));
        return session;
    }

    public void clear(String accountName) {
        // Removing the keys, rather than writing empty values, lets load return its defaults for a
        // cleared account.
        prefs.edit()
                .remove(accountName + ".access")
                .remove(accountName + ".refresh")
                .remove(accountName + ".scope")
                .remove(accountName + ".expires")
                .apply();
    }
}
