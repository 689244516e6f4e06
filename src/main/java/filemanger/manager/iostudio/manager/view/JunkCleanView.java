/*
 * Draws a square graphic of concentric translucent rings, a gradient ring that spins and three
 * dots that appear during parts of each turn. setLoading(true) starts an endlessly repeating
 * one-second animator that drives degree from 0 to 360, and each new value triggers a redraw. All
 * geometry comes from size, which is set in onSizeChanged.
 */
package filemanger.manager.iostudio.manager.view;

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

public final class JunkCleanView extends View {
  private final Paint outerRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);  //绘制最外层镂空圆
  private final Paint ringShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG); //绘制最外层镂空圆阴影
  private final Paint middleRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG); //绘制中间实心圆环
  private final Paint sweepRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);  //绘制转动的实心圆环
  private final Paint dotPaintFirst = new Paint(Paint.ANTI_ALIAS_FLAG);   //绘制小球
  private final Paint dotPaintSecond = new Paint(Paint.ANTI_ALIAS_FLAG);  //绘制小球

  private PropertyValuesHolder degreeHolder;

  /**
   * Current rotation in degrees, 0 to 360; it also decides which dots are visible and where they
   * are.
   */
  private float degree;

  private int size;

  private float baseRadius;

  private boolean loading;

  public JunkCleanView(Context context, AttributeSet attrs) {
    super(context, attrs);

    outerRingPaint.setColor(Color.parseColor("#0DFFFFFF")); //透明度5%
    outerRingPaint.setStyle(Paint.Style.STROKE);  //设置非填充

    ringShadowPaint.setColor(Color.parseColor("#0DFFFFFF")); //透明度5%
    ringShadowPaint.setStyle(Paint.Style.STROKE);  //设置非填充
    //设置外环阴影
    //shadowSize : 阴影大小
    //shadowDx : 水平位移
    //shadowDy : 阴影位移
    //shadowColor : 阴影Color
    ringShadowPaint.setShadowLayer(DimenUtils.dp(8.5f), 0, DimenUtils.dp(5f), Color.parseColor("#0A005ADB")); //设置阴影

    middleRingPaint.setColor(Color.parseColor("#17E9E5FF")); //透明度10%
    middleRingPaint.setStyle(Paint.Style.STROKE);  //设置非填充

    sweepRingPaint.setStyle(Paint.Style.STROKE);  //设置非填充

    dotPaintFirst.setColor(Color.parseColor("#45FFFFFF")); //透明度25%

    dotPaintSecond.setColor(Color.parseColor("#1CFFFFFF")); //透明度10%

  }

  /**
   * Static accessor that the animator listener uses to read the loading flag.
   */
  public static final boolean isLoading(JunkCleanView receiver) {
    return receiver.loading;
  }

  /**
   * This is the setter for the animator's property named degree; each update causes a redraw.
   */
  private final void setDegree(float degree) {
    this.degree = degree;
    this.invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Each dot is drawn only inside its own angle window and moves with the angle; with a size of
    // 360 at degree 200, the first dot sits at (90, 90).
    if (degree > 100 && degree < 300) {
      canvas.drawCircle(degree / 200 * size / 4, degree / 200 * size / 4, DimenUtils.dp(10f), dotPaintFirst);
    }

    if (degree > 220 && degree < 320) {
      canvas.drawCircle(size - degree / 100 * size / 16, degree / 100 * size / 16, DimenUtils.dp(8f), dotPaintSecond);
    }

    if (degree > 80 && degree < 200) {
      canvas.drawCircle(size - degree / 60 * size / 15, size - degree / 60 * size / 15, DimenUtils.dp(9f), dotPaintFirst);
    }

    // Each ring's radius adds half its stroke to baseRadius, so every ring's inner edge sits at
    // baseRadius and its stroke width alone sets how far it reaches outward.
    canvas.drawCircle((float)size / 2, (float)size / 2, baseRadius + outerRingPaint.getStrokeWidth() / 2, outerRingPaint);
    canvas.drawCircle((float)size / 2, (float)size / 2, baseRadius + ringShadowPaint.getStrokeWidth() / 2, ringShadowPaint);
    canvas.drawCircle((float)size / 2, (float)size / 2, baseRadius + middleRingPaint.getStrokeWidth() / 2, middleRingPaint);

    canvas.save();
    // Rotating the canvas turns the sweep gradient, which is what makes this ring appear to spin;
    // save and restore keep the rotation off any later drawing.
    canvas.rotate(degree, (float)size / 2, (float)size / 2); //旋转

    canvas.drawCircle((float)size / 2, (float)size / 2, baseRadius + sweepRingPaint.getStrokeWidth() / 2, sweepRingPaint);
    canvas.restore();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The height spec is replaced by an exact copy of the width size, which keeps the view square.
    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY));
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    size = (w - this.getPaddingStart() - this.getPaddingEnd());

    // With a size of 360, baseRadius is 45, the outer stroke is 90, the shadow and sweep strokes
    // are 50 and the middle stroke is 25.
    float maxRadius = (float)size * 50.0F / (float)360;
    outerRingPaint.setStrokeWidth((float)size / (float)4);
    ringShadowPaint.setStrokeWidth(maxRadius);
    middleRingPaint.setStrokeWidth(maxRadius / (float)2);
    sweepRingPaint.setStrokeWidth(maxRadius);
    baseRadius = (float) size * 45.0F / (float) 360;

    SweepGradient sweepGradient = new SweepGradient((float)size / 2, (float)size / 2, Color.parseColor("#1AFFFFFF"), Color.parseColor("#80FFFFFF")); //透明度10%，50%
    sweepRingPaint.setShader(sweepGradient);
  }

  public final void setLoading(boolean value) {
    // Repeated calls with the same value do nothing, so one animator is started per loading
    // period.
    if (value != this.loading) {
      this.loading = value;
      if (value) {
        degreeHolder = PropertyValuesHolder.ofFloat("degree", 0.0F, 360.0F);

        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(this, degreeHolder);
        objectAnimator.setInterpolator(new LinearInterpolator());    //设置为线性效果
        objectAnimator.setRepeatCount(-1); //-1表示无限循环
        objectAnimator.setDuration(1000L);
        objectAnimator.addListener(new Animator.AnimatorListener() {
          public void onAnimationEnd(Animator animation) {
          }

          public void onAnimationStart(Animator animation) {
          }

          public void onAnimationCancel(Animator animation) {
          }

          public void onAnimationRepeat(Animator animation) {
            // Turning loading off does not stop the animator at once; it ends at the next repeat,
            // so the current turn finishes, up to one second later.
            if (!JunkCleanView.isLoading(JunkCleanView.this)) {
              animation.end();
            }

          }
        });
        (objectAnimator).start();
      }

    }
  }
}
