/*
 * Holds the views of the junk scan screen, found by id once, so the scan can update the size and
 * unit, progress, current path and header, fill the list and show the clean button through direct
 * fields. Both inflate forms finish in bind, which casts the root and runs one lookup per field.
 * The fields are final, so a new binding is needed for a new view tree.
 */
package viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;

import files.fileexplorer.filemanager.R;

/**
 * Views of layout junk_scan, the junk scan screen: toolbar, the top area (animation, scanned
 * size and unit, scan progress, path being scanned), the result header, the junk list and the
 * clean button with the selected size.
 */
public final class JunkScanBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final Toolbar toolbar;
    public final ConstraintLayout container;
    /**
     * The top area's views, the list and the footer all sit under this one root, so a single
     * lookup pass finds them.
     */
    public final LottieAnimationView animation;
    public final TextView unit;
    public final TextView label;
    public final ProgressBar progress;
    public final TextView count;
    public final TextView header;
    public final RecyclerView list;
    public final ConstraintLayout footer;
    public final TextView status;

    private JunkScanBinding(LinearLayout rootView) {
        this.rootView = rootView;
        // Lookups run over the root's children in depth; an id that no view carries leaves its
        // field null, and callers then see null, not a failure at bind time.
        this.toolbar = ViewBindings.findChildViewById(rootView, R.id.junk_scan_toolbar);
        this.container = ViewBindings.findChildViewById(rootView, R.id.junk_scan_container);
        this.animation = ViewBindings.findChildViewById(rootView, R.id.junk_scan_animation);
        this.unit = ViewBindings.findChildViewById(rootView, R.id.junk_scan_unit);
        this.label = ViewBindings.findChildViewById(rootView, R.id.junk_scan_label);
        this.progress = ViewBindings.findChildViewById(rootView, R.id.junk_scan_progress);
        this.count = ViewBindings.findChildViewById(rootView, R.id.junk_scan_count);
        this.header = ViewBindings.findChildViewById(rootView, R.id.junk_scan_header);
        this.list = ViewBindings.findChildViewById(rootView, R.id.junk_scan_list);
        this.footer = ViewBindings.findChildViewById(rootView, R.id.junk_scan_footer);
        this.status = ViewBindings.findChildViewById(rootView, R.id.junk_scan_status);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Passes no parent, so the root's own layout attributes are dropped and the view is returned
     * unattached, as a screen's content view.
     */
    public static JunkScanBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static JunkScanBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The layout is inflated detached and added by hand, so the binding's root is the screen,
        // not the parent; with attachToParent true the parent must not be null.
        View root = inflater.inflate(R.layout.junk_scan, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static JunkScanBinding bind(View rootView) {
        // The layout's root must be a LinearLayout, or the cast throws ClassCastException.
        return new JunkScanBinding((LinearLayout) rootView);
    }
}
