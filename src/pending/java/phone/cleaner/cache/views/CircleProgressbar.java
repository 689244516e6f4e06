/*
 * Draws a circular progress indicator as two arcs: a background arc of the full sweep and a
 * foreground arc whose sweep grows during an animation. Layout attributes supply the colors, start
 * angle, total sweep and stroke width. onMeasure forces a square size and insets the arc rectangle
 * by half the stroke. animateProgress stores the target progress and starts ProgressAnimation,
 * whose frames compute the foreground sweep, notify an optional listener and request a redraw.
 * onDraw then paints both arcs from that shared state.
 */
package phone.cleaner.cache.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import kotlin.jvm.internal.Intrinsics;

import lib.common.core.res.StyleableResources;
import app.util.DimenUtils;

public final class CircleProgressbar extends View {

    private Paint backgroundPaint;

    private Paint progressPaint;

    private float strokeWidth;
    /**
     * Total sweep of the background arc in degrees, read from the end_angle attribute; the
     * foreground sweep is a fraction of it.
     */
    private float sweepAngle;
    private float startAngle;
    private float progress;
    /**
     * Fallback side length in pixels used by measureSize whenever the measure spec is not exact.
     */
    private int defaultSize;

    private int progressColor;
    private int backgroundColor;
    private RectF arcRect;
    private float max;

    /**
     * Current foreground sweep in degrees, written only by ProgressAnimation and read by onDraw;
     * it stays 0 until the first animation frame.
     */
    private float animatedSweep;
    private ProgressAnimation animation;
    private OnAnimationListener animationListener;

    public interface OnAnimationListener {
        /**
         * Called on each animation frame with the progress paint, the interpolated time, the
         * target progress and the max, in that order.
         */
        void onAnimationUpdate(Paint paint, float f, float f2, float f3);
    }

    public final class ProgressAnimation extends Animation {
        public ProgressAnimation() {
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            super.applyTransformation(interpolatedTime, transformation);
            CircleProgressbar circleProgressbar = CircleProgressbar.this;
            // The sweep scales with both time and the progress fraction: sweep 360, progress 50,
            // max 100 at time 0.5 gives 360 * 0.5 * 50 / 100 = 90 degrees, and 180 at time 1. A
            // max of 0 makes this float division produce infinity or NaN rather than throw.
            circleProgressbar.animatedSweep = ((circleProgressbar.sweepAngle * interpolatedTime) * circleProgressbar.progress) / CircleProgressbar.this.getMax();
            OnAnimationListener onAnimationListener = animationListener;
            if (onAnimationListener != null) {
                onAnimationListener.onAnimationUpdate(progressPaint, interpolatedTime, progress, getMax());
            }
            // postInvalidate schedules onDraw so the new animatedSweep is painted.
            postInvalidate();
        }
    }

