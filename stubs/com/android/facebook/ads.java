/* Stand-in for the ad module the app names com.android.facebook.ads (no public artifact): ads never load, so get() does nothing. */
package com.android.facebook;

import android.content.Context;

public final class ads {
    private ads() {
    }

    public static void get(Context context) {
    }
}
