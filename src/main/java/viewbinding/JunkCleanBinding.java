/*
 * Gathers the views of the cleaning screen into fields once, so the screen can drive the app bar,
 * the cleaning circle with its icon and the finish animation, title and footer without repeated
 * searches. The short inflate builds the screen with no parent; the longer one can attach it, and
 * both call bind, which casts the root and looks up each id.
 */
package viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.appbar.AppBarLayout;

import files.fileexplorer.filemanager.R;

import filemanger.manager.iostudio.manager.view.JunkCleanView;

/**
 * Views of layout junk_clean, the cleaning screen: app bar with toolbar, the cleaning circle with
 * its broom icon, and the finish part (animation, title, footer).
 */
public final class JunkCleanBinding implements ViewBinding {
    private final FrameLayout rootView;
    public final AppBarLayout appBar;
    public final Toolbar toolbar;
    /**
     * A custom view of the project; this binding only holds it.
     */
    public final JunkCleanView cleanView;
    public final ImageView icon;
    public final LottieAnimationView animation;
    public final TextView title;
    public final ConstraintLayout footerLayout;

    private JunkCleanBinding(FrameLayout rootView) {
        this.rootView = rootView;
        // Each child of the root is searched in depth, so views nested in the app bar such as the
        // toolbar are found; an absent id leaves null.
        this.appBar = ViewBindings.findChildViewById(rootView, R.id.junk_clean_app_bar);
        this.toolbar = ViewBindings.findChildViewById(rootView, R.id.junk_clean_toolbar);
        this.cleanView = ViewBindings.findChildViewById(rootView, R.id.junk_clean_view);
        this.icon = ViewBindings.findChildViewById(rootView, R.id.junk_clean_icon);
        this.animation = ViewBindings.findChildViewById(rootView, R.id.junk_clean_animation);
        this.title = ViewBindings.findChildViewById(rootView, R.id.junk_clean_title);
        this.footerLayout = ViewBindings.findChildViewById(rootView, R.id.junk_clean_footer);
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * A null parent means the root's layout attributes in the XML are ignored and nothing is
     * attached.
     */
    public static JunkCleanBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static JunkCleanBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Attaching by hand afterwards keeps the return value the inflated screen; inflating with
        // attach true would return the parent instead.
        View root = inflater.inflate(R.layout.junk_clean, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static JunkCleanBinding bind(View rootView) {
        // The root has to be a FrameLayout; any other root makes this cast throw.
        return new JunkCleanBinding((FrameLayout) rootView);
    }
}
