/*
 * Wraps one inflated two_image_item row and looks up its four child views by id once, when bound,
 * so callers read fields instead of searching the tree again. inflate builds the row view and may
 * attach it to a parent, then hands it to bind, which only runs the constructor.
 */
package viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import files.fileexplorer.filemanager.R;

/** Views of layout two_image_item: an app row that holds cache files (icon with a check badge, name, size). */
public final class TwoImageItemBinding implements ViewBinding {
    private final View rootView;
    public final ImageView icon;
    public final ImageView badge;
    public final TextView title;
    public final TextView subtitle;

    private TwoImageItemBinding(View rootView) {
        this.rootView = rootView;
        // findChildViewById returns null when an id is absent from the tree, so each of these
        // fields can be null.
        this.icon = ViewBindings.findChildViewById(rootView, R.id.junk_two_image_icon);
        this.badge = ViewBindings.findChildViewById(rootView, R.id.junk_two_image_badge);
        this.title = ViewBindings.findChildViewById(rootView, R.id.junk_two_image_title);
        this.subtitle = ViewBindings.findChildViewById(rootView, R.id.junk_two_image_subtitle);
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static TwoImageItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with false returns the row itself rather than the parent. When attaching is
        // asked for, parent must be non-null.
        View root = inflater.inflate(R.layout.two_image_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static TwoImageItemBinding bind(View rootView) {
        return new TwoImageItemBinding(rootView);
    }
}
