/*
 * Binds the view tree of layout R.layout.d9, whose root is a ConstraintLayout, to typed fields.
 * inflate builds the tree unattached, optionally adds it to a parent, then passes it to bind. bind
 * looks up twelve required children by id and either builds the binding through the private
 * constructor or throws, naming the first id it could not find. Callers then read views through
 * the public final fields and the tree through getRoot.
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
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import com.google.android.material.button.MaterialButton;

import filemanger.manager.iostudio.manager.view.DragSelectView;
import filemanger.manager.iostudio.manager.view.MySwipeRefreshLayout;

import files.fileexplorer.filemanager.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ActionPanelBinding implements ViewBinding {
   /**
    * Kept private and typed as the layout's root class, so getRoot can return ConstraintLayout
    * rather than a plain View.
    */
   @NonNull
   private final ConstraintLayout rootView;

   @NonNull
   public final LinearLayout firstLayout;

   @NonNull
   public final MaterialButton firstButton;

   /**
    * A ConstraintLayout helper rather than a drawn view: setting its visibility applies to the
    * views it references inside the root.
    */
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
    * Each step sets id before it searches, so when a search returns null the break leaves id
    * naming that very child. The order of steps therefore decides which id is reported when
    * several are missing. A view found under an id but of another class fails at its cast with
    * ClassCastException, before any message is built.
    */
   @NonNull
   public static ActionPanelBinding bind(@NonNull View rootView) {
      // Leaves the block with the id of the first child that is missing.
      int id;
      missingId: {
        id = R.id.c7;
        LinearLayout firstLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
        if (firstLayout == null) {
          break missingId;
        }

        id = R.id.c9;
        MaterialButton firstButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
        if (firstButton == null) {
          break missingId;
        }

        id = R.id.l5;
        Group group = (Group) ViewBindings.findChildViewById(rootView, id);
        if (group == null) {
          break missingId;
        }

        id = R.id.mv;
        ImageView firstImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
        if (firstImage == null) {
          break missingId;
        }

        id = R.id.ob;
        AppCompatImageView secondImage = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
        if (secondImage == null) {
          break missingId;
        }

        id = R.id.pj;
        LinearLayout secondLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
        if (secondLayout == null) {
          break missingId;
        }

        id = R.id.uo;
        TextView firstText = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (firstText == null) {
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

        id = R.id.z3;
        MaterialButton secondButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
        if (secondButton == null) {
          break missingId;
        }

        id = R.id.a3o;
        TextView secondText = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (secondText == null) {
          break missingId;
        }

        id = R.id.a6w;
        ImageView thirdImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
        if (thirdImage == null) {
          break missingId;
        }

        // Reached only after all twelve lookups succeed. The cast of rootView itself is not
        // checked earlier, so a root of another class throws ClassCastException here.
        return new ActionPanelBinding((ConstraintLayout) rootView, firstLayout, firstButton, group, firstImage,
            secondImage, secondLayout, firstText, dragSelectView, swipeRefreshLayout, secondButton, secondText,
            thirdImage);
      }
      // Example: if c7 and c9 are found but l5 is not, id still holds R.id.l5, and getResourceName
      // turns it into its full package:type/entry name for the message.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }

   @NonNull
   public static ActionPanelBinding inflate(@NonNull LayoutInflater inflater,
       @Nullable ViewGroup parent, boolean attachToParent) {
      // Inflating with attachToParent false still lets parent supply layout parameters for the
      // root, and it returns the inflated root itself, which bind needs; passing true would return
      // parent instead.
      View root = inflater.inflate(R.layout.d9, parent, false);
      // parent is dereferenced on this branch, so it must be non-null whenever attachToParent is
      // true.
      if (attachToParent) {
        parent.addView(root);
      }
      return bind(root);
   }
}
