/*
 * Draws a square loading animation for junk cleaning: three fixed concentric rings, a gradient
 * ring that spins with an animated angle, and three dots that each appear during part of every
 * turn. onSizeChanged derives every stroke width, the ring radius and the gradient from the padded
 * width, so nothing has a size before the first layout. setLoading(true) starts an endless
 * one-second animator over the degree property, whose setter stores the angle and requests a
 * redraw. onDraw reads that angle to place the dots and rotate the gradient ring, and
 * setLoading(false) only clears a flag that the animator's repeat callback checks.
 */
package phone.cleaner.cache.common.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import app.util.DimenUtils;

import kotlin.jvm.internal.Intrinsics;

public final class JunkCleanView extends View {
    private final Paint trackPaint = new Paint(1);
    private final Paint glowPaint = new Paint(1);
    private final Paint innerPaint = new Paint(1);
    private final Paint sweepPaint = new Paint(1);
    private final Paint dotPaint = new Paint(1);
    private final Paint dimDotPaint = new Paint(1);
    /**
     * Width minus horizontal padding, set in onSizeChanged; every position and size in onDraw
     * scales from it.
     */
    private int viewSize;
    /**
     * Inner edge radius shared by all four rings, 45/360 of viewSize (45 px when viewSize is 360).
     */
    private float radius;
    private PropertyValuesHolder degreeHolder;
    /**
     * Current angle in degrees, 0 to 360 while animating; it both rotates the gradient ring and
     * selects which dots are visible.
     */
    private float degree;
    /**
     * Set only through setLoading; the animator listener reads it at each repeat to decide whether
     * to stop.
     */
    private boolean loading;

    public JunkCleanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkNotNullParameter(context, "context");
        trackPaint.setColor(Color.parseColor("#0DFFFFFF"));
        trackPaint.setStyle(Paint.Style.STROKE);
        glowPaint.setColor(Color.parseColor("#0DFFFFFF"));
        glowPaint.setStyle(Paint.Style.STROKE);

