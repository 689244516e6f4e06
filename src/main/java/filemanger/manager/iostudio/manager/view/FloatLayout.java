/*
 * A FrameLayout that paints a filled rounded rectangle with a drop shadow behind its children,
 * using colour, corner radius and shadow offset and blur read from XML attributes, with defaults
 * where they are absent. The rectangle follows the view's size and is drawn before the children so
 * they sit on top of it.
 */
package filemanger.manager.iostudio.manager.view;

import app.res.ResourceIds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import app.util.DimenUtils;

public final class FloatLayout extends FrameLayout {
  private final int backgroundColor;
  private final float cornerRadius;
  private final int shadowColor;
  private final float shadowDx;
  private final float shadowDy;
  private final float shadowRadius;
  private final Paint shadowPaint = new Paint();
  private final RectF rect = new RectF();

  public FloatLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public FloatLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // Indices 0 to 5 follow the attribute order in ResourceIds.floatLayout; reordering that array
    // would put values into the wrong fields.
    TypedArray ta = context.obtainStyledAttributes(attrs, ResourceIds.floatLayout);

    this.backgroundColor = ta.getColor(0, Color.WHITE);
    this.cornerRadius = ta.getDimension(1, 0f);
    this.shadowColor = ta.getColor(2, Color.parseColor("#50CCCCCC"));
    this.shadowDx = ta.getDimension(3, 0f);
    this.shadowDy = ta.getDimension(4, DimenUtils.dp(5.0F));
    this.shadowRadius = ta.getDimension(5, DimenUtils.dp(20.0F));
    ta.recycle();

    this.shadowPaint.setStyle(Paint.Style.FILL);
    this.shadowPaint.setColor(backgroundColor);
    this.shadowPaint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    // Drawing here rather than in onDraw means the shape is painted even though a ViewGroup with
    // no background skips onDraw by default.
    canvas.drawRoundRect(this.rect, this.cornerRadius, this.cornerRadius, this.shadowPaint);
    super.dispatchDraw(canvas);
  }

  @Override
  public boolean hasOverlappingRendering() {
    // Declaring no overlapping content lets alpha be applied directly, without an offscreen
    // buffer.
    return false;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    this.rect.set(0, 0, w, h);
  }
}
