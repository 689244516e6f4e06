/*
 * Holds the shown list, the selected items and a selection-mode flag for RecyclerView adapters,
 * while subclasses do all binding and view creation. The list and the selection are handed out by
 * reference, so callers that change them directly must notify the adapter themselves.
 */
package app.adapter;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表/网格适配器基类。维护数据、多选状态和多选切换操作。
 * 已全选时 {@link #toggleSelectAll()} 清空所有选中项。
 */
public abstract class BaseListAdapter<T> extends RecyclerView.Adapter<ItemViewHolder> {

    private List<T> items;
    protected ArrayList<T> selectedItems = new ArrayList<>();
    private boolean selectionMode = false;

    /**
     * 设置是否启动多选模式。
     *
     * @param selection {@code true} 启动多选模式
     */
    public void setSelectionMode(boolean selection) {
        this.selectionMode = selection;
    }

    @Override public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public void selectItem(T item) {
        // A null item still turns selection mode on and refreshes every row.
        if (item != null) {
            selectedItems.add(item);
        }
        selectionMode = true;
        notifyDataSetChanged();
    }

    public void clearSelection() {
        selectedItems.clear();
        selectionMode = false;
        // The payload 101 makes subclasses take their partial-bind path for every row instead of a
        // full rebind.
        notifyItemRangeChanged(0, getItemCount(), 101);
    }

    public List<T> getItems() {
        return items;
    }

    public T getItem(int position) {
        return items == null ? null : items.get(position);
    }

    public ArrayList<T> getSelectedItems() {
        return selectedItems;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void toggleSelectAll() {
        if (getItems() == null) {
            return;
        }
        // All-selected is judged by count alone. With 5 items, 4 selected means all 5 get
        // selected, and 5 selected means the selection is cleared.
        if (selectedItems.size() != getItems().size()) {
            // 全选：清空后加入全部
            selectedItems.clear();
            selectedItems.addAll(getItems());
        } else {
            // 已全选：清空选择
            selectedItems.clear();
        }
        notifyDataSetChanged();
    }

    public void setItems(List<T> items) {
        // Only swaps the reference; nothing is notified here.
        this.items = items;
    }

    /** The shown list, as the list pages name it (getItems/setItems). */
    public List<T> getData() {
        return items;
    }

    public void setData(List<T> data) {
        setItems(data);
    }

    /** The selection, as the list pages name it (getSelectedItems). */
    public ArrayList<T> getSelected() {
        return selectedItems;
    }
}
