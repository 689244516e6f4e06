package playback;

import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Loads drawables of the player's screens off the main thread.
 */
public class ImageLoader {

    public static void load(ImageView imageView, int drawableRes) {
        Glide.with(imageView).load(drawableRes).into(imageView);
    }
}
