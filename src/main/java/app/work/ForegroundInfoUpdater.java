/*
 * Declares one asynchronous call that takes a context, an id and ForegroundInfo, and returns
 * ListenableFuture<Void>.
 */
package app.work;

import android.content.Context;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.UUID;

public interface ForegroundInfoUpdater {
    ListenableFuture<Void> updateForeground(Context context, UUID id, androidx.work.ForegroundInfo pub);
}
