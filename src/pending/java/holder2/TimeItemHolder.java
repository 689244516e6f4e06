package holder2;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import files.fileexplorer.filemanager.R;

/**
 * The time id is resolved from the com.inmobi.ads R class.
 */
public class TimeItemHolder extends RecyclerView.ViewHolder {
    public TextView timeView;

    public TimeItemHolder(View itemView) {
        super(itemView);
        timeView = itemView.findViewById(R.id.time);

    }
}
