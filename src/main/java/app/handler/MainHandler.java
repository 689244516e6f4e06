/*
 * Process-wide holder for the application context and a Handler bound to the main looper. init
 * must run before getInstance or getAppContext return anything but null, and later init calls are
 * ignored, so the first context is kept. postTask and removeTask pass Runnables to that
 * main-thread handler.
 */
package app.handler;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MainHandler {

    private static Context appContext;
    private final Handler mainHandler;
    private static MainHandler instance;
    
    private MainHandler(Context appContext) {
        this.appContext = appContext;
        mainHandler = new Handler(Looper.getMainLooper());
    }
    
    public static Context getAppContext() {
        return appContext;
    }

    public static MainHandler getInstance() {
        return instance;
    }

    public static void init(Context appContext) {
        if (instance == null) {
            instance = new MainHandler(appContext);
        }
    }

    public void removeTask(Runnable r) {
        mainHandler.removeCallbacks(r);
    }

    public void postTask(Runnable r, long delayMillis) {
        mainHandler.postDelayed(r, delayMillis);
    }

    public void reportEvent(int flag, String msg, long seqNum, long ts) {
    }

}
