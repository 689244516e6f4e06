package format2;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import filemanger.manager.iostudio.manager.MyApplication;

/**
 * Short toasts from anywhere in the app; a call off the main thread is posted to it.
 */
public final class ToastUtils2 {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ToastUtils2() {
    }

    public static void show(int resId) {
        show(MyApplication.getAppContext().getString(resId));
    }

    public static void show(CharSequence text) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(MyApplication.getAppContext(), text, Toast.LENGTH_SHORT).show();
        } else {
            MAIN.post(() -> Toast.makeText(MyApplication.getAppContext(), text, Toast.LENGTH_SHORT).show());
        }
    }
}
