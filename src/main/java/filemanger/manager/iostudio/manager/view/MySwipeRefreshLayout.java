/*
 * Keeps the refresh spinner from flashing during short refreshes. setRefreshing(true) queues
 * showRunnable on a main-thread handler, so the spinner appears 500 ms later. setRefreshing(false)
 * cancels that pending show; if the spinner has been up for less than 500 ms, it queues
 * hideRunnable for the remaining time instead. showPosted and hidePosted keep at most one of each
 * runnable queued. refreshEnded tells a late show to do nothing, and lastRefreshStartTime records
 * when the spinner really appeared. A scroll-up callback also blocks the pull gesture while the
 * child list is not at its top.
 */
package filemanger.manager.iostudio.manager.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class MySwipeRefreshLayout extends SwipeRefreshLayout {
    private boolean hidePosted;
    private final Handler handler;
    private final Runnable hideRunnable;
    /**
     * Is -1 while the spinner has not been shown by showRefreshing, and is set to the wall-clock
     * time only there.
     */
    private long lastRefreshStartTime;
    private boolean refreshEnded;
    private final Runnable showRunnable;
    private boolean showPosted;

    public MySwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.lastRefreshStartTime = -1L;
        this.hidePosted = false;
        this.showPosted = false;
        this.refreshEnded = false;
        this.hideRunnable = new Runnable() {
            @Override
            public final void run() {
                MySwipeRefreshLayout.this.resetRefreshing();
            }
        };
        this.showRunnable = new Runnable() {
            @Override
            public final void run() {
                MySwipeRefreshLayout.this.showRefreshing();
            }
        };
        this.handler = new Handler(Looper.getMainLooper());
        // SwipeRefreshLayout asks this callback before starting a pull; returning true means the
        // child can still scroll up, so the pull is left to the child.
        setOnChildScrollUpCallback((parent, childView) -> isRecyclerScrolled(parent, childView));
    }

    // The child can scroll up when its list (direct or first child) is not at its first position.
    private static boolean isRecyclerScrolled(SwipeRefreshLayout parent, View childView) {
        // Takes the child itself when it is a RecyclerView, else the first child of a ViewGroup
        // child when that is a RecyclerView; anything else gives null, and the method returns
        // false.
        RecyclerView recyclerView = childView instanceof RecyclerView ? (RecyclerView) childView : childView instanceof ViewGroup ? ((ViewGroup) childView).getChildCount() > 0 ? ((ViewGroup) childView).getChildAt(0) instanceof RecyclerView ? (RecyclerView) ((ViewGroup) childView).getChildAt(0) : null : null : null;
        if (recyclerView != null) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                int first = ((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition();
                // When no item is completely visible, for example a single item taller than the
                // list, the position is NO_POSITION, so the list's own canScrollVertically(-1)
                // decides instead.
                return first == RecyclerView.NO_POSITION ? recyclerView.canScrollVertically(-1) : first != 0;
            }
        }
        return false;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.handler.removeCallbacks(this.hideRunnable);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops both queued runnables so neither runs after the view has left the window.
        cancelPendingCallbacks();
    }

    private void resetRefreshing() {
        this.hidePosted = false;
        this.lastRefreshStartTime = -1L;
        super.setRefreshing(false);
    }

    private void showRefreshing() {
        this.showPosted = false;
        if (this.refreshEnded) {
            return;
        }
        this.lastRefreshStartTime = System.currentTimeMillis();
        super.setRefreshing(true);
    }

    // Shows the spinner only after 500 ms and, once shown, keeps it visible for at least 500 ms.
    @Override
    public void setRefreshing(boolean refreshing) {
        if (refreshing) {
            // Cleared until showRunnable really fires, so a stop that comes before then hides at
            // once instead of waiting.
            this.lastRefreshStartTime = -1L;
            this.refreshEnded = false;
            this.handler.removeCallbacks(this.hideRunnable);
            this.hidePosted = false;
            if (!this.showPosted) {
                this.handler.postDelayed(this.showRunnable, 500L);
                this.showPosted = true;
                return;
            }
            return;
        }
        this.refreshEnded = true;
        this.handler.removeCallbacks(this.showRunnable);
        this.showPosted = false;
        // Example: the spinner appeared at 1000 and the stop comes at 1300, so elapsed is 300 and
        // hideRunnable is posted for the remaining 200 ms. A start time of -1 means the spinner
        // never appeared, so it is turned off at once.
        long elapsed = System.currentTimeMillis() - this.lastRefreshStartTime;
        if (elapsed >= 500 || this.lastRefreshStartTime == -1) {
            super.setRefreshing(false);
        } else {
            // A hide is already queued from an earlier stop, so a second one is not stacked.
            if (this.hidePosted) {
                return;
            }
            this.handler.postDelayed(this.hideRunnable, 500 - elapsed);
            this.hidePosted = true;
        }
    }

    private void cancelPendingCallbacks() {
        this.handler.removeCallbacks(this.hideRunnable);
        this.handler.removeCallbacks(this.showRunnable);
    }
}
