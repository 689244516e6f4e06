/*
 * Finds eight child views of a row by id once, when the holder is built, and keeps them in public
 * fields for whatever binds the row. findViewById returns null for an id missing from the inflated
 * layout, so any field can be null. A view whose class does not fit its field type fails with
 * ClassCastException at construction.
 */
package holder2;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import files.fileexplorer.filemanager.R;

public class CheckedDetailHolder extends RecyclerView.ViewHolder {
    public ImageView iconView;
    public TextView titleView;
    public CheckBox checkView;
    public TextView detailView;
    public View rowView;
    public View menuView;
    public TextView badgeView;
    public View extraView;

    public CheckedDetailHolder(View itemView) {
        super(itemView);

        iconView = itemView.findViewById(R.id.icon);
        titleView = itemView.findViewById(files.fileexplorer.filemanager.R.id.t2);
        checkView = itemView.findViewById(files.fileexplorer.filemanager.R.id.checkbox);
        detailView = itemView.findViewById(files.fileexplorer.filemanager.R.id.a0h);
        // The lookups up to gk use the same ids as DetailItemHolder; only the last two differ.
        rowView = itemView.findViewById(files.fileexplorer.filemanager.R.id.gi);
        menuView = itemView.findViewById(files.fileexplorer.filemanager.R.id.gk);
        badgeView = itemView.findViewById(files.fileexplorer.filemanager.R.id.kl);
        extraView = itemView.findViewById(files.fileexplorer.filemanager.R.id.ko);
    }
}
