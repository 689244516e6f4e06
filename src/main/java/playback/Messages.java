package playback;

import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

import filemanger.manager.iostudio.manager.MyApplication;

/**
 * Short messages of the player: a toast, or a snackbar with one action.
 */
public class Messages {

    public static void show(int textRes) {
        Toast.makeText(MyApplication.getAppContext(), textRes, Toast.LENGTH_SHORT).show();
    }

    public static void showWithAction(View view, int textRes, String action, View.OnClickListener listener) {
        Snackbar.make(view, textRes, Snackbar.LENGTH_LONG).setAction(action, listener).show();
    }
}
