/*
 * Shows a storage amount with its unit above an open gauge arc, and animates two things. While
 * loading, a 30° segment slides back and forth along the arc. When the size changes, the displayed
 * number counts to its new value. Animated values travel through PropertyValuesHolders to
 * updateListener, which calls private setters that store a field and invalidate; onDraw reads only
 * those fields. When the loading animator ends, a second animator grows aspectRatio from 1.4 to
 * 2.8, which shrinks the measured height on later layouts and fades the arcs. onSizeChanged must
 * run before onDraw because it creates arcBounds.
 */
package filemanger.manager.iostudio.manager.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

import filemanger.manager.iostudio.manager.MyApplication;
import view.click.SizeFormatter;
import app.util.ThemeManager;
import app.util.DimenUtils;

import files.fileexplorer.filemanager.R;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class StorageProgressView extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * A null unit is drawn as "B".
     */
    private String sizeUnit;
    private float totalSize;
    private float percent;
    private boolean loading;
    /**
     * Width divided by height; onMeasure derives the height from it, and onDraw derives arc alpha
     * and the text position from it.
     */
    private float aspectRatio = 1.4f;
    private RectF arcBounds;
    private final Rect textBounds = new Rect();
    private PropertyValuesHolder percentHolder;
    private PropertyValuesHolder ratioHolder;
    /**
     * startAngle and sweepAngle are the two ends of the gauge, so the track covers 15 - (-195) =
     * 210°.
     */
    private final float startAngle = -195f;
    private final float sweepAngle = 15f;
    private final int strokeWidth =
            DimenUtils.dpToPx(MyApplication.getAppContext(), 17f);
    private final int spacing = DimenUtils.dpToPx(MyApplication.getAppContext(), 2f);
    private ObjectAnimator loadAnimator;
    private int viewWidth;

    {
        // Paints are configured in the instance initializer, before the constructor body runs. The
        // progress shadow is offset half a stroke downward.
        trackPaint.setColor(ThemeManager.getThemeColor(R.attr.h4));
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);

        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setShadowLayer(
                strokeWidth,
                0f,
                strokeWidth / 2f,
                Color.parseColor("#331877FF"));

        textPaint.setColor(ThemeManager.getThemeColor(R.attr.h_));
        textPaint.setTextSize(DimenUtils.dpToPx(MyApplication.getAppContext(), 47f));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);

        unitPaint.setColor(ThemeManager.getThemeColor(R.attr.gp));
        unitPaint.setTextSize(DimenUtils.dpToPx(MyApplication.getAppContext(), 21f));
    }

    public StorageProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Routes animated values by property name. Each animator here carries one holder, so the other
     * names return null and are skipped.
     */
    private final ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            Object v;
            if ((v = animation.getAnimatedValue("percent")) != null) setPercent((Float) v);
            if ((v = animation.getAnimatedValue("totalSize")) != null) setTotalSize((Float) v);
            if ((v = animation.getAnimatedValue("aspectRatio")) != null) setAspectRatio((Float) v);
        }
    };

    /**
     * This setter and setPercent and setTotalSize are called from updateListener for the
     * property names "aspectRatio", "percent" and "totalSize". Renaming those names breaks the
     * animations. setAspectRatio only redraws; the measured height follows the new ratio only
     * after the next layout pass.
     */
    private void setAspectRatio(float v) {
        aspectRatio = v;
        invalidate();
    }


    private void setPercent(float percent) {
        this.percent = percent;
        invalidate();
    }

    private void setTotalSize(float totalSize) {
        this.totalSize = totalSize;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (canvas == null) {
            return;
        }

        // Two decimals for GB and one for every other unit, so 12.3456 GB shows "12.35" and 512.34
        // MB shows "512.3".
        String format = Intrinsics.areEqual(sizeUnit, "GB") ? "%.2f" : "%.1f";

        // Formatting uses the app's locale, so the decimal separator follows it.
        String valueString = String.format(MyApplication.getInstance().getLocale(), format, totalSize);
        float textWidth = textPaint.measureText(valueString);
        float unitWidth = unitPaint.measureText(this.sizeUnit == null ? "B" : this.sizeUnit);
        float groupWidth = textWidth + spacing + unitWidth;

        // Centres the number, the gap and the unit as one group across viewWidth. viewWidth / 2 is
        // integer division.
        float textX = viewWidth / 2 - (groupWidth / 2f);
        textPaint.getTextBounds(valueString, 0, valueString.length(), textBounds);

        // textY takes the smaller of two values. The first is the arc's vertical centre plus half
        // the text height. Unless loading, the second is 3/5 of the view height plus half the text
        // height. With viewWidth 700 and ratio 1.4, that is 300 plus half the text height. While
        // loading, the second value is Integer.MAX_VALUE, so the arc centre always wins.
        float textY = RangesKt.coerceAtMost(arcBounds.bottom - arcBounds.height() / 2f + textBounds.height() / 2,
                loading ? (float) Integer.MAX_VALUE :
                        ((viewWidth / aspectRatio) / 5f * 3f + textBounds.height() / 2));
        canvas.drawText(valueString, textX,
                textY,
                textPaint);

        canvas.drawText(this.sizeUnit == null ? "B" : this.sizeUnit, textX + textWidth + spacing, textY, unitPaint);

        // Ratio 1.4 gives alpha 255, 2.1 gives about 127, and 2.8 gives 0, so the arcs fade out as
        // the ratio animation runs.
        int alpha = (int) (255 * (1f - (aspectRatio - 1.4f) / 1.4f));
        trackPaint.setAlpha(alpha);
        progressPaint.setAlpha(alpha);

        canvas.drawArc(arcBounds, startAngle, sweepAngle - startAngle, false, trackPaint);

        // The moving segment is drawn only while the load animator runs.
        boolean animating = loadAnimator != null && loadAnimator.isRunning();
        if (animating) {
            // The start angle is 180 × percent - 195. At percent 0 it starts at -195°; at percent
            // 1 it starts at -15°, so the segment ends exactly at the track's 15° end.
            canvas.drawArc(arcBounds, (sweepAngle - startAngle - 30f) * percent +
                            startAngle, 30f,
                    false, progressPaint);

        }

    }

    /**
     * Height is forced EXACTLY to width / aspectRatio. A width of 700 gives 500 at ratio 1.4 and
     * 250 at 2.8.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                (int) (MeasureSpec.getSize(widthMeasureSpec) / aspectRatio),
                MeasureSpec.EXACTLY));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // viewWidth excludes horizontal padding. arcBounds is a square of side viewWidth minus
        // three strokes, even when the height is smaller.
        viewWidth = w - getPaddingStart() - getPaddingEnd();
        arcBounds = new RectF(strokeWidth * 3f / 2f,
                strokeWidth * 3f / 2f,
                viewWidth - strokeWidth * 3f / 2f,
                viewWidth - strokeWidth * 3f / 2f);

        int[] colors = new int[]{Color.parseColor("#35AFFF"), Color.parseColor("#1877FF")};
        // A vertical gradient across the full view height, applied to the progress arc.
        LinearGradient gradient = new LinearGradient(w / 2f, 0f,
                w / 2f, h, colors, null, Shader.TileMode.CLAMP);

        progressPaint.setShader(gradient);
    }

    /**
     * setLoad(true) while the animator is already running returns early. Otherwise it builds a
     * fresh 600ms animator of percent from 0 to 1 that repeats forever in reverse. setLoad(false)
     * calls end(), which fires onAnimationEnd and so starts the ratio animation. Clearing loading
     * also re-enables the 3/5-height bound on textY.
     */
    public final void setLoad(boolean loading) {
        this.loading = loading;
        if (loading) {
            if (loadAnimator != null && loadAnimator.isRunning()) {
                return;
            }
            percentHolder = PropertyValuesHolder.ofFloat("percent", 0f, 1f);
            loadAnimator = ObjectAnimator.ofPropertyValuesHolder(this, percentHolder);
            loadAnimator.addUpdateListener(updateListener);
            ObjectAnimator objectAnimatorPercent = loadAnimator;
            if (objectAnimatorPercent != null) {
                objectAnimatorPercent.setRepeatCount(ValueAnimator.INFINITE);
            }
            ObjectAnimator objectAnimatorPercent2 = loadAnimator;
            if (objectAnimatorPercent2 != null) {
                objectAnimatorPercent2.setRepeatMode(ValueAnimator.REVERSE);
            }
            ObjectAnimator objectAnimatorPercent3 = loadAnimator;
            if (objectAnimatorPercent3 != null) {
                objectAnimatorPercent3.setDuration(600L);
            }
            ObjectAnimator objectAnimatorPercent4 = loadAnimator;
            if (objectAnimatorPercent4 != null) {
                objectAnimatorPercent4.addListener(new Animator.AnimatorListener() {

                    @Override // android.animation.Animator.AnimatorListener
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override // android.animation.Animator.AnimatorListener
                    public void onAnimationEnd(Animator animator) {
                        StorageProgressView storageProgressView = StorageProgressView.this;
                        // Expands the ratio from 1.4 to 2.8 over 250ms, which fades the arcs and
                        // lowers the measured height on later layout passes.
                        storageProgressView.ratioHolder = PropertyValuesHolder.ofFloat("aspectRatio", 1.4f, 2.8f);
                        ObjectAnimator animatorRatio = ObjectAnimator.ofPropertyValuesHolder(storageProgressView, ratioHolder);
                        animatorRatio.setDuration(250L);
                        animatorRatio.addUpdateListener(updateListener);
                        animatorRatio.start();
                    }

                    @Override // android.animation.Animator.AnimatorListener
                    public void onAnimationRepeat(Animator animator) {
                    }

                    @Override // android.animation.Animator.AnimatorListener
                    public void onAnimationStart(Animator animator) {
                    }
                });
            }
            ObjectAnimator objectAnimatorPercent5 = loadAnimator;
            if (objectAnimatorPercent5 != null) {
                objectAnimatorPercent5.start();
            }
        } else {
            ObjectAnimator objectAnimatorPercent6 = loadAnimator;
            if (objectAnimatorPercent6 != null) {
                objectAnimatorPercent6.end();
            }
        }
    }

    public final void setSize(long totalSize) {
        // Splits the byte count into a display value and a unit string.
        Pair size = SizeFormatter.toValueAndUnit(totalSize);
        // The unit is stored before the equality check, so it changes even when the value does
        // not.
        this.sizeUnit = (String) size.second;
        float floatValue = ((Number) size.first).floatValue();
        // The comparison uses only the numeric value. A matching value returns early without
        // starting an animation or invalidating.
        boolean z = floatValue == this.totalSize;
        if (z) {
            return;
        }
        // Animates from the currently displayed value to the new one over 800ms.
        percentHolder = PropertyValuesHolder.ofFloat("totalSize", this.totalSize, floatValue);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(this, percentHolder);
        animator.setDuration(800L);
        animator.addUpdateListener(updateListener);
        animator.start();
    }
}
