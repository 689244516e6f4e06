/*
 * Wraps another PagerAdapter and forwards each of its methods unchanged, including the deprecated
 * View overloads. Change notifications run both ways. notifyDataSetChanged on the wrapper goes to
 * the delegate. The delegate's own notifications come back through an observer to whatever
 * observes the wrapper, such as the ViewPager.
 */
package filemanger.manager.iostudio.manager.view;

import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

/**
 * A PagerAdapter that hands every call on to another adapter, so a subclass changes only the
 * calls it overrides (MyViewPager mirrors positions for right-to-left layouts).
 */
class DelegatingPagerAdapter extends PagerAdapter {
    /**
     * Does the real work; the wrapper keeps no state of its own.
     */
    private final PagerAdapter delegate;

    DelegatingPagerAdapter(PagerAdapter delegate) {
        this.delegate = delegate;
        // Registered for the wrapper's whole life, so changes made directly on the delegate still
        // reach the pager.
        delegate.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // This must call super, not this. this.notifyDataSetChanged goes to the delegate,
                // which would call this observer again and loop without end.
                DelegatingPagerAdapter.super.notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                DelegatingPagerAdapter.super.notifyDataSetChanged();
            }
        });
    }

    /**
     * Lets code that holds the wrapper reach the adapter it wraps.
     */
    PagerAdapter getDelegate() {
        return delegate;
    }

    @Override
    public int getCount() {
        return delegate.getCount();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return delegate.isViewFromObject(view, object);
    }

    @Override
    public void startUpdate(ViewGroup container) {
        delegate.startUpdate(container);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return delegate.instantiateItem(container, position);
    }

    @Override
    @Deprecated
    public Object instantiateItem(View container, int position) {
        // The deprecated View overloads are forwarded too, so a delegate that still overrides them
        // keeps its behaviour.
        return delegate.instantiateItem(container, position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        delegate.destroyItem(container, position, object);
    }

    @Override
    @Deprecated
    public void destroyItem(View container, int position, Object object) {
        delegate.destroyItem(container, position, object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        delegate.setPrimaryItem(container, position, object);
    }

    @Override
    @Deprecated
    public void setPrimaryItem(View container, int position, Object object) {
        delegate.setPrimaryItem(container, position, object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        delegate.finishUpdate(container);
    }

    @Override
    public Parcelable saveState() {
        return delegate.saveState();
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        delegate.restoreState(state, loader);
    }

    @Override
    public int getItemPosition(Object object) {
        // Whatever the delegate answers, such as POSITION_NONE or POSITION_UNCHANGED, is passed
        // through unaltered.
        return delegate.getItemPosition(object);
    }

    @Override
    public void notifyDataSetChanged() {
        // Goes to the delegate, whose notification returns through the constructor's observer to
        // reach this adapter's own observers.
        delegate.notifyDataSetChanged();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return delegate.getPageTitle(position);
    }

    @Override
    public float getPageWidth(int position) {
        return delegate.getPageWidth(position);
    }
}
