/*
 * Shows a shadow view while the list can still scroll upward, meaning it is not at its top, and
 * hides the shadow at the top. Visibility is re-evaluated on each scroll event, and it can also be
 * set directly by callers.
 */
package fragment;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class ScrollShadowListener extends RecyclerView.OnScrollListener {

    private final View shadowView;
    private boolean shadowEnabled = true;

    public ScrollShadowListener(View shadowView) {
        this.shadowView = shadowView;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // When disabled, scrolling leaves the shadow as it is, but setShadowVisible can still
        // force its state.
        if (!shadowEnabled) return;

        boolean visible = recyclerView.canScrollVertically(-1);
        shadowView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setShadowEnabled(boolean enabled) {
        this.shadowEnabled = enabled;
    }

    public void setShadowVisible(boolean visible) {
        shadowView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

}
