package app.dialog;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;

/**
 * Keeps a TabLayout and a ViewPager2 in step: page scrolls move the tab indicator, tab selection
 * moves the pager, and with autoRefresh the tabs are rebuilt on every adapter change.
 */
public class PagerTabMediator {
    private final TabLayout tabLayout;
    private final ViewPager2 viewPager;
    private final boolean autoRefresh;
    private final TabConfigurator tabConfigurator;
    private static boolean isDragging;

    private RecyclerView.Adapter<?> adapter;
    private boolean attached;

    private PageChangeListener pageChangeListener;
    private TabLayout.OnTabSelectedListener onTabSelectedListener;
    private RecyclerView.AdapterDataObserver pagerAdapterObserver;

    /**
     * Defaults to autoRefresh true and smooth scroll false.
     */
    public PagerTabMediator(TabLayout tabLayout, ViewPager2 viewPager, TabConfigurator tabConfigurator) {
        this(tabLayout, viewPager, true, tabConfigurator);
    }

    public PagerTabMediator(TabLayout tabLayout, ViewPager2 viewPager, boolean autoRefresh, TabConfigurator tabConfigurator) {
        this(tabLayout, viewPager, autoRefresh, false, tabConfigurator);
    }

    public PagerTabMediator(TabLayout tabLayout, ViewPager2 viewPager, boolean autoRefresh, boolean smoothScroll, TabConfigurator tabConfigurator) {
        this.tabLayout = tabLayout;
        this.viewPager = viewPager;
        this.autoRefresh = autoRefresh;
        this.isDragging = smoothScroll;
        this.tabConfigurator = tabConfigurator;
    }

    /**
     * Link the TabLayout and the ViewPager2 together. Must be called after ViewPager2 has an adapter
     * set.
     *
     * <p>If {@code autoRefresh == true} then the adapter used to create the TabLayouts tabs will be
     * watched for updates (via {@link RecyclerView.AdapterDataObserver}). Any changes in the adapter will
     * cause the tabs to be rebuilt.
     *
     * @throws IllegalStateException If this mediator has already been attached.
     * @throws IllegalStateException If the ViewPager2 has no adapter.
     */
    public void attach() {
        // Only one successful attach per instance; this class has no matching detach.
        if (attached) {
            throw new IllegalStateException("TabLayoutMediator is already attached");
        }

        adapter = viewPager.getAdapter();
        if (adapter == null) {
            throw new IllegalStateException(
                    "TabLayoutMediator attached before ViewPager2 has an " + "adapter");
        }

        attached = true;

        // Add our custom OnPageChangeCallback to the ViewPager
        pageChangeListener = new PageChangeListener(tabLayout);
        viewPager.registerOnPageChangeCallback(pageChangeListener);

        // Now we'll add a tab selected listener to set ViewPager's current item
        onTabSelectedListener = new PagerTabSelectedListener(viewPager, isDragging);
        tabLayout.addOnTabSelectedListener(onTabSelectedListener);

        // Now we'll populate ourselves from the pager adapter, adding an observer if
        // autoRefresh is enabled
        if (autoRefresh) {
            // Register our observer on the new adapter
            pagerAdapterObserver = new AdapterChangeObserver();
            adapter.registerAdapterDataObserver(pagerAdapterObserver);
        }

        // Runs after both listeners are registered; the indicator is then snapped to the pager's
        // current page.
        populateTabs();

        // Now update the scroll position to match the ViewPager's current item
        tabLayout.setScrollPosition(viewPager.getCurrentItem(), 0f, true);
    }

    void populateTabs() {
        // Removes every tab and rebuilds from scratch, so each adapter change costs a full pass
        // over all items.
        tabLayout.removeAllTabs();
        if (adapter != null) {
            int adapterCount = adapter.getItemCount();
            for (int i = 0; i < adapterCount; i++) {
                TabLayout.Tab tab = tabLayout.newTab();
                tabConfigurator.configureTab(tab, i);
                tabLayout.addTab(tab, false);
            }
            // Make sure we reflect the currently set ViewPager item
            if (adapterCount > 0) {
                final int lastItem = tabLayout.getTabCount() - 1;
                // Clamped so a pager index past the rebuilt tabs still picks a real tab, e.g.
                // current item 5 with 3 tabs selects tab 2.
                final int currItem = Math.min(viewPager.getCurrentItem(), lastItem);
                if (currItem != tabLayout.getSelectedTabPosition()) {
                    tabLayout.selectTab(tabLayout.getTabAt(currItem));
                }
            }
        }
    }

