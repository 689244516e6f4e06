/* Stand-in: the vendor's ad-config server cannot be had here; every fetch answers "no config". */
package helper;

import android.content.Context;

/**
 * Stand-in for the client of the vendor's ad/self-promotion config server, which is not rebuilt
 * here: it answers "no config" (an empty string), so the config check stores nothing and stops.
 */
public final class RemoteConfigClient {
    public RemoteConfigClient(Context context) {
    }

    public String fetchConfig() {
        return "";
    }
}
