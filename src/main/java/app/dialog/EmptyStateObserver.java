/*
 * Shows a placeholder view inside a parent ViewGroup while a RecyclerView adapter has no items,
 * and hides it otherwise. The constructor inflates the placeholder hidden, adds it to the parent
 * and registers itself on the adapter. After that, each full onChanged notification toggles
 * visibility and applies any message set through setEmptyMessage. The setters look up children of
 * the inflated layout by id and do nothing when the chosen layout lacks that child.
 */
package app.dialog;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import files.fileexplorer.filemanager.R;

public class EmptyStateObserver extends RecyclerView.AdapterDataObserver {
    private final ViewGroup parent;
    private final boolean isLarge;
    private RecyclerView.Adapter adapter;
    private View emptyView;
    private String emptyText;

    public EmptyStateObserver(ViewGroup parent, boolean isLarge, boolean hideContent, RecyclerView.Adapter adapter) {
        this.parent = parent;
        this.isLarge = isLarge;
        // Must run before addView because it sets emptyView, and after parent and isLarge are
        // assigned since it reads both.
        this.inflateView();

        parent.addView(emptyView);
        if (isLarge) {
            View viewContent = emptyView.findViewById(R.id.ez);
            if (viewContent != null) {
                if (hideContent) {
                    viewContent.setVisibility(View.GONE);
                }
            }
        }
        this.adapter = adapter;
        this.adapter.registerAdapterDataObserver(this);
    }

    @Override
    public void onChanged() {
        // Only the whole-data-set callback is overridden, so item-range notifications leave the
        // placeholder as it was; it also stays hidden until the first such call.
        if (this.adapter.getItemCount() == 0) {
            this.emptyView.setVisibility(View.VISIBLE);

            if (!TextUtils.isEmpty(emptyText)) {
                TextView mTextView = emptyView.findViewById(R.id.jv);
                if (mTextView != null) {
                    mTextView.setText(emptyText);
                }
            }

        } else
            this.emptyView.setVisibility(View.GONE);
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        // Moves the observer to a new adapter; the new one must be non-null since it is registered
        // right away.
        if (this.adapter != null) {
            this.adapter.unregisterAdapterDataObserver(this);
        }
        this.adapter = adapter;
        this.adapter.registerAdapterDataObserver(this);
    }

    void inflateView() {
        this.emptyView = LayoutInflater.from(this.parent.getContext()).inflate(isLarge ? R.layout.cf : R.layout.ce, null, false);
        emptyView.setVisibility(View.GONE);
    }

    public void detach() {
        this.adapter.unregisterAdapterDataObserver(this);
    }

    public void setContentVisibility(int visible) {
        View viewContent = emptyView.findViewById(R.id.ez);
        if (viewContent != null) {
            viewContent.setVisibility(visible);
        }
    }

    public void setIconResource(int imageId) {
        View viewContent = emptyView;
        if (viewContent != null) {
            ImageView imageView = viewContent.findViewById(R.id.a4t);
            if (imageView != null) {
                imageView.setImageResource(imageId);
            }
        }
    }

    public void setActionButton(int btnTextId, View.OnClickListener onClick) {
        Button button = emptyView.findViewById(R.id.un);
        if (button != null) {
            button.setVisibility(View.VISIBLE);
            button.setText(btnTextId);
            button.setOnClickListener(onClick);
        }
    }

    /**
     * Takes effect only on the next onChanged that finds the adapter empty.
     */
    public void setEmptyMessage(String message) {
        this.emptyText = message;
    }

    public void setContentClickListener(View.OnClickListener clickListener) {
        View viewContent = emptyView.findViewById(R.id.ez);
        if (viewContent != null) {
            viewContent.setOnClickListener(clickListener);
        }
    }
}
