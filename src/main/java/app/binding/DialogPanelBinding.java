/*
 * Binds the view tree of layout R.layout.d5, whose root is a FrameLayout, to typed fields. It
 * follows the same path as the other bindings here: inflate creates the tree, optionally attaches
 * it, and hands it to bind. bind resolves twelve required children in a fixed order. It returns a
 * binding holding all of them, or throws with the resource name of the first id that had no view.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;

import filemanger.manager.iostudio.manager.view.DragSelectView;
import filemanger.manager.iostudio.manager.view.MySwipeRefreshLayout;

import files.fileexplorer.filemanager.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * The constructor is private, so bind is the only way in. That keeps every field filled with a
 * view already checked against null, and no field changes afterwards.
 */
public final class DialogPanelBinding implements ViewBinding {
   /**
    * Exposed only through getRoot, narrowed to FrameLayout for callers that need frame-specific
    * calls on the root.
    */
   @NonNull
   private final FrameLayout rootView;

   @NonNull
   public final LinearLayout firstLayout;

   @NonNull
   public final MaterialButton button;

   @NonNull
   public final LinearLayout secondLayout;

   @NonNull
   public final TextView firstText;

   @NonNull
   public final ConstraintLayout firstSection;

   @NonNull
   public final ImageView firstImage;

   @NonNull
   public final TextView secondText;

   @NonNull
   public final ConstraintLayout secondSection;

   @NonNull
   public final DragSelectView dragSelectView;

   @NonNull
   public final MySwipeRefreshLayout swipeRefreshLayout;

   @NonNull
   public final ImageView secondImage;

   @NonNull
   public final TextView thirdText;

   private DialogPanelBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout firstLayout,
       @NonNull MaterialButton button, @NonNull LinearLayout secondLayout, @NonNull TextView firstText,
       @NonNull ConstraintLayout firstSection, @NonNull ImageView firstImage, @NonNull TextView secondText,
       @NonNull ConstraintLayout secondSection, @NonNull DragSelectView dragSelectView,
       @NonNull MySwipeRefreshLayout swipeRefreshLayout,
       @NonNull ImageView secondImage, @NonNull TextView thirdText) {
      this.rootView = rootView;
      this.firstLayout = firstLayout;
      this.button = button;
      this.secondLayout = secondLayout;
      this.firstText = firstText;
      this.firstSection = firstSection;
      this.firstImage = firstImage;
      this.secondText = secondText;
      this.secondSection = secondSection;
      this.dragSelectView = dragSelectView;
      this.swipeRefreshLayout = swipeRefreshLayout;
      this.secondImage = secondImage;
      this.thirdText = thirdText;
   }

   @Override
   @NonNull
   public FrameLayout getRoot() {
      return rootView;
   }

   @NonNull
   public static DialogPanelBinding bind(@NonNull View rootView) {
      // Leaves the block with the id of the first child that is missing.
      int id;
      // id is assigned before every lookup, so a null result breaks out with id still naming the
      // child that failed. If both ht and ur are missing, only ht is reported, because it is
      // searched first.
      missingId: {
        id = R.id.c5;
        LinearLayout firstLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
        if (firstLayout == null) {
          break missingId;
        }

        id = R.id.c6;
        MaterialButton button = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
        if (button == null) {
          break missingId;
        }

        id = R.id.ht;
        LinearLayout secondLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
        if (secondLayout == null) {
          break missingId;
        }

        id = R.id.hx;
        TextView firstText = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (firstText == null) {
          break missingId;
        }

        // The same id is bound as a Group in ActionPanelBinding but as a ConstraintLayout here.
        // Ids are resolved inside each layout, so the cast must match this layout's own view
        // class, or ClassCastException follows.
        id = R.id.l5;
        ConstraintLayout firstSection = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
        if (firstSection == null) {
          break missingId;
        }

        id = R.id.mv;
        ImageView firstImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
        if (firstImage == null) {
          break missingId;
        }

        id = R.id.uo;
        TextView secondText = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (secondText == null) {
          break missingId;
        }

        id = R.id.ur;
        ConstraintLayout secondSection = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
        if (secondSection == null) {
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

        id = R.id.a6w;
        ImageView secondImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
        if (secondImage == null) {
          break missingId;
        }

        id = R.id.a70;
        TextView thirdText = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (thirdText == null) {
          break missingId;
        }

        // Runs only when none of the twelve searches returned null. The unchecked cast to
        // FrameLayout assumes bind was given this layout's root.
        return new DialogPanelBinding((FrameLayout) rootView, firstLayout, button, secondLayout, firstText,
            firstSection, firstImage, secondText, secondSection, dragSelectView, swipeRefreshLayout, secondImage,
            thirdText);
      }
      // getResourceName maps the failing id back to its package:type/entry name. The
      // NullPointerException then carries that name, so a layout missing, for example, a70 is
      // reported by name rather than by number.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }

   @NonNull
   public static DialogPanelBinding inflate(@NonNull LayoutInflater inflater,
       @Nullable ViewGroup parent, boolean attachToParent) {
      // false keeps the inflater from attaching the view itself. The root it returns is the tree
      // bind needs, while parent still supplies its layout parameters.
      View root = inflater.inflate(R.layout.d5, parent, false);
      // Attaching happens here instead, and it dereferences parent, so parent must be non-null
      // when this flag is true.
      if (attachToParent) {
        parent.addView(root);
      }
      return bind(root);
   }
}
