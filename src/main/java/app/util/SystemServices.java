package app.util;

import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.storage.StorageManager;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.NotificationManagerCompat;

import filemanger.manager.iostudio.manager.MyApplication;

import hi.h_2;
import hi.i_2;

import java.util.concurrent.Executor;

/**
 * Holders for system services and other app-wide objects, each supplied by a private loader that
 * reads the application instance.
 */
public final class SystemServices {
    private static final h_2 contentResolverHolder = i_2.b(SystemServices::getContentResolver2);
    private static final h_2 executorHolder = i_2.b(SystemServices::getExecutor);
    private static final h_2 packageManagerHolder = i_2.b(SystemServices::loadPackageManager);
    private static final h_2 clipboardManagerHolder = i_2.b(SystemServices::getClipboardManager);
    private static final h_2 inputMethodManagerHolder = i_2.b(SystemServices::getInputMethodManager);
    private static final h_2 notificationManagerHolder = i_2.b(SystemServices::getNotificationManager);
    private static final h_2 powerManagerHolder = i_2.b(SystemServices::getPowerManager);
    private static final h_2 storageManagerHolder = i_2.b(SystemServices::getStorageManager);
    private static final h_2 wifiManagerHolder = i_2.b(SystemServices::loadWifiManager);

    /**
     * Loaders use the application context, so the services are not tied to any activity's
     * lifetime.
     */
    private static final ClipboardManager getClipboardManager() {
        return ContextUtils.getSystemService(MyApplication.INSTANCE.getInstance(), ClipboardManager.class);
    }

    private static final ContentResolver getContentResolver2() {
        return MyApplication.INSTANCE.getInstance().getContentResolver();
    }

    /**
     * The cast is unchecked because the holder returns the loader's result as Object.
     */
    public static final PackageManager getPackageManager2() {
        Object value = packageManagerHolder.getValue();
        wi.m_2.e(value, "getValue(...)");
        return (PackageManager) value;
    }

    /**
     * No check is made here, unlike in getPackageManager2, so the result is whatever the loader
     * returned.
     */
    public static final WifiManager getWifiManager() {
        return (WifiManager) wifiManagerHolder.getValue();
    }

    private static final InputMethodManager getInputMethodManager() {
        return ContextUtils.getSystemService(MyApplication.INSTANCE.getInstance(), InputMethodManager.class);
    }

    private static final Executor getExecutor() {
        return ContextUtils.getMainExecutor2(MyApplication.INSTANCE.getInstance());
    }

    private static final NotificationManagerCompat getNotificationManager() {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(MyApplication.INSTANCE.getInstance());
        wi.m_2.e(notificationManager, "from(...)");
        return notificationManager;
    }

    private static final PackageManager loadPackageManager() {
        return MyApplication.INSTANCE.getInstance().getPackageManager();
    }

    private static final PowerManager getPowerManager() {
        return ContextUtils.getSystemService(MyApplication.INSTANCE.getInstance(), PowerManager.class);
    }

    private static final StorageManager getStorageManager() {
        return ContextUtils.getSystemService(MyApplication.INSTANCE.getInstance(), StorageManager.class);
    }

    private static final WifiManager loadWifiManager() {
        return ContextUtils.getSystemService(MyApplication.INSTANCE.getInstance(), WifiManager.class);
    }
}
