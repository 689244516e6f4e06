package decoration;

import android.content.Context;

/**
 * Grid spacing in dp (see GridItemDecoration); the short form spaces every side and gap alike.
 */
public class GridSpacingDecoration extends GridItemDecoration {

    public GridSpacingDecoration(int leftDp, int rightDp, int topDp, int bottomDp, int gapDp) {
        super(leftDp, rightDp, topDp, bottomDp, gapDp);
    }

    public GridSpacingDecoration(int leftDp, int rightDp, int topDp, int bottomDp, int horizontalGapDp,
                                 int verticalGapDp) {
        super(leftDp, rightDp, topDp, bottomDp, horizontalGapDp, verticalGapDp);
    }

    /** The same spacing on every side and between items; the span count comes from the layout. */
    public GridSpacingDecoration(Context context, int spanCount, int spacingDp) {
        super(spacingDp, spacingDp, spacingDp, spacingDp, spacingDp);
    }
}
