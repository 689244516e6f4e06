/*
 * Holds the four child views of one clean result card, found once by id so an adapter reaches them
 * directly; inflate builds the card from its layout and hands it to bind, which wraps an already
 * inflated root.
 */
package cleanitem;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import files.fileexplorer.filemanager.R;

/**
 * Views of layout clean_result_item, a card of the clean result page: icon, title, description and
 * the action button (with a pointer animation, id cu, on the first card).
 */
public final class CleanResultItemBinding implements ViewBinding {
    private final ConstraintLayout rootView;
    public final ImageView icon;
    public final TextView titleText;
    public final TextView descText;
    public final TextView actionButton;

    private CleanResultItemBinding(ConstraintLayout rootView) {
        this.rootView = rootView;
        // The lookup returns null for an id the layout lacks, so any of these fields can be null.
        this.icon = ViewBindings.findChildViewById(rootView, R.id.clean_item_icon);
        this.titleText = ViewBindings.findChildViewById(rootView, R.id.clean_item_title);
        this.descText = ViewBindings.findChildViewById(rootView, R.id.clean_item_desc);
        this.actionButton = ViewBindings.findChildViewById(rootView, R.id.clean_item_action);
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static CleanResultItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static CleanResultItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating without attaching returns the card's own root even when a parent is given, and
        // the parent only lends its layout params.
        View root = inflater.inflate(R.layout.clean_result_item, parent, false);
        // With attachToParent true, parent must not be null.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static CleanResultItemBinding bind(View rootView) {
        // The cast fails if the view is not the layout's ConstraintLayout root.
        return new CleanResultItemBinding((ConstraintLayout) rootView);
    }
}
