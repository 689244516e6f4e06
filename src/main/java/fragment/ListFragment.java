/*
 * Base for list screens that inflates a drag-select RecyclerView inside a pull-to-refresh layout,
 * with a shadow shown at the top. Subclasses supply the layout manager, an optional decoration,
 * the adapter and the loadData routine that a pull triggers. The spinner is driven through
 * updateRefreshing, which can keep it visible for at least half a second after an immediate start
 * so it does not flash. The main-thread handler is created at the end of initViews, and any
 * pending hide is cancelled in onDestroyView.
 */
package fragment;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.dialog.RecyclerViewHelper;
import app.util.ThemeManager;

import filemanger.manager.iostudio.manager.view.DragSelectView;

import files.fileexplorer.filemanager.R;

public abstract class ListFragment extends ToolbarFragment {

    protected DragSelectView recyclerView;
    protected SwipeRefreshLayout refreshLayout;
    protected ScrollShadowListener scrollListener;
    protected RecyclerView.ItemDecoration itemDecoration;

    protected abstract RecyclerView.LayoutManager createLayoutManager();

    protected RecyclerView.ItemDecoration createItemDecoration() {
        return null;
    }


    protected abstract void loadData();

    protected abstract RecyclerView.Adapter createAdapter();

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (recyclerView != null) {
            recyclerView.removeOnScrollListener(scrollListener);
        }
        // Removing the callback keeps a delayed hide from running after the view is gone.
        handler.removeCallbacks(hideRefreshRunnable);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.h6;
    }

    @Override
    protected void initViews(View view) {
        View shadow = view.findViewById(R.id.mv);
        recyclerView = view.findViewById(R.id.xf);
        recyclerView.setLayoutManager(createLayoutManager());
        itemDecoration = createItemDecoration();
        if (itemDecoration != null) {
            recyclerView.addItemDecoration(itemDecoration);
        }
        recyclerView.setAdapter(createAdapter());
        scrollListener = new ScrollShadowListener(shadow);
        recyclerView.addOnScrollListener(scrollListener);
        refreshLayout = view.findViewById(R.id.xh);
        refreshLayout.setColorSchemeColors(ThemeManager.getThemeColor(R.attr.ix));
        refreshLayout.setProgressBackgroundColorSchemeColor(ThemeManager.getThemeColor(R.attr.gs));
        refreshLayout.setOnRefreshListener(this::loadData);
        // When canRestore is true, pull-to-refresh is disabled and the helper is not attached;
        // otherwise the helper is attached and pulling calls loadData.
        boolean isCanRestore = canRestore();
        if (!isCanRestore) {
            RecyclerViewHelper.attach(recyclerView);
        } else {
            refreshLayout.setEnabled(false);
        }
        handler = new Handler(Looper.getMainLooper());
    }
    private Handler handler;
    /**
     * Time of the last immediate start, used to measure how long the spinner has been shown.
     */
    protected long lastRefreshTime;
    /**
     * True after an immediate start until the spinner is hidden; a non-immediate start clears it.
     */
    private boolean refreshPending;
    private final Runnable hideRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            setRefreshing(false);
            refreshPending = false;
        }
    };

    public void setRefreshing(boolean refreshing) {
        updateRefreshing(refreshing, false);
    }

    public void updateRefreshing(boolean refreshing, boolean immediate) {

        if (refreshLayout == null) return;


        if (refreshing) {
            refreshLayout.setRefreshing(true);
            if (immediate) {
                lastRefreshTime = System.currentTimeMillis();
                refreshPending = true;
            } else {
                refreshPending = false;
            }
        } else {
            // Stopping after an immediate start keeps the spinner up for at least 500 ms. For
            // example, a start at 1000 and a stop at 1200 give a gap of 200, so the hide is posted
            // 301 ms later, around 1501.
            if (immediate || refreshPending) {
                long current = System.currentTimeMillis();
                long gap = current - lastRefreshTime;
                long delay = 500L;
                if (gap < delay) {
                    handler.postDelayed(hideRefreshRunnable, delay + 1 - gap);
                } else {
                    refreshLayout.setRefreshing(false);
                }
            } else {
                // Without a pending immediate start, the spinner hides at once.
                refreshLayout.setRefreshing(false);
            }
        }
    }

    protected boolean canRestore() {
        return false;
    }
}
