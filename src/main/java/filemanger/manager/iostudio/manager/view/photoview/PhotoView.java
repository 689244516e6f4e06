/*
 * Draws its picture through an image matrix built from two parts. A base matrix fits and centres
 * the drawable, and a zoom matrix holds what pinch and drag gestures change. applyMatrix combines
 * the two whenever either changes. Touch events feed a scale detector and a gesture detector. A
 * new view size refits the base, and a new drawable also drops any zoom.
 */
package filemanger.manager.iostudio.manager.view.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

import tap.OnViewTapListener;

/**
 * Image view of the image viewer: the picture fits the view, pinches zoom it up to the maximum
 * scale, drags move a zoomed picture, and a single tap goes to the tap listener.
 */
public class PhotoView extends AppCompatImageView {

    /**
     * Base is recomputed by fitDrawable and zoom holds the user's pinches and drags in view
     * coordinates. Draw is reused to hold their product.
     */
    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaleGestures;
    private float maximumScale = 3f;
    /**
     * Total zoom factor already applied in zoomMatrix, kept between 1 and maximumScale by onScale.
     */
    private float scale = 1f;
    private OnViewTapListener tapListener;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX is needed for setImageMatrix to take effect; the other scale types ignore the
        // image matrix.
        setScaleType(ScaleType.MATRIX);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (tapListener != null) {
                    tapListener.onViewTap(PhotoView.this, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // At fit size a drag does nothing, and returning false leaves the event unconsumed
                // by this detector.
                if (scale <= 1f) {
                    return false;
                }
                zoomMatrix.postTranslate(-dx, -dy);
                applyMatrix();
                return true;
            }
        });
        scaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Example with maximumScale 3: scale 2.5 and a pinch factor of 1.5 ask for 3.75,
                // which is clamped to 3. The matrix is then scaled by 3 / 2.5 = 1.2 about the
                // focus point.
                float target = Math.max(1f, Math.min(maximumScale, scale * detector.getScaleFactor()));
                float factor = target / scale;
                scale = target;
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                // Back at fit size, any drift or leftover translation is dropped, so the picture
                // returns to its centred place.
                if (scale == 1f) {
                    zoomMatrix.reset();
                }
                applyMatrix();
                return true;
            }
        });
    }

    public void setMaximumScale(float maximumScale) {
        this.maximumScale = maximumScale;
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        this.tapListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        scale = 1f;
        zoomMatrix.reset();
        fitDrawable();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitDrawable();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleGestures.onTouchEvent(event);
        gestures.onTouchEvent(event);
        // Always consumed, so the view keeps receiving the rest of each gesture; both detectors
        // see every event.
        return true;
    }

    /** Scales the picture to fit the view, centred. */
    private void fitDrawable() {
        Drawable drawable = getDrawable();
        int width = getWidth();
        int height = getHeight();
        baseMatrix.reset();
        // Before layout the size is 0, and drawables with no intrinsic size report -1. In either
        // case the base stays identity.
        if (drawable != null && width > 0 && height > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            float dw = drawable.getIntrinsicWidth();
            float dh = drawable.getIntrinsicHeight();
            // Example: a 2000x1000 image in a 1080x1920 view gives fit = min(0.54, 1.92) = 0.54.
            // The result is 1080x540, moved down by (1920 - 540) / 2 = 690.
            float fit = Math.min(width / dw, height / dh);
            baseMatrix.postScale(fit, fit);
            baseMatrix.postTranslate((width - dw * fit) / 2f, (height - dh * fit) / 2f);
        }
        applyMatrix();
    }

    private void applyMatrix() {
        drawMatrix.set(baseMatrix);
        // postConcat applies the zoom after the fit, so pinch focus points and drag offsets are in
        // view pixels.
        drawMatrix.postConcat(zoomMatrix);
        setImageMatrix(drawMatrix);
    }
}
