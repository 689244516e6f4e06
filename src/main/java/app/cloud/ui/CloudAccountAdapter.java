/*
 * Shows the linked cloud accounts and turns touches into either navigation or multi-selection,
 * with the fragment owning selection mode. Binding tags views with the account, its checkbox and
 * its row position, so that the click, long-click and check-change listeners implemented here can
 * recover what was touched. A click opens the account outside selection mode and toggles its
 * checkbox inside it. A long click starts selection, or toggles the box, and enables drag
 * selection from that row. A check change updates selectedItems, rebinds the row with a payload
 * and reports the new count to the fragment.
 */
package app.cloud.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import app.adapter.BaseListAdapter;
import app.adapter.ItemViewHolder;

import analytics2.Analytics;

import app.cloud.CloudFile;
import app.storage.CloudAccount;

import fragment.CloudFragment;

import files.fileexplorer.filemanager.R;

import filemanger.manager.iostudio.manager.func.cloud.CloudExploreActivity;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class CloudAccountAdapter extends BaseListAdapter<CloudAccount> implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, View.OnLongClickListener {
    private final CloudFragment fragment;

    public CloudAccountAdapter(CloudFragment cloudFragment) {
        Intrinsics.checkNotNullParameter(cloudFragment, "fragment");
        this.fragment = cloudFragment;
    }

    @Override // app.adapter.BaseListAdapter
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
    }

    @Override // app.adapter.BaseListAdapter
    public void onBindViewHolder(ItemViewHolder holder, int position, List<Object> payloads) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        Intrinsics.checkNotNullParameter(payloads, "payloads");
        // The position tag is read back in onLongClick to start drag selection from this row.
        holder.getRootView().setTag(R.id.t2, Integer.valueOf(position));
        CloudAccount item = getItem(position);
        if (item != null) {
            CheckBox checkBox = (CheckBox) holder.getView(files.fileexplorer.filemanager.R.id.checkbox);
            checkBox.setVisibility(this.fragment.isSelectionMode() ? View.VISIBLE : View.GONE);
            checkBox.setTag(item);
            // The listener is detached while the saved state is restored, so rebinding a recycled
            // row does not fire onCheckedChanged and change selectedItems.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(this.selectedItems.contains(item));
            checkBox.setOnCheckedChangeListener(this);
            // One view is shown only outside selection mode, while the checkbox is shown only
            // inside it.
            holder.getView(R.id.gi).setVisibility(this.fragment.isSelectionMode() ? View.GONE : View.VISIBLE);
            View clickArea = holder.getView(R.id.gk);
            // Because this view is tagged with a CheckBox, onClick toggles the box instead of
            // opening the account.
            clickArea.setTag(checkBox);
            clickArea.setOnClickListener(this);
            // The root view keeps the checkbox under a separate key, so a row tap or long press in
            // selection mode can toggle it.
            holder.getRootView().setTag(files.fileexplorer.filemanager.R.id.checkbox, checkBox);
            // A non-empty payload comes from the rebind in onCheckedChanged, where only the
            // selection state changed, so the text and icon are left as they are.
            if (!payloads.isEmpty()) {
                return;
            }
            holder.findTextView(R.id.oo).setText(item.getId());
            holder.findTextView(R.id.oo).setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            holder.findTextView(R.id.j7).setText(item.getName());
            holder.findTextView(R.id.m2).setVisibility(View.GONE);

            // A null provider, or one with no case below, leaves the resource id at 0.
            int iconResId = 0;
            app.cloud.CloudStorage.Provider provider = item.getProvider();
            if (provider != null) {
                switch (provider) {
                    case GOOGLE_DRIVE:
                        iconResId = R.mipmap.a7;
                        break;
                    case ONE_DRIVE:
                        iconResId = R.drawable.o1;
                        break;
                    case DROPBOX:
                        iconResId = R.mipmap.a3;
                        break;
                }
            }
            holder.findImageView(R.id.is).setImageResource(iconResId);
            holder.findImageView(R.id.is).setScaleType(ImageView.ScaleType.CENTER);
        }
        // These lines run even when getItem returned null. onClick then ignores the null tag, but
        // onLongClick still reads the position tag.
        holder.getRootView().setTag(item);
        holder.getRootView().setOnClickListener(this);
        holder.getRootView().setOnLongClickListener(this);
    }

    @Override // app.adapter.BaseListAdapter
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ev, parent, false));
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking a box outside selection mode first enters selection mode, with no initial
        // account.
        if (isChecked && !this.fragment.isSelectionMode()) {
            this.fragment.startSelection(null);
        }
        Object tag = buttonView != null ? buttonView.getTag() : null;
        if (tag instanceof CloudAccount) {
            if (isChecked) {
                this.selectedItems.add((CloudAccount) tag);
            } else {
                this.selectedItems.remove(tag);
            }
            // The payload true makes onBindViewHolder refresh only the checkbox and visibility
            // state. The row is found with indexOf, which relies on CloudAccount equality.
            notifyItemChanged(this.getItems().indexOf(tag), true);
            this.fragment.updateSelectionCount(this.selectedItems.size(), null);
        }
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        Object tag = v != null ? v.getTag() : null;
        // A CheckBox tag comes from the click view set up in binding, and a CloudAccount tag comes
        // from the root view.
        if (tag instanceof CheckBox) {
            ((CheckBox) tag).toggle();
        } else if (tag instanceof CloudAccount) {
            // In selection mode a row tap toggles the checkbox, and that toggle goes through
            // onCheckedChanged to update the selection.
            if (this.fragment.isSelectionMode()) {
                Object tag2 = v.getTag(files.fileexplorer.filemanager.R.id.checkbox);
                // Throws if the root view was not bound with the checkbox tag.
                Intrinsics.checkNotNullExpressionValue(tag2, "getTag(...)");
                ((CheckBox) tag2).toggle();
                return;
            }
            Analytics.trackEvent("CloudManage", "CloudClick");
            // Outside selection mode, the explore activity receives the account id, the result of
            // toAccount(), and a flag marking the launch as coming from an account click.
            Intent intent = new Intent(this.fragment.getContext(), CloudExploreActivity.class);
            CloudAccount cloudAccount = (CloudAccount) tag;
            intent.putExtra("accountName", cloudAccount.getId());
            intent.putExtra("account", cloudAccount.toAccount());
            intent.putExtra("isAccountClick", true);
            this.fragment.startActivity(intent);
        }
    }

    @Override // android.view.View.OnLongClickListener
    public boolean onLongClick(View v) {
        Object objTag = null;
        Object tag = v != null ? v.getTag() : null;
        if (tag instanceof CloudAccount) {
            // Outside selection mode a long press starts selection with this account; inside it,
            // the long press toggles the checkbox just as a tap does.
            if (!this.fragment.isSelectionMode()) {
                this.fragment.startSelection((CloudAccount) tag);
            } else {
                Object tag2 = v.getTag(files.fileexplorer.filemanager.R.id.checkbox);
                if (tag2 instanceof CheckBox) {
                    ((CheckBox) tag2).toggle();
                }
            }
        }
        if (v != null) {
            objTag = v.getTag(R.id.t2);
        }
        if (objTag instanceof Integer) {
            // The position tag goes through a string and back to an int, which yields the same
            // value. Returning true consumes the long press, so no click follows it.
            this.fragment.enableDragSelect(Integer.parseInt(String.valueOf(((Number) objTag).intValue())));
        }
        return true;
    }
}
