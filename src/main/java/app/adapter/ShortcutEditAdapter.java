/*
 * Shows the tabs from TabInfo.getTabInfos() as shortcut tiles and works with ShortcutAdapter so a
 * ShortcutManageFragment can move tabs between two lists; saveItems writes this list back through
 * TabInfo.saveTabs. Outside edit mode, a tap opens the tab's screen and clears its new badge, and
 * a long tap asks the fragment to start its action mode. In edit mode, a tap moves the tab into
 * the paired adapter, which must be set beforehand with setShortcutAdapter, unless only two tabs
 * remain.
 */
package app.adapter;

import android.content.Intent;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import analytics2.VoteManager;

import event.MediaRescanEvent;

import org.greenrobot.eventbus.EventBus;

import filemanger.manager.iostudio.manager.FileExploreActivity;
import filemanger.manager.iostudio.manager.SortedActivity;
import filemanger.manager.iostudio.manager.func.safe.folder.SafeFolderActivity;

import files.fileexplorer.filemanager.R;

import fragment.ShortcutManageFragment;

import java.util.List;

import app.storage.TabInfo;

import format2.ToastUtils2;

import app.util.FileUtil;

public class ShortcutEditAdapter extends RecyclerView.Adapter<ShortcutEditAdapter.ShortcutEditHolder> implements View.OnClickListener, View.OnLongClickListener {
    private final ShortcutManageFragment listener;

    private final List<TabInfo> items;

    private boolean editMode;

    private ShortcutAdapter shortcutAdapter;

    public ShortcutEditAdapter(ShortcutManageFragment listener) {
        this.listener = listener;
        // saveItems later passes this same list instance to TabInfo.saveTabs, so the removals and
        // additions made by clicks are what get saved.
        items = TabInfo.getTabInfos();
    }

    public List<TabInfo> getItems() {
        return items;
    }

    public void setShortcutAdapter(ShortcutAdapter shortcutAdapter) {
        this.shortcutAdapter = shortcutAdapter;
    }

    @Override
    public ShortcutEditAdapter.ShortcutEditHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ShortcutEditHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.hp, parent, false));
    }

    @Override
    public void onBindViewHolder(ShortcutEditAdapter.ShortcutEditHolder holder, int position) {
        final TabInfo tab = items.get(position);
        // The badge is reset on every bind because holders are recycled; it is shown again below
        // only for new tabs outside edit mode.
        holder.newBadge.setVisibility(View.GONE);
        holder.icon.setImageResource(tab.iconRes);
        holder.title.setText(tab.titleRes);
        holder.editIcon.setVisibility(isEditMode() ? View.VISIBLE : View.GONE);
        // The row's tag carries its TabInfo so that onClick knows which tab was tapped.
        holder.itemView.setTag(tab);
        holder.itemView.setOnClickListener(this);
        holder.itemView.setOnLongClickListener(this);

        if (TabInfo.isNew(tab.tabId) && !isEditMode()) {
            holder.newBadge.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Edits made by tapping change only the in-memory list until this is called.
     */
    public void saveItems() {
        TabInfo.saveTabs(items);
    }

    public void setEditMode(boolean edit) {
        editMode = edit;
        // A full refresh is needed because the edit icon and badge of every row depend on this
        // flag.
        notifyDataSetChanged();
    }

    public boolean isEditMode() {
        return editMode;
    }

    @Override
    public void onClick(View v) {
        final TabInfo tabInfo = (TabInfo) v.getTag();

        if (isEditMode()) {
            // This list keeps at least two tabs. With 3 tabs, a tap removes one and leaves 2; with
            // 2 or fewer, the tap only shows a toast whose string is formatted with 2.
            if (getItemCount() <= 2) {
                ToastUtils2.show(v.getContext().getString(R.string.sv, 2));
            } else {
                // The tab is removed here before ShortcutAdapter.addItem appends it, so it never
                // sits in both lists at once.
                items.remove(tabInfo);
                notifyDataSetChanged();
                shortcutAdapter.addItem(tabInfo);
                shortcutAdapter.notifyDataSetChanged();
                // The fragment updates its empty state only after both lists have changed.
                listener.updateEmptyState();
            }
        } else {
            VoteManager.trackShortcutClick(tabInfo.tabId, false);

            // Ids 11, 5 and 20 have their own destinations, the recycle bin folder, the public
            // Downloads folder and SafeFolderActivity; any other id opens SortedActivity with the
            // id as the "type" extra.
            if (tabInfo.tabId == 11) {
                v.getContext().startActivity(new Intent(v.getContext(), FileExploreActivity.class).putExtra("path", FileUtil.getRecycleBinDir().getAbsolutePath()));
            } else if (tabInfo.tabId == 5) {
                v.getContext().startActivity(new Intent(v.getContext(), FileExploreActivity.class).putExtra("path", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()));
            } else if (tabInfo.tabId == 20) {
                v.getContext().startActivity(new Intent(v.getContext(), SafeFolderActivity.class));
            } else {
                v.getContext().startActivity(new Intent(v.getContext(), SortedActivity.class).putExtra("type", tabInfo.tabId));
            }

            // After the first visit, the tab is marked seen, rows rebind to drop the badge, and a
            // MediaRescanEvent is posted on the default EventBus.
            if (TabInfo.isNew(tabInfo.tabId)) {
                TabInfo.markSeen(tabInfo.tabId);
                notifyDataSetChanged();
                EventBus.getDefault().post(new MediaRescanEvent());
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (!isEditMode()) {
            listener.startActionMode();
        }
        // Returning true consumes the long press, in edit mode too, so a click does not follow it.
        return true;
    }

    public void addItem(TabInfo tabInfo) {
        // The tab is appended at the end, so a tab moved back from ShortcutAdapter lands last in
        // the saved order.
        if (items != null) {
            items.add(tabInfo);
            notifyDataSetChanged();
        }
    }

    /**
     * Uses the same hp layout as ShortcutAdapter's holder, but looks up the edit icon under
     * R.id.rl instead of R.id.vx.
     */
    class ShortcutEditHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView title;
        ImageView editIcon;
        ImageView newBadge;

        public ShortcutEditHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.a2q);
            title = itemView.findViewById(R.id.a2r);
            editIcon = itemView.findViewById(R.id.rl);
            newBadge = itemView.findViewById(R.id.a4z);
        }
    }
}
