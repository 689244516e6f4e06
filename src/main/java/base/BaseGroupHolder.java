package base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holder of a group header row in the expandable junk lists; the arrow turns with the group.
 */
public abstract class BaseGroupHolder extends RecyclerView.ViewHolder {
    private int groupPosition;

    public BaseGroupHolder(View itemView) {
        super(itemView);
    }

    public int getGroupPosition() {
        return groupPosition;
    }

    public void setGroupPosition(int groupPosition) {
        this.groupPosition = groupPosition;
    }

    public abstract void rotateArrowDown();

    public abstract void rotateArrowUp();
}
