/*
 * Shows the saved remote servers of a LanFragment as rows and handles their selection and clicks.
 * Selection lives in the inherited selectedItems. The row checkbox keeps it in sync through
 * onCheckedChanged, which then asks for a rebind with a payload so only the selection part of the
 * row is redrawn. A plain tap on an SMB row opens the server in the file explorer. A long press
 * outside selection mode hands that server to the fragment's addServer. In selection mode, taps
 * and long presses toggle the row's checkbox.
 */
package app.listing;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import app.adapter.BaseListAdapter;
import app.adapter.ItemViewHolder;

import analytics2.Analytics;

import filesystem.FileSystem;

import files.fileexplorer.filemanager.R;

import lan.LanFragment;

import java.util.ArrayList;
import java.util.List;

public final class RemoteServerAdapter extends BaseListAdapter<FileSystem> implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, View.OnLongClickListener {

    private final LanFragment fragment;

    public RemoteServerAdapter(LanFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // Binding is done in the overload with payloads.
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position, List<Object> payloads) {
        // The row position is kept under the item_name id, and onLongClick reads it back.
        holder.getRootView().setTag(R.id.item_name, position);
        FileSystem server = getItem(position);
        final CheckBox checkBox = (CheckBox) holder.getView(files.fileexplorer.filemanager.R.id.checkbox);
        checkBox.setVisibility(isSelectionMode() ? View.VISIBLE : View.GONE);
        checkBox.setTag(server);
        // The listener is detached while the recycled checkbox is set, so binding never fires
        // onCheckedChanged and never changes selectedItems. It is attached again right after.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(this.selectedItems.contains(server));
        checkBox.setOnCheckedChangeListener(this);
        holder.getView(R.id.item_action).setVisibility(isSelectionMode() ? View.GONE : View.VISIBLE);
        View circleView = holder.getView(R.id.check_area);
        // The check area carries its checkbox as its tag. onClick sees a CheckBox tag and toggles
        // it, and the toggle then flows through onCheckedChanged.
        circleView.setTag(checkBox);
        circleView.setOnClickListener(this);
        // The root view stores the checkbox under the checkbox id, so a row tap or long press in
        // selection mode can find it and toggle it.
        holder.getRootView().setTag(files.fileexplorer.filemanager.R.id.checkbox, checkBox);
        // Payload updates only refresh the selection state.
        if (!payloads.isEmpty()) {
            return;
        }
        holder.getView(R.id.item_extra).setVisibility(View.GONE);
        // FileSystem gives the user name as getPassword and the display name as getUsername (see
        // SmbRemoteStorage).
        holder.findTextView(R.id.server_user).setText(server.isAnonymous() ? "anonymous" : server.getPassword());
        // Starts at -1 and is set only for SMB and FTP.
        int serverIcon = -1;
        switch (server.getProtocol()) {
            case SMB:
                serverIcon = R.drawable.ic_smb_server;
                break;
            case FTP:
                serverIcon = 2131165522;
                break;
        }
        holder.findImageView(R.id.item_icon).setImageResource(serverIcon);
        String name = server.getUsername();
        // A server with no display name shows its host instead.
        if (name == null) {
            name = server.getHost();
        }
        holder.findTextView(R.id.server_name).setText(name);
        Typeface create = Typeface.create("sans-serif-medium", 0);
        holder.findTextView(R.id.server_name).setTypeface(create);
        // The root view is tagged with the server itself. onClick and onLongClick use this
        // FileSystem tag to tell a row click from a check-area click.
        holder.getRootView().setTag(server);
        holder.getRootView().setOnClickListener(this);
        holder.getRootView().setOnLongClickListener(this);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lan_server, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking a box outside selection mode first calls addServer with null, before the
        // selection is recorded.
        if (isChecked && !isSelectionMode()) {
            this.fragment.addServer(null);
        }
        Object obj = buttonView != null ? buttonView.getTag() : null;
        if (obj instanceof FileSystem) {
            // selectedItems is cast to a raw ArrayList so the untyped tag can be added. A checkbox
            // only reports real state changes, so one check adds one entry.
            if (isChecked) {
                ((ArrayList) this.selectedItems).add(obj);
            } else {
                this.selectedItems.remove(obj);
            }
            // The row is found by equals in the item list, and the payload true sends the rebind
            // down the short path.
            notifyItemChanged(getItems().indexOf(obj), true);
            this.fragment.updateSelectionCount(this.selectedItems.size(), null);
        }
    }

    @Override
    public void onClick(View v) {
        Object obj = v != null ? v.getTag() : null;
        // A FileSystem tag means the whole row was tapped. A CheckBox tag means the check area was
        // tapped.
        if (obj != null) {
            if (obj instanceof FileSystem) {
                if (isSelectionMode()) {
                    // In selection mode a row tap toggles the checkbox stored on the root view at
                    // bind time.
                    Object itemTag = v.getTag(files.fileexplorer.filemanager.R.id.checkbox);
                    ((CheckBox) itemTag).toggle();
                } else {
                    Analytics.trackEvent("LocalnetworkManage", "ServerClick");
                    FileSystem server = (FileSystem) obj;
                    switch (server.getProtocol()) {
                        case SMB:
                            String smbPath = "smb://" + server.getConnectionId() + "@" + server.getHost() + ":" + server.getPort();
                            Context context = this.fragment.getActivity();
                            // getActivity gives null when the fragment is detached. Nothing is
                            // started then.
                            if (context != null) {
                                context.startActivity(new Intent("files.fileexplorer.filemanager.action.file_explore").putExtra("path", smbPath));
                                break;
                            }
                            break;
                        // Tapping a server of any other protocol does nothing.
                        default:
                            break;
                    }
                }
            } else if (obj instanceof CheckBox) {
                ((CheckBox) obj).toggle();
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        Object obj = v != null ? v.getTag() : null;
        if (obj instanceof FileSystem) {
            // Outside selection mode the long-pressed server goes to addServer. Inside it, the
            // press only toggles that row's checkbox.
            if (!isSelectionMode()) {
                this.fragment.addServer((FileSystem) obj);
            } else {
                Object itemTag = v.getTag(files.fileexplorer.filemanager.R.id.checkbox);
                if (itemTag instanceof CheckBox) {
                    ((CheckBox) itemTag).toggle();
                }
            }
        }
        // The position stored at bind time is passed to setViewMode.
        Object positionTag = v != null ? v.getTag(R.id.item_name) : null;
        if (positionTag instanceof Integer) {
            this.fragment.setViewMode(Integer.parseInt(String.valueOf(((Number) positionTag).intValue())));
        }
        // Always consumes the long press, so no click follows it.
        return true;
    }
}
