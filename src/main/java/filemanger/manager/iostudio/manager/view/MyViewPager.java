/*
 * Lets callers keep logical page indices while the pager lays pages out mirrored in right-to-left
 * mode, where logical index i sits at physical slot count-1-i. setAdapter wraps the adapter in
 * PagerAdapterWrapper, which mirrors each position before delegating, and getAdapter unwraps it
 * again. setCurrentItem and getCurrentItem mirror on the way in and out. Page listeners are
 * wrapped in PageChangeWrapper, and listenerMap links each caller listener to its wrapper so it
 * can be removed. A direction change re-selects the same logical page, and SavedState carries the
 * direction across state restore.
 */
package filemanger.manager.iostudio.manager.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.HashMap;

// Mirrors page indices when the layout direction is right-to-left.
public class MyViewPager extends ViewPager {
    /**
     * Keyed by the caller's listener so removeOnPageChangeListener can find the wrapper that was
     * actually registered with ViewPager.
     */
    private final HashMap<ViewPager.OnPageChangeListener, PageChangeWrapper> listenerMap;
    /**
     * Uses View's layout-direction values: 1 is right-to-left, 0 is left-to-right.
     */
    private int layoutDirection;
    private boolean swipeEnabled;

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.listenerMap = new HashMap<>();
        this.layoutDirection = 0;
        this.swipeEnabled = true;
    }

    private boolean isRtl() {
        return this.layoutDirection == 1;
    }

    @Override
    public void removeOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // A listener that never went through addOnPageChangeListener has no map entry, so nothing
        // is removed.
        PageChangeWrapper rtlListener = this.listenerMap.remove(listener);
        if (rtlListener != null) {
            super.removeOnPageChangeListener(rtlListener);
        }
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        PagerAdapter adapter = super.getAdapter();
        if (adapter != null && isRtl()) {
            // Example: with 5 pages, logical item 1 becomes physical item 5-1-1 = 3.
            item = (adapter.getCount() - item) - 1;
        }
        super.setCurrentItem(item, smoothScroll);
    }

    @Override
    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        PageChangeWrapper rtlListener = new PageChangeWrapper(listener);
        this.listenerMap.put(listener, rtlListener);
        super.addOnPageChangeListener(rtlListener);
    }

    @Override
    public PagerAdapter getAdapter() {
        // The cast holds because setAdapter stores only a PagerAdapterWrapper or null.
        PagerAdapterWrapper wrapper = (PagerAdapterWrapper) super.getAdapter();
        if (wrapper == null) {
            return null;
        }
        return wrapper.getDelegate();
    }

    @Override
    public int getCurrentItem() {
        int item = super.getCurrentItem();
        PagerAdapter adapter = super.getAdapter();
        if (adapter != null && isRtl()) {
            return (adapter.getCount() - item) - 1;
        }
        return item;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            // An IllegalArgumentException thrown inside ViewPager's touch handling is printed, and
            // the event is reported as not handled instead of crashing. When swiping is disabled,
            // touches are never taken.
            return this.swipeEnabled && super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Mode 0 is UNSPECIFIED. Each child is measured with an unspecified height, and the
        // tallest one becomes an EXACTLY spec. Example: children of 120 and 200 px give the pager
        // a height of exactly 200 px.
        if (View.MeasureSpec.getMode(heightMeasureSpec) == 0) {
            int maxHeight = 0;
            for (int childIndex = 0; childIndex < getChildCount(); childIndex++) {
                View child = getChildAt(childIndex);
                child.measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(0, 0));
                int childHeight = child.getMeasuredHeight();
                if (childHeight > maxHeight) {
                    maxHeight = childHeight;
                }
            }
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, 1073741824);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // States not written by this class go straight to ViewPager.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        this.layoutDirection = ss.savedDirection;
        super.onRestoreInstanceState(ss.superState);
    }

    @Override
    public void onRtlPropertiesChanged(int layoutDirection) {
        super.onRtlPropertiesChanged(layoutDirection);
        boolean newRtl = layoutDirection == 1;
        // Acts only on a real change. The current item is read while the old direction is still
        // set, so it is the logical index. After the flip, notifyDataSetChanged re-places the
        // pages, and setCurrentItem maps that logical index to its new physical slot.
        if (newRtl != (this.layoutDirection == 1)) {
            PagerAdapter adapter = super.getAdapter();
            int curItem = 0;
            if (adapter != null) {
                curItem = getCurrentItem();
            }
            this.layoutDirection = newRtl ? 1 : 0;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                setCurrentItem(curItem);
            }
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // The direction is saved next to ViewPager's own state so that a restore uses the same
        // mirroring as before.
        return new SavedState(superState, this.layoutDirection);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return this.swipeEnabled && super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // A null adapter is passed through unwrapped. Selecting item 0 afterwards starts on
        // logical page 0, which is the last physical slot in right-to-left mode.
        super.setAdapter(adapter != null ? new PagerAdapterWrapper(adapter) : adapter);
        setCurrentItem(0);
    }

    @Override
    public void setCurrentItem(int item) {
        PagerAdapter adapter = super.getAdapter();
        if (adapter != null && isRtl()) {
            item = (adapter.getCount() - item) - 1;
        }
        super.setCurrentItem(item);
    }

    @Override
    @Deprecated
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // This wrapper is not recorded in listenerMap, so removeOnPageChangeListener cannot find
        // it.
        super.setOnPageChangeListener(new PageChangeWrapper(listener));
    }

    public void setSlideEnable(boolean enable) {
        this.swipeEnabled = enable;
    }

    /**
     * ViewPager calls these methods with physical positions. Each one mirrors the position to the
     * logical index before passing it to the wrapped adapter, so that adapter only ever sees
     * logical indices.
     */
    private class PagerAdapterWrapper extends DelegatingPagerAdapter {
        PagerAdapterWrapper(PagerAdapter delegate) {
            super(delegate);
        }

        @Override
        @Deprecated
        public void destroyItem(View container, int position, Object object) {
            if (MyViewPager.this.isRtl()) {
                position = (getCount() - position) - 1;
            }
            super.destroyItem(container, position, object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (MyViewPager.this.isRtl()) {
                position = (getCount() - position) - 1;
            }
            super.destroyItem(container, position, object);
        }

        @Override
        public int getItemPosition(Object object) {
            int position = super.getItemPosition(object);
            if (MyViewPager.this.isRtl()) {
                // -1 is POSITION_UNCHANGED and -2 is POSITION_NONE. In right-to-left mode both
                // come back as POSITION_NONE, so pages are re-placed after a change. Any other
                // index is mirrored; with 4 pages, 0 becomes 3.
                if (position != -1 && position != -2) {
                    return (getCount() - position) - 1;
                }
                return -2;
            }
            return position;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (MyViewPager.this.isRtl()) {
                position = (getCount() - position) - 1;
            }
            return super.getPageTitle(position);
        }

        @Override
        public float getPageWidth(int position) {
            if (MyViewPager.this.isRtl()) {
                position = (getCount() - position) - 1;
            }
            return super.getPageWidth(position);
        }

        @Override
        @Deprecated
        public Object instantiateItem(View container, int position) {
            if (MyViewPager.this.isRtl()) {
                position = (getCount() - position) - 1;
            }
            return super.instantiateItem(container, position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (MyViewPager.this.isRtl()) {
                position = (getCount() - position) - 1;
            }
            return super.instantiateItem(container, position);
        }

        @Override
        @Deprecated
        public void setPrimaryItem(View container, int position, Object object) {
            if (MyViewPager.this.isRtl()) {
                position = (getCount() - position) - 1;
            }
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            if (MyViewPager.this.isRtl()) {
                position = (getCount() - position) - 1;
            }
            super.setPrimaryItem(container, position, object);
        }
    }

    /**
     * Turns ViewPager's physical callbacks into logical ones before forwarding them to the
     * caller's listener.
     */
    private class PageChangeWrapper implements ViewPager.OnPageChangeListener {
        private final ViewPager.OnPageChangeListener delegate;

        PageChangeWrapper(ViewPager.OnPageChangeListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            this.delegate.onPageScrollStateChanged(state);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int position2;
            float positionOffset2;
            int positionOffsetPixels2;
            int width = MyViewPager.this.getWidth();
            PagerAdapter adapter = MyViewPager.super.getAdapter();
            if (MyViewPager.this.isRtl() && adapter != null) {
                int count = adapter.getCount();
                int curItem = position;
                // offsetTotal starts as the scroll past the left edge of the physical page, plus
                // any space that page leaves unused when its width is under 1.0.
                int offsetTotal = positionOffsetPixels + ((int) ((1.0f - adapter.getPageWidth(curItem)) * width));
                // Walks right through physical pages until the offset is used up. Example with 5
                // full-width pages 1000 px wide: position 1 and 300 px gives curItem 2 and
                // offsetTotal -700. That yields logical page 2 with 700 px, an offset of 0.7
                // toward logical page 3.
                while (curItem < count && offsetTotal > 0) {
                    curItem++;
                    offsetTotal -= (int) (width * adapter.getPageWidth(curItem));
                }
                position2 = (count - curItem) - 1;
                positionOffsetPixels2 = -offsetTotal;
                positionOffset2 = positionOffsetPixels2 / (adapter.getPageWidth(position2) * width);
            } else {
                position2 = position;
                positionOffset2 = positionOffset;
                positionOffsetPixels2 = positionOffsetPixels;
            }
            this.delegate.onPageScrolled(position2, positionOffset2, positionOffsetPixels2);
        }

        @Override
        public void onPageSelected(int position) {
            PagerAdapter adapter = MyViewPager.super.getAdapter();
            if (MyViewPager.this.isRtl() && adapter != null) {
                // Example: with 5 pages, physical selection 4 is reported as logical page 0.
                position = (adapter.getCount() - position) - 1;
            }
            this.delegate.onPageSelected(position);
        }
    }

    /**
     * Holds ViewPager's own state plus the direction. writeToParcel and the Parcel constructor
     * must use the same field order.
     */
    public static class SavedState implements Parcelable {
        public static final Parcelable.ClassLoaderCreator<SavedState> CREATOR = new Parcelable.ClassLoaderCreator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return createFromParcel(source, null);
            }

            @Override
            public SavedState createFromParcel(Parcel source, ClassLoader loader) {
                return new SavedState(source, loader);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        private final int savedDirection;
        private final Parcelable superState;

        private SavedState(Parcelable superState, int savedDirection) {
            this.superState = superState;
            this.savedDirection = savedDirection;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeParcelable(this.superState, flags);
            out.writeInt(this.savedDirection);
        }

        private SavedState(Parcel in, ClassLoader loader) {
            // Falls back to this class's loader when the creator supplies none.
            this.superState = in.readParcelable(loader != null ? loader : getClass().getClassLoader());
            this.savedDirection = in.readInt();
        }
    }
}
