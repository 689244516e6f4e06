/*
 * Converts the dp sizes to px once, using the system display density. getItemOffsets then derives
 * each cell's left and right insets from its span index, and its top and bottom from its adapter
 * position. Any layout manager other than GridLayoutManager is treated as a single column.
 */
package decoration;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Spacing of a grid, in dp: left and right edges, top of the first row, bottom of the last row,
 * and the gap between items. Columns keep equal widths: each item gives up the same share of the
 * row's edges and gaps.
 */
public class GridItemDecoration extends RecyclerView.ItemDecoration {
    private final int left;
    private final int right;
    private final int top;
    private final int bottom;
    private final int horizontalGap;
    private final int verticalGap;

    public GridItemDecoration(int leftDp, int rightDp, int topDp, int bottomDp, int gapDp) {
        this(leftDp, rightDp, topDp, bottomDp, gapDp, gapDp);
    }

    public GridItemDecoration(int leftDp, int rightDp, int topDp, int bottomDp, int horizontalGapDp,
                              int verticalGapDp) {
        this.left = dp(leftDp);
        this.right = dp(rightDp);
        this.top = dp(topDp);
        this.bottom = dp(bottomDp);
        this.horizontalGap = dp(horizontalGapDp);
        this.verticalGap = dp(verticalGapDp);
    }

    static int dp(int value) {
        return Math.round(value * Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int spanCount = 1;
        int column = 0;
        RecyclerView.LayoutManager manager = parent.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            GridLayoutManager grid = (GridLayoutManager) manager;
            spanCount = grid.getSpanCount();
            column = grid.getSpanSizeLookup().getSpanIndex(position, spanCount);
        }
        int itemCount = state.getItemCount();
        // Each item's left plus right equals share, so every column gives up the same width. For
        // example, with left=right=16, gap=8 and 3 spans, share=16: column 0 gets 16/0, column 1
        // gets 8/8 and column 2 gets 0/16, which leaves 8 between neighbours. Integer division
        // drops any remainder.
        int share = (left + right + (spanCount - 1) * horizontalGap) / spanCount;
        outRect.left = left + column * (horizontalGap - share);
        outRect.right = share - outRect.left;
        boolean firstRow = position < spanCount;
        // Rows are counted by position in groups of spanCount. With 8 items and 3 spans this gives
        // 7-1=6, so positions 6 and 7 get the bottom margin.
        int lastRowStart = itemCount - 1 - (itemCount - 1) % spanCount;
        outRect.top = firstRow ? top : verticalGap;
        outRect.bottom = position >= lastRowStart ? bottom : 0;
    }
}