    public CircleProgressbar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(attributeSet, "attributeSet");
        backgroundPaint = new Paint();
        progressPaint = new Paint();
        RectF rectF = new RectF();
        arcRect = rectF;
        // One animation instance is created here and reused by every animateProgress call.
        animation = new ProgressAnimation();
        initAttributes(context, attributeSet);
        // max defaults to 100 and is set after the attributes are read, so no attribute changes
        // it.
        max = 100.0f;
    }

    private final void initAttributes(Context context, AttributeSet attributeSet) {
        // The TypedArray is recycled right after the last read below, so every attribute value
        // must be read before that call.
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, StyleableResources.CircleProgressbar);
        Intrinsics.checkNotNullExpressionValue(obtainStyledAttributes, "context.obtainStyledAttr…leable.CircleProgressbar)");
        this.progressColor = obtainStyledAttributes.getColor(StyleableResources.CircleProgressbar_progress_foreground_color, -7829368);
        this.backgroundColor = obtainStyledAttributes.getColor(StyleableResources.CircleProgressbar_progress_background_color, -16776961);
        this.startAngle = obtainStyledAttributes.getFloat(StyleableResources.CircleProgressbar_start_angle, 0.0f);
        // The value is used as the sweep length, not an end angle: a start of 135 with 270 here
        // draws from 135 through 405 degrees.
        this.sweepAngle = obtainStyledAttributes.getFloat(StyleableResources.CircleProgressbar_end_angle, 360.0f);
        this.strokeWidth = obtainStyledAttributes.getDimension(StyleableResources.CircleProgressbar_progress_width, DimenUtils.dpToPx(context, 2.0f));
        obtainStyledAttributes.recycle();
        this.progress = 0.0f;
        this.defaultSize = DimenUtils.dpToPx(context, 24.0f);
        this.progressPaint.setStyle(Paint.Style.STROKE);
        this.progressPaint.setColor(this.progressColor);
        this.progressPaint.setAntiAlias(true);
        this.progressPaint.setStrokeWidth(this.strokeWidth);
        // Round caps extend each arc end by half the stroke width, which the half-stroke inset in
        // onMeasure keeps inside the view.
        this.progressPaint.setStrokeCap(Paint.Cap.ROUND);
        this.backgroundPaint.setStyle(Paint.Style.STROKE);
        this.backgroundPaint.setColor(this.backgroundColor);
        this.backgroundPaint.setAntiAlias(true);
        this.backgroundPaint.setStrokeWidth(this.strokeWidth);
        this.backgroundPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public final float getMax() {
        return this.max;
    }

    /**
     * Changing max does not redraw; the new value applies from the next animation frame.
     */
    public final void setMax(float f) {
        this.max = f;
    }

    /**
     * Updates the paint as well as the field and invalidates, because onDraw reads only the paint.
     */
    public final void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
        this.progressPaint.setColor(progressColor);
        invalidate();
    }

    public final void setOnAnimationListener(OnAnimationListener onAnimationListener) {
        this.animationListener = onAnimationListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        // The background arc is drawn first so the progress arc is painted on top of it, sharing
        // the same rectangle and start angle.
        canvas.drawArc(this.arcRect, this.startAngle, this.sweepAngle, false, this.backgroundPaint);
        canvas.drawArc(this.arcRect, this.startAngle, this.animatedSweep, false, this.progressPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Both axes take the smaller result so the view is square: an exact width of 200 with an
        // at-most height of 300 and a default of 72 gives min(200, 72) = 72.
        int min = Math.min(measureSize(this.defaultSize, widthMeasureSpec), measureSize(this.defaultSize, heightMeasureSpec));
        setMeasuredDimension(min, min);
        float f = (float) min;
        // The rectangle is only updated when the side can hold two strokes; a smaller size keeps
        // the previous rectangle, which is empty until a size first fits. Side 100 with stroke 8
        // gives a rectangle from 4 to 96.
        if (f >= this.strokeWidth * 2.0f) {
            this.arcRect.set(this.strokeWidth / 2.0f, this.strokeWidth / 2.0f, f - (this.strokeWidth / 2.0f), f - (this.strokeWidth / 2.0f));
        }
    }

    private final int measureSize(int defaultSize, int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        measureSpec = MeasureSpec.getSize(measureSpec);
        // Exact mode uses the given size, and at-most mode takes the smaller of the default and the
        // given size. Any other mode returns the default unchanged.
        if (mode == 1073741824) {
            return measureSpec;
        }
        if (mode == Integer.MIN_VALUE) {
            return Math.min(defaultSize, measureSpec);
        }
        return defaultSize;
    }

    /**
     * Each call restarts the arc from empty, since the sweep is proportional to the interpolated
     * time, which starts at 0; duration is in milliseconds as Animation expects.
     */
    public final void animateProgress(float progress, int duration) {
        this.progress = progress;
        this.animation.setDuration((long) duration);
        startAnimation(this.animation);
    }
}
