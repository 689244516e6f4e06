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

    private RecyclerView.h_2<?> adapter;
    private boolean attached;

    private PageChangeListener pageChangeListener;
    private TabLayout.d_2 onTabSelectedListener;
    private RecyclerView.j_2 pagerAdapterObserver;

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
     * watched for updates (via {@link RecyclerView.j_2}). Any changes in the adapter will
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
        viewPager.g(pageChangeListener);

        // Now we'll add a tab selected listener to set ViewPager's current item
        onTabSelectedListener = new PagerTabSelectedListener(viewPager, isDragging);
        tabLayout.d(onTabSelectedListener);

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
        tabLayout.I(viewPager.getCurrentItem(), 0f, true);
    }

    void populateTabs() {
        // Removes every tab and rebuilds from scratch, so each adapter change costs a full pass
        // over all items.
        tabLayout.C();
        if (adapter != null) {
            int adapterCount = adapter.getItemCount();
            for (int i = 0; i < adapterCount; i++) {
                TabLayout.g_2 tab = tabLayout.z();
                tabConfigurator.configureTab(tab, i);
                tabLayout.g(tab, false);
            }
            // Make sure we reflect the currently set ViewPager item
            if (adapterCount > 0) {
                final int lastItem = tabLayout.getTabCount() - 1;
                // Clamped so a pager index past the rebuilt tabs still picks a real tab, e.g.
                // current item 5 with 3 tabs selects tab 2.
                final int currItem = Math.min(viewPager.getCurrentItem(), lastItem);
                if (currItem != tabLayout.getSelectedTabPosition()) {
                    tabLayout.F(tabLayout.x(currItem));
                }
            }
        }
    }

    /**
     * A {@link TabLayout.d_2} which sets the {@link ViewPager2}'s current item when a tab is
     * selected.
     */
    private static class PagerTabSelectedListener implements TabLayout.d_2 {
        private final ViewPager2 viewPager;

        PagerTabSelectedListener(ViewPager2 viewPager, boolean isDragging) {
            this.viewPager = viewPager;
        }

        @Override
        public void a(TabLayout.g_2 tab) {
            viewPager.j(tab.g(), isDragging);
        }

        @Override
        public void b(TabLayout.g_2 tab) {
            // No-op
        }

        @Override
        public void c(TabLayout.g_2 tab) {
            // No-op
        }
    }

    /**
     * A {@link ViewPager2.i_2} which updates the {@link TabLayout}'s tabs in response to
     * {@link ViewPager2} events.
     */
    private static class PageChangeListener extends ViewPager2.i_2 {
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
        public void a(int state) {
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
        public void b(int position, float positionOffset, int positionOffsetPixels) {
            final TabLayout tabLayout = layoutRef.get();
            if (tabLayout != null) {
                // Only update the text selection if we're not settling, or we are settling after
                // being dragged
                final boolean updateText =
                        currentState != ViewPager2.SCROLL_STATE_SETTLING || previousState == ViewPager2.SCROLL_STATE_DRAGGING;
                // Update the indicator unless we're settling after being idle
                final boolean updateIndicator =
                        !(currentState == ViewPager2.SCROLL_STATE_SETTLING && previousState == ViewPager2.SCROLL_STATE_IDLE);
                tabLayout.J(position, positionOffset, updateText, updateIndicator);
            }
        }

        @Override
        public void c(int position) {
            final TabLayout tabLayout = layoutRef.get();
            // Skips an already selected tab and ignores positions with no tab, which can occur
            // when autoRefresh is off and tabs lag the adapter.
            if (tabLayout != null && tabLayout.getSelectedTabPosition() != position && position < tabLayout.getTabCount()) {
                // Select the tab, only updating the indicator if we're idle or settling after being idle
                final boolean updateIndicator =
                        currentState == ViewPager2.SCROLL_STATE_IDLE || (currentState == ViewPager2.SCROLL_STATE_SETTLING && previousState == ViewPager2.SCROLL_STATE_IDLE);
                tabLayout.G(tabLayout.x(position), updateIndicator);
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
        void configureTab(TabLayout.g_2 tab, int position);
    }

    /**
     * Rebuilds all tabs on any adapter notification, ignoring the reported range.
     */
    private class AdapterChangeObserver extends RecyclerView.j_2 {
        AdapterChangeObserver() {
        }

        @Override
        public void a() {
            populateTabs();
        }

        @Override
        public void b(int positionStart, int itemCount) {
            populateTabs();
        }

        @Override
        public void c(int positionStart, int itemCount, Object payload) {
            populateTabs();
        }

        @Override
        public void d(int positionStart, int itemCount) {
            populateTabs();
        }

        @Override
        public void e(int fromPosition, int toPosition, int itemCount) {
            populateTabs();
        }

        @Override
        public void f(int positionStart, int itemCount) {
            populateTabs();
        }
    }
}
