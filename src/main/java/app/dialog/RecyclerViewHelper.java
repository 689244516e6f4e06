package app.dialog;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Gives a long list its scroll bar: a vertical bar that shows while scrolling and fades after.
 */
public class RecyclerViewHelper {

    private RecyclerViewHelper() {
    }

    public static void setup(RecyclerView recyclerView) {
        if (recyclerView == null) {
            return;
        }
        recyclerView.setVerticalScrollBarEnabled(true);
        recyclerView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        recyclerView.setScrollbarFadingEnabled(true);
    }

    public static void attach(RecyclerView recyclerView) {
        setup(recyclerView);
    }

    public static void applyTo(RecyclerView recyclerView) {
        setup(recyclerView);
    }

    public static void setupScrollBar(RecyclerView recyclerView) {
        setup(recyclerView);
    }
}
