/*
 * Binds list or grid rows that carry a checkbox, a check area and a more button, and leaves the
 * per-type detail lines to subclasses through bindDetails. The checkbox and the check area both
 * report to the adapter itself, which is the check, click and long-click listener. Tags on the
 * root and on the check area let those handlers find the item, its position and its checkbox.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import java.util.List;

import files.fileexplorer.filemanager.R;

/**
 * 带{@link CheckBox}的列表项适配器基类。子类提供布局样式和详情绑定。
 */
public abstract class CheckBoxAdapter<T> extends ImageListAdapter<T> {

    protected abstract int getLayoutStyle();

    /**
     * RecyclerView binds through the payload overload, so this one stays empty.
     */
    @Override public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        // 绑定由带 payloads 的重载完成
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position,
            @NonNull List<Object> payloads) {
        final T item = getItem(position);
        final CheckBox checkbox = holder.getView(R.id.checkbox);
        checkbox.setVisibility(isSelectionMode() ? View.VISIBLE : View.GONE);
        checkbox.setTag(item);
        // The listener is detached before setChecked so that restoring state on a reused row does
        // not fire onCheckedChanged and alter the selection.
        checkbox.setOnCheckedChangeListener(null);
        checkbox.setChecked(isChecked(item));
        checkbox.setOnCheckedChangeListener(this);
        // 多选模式下隐藏
        holder.getView(files.fileexplorer.filemanager.R.id.item_more).setVisibility(
                isSelectionMode() ? View.GONE : View.VISIBLE);
        final View layoutCheck = holder.getView(files.fileexplorer.filemanager.R.id.item_check_area);
        // Clicks on the check area reach onClick with the checkbox as the view's tag.
        layoutCheck.setTag(checkbox);
        layoutCheck.setOnClickListener(this);
        holder.getRootView().setTag(R.id.checkbox, checkbox);
        holder.findTextView(files.fileexplorer.filemanager.R.id.item_name).setText(getTitle(item));
        // payload 非空时只做局部刷新，payload 为 104 时重新绑定详情
        if (!payloads.isEmpty()) {
            // Any other payload, such as 101 from clearSelection, stops after the checkbox, more
            // button and title updates.
            if (payloads.get(0) instanceof Integer && 104 == (int) payloads.get(0)) {
                bindDetails(holder, item, position);
            }
            return;
        }
        // 重置视图状态（防止复用残留）
        holder.getView(files.fileexplorer.filemanager.R.id.item_label).setVisibility(View.GONE);
        holder.getView(files.fileexplorer.filemanager.R.id.item_badge).setVisibility(View.GONE);
        holder.getView(files.fileexplorer.filemanager.R.id.item_detail).setVisibility(View.GONE);
        bindDetails(holder, item, position);

        final ImageView imageView = holder.findImageView(files.fileexplorer.filemanager.R.id.item_icon);
        loadThumbnail(imageView, item);

        holder.getRootView().setTag(item);
        // The position is stored under both item_title and item_position.
        holder.getRootView().setTag(files.fileexplorer.filemanager.R.id.item_title, position);
        holder.getRootView().setTag(files.fileexplorer.filemanager.R.id.item_position, position);
        holder.getRootView().setOnLongClickListener(this);
        holder.getRootView().setOnClickListener(this);
    }

    @NonNull
    @Override public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final int layout = getLayoutStyle() == 0
                ? files.fileexplorer.filemanager.R.layout.item_checkbox_list
                : files.fileexplorer.filemanager.R.layout.item_checkbox_grid;
        return new ItemViewHolder(LayoutInflater
                .from(parent.getContext()).inflate(layout, parent, false));
    }

    /** 绑定子类特有的详细信息。 */
    protected abstract void bindDetails(@NonNull ItemViewHolder holder, T item, int position);
}
