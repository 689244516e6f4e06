package firebase;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Starts Firebase for the app: creates the analytics instance that events are logged to.
 */
public final class FirebaseInitializer {

    private FirebaseInitializer() {
    }

    public static void initialize(Context context) {
        FirebaseAnalytics.getInstance(context.getApplicationContext());
    }
}
