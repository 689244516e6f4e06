/*
 * Shows a vertical list whose rows are each a grid of TabInfo entries, one row per inner list in
 * groups. Each bind sets a fresh GridLayoutManager and a fresh FileListAdapter on the row's
 * RecyclerView, so nothing from a reused row carries over.
 */
package app.adapter;

import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import files.fileexplorer.filemanager.R;

import java.util.List;

import adapter.grid.FileListAdapter;
import app.storage.TabInfo;
import fragment.FileHomeFragment;

/**
 * 每一项为一个内嵌的网格列表。
 * 列数跟随横竖屏：竖屏 3 列、横屏 6 列。
 */
public class NestedGridAdapter extends RecyclerView.Adapter<ItemViewHolder> {
    private final FileHomeFragment host;
    private final List<List<TabInfo>> groups;

    public NestedGridAdapter(FileHomeFragment host, List<List<TabInfo>> groups) {
        this.host = host;
        this.groups = groups;
    }

    private int columnCount() {
        // Read from the host's current configuration at bind time. Landscape gives 6 columns, so
        // 12 tabs make 2 grid rows; portrait gives 3 columns, so the same tabs make 4 rows.
        return isLandscape() ? 6 : 3;
    }

    private boolean isLandscape() {
        return host.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override public int getItemCount() {
        return groups == null ? 0 : groups.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        // The root of item_nested_grid must itself be a RecyclerView, or this cast fails.
        RecyclerView nested = (RecyclerView) holder.getRootView();
        nested.setLayoutManager(new GridLayoutManager(holder.getRootView().getContext(),
                columnCount(), GridLayoutManager.VERTICAL, false));
        FileListAdapter adapter = new FileListAdapter(host, groups.get(position));
        nested.setAdapter(adapter);
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ItemViewHolder holder = new ItemViewHolder(LayoutInflater
                .from(parent.getContext()).inflate(R.layout.item_nested_grid, parent, false));
        return holder;
    }
}
