/*
 * Draws three rounded bars rising from the bottom edge and moves each one up and down.
 * onSizeChanged sizes the bars and starts a runnable that requests a redraw for each posted
 * message. Each onDraw both paints the bars and steps their heights, so the speed of the motion
 * follows how often the view redraws.
 */
package filemanger.manager.iostudio.manager.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.util.DimenUtils;

import filemanger.manager.iostudio.manager.MyApplication;

import files.fileexplorer.filemanager.R;

import app.util.ThemeManager;

public class BarView extends View{

  /**
   * Each frame moves a bar by one dp, converted once when the class loads.
   */
  private static final int stepPx = DimenUtils.dpToPx(MyApplication.requireApp(), 1.0F);

  private Paint paint;
  private int[] barHeights;
  /**
   * Direction for each bar: it flips to shrinking once it reaches the view height and back to
   * growing at zero.
   */
  private final boolean[] barGrowing  = new boolean[]{true, true, true};

  private float barSpacing;
  private final RectF barRect = new RectF();
  private float edgeMargin;
  private boolean paused;

  public BarView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initPaint();
  }

  private void initPaint(){
    paint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.DITHER_FLAG);
    paint.setColor(ThemeManager.getThemeColor(R.attr.ix));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Moving the origin to the bottom lets each bar's top be the negative of its height, so the
    // bars grow upward.
    canvas.translate(0, getMeasuredHeight());

    for(int i=0; i<3; i++){
      barRect.set(
          barSpacing*i+edgeMargin*i,
          -barHeights[i],
          barSpacing*i+edgeMargin*i+barSpacing,
          0
      );
      canvas.drawRoundRect(barRect,
          DimenUtils.dpToPx(getContext(), 2.0F),
          DimenUtils.dpToPx(getContext(), 2.0F),
          paint);
    }

    for(int i=0; i<barHeights.length; i++){
      if(barHeights[i]>=getMeasuredHeight()){
        barGrowing[i] = false;
      }
      if(barHeights[i]<=0){
        barGrowing[i] = true;
      }
      if(barGrowing[i]){
        barHeights[i] += stepPx;
      }else{
        barHeights[i] -= stepPx;
      }
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    barHeights = new int[3];

    // With a width of 180, edgeMargin is 30 and barSpacing 40, which puts the bars at 0 to 40, 70
    // to 110 and 140 to 180, so the last one ends flush with the right edge.
    edgeMargin = getMeasuredWidth() * 1.f / 6;
    barSpacing = (getMeasuredWidth() - 2*edgeMargin)/3;

    float grow = getMeasuredHeight()*1f;

    for(int i=0; i<barHeights.length; i++){
      // Starting heights are staggered at 0, one third and two thirds of the view height, so the
      // bars move out of step.
      barHeights[i] = (int) (i*grow/barHeights.length);
    }

    post(animationRunnable);
  }

  Runnable animationRunnable = new Runnable(){
    @Override
    public void run(){
      // Removing pending copies first keeps a single runnable queued, even though onSizeChanged
      // posts it again on every resize.
      removeCallbacks(this);
      if (paused)
        return;
      invalidate();
      post(this);
    }
  };

}
