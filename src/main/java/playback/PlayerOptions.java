package playback;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;

/**
 * The player's saved screen orientation, read with load() and put on the screen with apply().
 */
public class PlayerOptions {

    private final Activity activity;
    private int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    public PlayerOptions(Activity activity) {
        this.activity = activity;
    }

    public void load() {
        orientation = PreferenceManager.getDefaultSharedPreferences(activity)
                .getInt("player_orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public void apply() {
        activity.setRequestedOrientation(orientation);
    }
}
