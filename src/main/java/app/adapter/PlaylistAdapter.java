/*
 * Binds the play queue shown by PlaylistDialog to list rows. Each row shows a file name, in bold
 * when its path equals the path PlaybackController reports as current. The adapter keeps its own
 * copy of the items. A tap plays the item at the row's position through PlayerManager and rebinds
 * every row, so the bold mark is checked again.
 */
package app.adapter;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.storage.FileItem;
import filemanger.manager.iostudio.manager.func.video.PlaylistDialog;
import player.PlaybackController;
import player.PlayerManager;

/**
 * Rows of the play queue in PlaylistDialog: the file names, the current one in bold. A tap plays
 * that item.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Holder> {

    private final PlaylistDialog dialog;
    private final List<FileItem> items = new ArrayList<>();

    public PlaylistAdapter(PlaylistDialog dialog) {
        this.dialog = dialog;
    }

    public List<FileItem> getItems() {
        return items;
    }

    /**
     * Copies the given entries into the adapter's own list, so later changes to the caller's list
     * don't reach the rows; null leaves the queue empty.
     */
    public void setItems(List<FileItem> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        FileItem item = items.get(position);
        holder.name.setText(item.getName());
        boolean current = item.getPath().equals(PlaybackController.getInstance().getCurrentPath());
        holder.name.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setOnClickListener(v -> {
            // Read at tap time, not from the bound position, since rows can shift after binding.
            // NO_POSITION (-1) for a row being removed fails the range check, and the tap does
            // nothing.
            int index = holder.getAdapterPosition();
            if (index >= 0 && index < items.size()) {
                PlayerManager.getInstance().play(items.get(index));
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;

        Holder(View itemView) {
            super(itemView);
            name = itemView.findViewById(android.R.id.text1);
        }
    }
}
