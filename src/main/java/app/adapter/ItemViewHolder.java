/*
 * Holds the root item view and hands out its children by id through getView, which findImageView
 * and findTextView share.
 */
package app.adapter;

import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/** 复用 itemView Views，按 id 缓存避免重复 findViewById。 */
public class ItemViewHolder extends RecyclerView.ViewHolder {
    private final SparseArray<View> viewCache = new SparseArray<>();
    private final View rootView;

    public ItemViewHolder(View rootView) {
        super(rootView);
        this.rootView = rootView;
    }

    public ImageView findImageView(int id) {
        return getView(id);
    }

    public View getRootView() {
        return rootView;
    }

    public TextView findTextView(int id) {
        return getView(id);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int id) {
        // On a miss it searches the root and caches only views it finds, so an absent id returns
        // null and is searched again next time. A wrong requested type fails with
        // ClassCastException in the caller.
        View v = viewCache.get(id);
        if (v == null && rootView != null) {
            v = rootView.findViewById(id);
            if (v != null) {
                viewCache.put(id, v);
                return (T) v;
            }
        }
        return (T) v;
    }


}
