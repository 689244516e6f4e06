/*
 * Binds layout R.layout.d1, a FrameLayout root, to five fields. bind exposes the root itself as
 * container and looks up four required children by id, throwing with the resource name of the
 * first one missing. inflate creates the tree, optionally attaches it, and then delegates to bind.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import filemanger.manager.iostudio.manager.view.DragSelectView;
import filemanger.manager.iostudio.manager.view.MySwipeRefreshLayout;

import files.fileexplorer.filemanager.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class FileBrowserBinding implements ViewBinding {
   @NonNull
   private final FrameLayout rootView;

   @NonNull
   public final FrameLayout container;

   @NonNull
   public final View childView;

   @NonNull
   public final FrameLayout frameLayout;

   @NonNull
   public final DragSelectView dragSelectView;

   @NonNull
   public final MySwipeRefreshLayout swipeRefreshLayout;

   private FileBrowserBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout container,
       @NonNull View childView, @NonNull FrameLayout frameLayout, @NonNull DragSelectView dragSelectView,
       @NonNull MySwipeRefreshLayout swipeRefreshLayout) {
      this.rootView = rootView;
      this.container = container;
      this.childView = childView;
      this.frameLayout = frameLayout;
      this.dragSelectView = dragSelectView;
      this.swipeRefreshLayout = swipeRefreshLayout;
   }

   @Override
   @NonNull
   public FrameLayout getRoot() {
      return rootView;
   }

   @NonNull
   public static FileBrowserBinding bind(@NonNull View rootView) {
      // Leaves the block with the id of the first child that is missing.
      int id;
      missingId: {
        // The root is exposed directly rather than searched for, so it can never trigger the
        // break. container and getRoot return the same object, and a root of another class fails
        // right here with ClassCastException.
        FrameLayout container = (FrameLayout) rootView;

        id = R.id.mv;
        // Kept as a plain View with no cast, so any view class under mv binds. In
        // ActionPanelBinding the same id must be an ImageView.
        View childView = ViewBindings.findChildViewById(rootView, id);
        if (childView == null) {
          break missingId;
        }

        id = R.id.q7;
        FrameLayout frameLayout = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
        if (frameLayout == null) {
          break missingId;
        }

        id = R.id.xf;
        DragSelectView dragSelectView = (DragSelectView) ViewBindings.findChildViewById(rootView, id);
        if (dragSelectView == null) {
          break missingId;
        }

        id = R.id.xh;
        MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout) ViewBindings.findChildViewById(rootView, id);
        if (swipeRefreshLayout == null) {
          break missingId;
        }

        // Reached only when all four lookups succeed; rootView is cast a second time for the root
        // field.
        return new FileBrowserBinding((FrameLayout) rootView, container, childView, frameLayout, dragSelectView,
            swipeRefreshLayout);
      }
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }

   @NonNull
   public static FileBrowserBinding inflate(@NonNull LayoutInflater inflater,
       @Nullable ViewGroup parent, boolean attachToParent) {
      // With attachToParent false, the inflater returns the new root rather than parent, which is
      // what bind must receive. Attaching is left to the branch below, which needs a non-null
      // parent.
      View root = inflater.inflate(R.layout.d1, parent, false);
      if (attachToParent) {
        parent.addView(root);
      }
      return bind(root);
   }
}
