/*
 * Wraps a row view with no child lookups for RecyclerView recycling.
 */
package holder2;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BlankItemHolder extends RecyclerView.ViewHolder {
    public BlankItemHolder(View itemView) {
        super(itemView);
    }
}
