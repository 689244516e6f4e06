/*
 * Gives the whitelist guide screen its root, the line under the status bar and the close button,
 * found once by id. Both inflate forms end in bind, which casts the root and does the lookups.
 */
package viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import files.fileexplorer.filemanager.R;

/**
 * Views of layout dual_image, the junk whitelist guide: a line under the status bar, the close
 * button and the explanation.
 */
public final class DualImageBinding implements ViewBinding {
    private final ConstraintLayout rootView;
    public final View topGuideLine;
    public final ImageView leftImage;

    private DualImageBinding(ConstraintLayout rootView) {
        this.rootView = rootView;
        // A lookup that finds no view with the id leaves the field null.
        this.topGuideLine = ViewBindings.findChildViewById(rootView, R.id.junk_guide_top);
        this.leftImage = ViewBindings.findChildViewById(rootView, R.id.junk_guide_close);
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * With no parent, the root's own layout attributes from the XML are not applied and it is
     * attached nowhere; the caller places it, for example as content.
     */
    public static DualImageBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static DualImageBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.dual_image, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static DualImageBinding bind(View rootView) {
        // The layout's root must be a ConstraintLayout, or this cast throws ClassCastException.
        return new DualImageBinding((ConstraintLayout) rootView);
    }
}
