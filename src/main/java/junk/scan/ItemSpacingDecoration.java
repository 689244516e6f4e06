/*
 * Adds 20 dp of space below the last child row of each non-empty group in a grouped RecyclerView
 * list. It looks up each view's group and child index in the JunkGroupList it was given.
 */
package junk.scan;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.model.apps.JunkGroup;

import group.GroupPosition;
import group.JunkGroupList;

import kotlin.jvm.internal.Intrinsics;

import app.util.DimenUtils;

public final class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
    private final JunkGroupList<JunkGroup> items;

    public ItemSpacingDecoration(JunkGroupList<JunkGroup> items) {
        Intrinsics.checkNotNullParameter(items, "items");
        this.items = items;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.ItemDecoration
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        Intrinsics.checkNotNullParameter(outRect, "outRect");
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(parent, "parent");
        Intrinsics.checkNotNullParameter(state, "state");
        super.getItemOffsets(outRect, view, parent, state);
        // The list passed in must match the adapter's items, since the view's adapter position is
        // translated through it.
        GroupPosition groupPosition = this.items.getGroupPosition(parent.getChildAdapterPosition(view));
        // Empty groups get no spacing; without this return, count - 1 would be -1 and would still
        // be compared against the child index.
        if (this.items.getGroup(groupPosition.groupIndex).getCount() == 0) {
            return;
        }
        if (groupPosition.childIndex == this.items.getGroup(groupPosition.groupIndex).getCount() - 1) {
            Context context = view.getContext();
            Intrinsics.checkNotNullExpressionValue(context, "view.context");
            outRect.bottom = DimenUtils.dpToPx(context, 20.0f);
        }
    }
}
