/*
 * Binds a junk entry row so an adapter sets icon, name, size and check state through fields rather
 * than per-bind lookups. inflate makes the row and may add it to a parent; bind serves views that
 * already exist, such as recycled ones.
 */
package viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import files.fileexplorer.filemanager.R;

/** Views of layout item_size_option: a junk entry row (icon, name, size, check box). */
public final class ItemSizeOptionBinding implements ViewBinding {
    private final View rootView;
    public final ImageView icon;
    public final TextView title;
    public final TextView subtitle;
    public final CheckBox checkBox;

    private ItemSizeOptionBinding(View rootView) {
        this.rootView = rootView;
        // Views are searched below the root; a missing id yields null in its field, not an error.
        this.icon = ViewBindings.findChildViewById(rootView, R.id.junk_size_option_icon);
        this.title = ViewBindings.findChildViewById(rootView, R.id.junk_size_option_title);
        this.subtitle = ViewBindings.findChildViewById(rootView, R.id.junk_size_option_subtitle);
        this.checkBox = ViewBindings.findChildViewById(rootView, R.id.junk_size_option_check);
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static ItemSizeOptionBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The row is inflated unattached so it is what gets returned; when attachToParent is true
        // it is then added at the end of the parent, which must not be null.
        View root = inflater.inflate(R.layout.item_size_option, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Wraps the given view as is, with no type check of the root.
     */
    public static ItemSizeOptionBinding bind(View rootView) {
        return new ItemSizeOptionBinding(rootView);
    }
}
