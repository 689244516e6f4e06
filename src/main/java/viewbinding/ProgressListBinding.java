/*
 * Collects the views of the whitelist screen: toolbar, the remove-all line, its group, the app
 * list and the spinner, each found once by id. Both inflate forms lead to bind, which casts the
 * root to ConstraintLayout and fills the fields, so the screen then only works with fields.
 */
package viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import files.fileexplorer.filemanager.R;

/**
 * Views of layout progress_list, the junk whitelist screen: toolbar, the "remove all" line (with
 * its divider, shown together through the group), the app list and the loading spinner.
 */
public final class ProgressListBinding implements ViewBinding {
    private final ConstraintLayout rootView;
    public final Toolbar toolbar;
    public final TextView emptyText;
    /**
     * A ConstraintLayout Group applies its visibility to every view it references, so one call
     * shows or hides the remove-all line and its divider together.
     */
    public final Group group;
    public final RecyclerView list;
    public final ProgressBar progressBar;

    private ProgressListBinding(ConstraintLayout rootView) {
        this.rootView = rootView;
        // The lookups search below the root only, and an id missing from the layout leaves its
        // field null.
        this.toolbar = ViewBindings.findChildViewById(rootView, R.id.junk_whitelist_toolbar);
        this.emptyText = ViewBindings.findChildViewById(rootView, R.id.junk_whitelist_clear);
        this.group = ViewBindings.findChildViewById(rootView, R.id.junk_whitelist_group);
        this.list = ViewBindings.findChildViewById(rootView, R.id.junk_whitelist_list);
        this.progressBar = ViewBindings.findChildViewById(rootView, R.id.junk_whitelist_progress);
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Without a parent, the root's XML layout attributes are not applied and the view is left
     * unattached for the caller to place.
     */
    public static ProgressListBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ProgressListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating detached keeps the return value the screen itself; attaching afterwards
        // requires a non-null parent.
        View root = inflater.inflate(R.layout.progress_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ProgressListBinding bind(View rootView) {
        // The cast requires a ConstraintLayout root and throws for any other view type.
        return new ProgressListBinding((ConstraintLayout) rootView);
    }
}
