package tap;

import android.view.View;

/**
 * Told about a single tap on an image view, with the tap's position in the view.
 */
public interface OnViewTapListener {
    void onViewTap(View view, float x, float y);
}
