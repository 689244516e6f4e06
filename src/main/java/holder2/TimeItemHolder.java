/*
 * Looks up the single time TextView once in the constructor; the field is null if the inflated
 * layout has no view with that id.
 */
package holder2;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import files.fileexplorer.filemanager.R;

/**
 * Holds the time text of a row.
 */
public class TimeItemHolder extends RecyclerView.ViewHolder {
    public TextView timeView;

    public TimeItemHolder(View itemView) {
        super(itemView);
        timeView = itemView.findViewById(R.id.time);

    }
}
