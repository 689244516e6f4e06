package listener;

import android.view.View;

import app.model.apps.AppInfo;
import app.model.apps.JunkGroup;

/**
 * A child row was tapped (remove it) or long-pressed (show its details). The item id holds the
 * group index in its high 32 bits and the child index in its low 32 bits.
 */
public interface LongClickListener {
    void onChildRemoveClick(View view, int flatPos, int groupPos, int childPos);

    void onLongPressItem(JunkGroup group, AppInfo item);

    default void onClick(View view, int flatPos, int itemType, long itemId) {
        onChildRemoveClick(view, flatPos, (int) (itemId >> 32), (int) itemId);
    }

    default void onLongClick(JunkGroup group, AppInfo item) {
        onLongPressItem(group, item);
    }
}
