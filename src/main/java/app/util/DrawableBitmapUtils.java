/*
 * Renders a drawable resource into a new ARGB_8888 bitmap enlarged by an integer factor, returning
 * null when the resource can't be loaded.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

import app.util.DimenUtils;

public class DrawableBitmapUtils {
    public static Bitmap drawResourceToBitmap(Context context, int resId) {
        Drawable drawable = null;
        try {
            drawable = AppCompatResources.getDrawable(context, resId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Bitmap bitmap = null;
        if (drawable != null) {
            // Integer scale of at least 1. A 540-pixel-wide screen gives 1080/540 = 2, so a 24×24
            // drawable becomes 48×48. A 720-pixel screen gives 1.5, truncated to 1.
            int toMx = Math.max(1, (int) (1080.0F / DimenUtils.getScreenWidth()));
            bitmap = Bitmap.createBitmap(context.getResources().getDisplayMetrics(),
                    drawable.getIntrinsicWidth() * toMx, drawable.getIntrinsicHeight() * toMx, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }


        return bitmap;
    }
}
