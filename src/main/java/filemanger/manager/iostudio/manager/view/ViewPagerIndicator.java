/*
 * Draws a row of page dots for either a ViewPager or a ViewPager2. setViewPager registers this
 * view, or for ViewPager2 an inner callback, so that each page selection stores selectedPosition
 * and redraws. onMeasure sizes the view to the row, and onDraw paints count dots, with the
 * selected one wider and in the accent color. count comes only from setCount. With a count of 1 or
 * less nothing is drawn and the default measurement is kept.
 */
package filemanger.manager.iostudio.manager.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import app.util.DimenUtils;
import app.util.ThemeManager;

import filemanger.manager.iostudio.manager.MyApplication;

import files.fileexplorer.filemanager.R;

import kotlin.jvm.internal.Intrinsics;

public final class ViewPagerIndicator extends View implements ViewPager.OnPageChangeListener {
    private int count;
    private RectF dotRect;
    private ViewPager legacyViewPager;
    /**
     * All four dimensions are converted from dp to pixels once, in the constructor.
     */
    private final float selectedWidth;
    private int selectedPosition;
    private final Paint paint;
    private final float cornerRadius;
    private final float spacing;
    private final float dotSize;
    private ViewPager2 viewPager2;

    public final class PageChangeListener extends ViewPager2.OnPageChangeCallback {
        public PageChangeListener() {
        }

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            ViewPagerIndicator.access$setSelectedPosition$p(ViewPagerIndicator.this, position);
            ViewPagerIndicator.this.invalidate();
        }
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.selectedWidth = DimenUtils.dpToPx(MyApplication.helper.getApp(), 10.0f);
        this.dotSize = DimenUtils.dpToPx(MyApplication.helper.getApp(), 4.0f);
        this.cornerRadius = DimenUtils.dpToPx(MyApplication.helper.getApp(), 2.0f);
        this.spacing = DimenUtils.dpToPx(MyApplication.helper.getApp(), 3.0f);
        // Flag 1 is ANTI_ALIAS_FLAG, which smooths the rounded corners.
        Paint paint = new Paint(1);
        this.paint = paint;
        paint.setStyle(Paint.Style.FILL);
        this.dotRect = new RectF();
    }

    public final int getCount() {
        return this.count;
    }

    // Draws one rounded dot per page; the selected one is wider and uses the accent color.
    @Override
    protected void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        // selectedPosition starts at 0, so the first dot is highlighted before any page event
        // arrives.
        if (this.count > 1 && this.selectedPosition >= 0) {
            int index = 0;
            float currentX = 0.0f;
            while (true) {
                boolean selected = true;
                if (index >= this.count) {
                    break;
                }
                if (index != this.selectedPosition) {
                    selected = false;
                }
                this.paint.setColor(selected ? ThemeManager.getThemeColor(R.attr.ix) : ThemeManager.getThemeColor(R.attr.i_));
                float width = selected ? this.selectedWidth : this.dotSize;
                // Every dot is dotSize tall, and only the selected one is selectedWidth wide;
                // currentX then moves past it plus the spacing.
                this.dotRect.set(currentX, 0.0f, currentX + width, this.dotSize);
                currentX += width + this.spacing;
                RectF rectF = this.dotRect;
                float radius = this.cornerRadius;
                canvas.drawRoundRect(rectF, radius, radius, this.paint);
                index++;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With a count of 1 or less, the size chosen by View's default measurement is kept.
        if (this.count <= 1) {
            return;
        }
        // One selected width plus count-1 normal dots and count-1 gaps. Example: with 4 pages this
        // is 10 + 3×4 + 3×3 = 31 dp in pixels, and the height is 4 dp.
        int width = (int) (this.selectedWidth + ((this.count - 1) * this.spacing) + ((this.count - 1) * this.dotSize));
        int height = (int) this.dotSize;
        setMeasuredDimension(width, height);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        this.selectedPosition = position;
        invalidate();
    }

    public final void setCount(int count) {
        // Only stores the value; it takes effect at the next measure and draw.
        this.count = count;
    }

    public final void setViewPager(ViewPager viewPager) {
        Intrinsics.checkNotNullParameter(viewPager, "viewPager");
        this.legacyViewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
    }

    public final void setViewPager(ViewPager2 viewPager) {
        Intrinsics.checkNotNullParameter(viewPager, "viewPager");
        this.viewPager2 = viewPager;
        if (viewPager != null) {
            // The callback object is not kept, so it stays registered for as long as the
            // ViewPager2 lives.
            viewPager.registerOnPageChangeCallback(new PageChangeListener());
        }
    }

    /**
     * Static accessor that lets the inner PageChangeListener write the private selectedPosition.
     */
    public static final void access$setSelectedPosition$p(ViewPagerIndicator viewPagerIndicator, int position) {
        viewPagerIndicator.selectedPosition = position;
    }
}
