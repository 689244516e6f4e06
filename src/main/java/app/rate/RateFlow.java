package app.rate;

import android.content.Context;

import app.prefs.AppPrefs;
import listener.RateListener;

/**
 * What follows a rating below five stars: instead of the store, the user is asked for feedback.
 */
public class RateFlow {
    public void start(Context context, AppPrefs config, RateListener listener) {
        if (listener != null) {
            listener.onSendFeedback();
        }
    }
}
