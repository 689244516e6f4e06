/*
 * Static helpers that resolve colours, system services and the main-thread executor from a
 * Context; the colour and service lookups turn a null library result into an exception through
 * Intrinsics.checkNotNull instead of returning null.
 */
package app.util;

import androidx.appcompat.content.res.AppCompatResources;
import android.content.Context;
import android.content.res.ColorStateList;

import androidx.core.content.ContextCompat;

import java.util.concurrent.Executor;

import kotlin.jvm.internal.Intrinsics;

public final class ContextExtKt {

    public static final ColorStateList getColorStateList(Context context, int resId) {
        // A null from AppCompatResources fails in checkNotNull, so callers always get a list or an
        // exception.
        ColorStateList d = AppCompatResources.getColorStateList(context, resId);
        Intrinsics.checkNotNull(d);
        return d;
    }

    public static final int getColor(Context context, int resId) {
        // Takes the state list's default colour, so a resource with several states yields only its
        // unqualified colour.
        return getColorStateList(context, resId).getDefaultColor();
    }

    /**
     * ContextCompat returns null when no service matches the class; that null goes to
     * Intrinsics.checkNotNull.
     */
    public static final <T> T getSystemService(Context context, Class<T> cls) {
        T system = (T) ContextCompat.getSystemService(context, cls);
        Intrinsics.checkNotNull(system);
        return system;
    }

    public static final Executor getMainExecutor2(Context context) {
        Executor executor = ContextCompat.getMainExecutor(context);
        return executor;
    }
}
