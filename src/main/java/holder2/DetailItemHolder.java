/*
 * Caches eight child views of a detail row, looked up by id in the constructor so later binding
 * reads fields instead of searching the view tree. The first six ids match CheckedDetailHolder's.
 * This holder adds an AppCompatImageView at wt and looks up a different extra view.
 */
package holder2;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import files.fileexplorer.filemanager.R;

public class DetailItemHolder extends RecyclerView.ViewHolder {

    public ImageView iconView;
    public TextView titleView;
    public CheckBox checkView;
    public TextView detailView;
    public View rowDivider;
    public View menuView;
    public AppCompatImageView thumbnailView;
    public View extraView;

    public DetailItemHolder(View itemView) {
        super(itemView);

        iconView = itemView.findViewById(R.id.icon);
        titleView = itemView.findViewById(files.fileexplorer.filemanager.R.id.t2);
        checkView = itemView.findViewById(files.fileexplorer.filemanager.R.id.checkbox);
        detailView = itemView.findViewById(files.fileexplorer.filemanager.R.id.a0h);
        rowDivider = itemView.findViewById(files.fileexplorer.filemanager.R.id.gi);
        menuView = itemView.findViewById(files.fileexplorer.filemanager.R.id.gk);
        // findViewById's generic return casts to AppCompatImageView, so the view at this id must
        // be that class or a subclass.
        thumbnailView = itemView.findViewById(files.fileexplorer.filemanager.R.id.wt);
        extraView = itemView.findViewById(files.fileexplorer.filemanager.R.id.e_);
    }
}
