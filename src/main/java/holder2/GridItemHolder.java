/*
 * Looks up nine child views of a grid cell by id at construction and exposes them as public fields
 * for binding.
 */
package holder2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import files.fileexplorer.filemanager.R;

public class GridItemHolder extends RecyclerView.ViewHolder {
    public ImageView iconView;
    public TextView titleView;
    public TextView subtitleView;
    public TextView dateView;
    public Button actionButton;
    public View checkBox;

    public View dividerView;

    public ViewGroup groupView;
    public View footerView;

    public GridItemHolder(View itemView) {
        super(itemView);

        iconView = itemView.findViewById(R.id.a23);
        titleView = itemView.findViewById(R.id.a28);
        subtitleView = itemView.findViewById(R.id.a25);
        dateView = itemView.findViewById(R.id.a27);
        // Typed as Button, so a view of another class at this id throws ClassCastException when
        // the holder is built.
        actionButton = itemView.findViewById(R.id.gx);
        checkBox = itemView.findViewById(R.id.e2);
        dividerView = itemView.findViewById(R.id.k3);

        // Typed as ViewGroup, so the view at this id must be a container; any other class fails
        // the cast here.
        groupView = itemView.findViewById(R.id.g2);
        footerView = itemView.findViewById(R.id.w0);
    }
}
