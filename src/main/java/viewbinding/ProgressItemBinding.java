/*
 * Binds a junk group header so an adapter can show its arrow, name, size or scan progress, found
 * badge, select action and divider without searching the row on each bind. inflate builds the
 * header from its layout and then calls bind, which fills every field from one lookup per id.
 */
package viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import files.fileexplorer.filemanager.R;

/** Views of layout progress_item: a junk group header (arrow, name, size or scan progress, found badge, select action, divider). */
public final class ProgressItemBinding implements ViewBinding {
    private final View rootView;
    public final ImageView icon;
    public final TextView title;
    public final TextView status;
    public final ProgressBar progressBar;
    public final ImageView badge;
    public final ImageView action;
    public final View divider;

    private ProgressItemBinding(View rootView) {
        this.rootView = rootView;
        // Each id is searched among the root's children and their descendants; when none matches,
        // the field is null.
        this.icon = ViewBindings.findChildViewById(rootView, R.id.junk_progress_icon);
        this.title = ViewBindings.findChildViewById(rootView, R.id.junk_progress_title);
        this.status = ViewBindings.findChildViewById(rootView, R.id.junk_progress_status);
        // Progress bar and status text are separate views, so the adapter can show one during a
        // scan and the other afterwards.
        this.progressBar = ViewBindings.findChildViewById(rootView, R.id.junk_progress_progressbar);
        this.badge = ViewBindings.findChildViewById(rootView, R.id.junk_progress_badge);
        this.action = ViewBindings.findChildViewById(rootView, R.id.junk_progress_action);
        this.divider = ViewBindings.findChildViewById(rootView, R.id.junk_progress_divider);
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static ProgressItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated without attaching so the returned view is the header; addView with
        // attachToParent true needs a non-null parent.
        View root = inflater.inflate(R.layout.progress_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Takes the view as it is, without a type check, so recycled headers can be wrapped again.
     */
    public static ProgressItemBinding bind(View rootView) {
        return new ProgressItemBinding(rootView);
    }
}
