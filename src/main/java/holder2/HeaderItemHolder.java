/*
 * A plain RecyclerView holder whose item view needs no child references.
 */
package holder2;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class HeaderItemHolder extends RecyclerView.ViewHolder {
    public HeaderItemHolder(View itemView) {
        super(itemView);

    }
}
