/*
 * Binds a FrameLayout-rooted layout that holds one view typed as plain View and one RecyclerView.
 * inflate builds the tree and hands it to bind, which resolves both ids in order (mv, then xe) and
 * throws on the first absent one before wrapping them.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import files.fileexplorer.filemanager.R;

public final class FrameListBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * This comes from id mv. Typed as plain View, it accepts any widget there.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final RecyclerView recyclerList;

  private FrameListBinding(@NonNull FrameLayout rootView, @NonNull View divider,
      @NonNull RecyclerView recyclerList) {
    this.rootView = rootView;
    this.divider = divider;
    this.recyclerList = recyclerList;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FrameListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies LayoutParams here. Attaching is done by addView so that bind gets
    // the layout root rather than the parent, which needs a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.cs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FrameListBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then names it in the error.
    int id;
    // Example: if mv is found but xe is not, id is left at R.id.xe and the message names xe.
    missingId: {
      id = R.id.mv;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.xe;
      RecyclerView recyclerList = ViewBindings.findChildViewById(rootView, id);
      if (recyclerList == null) {
        break missingId;
      }

      // A root that is not a FrameLayout throws ClassCastException here.
      return new FrameListBinding((FrameLayout) rootView, divider, recyclerList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
