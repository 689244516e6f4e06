package base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holder of a child row in the expandable junk lists.
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
    private int groupPosition;
    private int childPosition;

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    /** The view type this row was created for. */
    public int getItemType() {
        return getItemViewType();
    }

    public int getGroupPosition() {
        return groupPosition;
    }

    public void setGroupPosition(int groupPosition) {
        this.groupPosition = groupPosition;
    }

    public int getChildPosition() {
        return childPosition;
    }

    public void setChildPosition(int childPosition) {
        this.childPosition = childPosition;
    }
}
