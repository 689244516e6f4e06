/*
 * Binds grid cells with a cover, an icon, a title and a checkbox for multi-select, with this
 * adapter as the click, long-click and check listener. The root is tagged with the position under
 * item_title and with the item as its plain tag. The checkbox is stored under both checkbox ids,
 * which is how AppShortcutAdapter's handlers find it.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import files.fileexplorer.filemanager.R;

import java.util.List;

/**
 * 可多选的网格项适配器基类。
 * 子类需实现 isChecked、getTitle 和 loadThumbnail。
 */
public abstract class SelectableAdapter<T> extends ImageListAdapter<T> {

    @Override public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        // 绑定由带 payloads 的重载完成
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder,
                                 int position,
                                 @NonNull List<Object> payloads) {
        holder.getRootView().setTag(R.id.item_title, position);
        final T item = getItem(position);
        holder.getRootView().setTag(item);

        final CheckBox checkbox = holder.getView(R.id.item_checkbox);
        checkbox.setTag(item);
        holder.getRootView().setTag(R.id.item_checkbox, checkbox);
        if (isSelectionMode()) {
            checkbox.setVisibility(View.VISIBLE);
            // Detaching the listener first keeps setChecked from running onCheckedChanged.
            checkbox.setOnCheckedChangeListener(null);
            checkbox.setChecked(isChecked(item));
            checkbox.setOnCheckedChangeListener(this);
        } else {
            // Outside selection mode the listener is removed, so the hidden checkbox reports no
            // changes.
            checkbox.setOnCheckedChangeListener(null);
            checkbox.setVisibility(View.GONE);
        }
        holder.getRootView().setTag(files.fileexplorer.filemanager.R.id.checkbox, checkbox);

        final View coverView = holder.getView(R.id.item_cover);
        coverView.setSelected(isChecked(item));
        // A payload, such as the Boolean sent on a check change, refreshes only the checkbox and
        // the cover selection state.
        if (!payloads.isEmpty()) {
            return;
        }

        holder.findTextView(R.id.item_title).setText(getTitle(item));

        final ImageView imageView = holder.findImageView(R.id.item_icon);
        loadThumbnail(imageView, item);

        holder.getRootView().setOnClickListener(this);
        holder.getRootView().setOnLongClickListener(this);
    }

    @NonNull
    @Override public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater
                .from(parent.getContext()).inflate(R.layout.item_selectable, parent, false);
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        return new ItemViewHolder(view);
    }
}
