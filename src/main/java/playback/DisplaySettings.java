package playback;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.WindowManager;

/**
 * Brightness and volume of the player. Integer.MIN_VALUE means "the level last chosen": the
 * saved brightness (or the system's) and the current volume.
 */
public class DisplaySettings {

    private static final String KEY_BRIGHTNESS = "player_brightness";

    /** Brightness in percent, 0 to 100; a given level is saved for later screens. */
    public static void applyBrightness(Activity activity, int level) {
        if (level != Integer.MIN_VALUE) {
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt(KEY_BRIGHTNESS, level).apply();
        } else {
            level = PreferenceManager.getDefaultSharedPreferences(activity).getInt(KEY_BRIGHTNESS, -1);
        }
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.screenBrightness = level < 0 ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : Math.min(level, 100) / 100f;
        activity.getWindow().setAttributes(params);
    }

    /** Music stream volume in steps of the device; Integer.MIN_VALUE keeps it. */
    public static void applyVolume(Activity activity, int level) {
        if (level == Integer.MIN_VALUE) {
            return;
        }
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(0, Math.min(level, max)), 0);
    }
}
