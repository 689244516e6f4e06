package decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Spacing of a vertical list, in px: left and right insets, top of the first item, bottom of the
 * last item, and the gap between items.
 */
public class ListItemDecoration extends RecyclerView.ItemDecoration {
    private final int left;
    private final int right;
    private final int top;
    private final int bottom;
    private final int gap;

    public ListItemDecoration(int left, int right, int top, int bottom, int gap) {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
        this.gap = gap;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        outRect.left = left;
        outRect.right = right;
        outRect.top = position == 0 ? top : gap;
        outRect.bottom = position == state.getItemCount() - 1 ? bottom : 0;
    }
}
