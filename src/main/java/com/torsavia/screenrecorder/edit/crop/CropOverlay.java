package com.torsavia.screenrecorder.edit.crop;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * The crop frame over a CropImageView: a rectangle in the shown picture's coordinates, drawn
 * through the view's matrix with the rest of the view dimmed. A finger inside moves it, a finger
 * on a corner resizes it; the resize keeps the frame's shape when the ratio is locked and the crop
 * is not aspect free. The frame stays inside the picture.
 */
public class CropOverlay {
    private static final int LEFT = 1, RIGHT = 2, TOP = 4, BOTTOM = 8, MOVE = 16;
    private static final float MIN_SIZE = 8F;

    final Matrix matrix = new Matrix();
    private final CropImageView view;
    private final RectF imageRect = new RectF();
    private final RectF cropRect = new RectF();
    private final Rect drawRect = new Rect();
    private final Paint dimPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean focused;
    private boolean aspectFree;
    private boolean maintainAspectRatio;
    private float aspect;
    private int motionEdges;
    private float lastX, lastY;

    public CropOverlay(CropImageView view) {
        this.view = view;
        dimPaint.setColor(0x99000000);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * view.getResources().getDisplayMetrics().density);
    }

    /**
     * The circle flag is taken as given; the frame is always drawn and cut as a rectangle.
     */
    public void setup(Matrix m, Rect imageRect, RectF cropRect, boolean circle, boolean maintainAspectRatio) {
        matrix.set(m);
        this.imageRect.set(imageRect);
        this.cropRect.set(cropRect);
        this.maintainAspectRatio = maintainAspectRatio;
        aspect = cropRect.width() / cropRect.height();
        refresh();
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
        view.invalidate();
    }

    public void setAspectFree(boolean aspectFree) {
        this.aspectFree = aspectFree;
    }

    public void refresh() {
        RectF r = new RectF(cropRect);
        matrix.mapRect(r);
        r.round(drawRect);
        view.invalidate();
    }

    /**
     * The frame in the pixels of a picture decoded at 1/sampleSize of the shown one's size.
     */
    public Rect getCropRect(int sampleSize) {
        return new Rect((int) (cropRect.left * sampleSize), (int) (cropRect.top * sampleSize),
                (int) (cropRect.right * sampleSize), (int) (cropRect.bottom * sampleSize));
    }

    void draw(Canvas canvas) {
        int w = view.getWidth(), h = view.getHeight();
        canvas.drawRect(0, 0, w, drawRect.top, dimPaint);
        canvas.drawRect(0, drawRect.bottom, w, h, dimPaint);
        canvas.drawRect(0, drawRect.top, drawRect.left, drawRect.bottom, dimPaint);
        canvas.drawRect(drawRect.right, drawRect.top, w, drawRect.bottom, dimPaint);
        framePaint.setColor(focused ? 0xFFFFFFFF : 0xFF9E9E9E);
        canvas.drawRect(drawRect, framePaint);
        if (focused) {
            // The corner handles, which resize the frame.
            float s = 3 * framePaint.getStrokeWidth();
            for (float x : new float[]{drawRect.left, drawRect.right}) {
                for (float y : new float[]{drawRect.top, drawRect.bottom}) {
                    canvas.drawRect(x - s, y - s, x + s, y + s, framePaint);
                }
            }
        }
    }

    /**
     * Starts a move or a resize when the finger is on a corner or inside the frame.
     */
    boolean startMotion(float x, float y) {
        float near = 12 * framePaint.getStrokeWidth();
        int edges = 0;
        if (Math.abs(x - drawRect.left) < near) edges |= LEFT;
        else if (Math.abs(x - drawRect.right) < near) edges |= RIGHT;
        if (Math.abs(y - drawRect.top) < near) edges |= TOP;
        else if (Math.abs(y - drawRect.bottom) < near) edges |= BOTTOM;
        boolean corner = (edges & (LEFT | RIGHT)) != 0 && (edges & (TOP | BOTTOM)) != 0;
        motionEdges = corner ? edges : drawRect.contains((int) x, (int) y) ? MOVE : 0;
        lastX = x;
        lastY = y;
        if (motionEdges != 0) {
            setFocused(true);
        }
        return motionEdges != 0;
    }

    void moveTo(float x, float y) {
        float[] values = new float[9];
        matrix.getValues(values);
        // View pixels to picture pixels: the matrix only scales and moves.
        float dx = (x - lastX) / values[Matrix.MSCALE_X];
        float dy = (y - lastY) / values[Matrix.MSCALE_Y];
        lastX = x;
        lastY = y;
        RectF r = new RectF(cropRect);
        if (motionEdges == MOVE) {
            r.offset(dx, dy);
            r.offset(Math.max(0, imageRect.left - r.left) + Math.min(0, imageRect.right - r.right),
                    Math.max(0, imageRect.top - r.top) + Math.min(0, imageRect.bottom - r.bottom));
        } else {
            if ((motionEdges & LEFT) != 0) r.left += dx;
            if ((motionEdges & RIGHT) != 0) r.right += dx;
            if ((motionEdges & TOP) != 0) r.top += dy;
            if ((motionEdges & BOTTOM) != 0) r.bottom += dy;
            if (maintainAspectRatio && !aspectFree) {
                // The height follows the width, from the corner's opposite side.
                if ((motionEdges & TOP) != 0) r.top = r.bottom - r.width() / aspect;
                else r.bottom = r.top + r.width() / aspect;
            }
            if (r.width() < MIN_SIZE || r.height() < MIN_SIZE || !imageRect.contains(r)) {
                return;
            }
        }
        cropRect.set(r);
        refresh();
    }
}
