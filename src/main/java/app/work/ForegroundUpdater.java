/*
 * Has the same call shape with the id named workSpecId. The returned ListenableFuture<Void>
 * signals completion only and carries no value.
 */
package app.work;

import android.content.Context;

import androidx.work.ForegroundInfo;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.UUID;

public interface ForegroundUpdater {
    ListenableFuture<Void> updateForeground(Context context, UUID workSpecId, ForegroundInfo foregroundInfo);
}
