/*
 * Makes a RecyclerView's linear layout measure no taller than a fixed pixel height. The parent's
 * height spec is ignored and replaced by an AT_MOST spec of maxHeight, so short content still
 * wraps and even an exact parent height is overridden.
 */
package filemanger.manager.iostudio.manager.adapter.layoutmanager;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

public class MaxHeightManager extends LinearLayoutManager {
    private final int maxHeight;

    public MaxHeightManager(Context context, int heightMax, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        maxHeight = heightMax;
    }

    @Override
    public void setMeasuredDimension(Rect childrenBounds, int wSpec, int hSpec) {
        // cap the measured height at maxHeight
        super.setMeasuredDimension(childrenBounds, wSpec, View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST));
    }
}
