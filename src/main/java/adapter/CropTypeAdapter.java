package adapter;

import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.util.DimenUtils;

import model.CropType;

/**
 * The crop types as a row of names; the selected one is drawn in the accent colour on a tinted
 * background.
 */
public class CropTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<CropType> types;
    private int selectedId = -1;

    public CropTypeAdapter(List<CropType> types) {
        this.types = types;
    }

    public void setSelectedId(int id) {
        selectedId = id;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        int pad = DimenUtils.dpToPx(parent.getContext(), 12.0f);
        view.setPadding(pad, pad, pad, pad);
        view.setGravity(Gravity.CENTER);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CropType type = types.get(position);
        TextView view = (TextView) holder.itemView;
        boolean selected = type.getId() == selectedId;
        view.setText(type.getName());
        view.setTextColor(selected ? 0xFF1E88E5 : Color.DKGRAY);
        view.setBackgroundColor(selected ? 0x221E88E5 : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return types.size();
    }
}
