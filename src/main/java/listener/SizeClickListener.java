package listener;

import android.view.View;

/**
 * A child row's checkbox changed. Rows report their adapter position and item id; the expandable
 * list's item id of a child holds its group index in the high 32 bits and its child index in the
 * low 32 bits.
 */
public interface SizeClickListener {
    void onChildCheckChanged(View view, boolean isChecked, int flatPos, int groupPos, int childPos);

    default void onSizeClick(View view, boolean isChecked, int flatPos, int itemType, long itemId) {
        onChildCheckChanged(view, isChecked, flatPos, (int) (itemId >> 32), (int) itemId);
    }
}
