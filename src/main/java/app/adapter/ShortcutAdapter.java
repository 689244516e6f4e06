/*
 * Shows the tabs from TabInfo.getMissingTabs() as shortcut tiles and, together with
 * ShortcutEditAdapter, lets a ShortcutManageFragment move tabs between two lists. Outside edit
 * mode, a tap opens the tab's screen and clears its new badge, and a long tap asks the fragment to
 * start its action mode. In edit mode, a tap moves the tab from this list into the paired adapter,
 * which must be set first with setEditAdapter, and then tells the fragment to update its empty
 * state. getItems returns the same list that clicks change.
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

import app.util.FileUtil;

public class ShortcutAdapter extends RecyclerView.Adapter<ShortcutAdapter.ShortcutHolder> implements View.OnClickListener, View.OnLongClickListener {
    private final ShortcutManageFragment listener;

    private final List<TabInfo> items;

    /**
     * Controls three things: whether each row shows its edit icon, whether it can show the new
     * badge, and what a tap does.
     */
    private boolean editMode;

    private ShortcutEditAdapter editAdapter;

    public ShortcutAdapter(ShortcutManageFragment listener) {
        items = TabInfo.getMissingTabs();
        this.listener = listener;
    }

    public List<TabInfo> getItems() {
        return items;
    }

    public void setEditAdapter(ShortcutEditAdapter editAdapter) {
        this.editAdapter = editAdapter;
    }

    @Override
    public ShortcutAdapter.ShortcutHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ShortcutHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.hp, parent, false));
    }

    @Override
    public void onBindViewHolder(ShortcutAdapter.ShortcutHolder holder, int position) {
        final TabInfo tab = items.get(position);
        // The badge is reset to hidden on every bind because holders are recycled; it is shown
        // again below only for new tabs outside edit mode.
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
            // The tab is removed here before the paired adapter adds it, so it never sits in both
            // lists at once.
            items.remove(tabInfo);
            notifyDataSetChanged();
            editAdapter.addItem(tabInfo);
            notifyDataSetChanged();
            listener.updateEmptyState();
        } else {
            VoteManager.trackShortcutClick(tabInfo.tabId, false);

            // Ids 11, 5 and 20 have their own destinations: 11 opens FileExploreActivity on the
            // recycle bin directory, 5 opens it on the public Downloads directory, and 20 opens
            // SafeFolderActivity. Any other id opens SortedActivity with the id as the "type"
            // extra.
            if (tabInfo.tabId == 11) {
                v.getContext().startActivity(new Intent(v.getContext(), FileExploreActivity.class).putExtra("path", FileUtil.getRecycleBinDir().getAbsolutePath()));
            } else if (tabInfo.tabId == 5) {
                v.getContext().startActivity(new Intent(v.getContext(), FileExploreActivity.class).putExtra("path", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()));
            } else if (tabInfo.tabId == 20) {
                v.getContext().startActivity(new Intent(v.getContext(), SafeFolderActivity.class));
            } else {
                v.getContext().startActivity(new Intent(v.getContext(), SortedActivity.class).putExtra("type", tabInfo.tabId));
            }

            // After the first visit, the tab is marked seen and the rows rebind to drop its badge;
            // then a MediaRescanEvent is posted on the default EventBus.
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
        // The tab is appended at the end of the list.
        if (items != null) {
            items.add(tabInfo);
            notifyDataSetChanged();
        }
    }

    /**
     * Looks up the row's views once from layout hp; this holder finds the edit icon under R.id.vx.
     */
    class ShortcutHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView title;
        ImageView editIcon;
        ImageView newBadge;

        public ShortcutHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.a2q);
            title = itemView.findViewById(R.id.a2r);
            editIcon = itemView.findViewById(R.id.vx);
            newBadge = itemView.findViewById(R.id.a4z);
        }
    }
}
