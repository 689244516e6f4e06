/*
 * Binds layout R.layout.d0, whose root is a LinearLayout, to three nested LinearLayouts, an
 * ImageView and a TextView. bind resolves all five by id in a fixed order. It builds the binding
 * when every id is found, or throws with the resource name of the first one that is missing.
 * inflate builds the tree, optionally attaches it, then calls bind.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import files.fileexplorer.filemanager.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ItemRowBinding implements ViewBinding {
   @NonNull
   private final LinearLayout rootView;

   @NonNull
   public final LinearLayout firstLayout;

   @NonNull
   public final LinearLayout secondLayout;

   @NonNull
   public final ImageView iconView;

   @NonNull
   public final LinearLayout thirdLayout;

   @NonNull
   public final TextView textView;

   private ItemRowBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout firstLayout,
       @NonNull LinearLayout secondLayout, @NonNull ImageView iconView, @NonNull LinearLayout thirdLayout,
       @NonNull TextView textView) {
      this.rootView = rootView;
      this.firstLayout = firstLayout;
      this.secondLayout = secondLayout;
      this.iconView = iconView;
      this.thirdLayout = thirdLayout;
      this.textView = textView;
   }

   @Override
   @NonNull
   public LinearLayout getRoot() {
      return rootView;
   }

   /**
    * The id is updated before each search, so on a null result the break exits with id naming the
    * child that failed. The fixed order g0, tr, v8, v9, v_ decides which id is reported when
    * several are absent.
    */
   @NonNull
   public static ItemRowBinding bind(@NonNull View rootView) {
      // Leaves the block with the id of the first child that is missing.
      int id;
      missingId: {
        id = R.id.g0;
        LinearLayout firstLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
        if (firstLayout == null) {
          break missingId;
        }

        id = R.id.tr;
        LinearLayout secondLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
        if (secondLayout == null) {
          break missingId;
        }

        id = R.id.v8;
        ImageView iconView = (ImageView) ViewBindings.findChildViewById(rootView, id);
        if (iconView == null) {
          break missingId;
        }

        id = R.id.v9;
        LinearLayout thirdLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
        if (thirdLayout == null) {
          break missingId;
        }

        // v_ is used as written. The cast to TextView throws ClassCastException if the view under
        // that id is of another class.
        id = R.id.v_;
        TextView textView = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (textView == null) {
          break missingId;
        }

        // Only reached after all five checks pass. The root is cast without a check, so it must be
        // a LinearLayout.
        return new ItemRowBinding((LinearLayout) rootView, firstLayout, secondLayout, iconView, thirdLayout, textView);
      }
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }

   @NonNull
   public static ItemRowBinding inflate(@NonNull LayoutInflater inflater,
       @Nullable ViewGroup parent, boolean attachToParent) {
      // Passing false returns the inflated root itself while letting parent size it. When
      // attachToParent is true, parent is then dereferenced and must be non-null.
      View root = inflater.inflate(R.layout.d0, parent, false);
      if (attachToParent) {
        parent.addView(root);
      }
      return bind(root);
   }
}
