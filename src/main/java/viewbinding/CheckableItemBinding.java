/*
 * Keeps the views of an APK row found by id, so a list adapter fills icon, name, size, installed
 * state and check box without searching again. inflate creates the row from its layout, and bind
 * does the lookups for a row that already exists.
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

/** Views of layout checkable_item: an APK row (icon, name, size, installed state, check box). */
public final class CheckableItemBinding implements ViewBinding {
    private final View rootView;
    public final ImageView icon;
    public final TextView title;
    public final TextView subtitle;
    public final CheckBox checkBox;
    public final TextView value;

    private CheckableItemBinding(View rootView) {
        this.rootView = rootView;
        // The search covers the root's children and everything below them, never the root itself;
        // an id the layout lacks leaves its field null.
        this.icon = ViewBindings.findChildViewById(rootView, R.id.junk_checkable_icon);
        this.title = ViewBindings.findChildViewById(rootView, R.id.junk_checkable_title);
        this.subtitle = ViewBindings.findChildViewById(rootView, R.id.junk_checkable_subtitle);
        this.checkBox = ViewBindings.findChildViewById(rootView, R.id.junk_checkable_check);
        this.value = ViewBindings.findChildViewById(rootView, R.id.junk_checkable_value);
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static CheckableItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing attach false here returns the row, not the parent, which addView then receives;
        // attachToParent true with a null parent fails there.
        View root = inflater.inflate(R.layout.checkable_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * No cast is made, so any view can serve as the root; fields whose ids it lacks stay null.
     */
    public static CheckableItemBinding bind(View rootView) {
        return new CheckableItemBinding(rootView);
    }
}
