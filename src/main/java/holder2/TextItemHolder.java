/*
 * Caches a title, a subtitle and two further child views of a text row, each found once by id when
 * the holder is created.
 */
package holder2;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import files.fileexplorer.filemanager.R;

public class TextItemHolder extends RecyclerView.ViewHolder {

    public TextView titleView;
    public TextView subtitleView;
    public View actionView;
    public View overflowView;

    public TextItemHolder(View itemView) {
        super(itemView);

        titleView = itemView.findViewById(R.id.t2);
        subtitleView = itemView.findViewById(R.id.ip);
        // GridItemHolder looks up the same k3 id.
        actionView = itemView.findViewById(R.id.k3);
        overflowView = itemView.findViewById(R.id.hk);
    }
}
