/*
 * Pairs a bitmap with a rotation in degrees and reports the size and matrix for showing it turned.
 * Odd multiples of 90 count as quarter turns, which swap the sides. getWidth and getHeight return
 * the shown sizes through getRotatedHeight and getRotatedWidth. getDisplayMatrix rotates the
 * bitmap about its centre and recentres it in that box.
 */
package com.torsavia.screenrecorder.edit.crop;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class RotatedBitmap {

    private Bitmap bitmap;
    private int rotation;

    public RotatedBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.rotation = 0;
    }

    public RotatedBitmap(Bitmap bitmap, int rotation) {
        this.bitmap = bitmap;
        // Reduced modulo 360, unlike setRotation; a negative value keeps its sign, so -450 becomes
        // -90.
        this.rotation = rotation % 360;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getRotatedWidth() {
        if (bitmap == null) {
            return 0;
        }
        return isQuarterTurn() ? bitmap.getWidth() : bitmap.getHeight();
    }

    /**
     * For a 100x50 bitmap at 90°: shift by (-50, -25), rotate, then shift by (25, 50), which is
     * half of the shown width 50 and height 100. A rotation of 0 gives the identity matrix.
     */
    public Matrix getDisplayMatrix() {
        Matrix matrix = new Matrix();
        if (rotation != 0) {
            matrix.preTranslate(-(bitmap.getWidth() / 2), -(bitmap.getHeight() / 2));
            matrix.postRotate(rotation);
            matrix.postTranslate(getRotatedHeight() / 2, getRotatedWidth() / 2);
        }
        return matrix;
    }

    /**
     * Width of the picture as shown at its rotation (getRotatedHeight holds it).
     */
    public int getWidth() {
        return getRotatedHeight();
    }

    /**
     * Height of the picture as shown at its rotation (getRotatedWidth holds it).
     */
    public int getHeight() {
        return getRotatedWidth();
    }

    public int getRotation() {
        return rotation;
    }

    public int getRotatedHeight() {
        if (bitmap == null) {
            return 0;
        }
        return isQuarterTurn() ? bitmap.getHeight() : bitmap.getWidth();
    }

    public boolean isQuarterTurn() {
        // 270/90 = 3 is odd, so true; 180 gives 2, false; 45 truncates to 0, false; -90 gives -1,
        // whose remainder is non-zero, true.
        int noQuarterTurns = (rotation / 90);
        return noQuarterTurns % 2 != 0;
    }

    /**
     * Frees the pixels and drops the reference, so the size getters return 0 afterwards.
     */
    public void recycle() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }
}
