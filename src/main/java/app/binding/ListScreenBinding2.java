/*
 * Binds layout R.layout.cv, whose root is a RelativeLayout, to two FrameLayouts, an ImageView and
 * a RecyclerView. bind resolves all four children by id in a fixed order and throws with the
 * resource name of the first one missing. inflate builds the tree, optionally attaches it, and
 * then delegates to bind.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import files.fileexplorer.filemanager.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ListScreenBinding2 implements ViewBinding {
   @NonNull
   private final RelativeLayout rootView;

   @NonNull
   public final FrameLayout firstFrame;

   @NonNull
   public final FrameLayout secondFrame;

   @NonNull
   public final ImageView imageView;

   @NonNull
   public final RecyclerView recyclerView;

   private ListScreenBinding2(@NonNull RelativeLayout rootView, @NonNull FrameLayout firstFrame,
       @NonNull FrameLayout secondFrame, @NonNull ImageView imageView, @NonNull RecyclerView recyclerView) {
      this.rootView = rootView;
      this.firstFrame = firstFrame;
      this.secondFrame = secondFrame;
      this.imageView = imageView;
      this.recyclerView = recyclerView;
   }

   @Override
   @NonNull
   public RelativeLayout getRoot() {
      return rootView;
   }

   @NonNull
   public static ListScreenBinding2 bind(@NonNull View rootView) {
      // Leaves the block with the id of the first child that is missing.
      int id;
      // id is set before each search, so a null result exits with id naming the failed child. With
      // i_ and xf both missing, only i_ is reported.
      missingId: {
        id = R.id.i_;
        FrameLayout firstFrame = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
        if (firstFrame == null) {
          break missingId;
        }

        id = R.id.mo;
        FrameLayout secondFrame = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
        if (secondFrame == null) {
          break missingId;
        }

        id = R.id.mv;
        ImageView imageView = (ImageView) ViewBindings.findChildViewById(rootView, id);
        if (imageView == null) {
          break missingId;
        }

        // The other bindings cast this same id to DragSelectView, but in this layout the view must
        // be a RecyclerView, or the cast throws ClassCastException.
        id = R.id.xf;
        RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
        if (recyclerView == null) {
          break missingId;
        }

        // Only reached once all four lookups succeed. The root cast is unchecked and requires a
        // RelativeLayout.
        return new ListScreenBinding2((RelativeLayout) rootView, firstFrame, secondFrame, imageView, recyclerView);
      }
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }

   @NonNull
   public static ListScreenBinding2 inflate(@NonNull LayoutInflater inflater,
       @Nullable ViewGroup parent, boolean attachToParent) {
      // With false, the inflated root is returned for bind while parent still sizes it. The attach
      // branch below then requires a non-null parent.
      View root = inflater.inflate(R.layout.cv, parent, false);
      if (attachToParent) {
        parent.addView(root);
      }
      return bind(root);
   }
}
