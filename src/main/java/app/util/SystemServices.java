/*
 * Gives app-wide access to system services and components taken from the application instance.
 * Each one sits in a Kotlin Lazy built from a private loader, so the service is fetched on first
 * getValue and then reused. The public accessors read their holders and cast the untyped value. Of
 * the two public accessors, only getPackageManager2 checks its value for null.
 */
package app.util;

import kotlin.jvm.internal.Intrinsics;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.storage.StorageManager;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import filemanger.manager.iostudio.manager.MyApplication;

import kotlin.Lazy;
import kotlin.LazyKt;

import java.util.concurrent.Executor;

public final class SystemServices {
    /**
     * Kotlin's default lazy is synchronized: the first access runs the loader under a lock and
     * caches the result, including a null one.
     */
    private static final Lazy contentResolverHolder = LazyKt.lazy(SystemServices::getContentResolver2);
    private static final Lazy executorHolder = LazyKt.lazy(SystemServices::getExecutor);
    private static final Lazy packageManagerHolder = LazyKt.lazy(SystemServices::loadPackageManager);
    private static final Lazy clipboardManagerHolder = LazyKt.lazy(SystemServices::getClipboardManager);
    private static final Lazy inputMethodManagerHolder = LazyKt.lazy(SystemServices::getInputMethodManager);
    private static final Lazy notificationManagerHolder = LazyKt.lazy(SystemServices::getNotificationManager);
    private static final Lazy powerManagerHolder = LazyKt.lazy(SystemServices::getPowerManager);
    private static final Lazy storageManagerHolder = LazyKt.lazy(SystemServices::getStorageManager);
    private static final Lazy wifiManagerHolder = LazyKt.lazy(SystemServices::loadWifiManager);

    private static final ClipboardManager getClipboardManager() {
        return ContextCompat.getSystemService(MyApplication.getInstance(), ClipboardManager.class);
    }

    private static final ContentResolver getContentResolver2() {
        return MyApplication.getInstance().getContentResolver();
    }

    /**
     * Intrinsics throws NullPointerException when the loader returned null, instead of passing
     * null to callers.
     */
    public static final PackageManager getPackageManager2() {
        Object value = packageManagerHolder.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
        return (PackageManager) value;
    }

    /**
     * No null check here: ContextCompat.getSystemService may return null, and that null is
     * returned to the caller.
     */
    public static final WifiManager getWifiManager() {
        return (WifiManager) wifiManagerHolder.getValue();
    }

    private static final InputMethodManager getInputMethodManager() {
        return ContextCompat.getSystemService(MyApplication.getInstance(), InputMethodManager.class);
    }

    /**
     * Executor that runs its tasks on the application's main thread.
     */
    private static final Executor getExecutor() {
        return ContextCompat.getMainExecutor(MyApplication.getInstance());
    }

    /**
     * The Intrinsics check fails loudly if NotificationManagerCompat.from ever yields null.
     */
    private static final NotificationManagerCompat getNotificationManager() {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(MyApplication.getInstance());
        Intrinsics.checkNotNullExpressionValue(notificationManager, "from(...)");
        return notificationManager;
    }

    private static final PackageManager loadPackageManager() {
        return MyApplication.getInstance().getPackageManager();
    }

    private static final PowerManager getPowerManager() {
        return ContextCompat.getSystemService(MyApplication.getInstance(), PowerManager.class);
    }

    private static final StorageManager getStorageManager() {
        return ContextCompat.getSystemService(MyApplication.getInstance(), StorageManager.class);
    }

    private static final WifiManager loadWifiManager() {
        return ContextCompat.getSystemService(MyApplication.getInstance(), WifiManager.class);
    }
}
