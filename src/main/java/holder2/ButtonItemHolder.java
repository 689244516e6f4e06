/*
 * Caches one child view, found by id at construction, so later use needs no repeated lookups.
 */
package holder2;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import files.fileexplorer.filemanager.R;

public class ButtonItemHolder extends RecyclerView.ViewHolder {
    public View contentView;

    public ButtonItemHolder(View itemView) {
        super(itemView);
        contentView = itemView.findViewById(R.id.ru);
    }
}
