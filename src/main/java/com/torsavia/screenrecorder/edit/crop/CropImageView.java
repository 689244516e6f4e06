package com.torsavia.screenrecorder.edit.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Shows the picture being cropped at its rotation, fitted and centred in the view, and draws the
 * crop overlays over it. A finger drags the overlay it lands on, unless a crop is running.
 */
public class CropImageView extends ImageView {

    public final ArrayList<CropOverlay> highlightViews = new ArrayList<>();
    // Fits the shown picture into the view; suppMatrix holds any move made after that.
    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private RotatedBitmap bitmapDisplayed;
    private CropController cropController;
    private CropOverlay motionOverlay;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setCropImage(CropController cropController) {
        this.cropController = cropController;
    }

    public void setRotatedBitmap(RotatedBitmap bitmap, boolean resetSupp) {
        bitmapDisplayed = bitmap;
        setImageBitmap(bitmap == null ? null : bitmap.getBitmap());
        if (resetSupp) {
            suppMatrix.reset();
        }
        updateBaseMatrix();
    }

    public void clear() {
        setRotatedBitmap(null, true);
    }

    private void updateBaseMatrix() {
        baseMatrix.reset();
        if (bitmapDisplayed != null && bitmapDisplayed.getBitmap() != null && getWidth() > 0 && getHeight() > 0) {
            float w = bitmapDisplayed.getWidth();
            float h = bitmapDisplayed.getHeight();
            float scale = Math.min(getWidth() / w, getHeight() / h);
            baseMatrix.postScale(scale, scale);
            baseMatrix.postTranslate((getWidth() - w * scale) / 2F, (getHeight() - h * scale) / 2F);
        }
        applyMatrix(getImageViewMatrix());
    }

    // Turns the bitmap to its rotation, then fits it into the view.
    private Matrix getImageViewMatrix() {
        Matrix matrix = bitmapDisplayed == null ? new Matrix() : bitmapDisplayed.getDisplayMatrix();
        matrix.postConcat(getUnrotatedMatrix());
        return matrix;
    }

    /**
     * Maps the shown (rotated) picture's coordinates to the view's.
     */
    public Matrix getUnrotatedMatrix() {
        Matrix matrix = new Matrix(baseMatrix);
        matrix.postConcat(suppMatrix);
        return matrix;
    }

    public float getScale() {
        float[] values = new float[9];
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    public void center(boolean horizontal, boolean vertical) {
        if (bitmapDisplayed == null || bitmapDisplayed.getBitmap() == null) {
            return;
        }
        RectF rect = new RectF(0, 0, bitmapDisplayed.getBitmap().getWidth(), bitmapDisplayed.getBitmap().getHeight());
        getImageViewMatrix().mapRect(rect);
        suppMatrix.postTranslate(horizontal ? centerDelta(rect.left, rect.right, getWidth()) : 0,
                vertical ? centerDelta(rect.top, rect.bottom, getHeight()) : 0);
        applyMatrix(getImageViewMatrix());
    }

    // A side shorter than the view is centred; a longer one is pulled back to the view's edges.
    private static float centerDelta(float start, float end, int size) {
        if (end - start < size) {
            return (size - (end - start)) / 2F - start;
        }
        return start > 0 ? -start : end < size ? size - end : 0;
    }

    /**
     * Shows the picture through the matrix and moves the overlays along with it.
     */
    public void applyMatrix(Matrix matrix) {
        setImageMatrix(matrix);
        for (CropOverlay overlay : highlightViews) {
            overlay.matrix.set(getUnrotatedMatrix());
            overlay.refresh();
        }
    }

    public void addOverlay(CropOverlay overlay) {
        highlightViews.add(overlay);
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            updateBaseMatrix();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (CropOverlay overlay : highlightViews) {
            overlay.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (cropController != null && cropController.isProcessing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                motionOverlay = null;
                for (CropOverlay overlay : highlightViews) {
                    if (overlay.startMotion(event.getX(), event.getY())) {
                        motionOverlay = overlay;
                        break;
                    }
                }
                return motionOverlay != null;
            case MotionEvent.ACTION_MOVE:
                if (motionOverlay != null) {
                    motionOverlay.moveTo(event.getX(), event.getY());
                }
                return true;
            default:
                motionOverlay = null;
                return true;
        }
    }
}
