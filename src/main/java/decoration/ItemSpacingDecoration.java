package decoration;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.util.DimenUtils;

/**
 * A 4dp gap on each side of every item of a row.
 */
public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int gap;

    public ItemSpacingDecoration(Context context) {
        gap = DimenUtils.dpToPx(context, 4.0f);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(gap, 0, gap, 0);
    }
}