    /**
     * A {@link TabLayout.OnTabSelectedListener} which sets the {@link ViewPager2}'s current item when a tab is
     * selected.
     */
    private static class PagerTabSelectedListener implements TabLayout.OnTabSelectedListener {
        private final ViewPager2 viewPager;

        PagerTabSelectedListener(ViewPager2 viewPager, boolean isDragging) {
            this.viewPager = viewPager;
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            viewPager.setCurrentItem(tab.getPosition(), isDragging);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            // No-op
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            // No-op
        }
    }

    /**
     * A {@link ViewPager2.OnPageChangeCallback} which updates the {@link TabLayout}'s tabs in response to
     * {@link ViewPager2} events.
     */
    private static class PageChangeListener extends ViewPager2.OnPageChangeCallback {
        private final WeakReference<TabLayout> layoutRef;
        private int previousState;
        private int currentState;

        PageChangeListener(TabLayout tabLayout) {
            // A weak reference, so the pager's registered callback does not keep the TabLayout
            // alive; every use checks for null.
            layoutRef = new WeakReference<>(tabLayout);
            reset();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Track whether the user is dragging the pager
            if (state == 1)
                isDragging = true;
            else if (state == 0)
                isDragging = false;
            // Both states are kept so the callbacks can tell settling after a drag from settling
            // that started while idle.
            previousState = currentState;
            currentState = state;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            final TabLayout tabLayout = layoutRef.get();
            if (tabLayout != null) {
                // Only update the text selection if we're not settling, or we are settling after
                // being dragged
                final boolean updateText =
                        currentState != ViewPager2.SCROLL_STATE_SETTLING || previousState == ViewPager2.SCROLL_STATE_DRAGGING;
                // Update the indicator unless we're settling after being idle
                final boolean updateIndicator =
                        !(currentState == ViewPager2.SCROLL_STATE_SETTLING && previousState == ViewPager2.SCROLL_STATE_IDLE);
                tabLayout.setScrollPosition(position, positionOffset, updateText, updateIndicator);
            }
        }

        @Override
        public void onPageSelected(int position) {
            final TabLayout tabLayout = layoutRef.get();
            // Skips an already selected tab and ignores positions with no tab, which can occur
            // when autoRefresh is off and tabs lag the adapter.
            if (tabLayout != null && tabLayout.getSelectedTabPosition() != position && position < tabLayout.getTabCount()) {
                // Select the tab, only updating the indicator if we're idle or settling after being idle
                final boolean updateIndicator =
                        currentState == ViewPager2.SCROLL_STATE_IDLE || (currentState == ViewPager2.SCROLL_STATE_SETTLING && previousState == ViewPager2.SCROLL_STATE_IDLE);
                tabLayout.selectTab(tabLayout.getTabAt(position), updateIndicator);
            }
        }

        void reset() {
            currentState = ViewPager2.SCROLL_STATE_IDLE;
            previousState = ViewPager2.SCROLL_STATE_IDLE;
        }
    }

    /**
     * A callback interface to update TabLayout tabs when ViewPager2 changes.
     */
    public interface TabConfigurator {
        /**
         * Called to configure the tab for the page at the specified position.
         *
         * @param tab      The tab to be configured.
         * @param position The position for which to configure the tab.
         */
        void configureTab(TabLayout.Tab tab, int position);
    }

    /**
     * Rebuilds all tabs on any adapter notification, ignoring the reported range.
     */
    private class AdapterChangeObserver extends RecyclerView.AdapterDataObserver {
        AdapterChangeObserver() {
        }

        @Override
        public void onChanged() {
            populateTabs();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            populateTabs();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            populateTabs();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            populateTabs();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            populateTabs();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            populateTabs();
        }
    }
}
