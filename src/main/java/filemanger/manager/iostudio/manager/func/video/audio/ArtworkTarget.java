/*
 * Acts as a Glide target that loads one path's bitmap at a fixed size and reports success or
 * failure to a callback. It keeps the loaded bitmap in a public field, which the notification code
 * reads until Glide clears it.
 */
package filemanger.manager.iostudio.manager.func.video.audio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public class ArtworkTarget extends CustomTarget<Bitmap> {
    /**
     * Identifies which track this load belongs to; callers compare it with the current path to
     * drop stale results.
     */
    public final String path;
    public final Context context;
    /**
     * Null until a load succeeds and reset when Glide clears the target. The failure handler in
     * AudioService may also put a fallback bitmap here.
     */
    public Bitmap bitmap;
    private final ArtworkCallback callback;

    public ArtworkTarget(Context context, String path, int width, int height, ArtworkCallback callback) {
        super(width, height);
        this.path = path;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        super.onLoadFailed(errorDrawable);
        callback.onArtworkFailed(this);
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
        // Glide takes the bitmap back; it must no longer be shown.
        bitmap = null;
    }

    @Override
    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
        // A recycled bitmap is ignored, so bitmap keeps its previous value and no callback fires.
        if (resource.isRecycled()) return;

        ArtworkCallback cb = callback;
        if (cb == null) return;

        // store reference for Notification usage later
        bitmap = resource;
        cb.onArtworkLoaded(this);
    }

    public interface ArtworkCallback {
        void onArtworkLoaded(ArtworkTarget target);
        void onArtworkFailed(ArtworkTarget target);
    }
}