        float radius = DimenUtils.dp(context, 8.5F);
        float offset = DimenUtils.dp(context, 5.0F);
        glowPaint.setShadowLayer(radius, 0.0F, offset, Color.parseColor("#0A005ADB"));
        innerPaint.setColor(Color.parseColor("#17E9E5FF"));
        innerPaint.setStyle(Paint.Style.STROKE);
        sweepPaint.setStyle(Paint.Style.STROKE);
        dotPaint.setColor(Color.parseColor("#45FFFFFF"));
        dimDotPaint.setColor(Color.parseColor("#1CFFFFFF"));
    }

    private final boolean isActive() {
        return loading;
    }

    // Setter for the "degree" property animated by setLoading
    private final void setDegree(float degree) {
        this.degree = degree;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (canvas != null) {
            float center;
            float currentDegree;
            float offsetRatio;
            float dotRadiusDp;
            // Each dot shows only inside its own angle window and moves linearly with the angle.
            // With viewSize 360 this one goes from (45,45) at 100 degrees to (135,135) near 300,
            // drifting from the top-left toward the centre.
            if (degree > 100.0F && degree < 300.0F) {
                currentDegree = degree / 200.0F;
                offsetRatio = (float) viewSize;
                float x = currentDegree * offsetRatio / 4.0F;
                float y = currentDegree * offsetRatio / 4.0F;
                Context context = getContext();
                Intrinsics.checkNotNullExpressionValue(context, "context");
                dotRadiusDp = DimenUtils.dp(context, 10.0F);
                Paint dotPaint = this.dotPaint;
                canvas.drawCircle(x, y, dotRadiusDp, dotPaint);
            }

            // Dim dot from the top-right: at 220 degrees the ratio is 2.2, giving x = 360 -
            // 2.2*22.5 = 310.5 and y = 49.5; near 320 it reaches (288,72).
            if (degree > 220.0F && degree < 320.0F) {
                currentDegree = degree / 100.0F;
                offsetRatio = (float) viewSize;
                float x = offsetRatio - currentDegree * offsetRatio / 16.0F;
                float y = currentDegree * offsetRatio / 16.0F;
                Context context = getContext();
                Intrinsics.checkNotNullExpressionValue(context, "context");
                dotRadiusDp = DimenUtils.dp(context, 8.0F);
                Paint dimDotPaint = this.dimDotPaint;
                canvas.drawCircle(x, y, dotRadiusDp, dimDotPaint);
            }

            // Bottom-right dot: the ratio degree/60 runs from 1.33 to 3.33, so x and y both fall
            // from 328 to 280 for viewSize 360.
            if (degree > 80.0F && degree < 200.0F) {
                currentDegree = degree / 60.0F;
                offsetRatio = (float) viewSize;
                float x = offsetRatio - currentDegree * offsetRatio / 15.0F;
                float y = offsetRatio - currentDegree * offsetRatio / 15.0F;
                Context context = getContext();
                Intrinsics.checkNotNullExpressionValue(context, "context");
                dotRadiusDp = DimenUtils.dp(context, 9.0F);
                Paint dotPaint = this.dotPaint;
                canvas.drawCircle(x, y, dotRadiusDp, dotPaint);
            }

            // Rings are drawn after the dots, so a dot overlapping a ring is painted over. Each
            // radius adds half its stroke so the stroke's inner edge sits at radius: with viewSize
            // 360 the track spans 45 to 135 and the glow 45 to 95.
            center = (float) viewSize / 2.0F;
            float radiusWithStroke = radius + trackPaint.getStrokeWidth() / 2;
            Paint trackPaint = this.trackPaint;
            canvas.drawCircle(center, center, radiusWithStroke, trackPaint);
            center = (float) viewSize / 2.0F;
            radiusWithStroke = radius + glowPaint.getStrokeWidth() / 2;
            Paint glowPaint = this.glowPaint;
            canvas.drawCircle(center, center, radiusWithStroke, glowPaint);
            center = (float) viewSize / 2.0F;
            radiusWithStroke = radius + innerPaint.getStrokeWidth() / 2;
            Paint innerPaint = this.innerPaint;
            canvas.drawCircle(center, center, radiusWithStroke, innerPaint);
            // Rotating about the centre turns the gradient's seam with degree; save/restore keeps
            // the rotation from affecting later draws.
            canvas.save();
            center = degree;
            offsetRatio = (float) viewSize / 2.0F;
            float pivotY = (float) viewSize / 2.0F;
            canvas.rotate(center, offsetRatio, pivotY);
            float x = (float) viewSize / 2.0F;
            float y = (float) viewSize / 2.0F;
            radiusWithStroke = radius + sweepPaint.getStrokeWidth() / 2;
            Paint sweepPaint = this.sweepPaint;
            canvas.drawCircle(x, y, radiusWithStroke, sweepPaint);
            canvas.restore();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(widthMeasureSpec);
        // Square view: height follows the width
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(size, 1073741824));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the width is used; onMeasure forces the height to equal the measured width.
        viewSize = w - this.getPaddingStart() - this.getPaddingEnd();
        // Proportional strokes keep the look at any size: viewSize 360 gives stroke 50, track 90,
        // inner 25 and radius 45.
        float stroke = (float) this.viewSize * 50.0F / 360.0F;
        Paint trackPaint = this.trackPaint;
        trackPaint.setStrokeWidth((float) this.viewSize / 4.0F);
        this.glowPaint.setStrokeWidth(stroke);
        this.innerPaint.setStrokeWidth(stroke / (float) 2);
        this.sweepPaint.setStrokeWidth(stroke);
        this.radius = (float) this.viewSize * 45.0F / 360.0F;
        // The shader is rebuilt here because its centre depends on viewSize; sweepPaint has no
        // shader until the first size change.
        SweepGradient gradient = new SweepGradient((float) this.viewSize / 2.0F, (float) this.viewSize / 2.0F, Color.parseColor("#1AFFFFFF"), Color.parseColor("#80FFFFFF"));
        this.sweepPaint.setShader(gradient);
    }

    public final void setLoading(boolean loading) {
        // Repeated calls with the same value do nothing, so only one animator is started per
        // off-to-on change.
        if (loading != this.loading) {
            this.loading = loading;
            if (loading) {
                this.degreeHolder = PropertyValuesHolder.ofFloat("degree", 0.0F, 360.0F);
                ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(this, this.degreeHolder);
                Intrinsics.checkNotNullExpressionValue(animator, "ofPropertyValuesHolder(this, animator)");
                animator.setInterpolator(new LinearInterpolator());
                // Repeats indefinitely at one turn per second; stopping relies on the listener
                // below.
                animator.setRepeatCount(-1);
                animator.setDuration(1000L);
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationRepeat(Animator animator) {
                        Intrinsics.checkNotNullParameter(animator, "animator");
                        // Clearing loading takes effect only at the next repeat boundary, so the
                        // spin can run up to one more second.
                        if (!JunkCleanView.this.isActive()) {
                            animator.end();
                        }
                    }

                    @Override
                    public void onAnimationEnd(final Animator animator) {
                        Intrinsics.checkNotNullParameter(animator, "animator");
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        Intrinsics.checkNotNullParameter(animator, "animator");
                    }

                    @Override
                    public void onAnimationStart(Animator animator) {
                        Intrinsics.checkNotNullParameter(animator, "animator");
                    }
                });
                animator.start();
            }
        }

    }
}
