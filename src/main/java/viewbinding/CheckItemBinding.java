/*
 * Holds the views of an app cache file row, looked up once when the row is bound so an adapter can
 * reuse them on each rebind. inflate builds the row from its layout and hands it to bind.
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

/** Views of layout check_item: an app cache file row (icon, name, size, check box). */
public final class CheckItemBinding implements ViewBinding {
    private final View rootView;
    public final ImageView icon;
    public final TextView title;
    public final TextView subtitle;
    public final CheckBox checkBox;

    private CheckItemBinding(View rootView) {
        this.rootView = rootView;
        // Each lookup walks the views under the root and gives null when none has the id, so a
        // field can be null instead of the bind failing.
        this.icon = ViewBindings.findChildViewById(rootView, R.id.junk_check_icon);
        this.title = ViewBindings.findChildViewById(rootView, R.id.junk_check_title);
        this.subtitle = ViewBindings.findChildViewById(rootView, R.id.junk_check_subtitle);
        this.checkBox = ViewBindings.findChildViewById(rootView, R.id.junk_check_check);
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static CheckItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating without attaching keeps the returned view the row itself while the parent
        // still supplies layout params; addView then needs a non-null parent.
        View root = inflater.inflate(R.layout.check_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static CheckItemBinding bind(View rootView) {
        return new CheckItemBinding(rootView);
    }
}
