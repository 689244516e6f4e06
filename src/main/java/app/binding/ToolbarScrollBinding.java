/*
 * Binds a ConstraintLayout-rooted screen with a toolbar, a ScrollView and an included layout that
 * is itself bound as a ListItemBinding. inflate creates and optionally attaches the layout, then
 * calls bind. bind finds the include by id and hands it to ListItemBinding.bind before looking up
 * the scroll view and toolbar.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import files.fileexplorer.filemanager.R;

public final class ToolbarScrollBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * A nested binding, not a view; its getRoot is the included LinearLayout.
   */
  @NonNull
  public final ListItemBinding includedLayout;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final Toolbar toolbar;

  private ToolbarScrollBinding(@NonNull ConstraintLayout rootView,
      @NonNull ListItemBinding includedLayout, @NonNull ScrollView scrollView,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.includedLayout = includedLayout;
    this.scrollView = scrollView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolbarScrollBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToolbarScrollBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.a2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToolbarScrollBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.i7;
      View includedLayout = ViewBindings.findChildViewById(rootView, id);
      if (includedLayout == null) {
        break missingId;
      }
      // ListItemBinding.bind throws its own NullPointerException, naming the absent child id
      // inside the include, instead of breaking this block; it also runs before qt and a4l are
      // checked, so a broken include is reported first.
      ListItemBinding binding_includedLayout = ListItemBinding.bind(includedLayout);

      id = R.id.qt;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.a4l;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ToolbarScrollBinding((ConstraintLayout) rootView, binding_includedLayout,
          scrollView, toolbar);
    }
    // Only i7, qt or a4l can be named here; failures within the include are raised by
    // ListItemBinding.bind.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
