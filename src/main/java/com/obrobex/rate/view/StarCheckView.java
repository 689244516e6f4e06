/*
 * Draws one rating star: an unchecked bitmap, with a checked bitmap on top when checked, and a
 * radial glow behind them while animating. updateCheck(true, true) starts three animators
 * together: a scale-in for the checked image, a shorter scale-out for the unchecked one, and a
 * growing ripple. onDraw reads their current values on each frame. Any other updateCheck call
 * cancels them and redraws the static state. Only the scale-in animator requests redraws, so the
 * other two advance on the frames it triggers. The ripple's end is passed on to the
 * AnimationEndListener set by the owner.
 */
package com.obrobex.rate.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import resources.StarDrawables;

public class StarCheckView extends View {


    private Paint paint;

    /**
     * Decoded once in init from StarDrawables; drawBitmap centres each one in the view.
     */
    private Bitmap uncheckedBitmap, checkedBitmap;

    /**
     * Each field is non-null only while its animation runs; onDraw uses that to choose which
     * effects to paint, and the end listeners null them out.
     */
    private ValueAnimator scaleInAnimator, scaleOutAnimator, rippleAnimator;
    private AnimationEndListener animationEndListener;

    private boolean checked = false;
    private int position = 0;
    private Paint glowPaint;

    public StarCheckView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    /**
     * Centres the bitmap: a 60 px bitmap in a 100 px wide view starts at left 20. Alpha is capped
     * at 255 because the overshooting scale-in can push it higher.
     */
    private void drawBitmap(Canvas canvas, Bitmap bit, int alpha) {
        if (bit == null || canvas == null) return;
        if (alpha > 255) {
            alpha = 255;
        }
        int left = (getWidth() - bit.getWidth()) / 2;
        int top = (getHeight() - bit.getHeight()) / 2;
        paint.setAlpha(alpha);
        canvas.drawBitmap(bit, left, top, paint);
    }

    private void init() {
        uncheckedBitmap = BitmapFactory.decodeResource(getContext().getResources(), StarDrawables.star);
        checkedBitmap = BitmapFactory.decodeResource(getContext().getResources(), StarDrawables.starChecked);
        paint = new Paint();

        glowPaint = new Paint();
        glowPaint.setAntiAlias(true);
        glowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    /**
     * Earlier animators are not cancelled here; each new animator simply replaces its field.
     */
    private void startAnimations() {
        scaleInAnimator = ValueAnimator.ofFloat(0.4f, 1f);
        scaleInAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                invalidate();
            }

        });
        scaleInAnimator.setDuration(1200);
        scaleInAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                scaleInAnimator = null;
            }
        });
        // The overshoot carries the value past 1 before it settles at 1, which briefly enlarges
        // the checked star.
        scaleInAnimator.setInterpolator(new OvershootInterpolator(2));
        scaleInAnimator.start();

        // Has no update listener, so its frames are drawn when scaleIn invalidates. It clears
        // itself after 400 ms, and from then on the unchecked star is drawn full size again.
        scaleOutAnimator = ValueAnimator.ofFloat(1f, 0.4f);
        scaleOutAnimator.setDuration(400);
        scaleOutAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                scaleOutAnimator = null;
            }
        });
        scaleOutAnimator.setInterpolator(new OvershootInterpolator(2));
        scaleOutAnimator.start();

        rippleAnimator = ValueAnimator.ofFloat(0.4f, 1.2f);
        rippleAnimator.setDuration(1200);
        rippleAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Also runs when the ripple is cancelled, because a cancelled Android animator
                // reports its end as well.
                if (animationEndListener != null) {
                    animationEndListener.onAnimationEnd(animation);
                }
                rippleAnimator = null;
            }
        });
        rippleAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        rippleAnimator.start();
    }

    public void updateCheck(boolean check, boolean animation) {
        this.checked = check;
        if (check && animation) {
            startAnimations();
        } else {
            // Cancelling runs the end listeners, which null the same fields; the explicit nulls
            // keep them cleared either way. postInvalidate allows the call from any thread.
            if (scaleInAnimator != null) {
                scaleInAnimator.cancel();
                scaleInAnimator = null;
            }
            if (scaleOutAnimator != null) {
                scaleOutAnimator.cancel();
                scaleOutAnimator = null;
            }
            if (rippleAnimator != null) {
                rippleAnimator.cancel();
                rippleAnimator = null;
            }
            postInvalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getWidth() > 0 && getHeight() > 0) {
            int midX = getWidth() / 2;
            int midY = getHeight() / 2;

            //绘制涟漪效果
            if (rippleAnimator != null) {
                float val = (float) rippleAnimator.getAnimatedValue();
                // The radius is half the shorter side, scaled by the animated value: in a 100x80
                // view, val 1.2 gives 40 × 1.2 = 48.
                float maxR = getWidth() > getHeight() ? getHeight() / 2 : getWidth() / 2;
                maxR = maxR * val;

                // Fades as the ripple grows: val 0.6 gives (0.6/1.2)·255 = 127, doubled to 254,
                // and val 1.2 gives 0.
                int alpha = (int) (((1.2f - val) / 1.2f) * 255) * 2;
                glowPaint.setAlpha(alpha);
                // A new gradient is built on every frame because the radius changes.
                RadialGradient radialGradient = new RadialGradient(midX, midY,
                        maxR,
                        new int[]{0x66ffda21, 0x66ffda21, 0xccffda21},
                        null, Shader.TileMode.CLAMP);
                glowPaint.setShader(radialGradient);
                canvas.drawCircle(getWidth() / 2, getHeight() / 2, maxR, glowPaint);
            }

            boolean hasScaleOut = false;
            int alpha = 255;
            int checkedAlpha = 255;
            if (scaleOutAnimator != null) {
                float val = (float) scaleOutAnimator.getAnimatedValue();
                alpha = (int) (255 * val);
                // Save and restore confine the shrink and fade to the unchecked bitmap.
                canvas.save();
                canvas.scale(val, val, midX, midY);
                hasScaleOut = true;
            }
            //绘制未选中背景
            drawBitmap(canvas, uncheckedBitmap, alpha);
            if (hasScaleOut) {
                canvas.restore();
            }
            //绘制缩放动画
            if (scaleInAnimator != null) {
                float val = (float) scaleInAnimator.getAnimatedValue();
                checkedAlpha = (int) (255 * val);
                // Applied without save, so it only affects the checked bitmap drawn next. During
                // overshoot, val 1.1 gives alpha 280, which drawBitmap caps at 255.
                canvas.scale(val, val, midX, midY);
            }
            // Unchecked views draw only the background star.
            if (checked) {
                drawBitmap(canvas, checkedBitmap, checkedAlpha);
            }
        }
    }

    /**
     * A static change that cancels any running effects.
     */
    public void setCheck(boolean checked) {
        updateCheck(checked, false);
    }

    public void setOnAnimationEnd(AnimationEndListener animationEndListener) {

        this.animationEndListener = animationEndListener;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public interface AnimationEndListener {

        void onAnimationEnd(Animator animation);

    }
}
