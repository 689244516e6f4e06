/*
 * Backs a RecyclerView list of ResolveInfo entries in which at most one ordinary row is checked at
 * a time, like a radio group. setApps must supply the list before the adapter is bound.
 * getItemViewType splits rows into a promoted kind (preferredOrder 1 or 2) and an ordinary kind,
 * and onBindViewHolder gives each kind its own layout and click path. On ordinary rows, a tap on
 * the row checks its box, and check changes move selectedIndex and rebind the old and new rows. On
 * promoted rows, the tag holds a package name, which onClick passes to
 * IntentLauncher.openStoreLink; getSelectedInfo reads the chosen entry.
 */
package app.adapter;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.appicon.AppInfo;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import com.bumptech.glide.Glide;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import filemanger.manager.iostudio.manager.MyApplication;

import files.fileexplorer.filemanager.R;

import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;

import java.util.List;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import app.util.DimenUtils;
import app.util.IntentLauncher;

public class AppChooserAdapter extends RecyclerView.Adapter<ItemViewHolder> implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    private final Context context;

    /**
     * Position of the checked row, starting at the first entry; -1 (from setSelectedIndex or a
     * failed indexOf) means nothing is checked.
     */
    private int selectedIndex = 0;

    private List<ResolveInfo> apps;

    public AppChooserAdapter(Context context) {
        this.context = context;
    }

    public void setApps(List<ResolveInfo> apps) {
        this.apps = apps;
    }

    @Override
    public int getItemViewType(int position) {
        // preferredOrder 1 or 2 gives view type 1; any other value falls back to the default type
        // from RecyclerView.Adapter.
        int specificPriority = apps.get(position).preferredOrder;

        if (specificPriority == 1 || specificPriority == 2) {
            return 1;
        }

        return super.getItemViewType(position);
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == 1 ? new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.gt, parent, false)) :
                new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.gs, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        final ResolveInfo app = apps.get(position);

        if (getItemViewType(position) == 1) {
            // These ResolveInfo int fields are passed to the int overload of setText, which reads
            // them as string resource ids.
            holder.findTextView(R.id.t2).setText(app.labelRes);
            holder.findTextView(R.id.jj).setText(app.specificIndex);
            holder.findImageView(files.fileexplorer.filemanager.R.id.icon).setImageResource(app.icon);
            // The tag is a String, so a click here takes the store-link branch of onClick instead
            // of the check box branch.
            holder.getView(R.id.a5f).setOnClickListener(AppChooserAdapter.this);
            holder.getView(R.id.a5f).setTag(app.resolvePackageName);
        } else {
            holder.findTextView(R.id.t2).setText(app.loadLabel(MyApplication.requireApp().getPackageManager()));
            final ImageView iconView = holder.findImageView(files.fileexplorer.filemanager.R.id.icon);
            final DrawableCrossFadeFactory options = new DrawableCrossFadeFactory.Builder()
                    .setCrossFadeEnabled(true)
                    .build();

            // The icon is loaded from an AppInfo wrapper with a placeholder shown while loading, a
            // cross-fade when ready, 4dp rounded corners, and both the memory and disk caches in
            // use.
            Glide.with(context)
                    .load(new AppInfo(app))
                    .placeholder(R.drawable.hb)
                    .transition(DrawableTransitionOptions.withCrossFade(options))
                    .transform(new RoundedCorners(DimenUtils.dp(context, 4.0F)))
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(iconView);

            final CheckBox checkBox = (CheckBox) holder.getView(files.fileexplorer.filemanager.R.id.checkbox);
            checkBox.setTag(app);
            // The listener is detached before the state is set so that binding does not fire
            // onCheckedChanged and call notifyItemChanged from inside a bind; it is reattached
            // afterwards.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(position == selectedIndex);
            checkBox.setOnCheckedChangeListener(this);

            // The root view's tag is the check box, so a tap anywhere on the row reaches onClick
            // and checks it.
            holder.getRootView().setTag(checkBox);
            holder.getRootView().setOnClickListener(this);
        }
    }

    @Override
    public int getItemCount() {
        return apps == null ? 0 : apps.size();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        final Object tag = buttonView.getTag();

        // Unchecking the selected box is undone at once, so one entry always stays checked once
        // chosen.
        if (selectedIndex == apps.indexOf(tag)) {
            if (!isChecked) {
                buttonView.setChecked(true);
            }
        } else {
            int oldSelect = selectedIndex;
            // Example: with selectedIndex 2, checking row 5 sets it to 5, and both rows rebind;
            // row 2 comes back unchecked because its position no longer equals selectedIndex.
            selectedIndex = apps.indexOf(tag);

            // The old row is refreshed only when it was a real position, which skips the -1
            // "nothing selected" state.
            if (oldSelect >= 0) {
                notifyItemChanged(oldSelect);
            }

            notifyItemChanged(selectedIndex);
        }
    }

    @Override
    public void onClick(View v) {
        final Object tag = v.getTag();

        if (tag instanceof CheckBox) {
            final CheckBox checkBox = (CheckBox) tag;

            // A row tap only ever checks the box; the setChecked call then runs onCheckedChanged,
            // which moves the selection.
            if (!checkBox.isChecked()) {
                checkBox.setChecked(true);
            }
        } else if (tag instanceof String) {
            IntentLauncher.openStoreLink(v.getContext(), (String) tag);
        }
    }

    public ResolveInfo getSelectedInfo() {
        // The range check returns null when nothing is selected or when the index no longer fits
        // the current list.
        if (selectedIndex >= 0 && selectedIndex < apps.size()) {
            return apps.get(selectedIndex);
        }

        return null;
    }
}
