/*
 * Custom View that draws a stroked ring, an arc proportional to progress over max, and optional
 * centred text. Colours, sizes, progress, max, start angle, text and direction are read once from
 * layout attributes in the constructor. onSizeChanged builds the view and arc rectangles that
 * every draw step needs. onDraw paints the ring, then the arc, then the text, so the text stays on
 * top. Each public setter stores its value and invalidates so the next draw uses it.
 */
package filemanger.manager.iostudio.manager.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.util.DimenUtils;
import filemanger.manager.iostudio.manager.Styleable;

public class CircleProgressView extends View {

    private int viewWidth;
    private int viewHeight;
    private int strokeWidth;


    private int textColor;
    private int textSize;

    private long max;
    private long progress;

    private String text;
    private RectF arcRect;
    private RectF viewRect;

    private boolean reverse;

    /**
     * Only turns round caps on; passing false leaves the current cap as it is.
     */
    public void setUseRoundCap(boolean useRoundCap) {
        if (useRoundCap) {
            progressPaint.setStrokeCap(Paint.Cap.ROUND);
        }
    }

    /**
     * Only EXACTLY uses the offered size. AT_MOST 500 or UNSPECIFIED both yield 100dp, so
     * wrap_content views are always 100dp on that axis.
     */
    private int measureSize(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        int res = DimenUtils.dpToPx(getContext(), 100);
        if (mode == MeasureSpec.EXACTLY) {
            res = size;
        }

        return res;
    }

    private void drawProgress(Canvas canvas) {
        canvas.save();
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setColor(progressColor);
        progressPaint.setStrokeWidth(strokeWidth);

        int drawProgressStartAngle = progressStartAngle;
        // A negative sweep draws counter-clockwise. With progress 25 of 100 the sweep is 90°, or
        // -90° when reversed.
        int dir = reverse? -1: 1;

        canvas.drawArc(arcRect, drawProgressStartAngle, dir * getAngle(), false, progressPaint);
        canvas.restore();
    }

    private Paint progressPaint;
    private Paint textPaint;


    /**
     * Attribute indexes are positions in Styleable.CircleProgressView and must match that array's
     * order. Progress and max are read as integers into longs, with defaults 0 and 100.
     */
    private void initAttributes(AttributeSet attributeSet) {
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

        Context context = getContext();
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, Styleable.CircleProgressView);

        circleColor = typedArray.getColor(0, Color.RED);
        textColor = typedArray.getColor(2, Color.DKGRAY);
        progressColor = typedArray.getColor(6, Color.GREEN);

        strokeWidth = typedArray.getDimensionPixelSize(1, DimenUtils.dpToPx(context, 2));
        textSize = typedArray.getDimensionPixelSize(3, DimenUtils.spToPx(context, 8));
        progress = typedArray.getInteger(5, 0);
        max = typedArray.getInteger(4, 100);
        progressStartAngle = typedArray.getInteger(7, 0);
        text = typedArray.getString(9);
        reverse = typedArray.getBoolean(8, false);
        // Recycled only after all values are copied into fields.
        typedArray.recycle();
    }

    private int circleColor;

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
        invalidate();
    }

    private void drawBackground(Canvas canvas) {
        canvas.save();

        progressPaint.setColor(circleColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        // Drawing is centred on the view, so the circle is placed at the origin.
        canvas.translate(viewRect.centerX(), viewRect.centerY());

        // The radius comes from half the width only, less half the stroke and 0.5px. With width
        // 200 and stroke 4, the radius is 100 - 2 - 0.5 = 97.5. strokeWidth / 2 is integer
        // division, so a stroke of 5 counts as 2.
        float radius = (viewRect.centerX() - (strokeWidth / 2) - 0.5f);
        canvas.drawCircle(0, 0, radius, progressPaint);
        canvas.restore();
    }



    private int progressColor;
    private int progressStartAngle;

    private void drawText(Canvas canvas) {
        if (text == null) {
            return;
        }

        canvas.save();
        textPaint.setColor(textColor);

        // Text of five or more characters overwrites the textSize field with 12sp. That size
        // persists for later, shorter text until setTextSize is called.
        if (text.length() >= 5) {
            this.textSize = DimenUtils.spToPx(getContext(), 12);
        }

        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        canvas.translate(viewRect.centerX(), viewRect.centerY());
        // Shifts the baseline so the glyph box is vertically centred on the origin. With ascent
        // -30 and descent 8, the offset is 19 - 8 = 11.
        float baseLineY = (fontMetrics.descent - fontMetrics.ascent) / 2F - fontMetrics.descent;
        canvas.drawText(text, 0, baseLineY, textPaint);
        canvas.restore();
    }

    private int getAngle() {
        // Float division keeps fractions. Progress 30 of max 120 gives 0.25 × 360 = 90°.
        return (int) ((progress * 1F / max) * 360F);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Order matters: the arc paints over the ring and the text over both.
        drawBackground(canvas);
        drawProgress(canvas);
        drawText(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();

        viewRect = new RectF(0, 0, viewWidth, viewHeight);
        // Inset by half the stroke plus 0.5px so the stroked arc stays inside the view bounds.
        arcRect = new RectF(viewRect);
        arcRect.inset(strokeWidth / 2 + 0.5F, strokeWidth / 2 + 0.5F);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width and height are resolved independently, so the view is square only if both specs
        // give the same size.
        setMeasuredDimension(measureSize(widthMeasureSpec), measureSize(heightMeasureSpec));
    }

    public long getMax() {
        return max;
    }

    public long getProgress() {
        return progress;
    }

    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
        invalidate();
    }

    public void setMax(long max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(long progress) {
        this.progress = progress;
        invalidate();
    }

    public void setProgressStartAngle(int progressStartAngle) {
        this.progressStartAngle = progressStartAngle;
        invalidate();
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        invalidate();
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
        invalidate();
    }

    public String getText() {
        return text;
    }
}
