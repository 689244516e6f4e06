/*
 * Glide transformation that downsamples a bitmap by an integer factor and blurs the smaller copy,
 * defaulting to radius 25 and sampling 1. Instances with the same radius and sampling are equal
 * and produce the same disk cache key, so Glide can reuse cached results between them.
 */
package glide.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import blur.BlurUtils;

import java.security.MessageDigest;

import com.bumptech.glide.load.Key;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

public class BlurTransformation
extends BitmapTransformation {
    private static int defaultRadius = 25;
    private static int defaultSampling = 1;
    private int radius;
    private int sampling;

    public BlurTransformation() {
        this(defaultRadius, defaultSampling);
    }

    public BlurTransformation(int radius) {
        this(radius, defaultSampling);
    }

    public BlurTransformation(int radius, int sampling) {
        this.radius = radius;
        this.sampling = sampling;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Radius and sampling are appended to a fixed prefix, so changing either changes the cache
        // key.
        String id = "jp.wasabeef.glide.transformations.BlurTransformation.1" + this.radius + this.sampling;
        messageDigest.update(id.getBytes(Key.CHARSET));
    }

    @Override
    protected Bitmap transformBitmap(Context context, BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        // Example: a 1000x800 source with sampling 2 gives a 500x400 pooled bitmap, and scaling
        // the canvas by 0.5 draws the whole source into it.
        int scaledWidth = width / this.sampling;
        int scaledHeight = height / this.sampling;
        Bitmap bitmap = pool.get(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
        // Density is copied so the smaller bitmap reports the same density as the source.
        this.copyDensity(toTransform, bitmap);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(1.0f / (float)this.sampling, 1.0f / (float)this.sampling);
        Paint paint = new Paint();
        paint.setFlags(2);
        canvas.drawBitmap(toTransform, 0.0f, 0.0f, paint);
        return BlurUtils.blur(bitmap, this.radius, true);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof BlurTransformation) {
            BlurTransformation other = (BlurTransformation)o;
            return other.radius == this.radius && other.sampling == this.sampling;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Equal radius and sampling always produce equal hashes, matching equals.
        return 737513610 + this.radius * 1000 + this.sampling * 10;
    }

    public String toString() {
        return "BlurTransformation(radius=" + this.radius + ", sampling=" + this.sampling + ")";
    }
}
