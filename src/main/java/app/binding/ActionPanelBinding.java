package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import com.google.android.material.button.MaterialButton;

import filemanger.manager.iostudio.manager.view.DragSelectView;
import filemanger.manager.iostudio.manager.view.MySwipeRefreshLayout;

import files.fileexplorer.filemanager.R;

import r1.a_2;
import r1.b_2;

/**
 * Binds a layout with a ConstraintLayout root and twelve required children, including a Group and
 * two MaterialButtons.
 */
public final class ActionPanelBinding implements a_2 {
   @NonNull
   private final ConstraintLayout rootView;

   @NonNull
   public final LinearLayout firstLayout;

   @NonNull
   public final MaterialButton firstButton;

   @NonNull
   public final Group group;

   @NonNull
   public final ImageView firstImage;

   @NonNull
   public final AppCompatImageView secondImage;

   @NonNull
   public final LinearLayout secondLayout;

   @NonNull
   public final TextView firstText;

   @NonNull
   public final DragSelectView dragSelectView;

   @NonNull
   public final MySwipeRefreshLayout swipeRefreshLayout;

   @NonNull
   public final MaterialButton secondButton;

   @NonNull
   public final TextView secondText;

   @NonNull
   public final ImageView thirdImage;

   /**
    * Arguments follow the lookup order in bind. The MaterialButtons, TextViews and LinearLayouts
    * come in same-typed pairs, so swapping a pair compiles but binds the wrong fields.
    */
   private ActionPanelBinding(@NonNull ConstraintLayout rootView, @NonNull LinearLayout firstLayout,
       @NonNull MaterialButton firstButton, @NonNull Group group, @NonNull ImageView firstImage,
       @NonNull AppCompatImageView secondImage, @NonNull LinearLayout secondLayout, @NonNull TextView firstText,
       @NonNull DragSelectView dragSelectView, @NonNull MySwipeRefreshLayout swipeRefreshLayout,
       @NonNull MaterialButton secondButton,
       @NonNull TextView secondText, @NonNull ImageView thirdImage) {
      this.rootView = rootView;
      this.firstLayout = firstLayout;
      this.firstButton = firstButton;
      this.group = group;
      this.firstImage = firstImage;
      this.secondImage = secondImage;
      this.secondLayout = secondLayout;
      this.firstText = firstText;
      this.dragSelectView = dragSelectView;
      this.swipeRefreshLayout = swipeRefreshLayout;
      this.secondButton = secondButton;
      this.secondText = secondText;
      this.thirdImage = thirdImage;
   }

   @Override
   @NonNull
   public ConstraintLayout getRoot() {
      return rootView;
   }

   /**
    * Each lookup must succeed before the next runs. The result is either a fully populated binding
    * or an exception, never a partial one.
    */
   @NonNull
   public static ActionPanelBinding bind(@NonNull View rootView) {
      // Leaves the block with the id of the first child that is missing.
      int id;
      missingId: {
        id = R.ViewIds.c7;
        LinearLayout firstLayout = (LinearLayout) b_2.a(rootView, id);
        if (firstLayout == null) {
          break missingId;
        }

        id = R.ViewIds.c9;
        MaterialButton firstButton = (MaterialButton) b_2.a(rootView, id);
        if (firstButton == null) {
          break missingId;
        }

        id = R.ViewIds.l5;
        // Group is a ConstraintLayout helper view with its own id, so it is looked up and
        // null-checked like any other child.
        Group group = (Group) b_2.a(rootView, id);
        if (group == null) {
          break missingId;
        }

        id = R.ViewIds.mv;
        ImageView firstImage = (ImageView) b_2.a(rootView, id);
        if (firstImage == null) {
          break missingId;
        }

        id = R.ViewIds.ob;
        // This child is declared as AppCompatImageView, while the ones under mv and a6w are plain
        // ImageView. This id must resolve to the AppCompat class or a subclass of it.
        AppCompatImageView secondImage = (AppCompatImageView) b_2.a(rootView, id);
        if (secondImage == null) {
          break missingId;
        }

        id = R.ViewIds.pj;
        LinearLayout secondLayout = (LinearLayout) b_2.a(rootView, id);
        if (secondLayout == null) {
          break missingId;
        }

        id = R.ViewIds.uo;
        TextView firstText = (TextView) b_2.a(rootView, id);
        if (firstText == null) {
          break missingId;
        }

        id = R.ViewIds.xf;
        DragSelectView dragSelectView = (DragSelectView) b_2.a(rootView, id);
        if (dragSelectView == null) {
          break missingId;
        }

        id = R.ViewIds.xh;
        MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout) b_2.a(rootView, id);
        if (swipeRefreshLayout == null) {
          break missingId;
        }

        id = R.ViewIds.z3;
        MaterialButton secondButton = (MaterialButton) b_2.a(rootView, id);
        if (secondButton == null) {
          break missingId;
        }

        id = R.ViewIds.a3o;
        TextView secondText = (TextView) b_2.a(rootView, id);
        if (secondText == null) {
          break missingId;
        }

        id = R.ViewIds.a6w;
        ImageView thirdImage = (ImageView) b_2.a(rootView, id);
        if (thirdImage == null) {
          break missingId;
        }

        // The root cast runs after the children are found. A root that is not a ConstraintLayout
        // throws ClassCastException here.
        return new ActionPanelBinding((ConstraintLayout) rootView, firstLayout, firstButton, group, firstImage,
            secondImage, secondLayout, firstText, dragSelectView, swipeRefreshLayout, secondButton, secondText,
            thirdImage);
      }
      // id still holds the value written just before the failing lookup.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }

   @NonNull
   public static ActionPanelBinding inflate(@NonNull LayoutInflater inflater,
       @Nullable ViewGroup parent, boolean attachToParent) {
      // Because attach is false, the inflater returns the inflated ConstraintLayout itself.
      // attachToParent true needs a non-null parent.
      View root = inflater.inflate(R.layout.d9, parent, false);
      if (attachToParent) {
        parent.addView(root);
      }
      return bind(root);
   }
}
