/*
 * Draws a shine bitmap at the upper-right corner of a star of the star bitmap's size, placed as if
 * centred in the view. The star itself is never drawn; its bitmap only provides the measurements.
 */
package com.obrobex.rate.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import resources.StarDrawables;

public class StarShiningView extends View {

  private Paint paint;
  
  private boolean rtl;

  private Bitmap starBitmap,shineBitmap;

  public StarShiningView(Context context, AttributeSet attrs) {
    super(context, attrs);

    init();
  }


  private void init() {
    starBitmap = BitmapFactory.decodeResource(getContext().getResources(), StarDrawables.star);
    shineBitmap = BitmapFactory.decodeResource(getContext().getResources(), StarDrawables.shine);

    paint = new Paint();
  }


  public void setRtl(boolean rtl) {
    this.rtl = rtl;
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (getWidth() > 0 && getHeight() > 0) {
      // Starts at that star's top-right corner, then clamps so the shine stays inside the view.
      // The shine is drawn with its bottom-left corner at (x, y).
      float x = getWidth()/2f + starBitmap.getWidth()/2f;
      float y = getHeight()/2f - starBitmap.getHeight()/2f;
      // 边界处理一下
      if (x + shineBitmap.getWidth() > getWidth()) {
        x = getWidth() - shineBitmap.getWidth();
      }
      if (y - shineBitmap.getHeight() < 0) {
        y = shineBitmap.getHeight();
      }
      // Moves the point onto the 45° line from the centre, keeping the smaller offset. In a
      // 200x200 view with a 100x80 star, x=150 and y=60 give offsets 50 and 40, so x becomes 140.
      if (x - getWidth()/2f > getHeight()/2f - y) {
        x = getWidth()/2f + getHeight()/2f - y;
      } else {
        y = getHeight()/2f - (x - getWidth()/2f);
      }
      canvas.drawBitmap(shineBitmap,x,y - shineBitmap.getHeight(),paint);
    }
  }
}
