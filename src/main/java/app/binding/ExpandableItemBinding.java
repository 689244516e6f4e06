/*
 * Gives typed access to thirteen views of an inflated layout: five LinearLayout rows, three
 * ImageViews, three views typed only as View, and two TextViews. inflate builds the tree and
 * defers to bind, or callers pass an existing tree to bind directly. bind resolves all thirteen
 * ids or throws on the first one absent, so a constructed instance holds no null field.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import files.fileexplorer.filemanager.R;

public final class ExpandableItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The icons come from ids ih (iconOne), ry (iconTwo) and s8 (iconThree).
   */
  @NonNull
  public final ImageView iconOne;

  @NonNull
  public final ImageView iconThree;

  @NonNull
  public final ImageView iconTwo;

  /**
   * These are typed as plain View, so any widget at ids ik, s4 and sa fits them without a cast.
   */
  @NonNull
  public final View dividerOne;

  @NonNull
  public final View dividerThree;

  @NonNull
  public final View dividerTwo;

  /**
   * The rows are numbered by lookup order of their ids, not by field order: rowOne ii, rowTwo jg,
   * rowThree s3, rowFour s_, rowFive y2.
   */
  @NonNull
  public final LinearLayout rowFive;

  @NonNull
  public final LinearLayout rowFour;

  @NonNull
  public final LinearLayout rowOne;

  @NonNull
  public final LinearLayout rowThree;

  @NonNull
  public final LinearLayout rowTwo;

  @NonNull
  public final TextView titleOne;

  @NonNull
  public final TextView titleTwo;

  /**
   * bind passes arguments by position in this order. Five LinearLayouts, three ImageViews and
   * three Views share types, so a swapped argument would compile and cross two fields without any
   * error.
   */
  private ExpandableItemBinding(@NonNull LinearLayout rootView, @NonNull ImageView iconOne,
      @NonNull ImageView iconThree, @NonNull ImageView iconTwo, @NonNull View dividerOne,
      @NonNull View dividerThree, @NonNull View dividerTwo, @NonNull LinearLayout rowFive,
      @NonNull LinearLayout rowFour, @NonNull LinearLayout rowOne, @NonNull LinearLayout rowThree,
      @NonNull LinearLayout rowTwo, @NonNull TextView titleOne, @NonNull TextView titleTwo) {
    this.rootView = rootView;
    this.iconOne = iconOne;
    this.iconThree = iconThree;
    this.iconTwo = iconTwo;
    this.dividerOne = dividerOne;
    this.dividerThree = dividerThree;
    this.dividerTwo = dividerTwo;
    this.rowFive = rowFive;
    this.rowFour = rowFour;
    this.rowOne = rowOne;
    this.rowThree = rowThree;
    this.rowTwo = rowTwo;
    this.titleOne = titleOne;
    this.titleTwo = titleTwo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * There is only a three-argument form here. Passing null and false gives a detached root without
   * LayoutParams.
   */
  @NonNull
  public static ExpandableItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching happens separately because inflate returns the parent, not the layout root, when
    // told to attach. A true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.cr, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Ids are checked in the order ih, ii, ik, il, jg, ry, s3, s4, s8, s_, sa, sb, y2. The error
   * names the earliest absent id in that order. For example, with both jg and sb missing, the
   * message names jg and sb is never checked.
   */
  @NonNull
  public static ExpandableItemBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then names it in the error.
    int id;
    missingId: {
      id = R.id.ih;
      ImageView iconOne = ViewBindings.findChildViewById(rootView, id);
      if (iconOne == null) {
        break missingId;
      }

      id = R.id.ii;
      LinearLayout rowOne = ViewBindings.findChildViewById(rootView, id);
      if (rowOne == null) {
        break missingId;
      }

      id = R.id.ik;
      View dividerOne = ViewBindings.findChildViewById(rootView, id);
      if (dividerOne == null) {
        break missingId;
      }

      id = R.id.il;
      TextView titleOne = ViewBindings.findChildViewById(rootView, id);
      if (titleOne == null) {
        break missingId;
      }

      id = R.id.jg;
      LinearLayout rowTwo = ViewBindings.findChildViewById(rootView, id);
      if (rowTwo == null) {
        break missingId;
      }

      id = R.id.ry;
      ImageView iconTwo = ViewBindings.findChildViewById(rootView, id);
      if (iconTwo == null) {
        break missingId;
      }

      id = R.id.s3;
      LinearLayout rowThree = ViewBindings.findChildViewById(rootView, id);
      if (rowThree == null) {
        break missingId;
      }

      id = R.id.s4;
      View dividerTwo = ViewBindings.findChildViewById(rootView, id);
      if (dividerTwo == null) {
        break missingId;
      }

      id = R.id.s8;
      ImageView iconThree = ViewBindings.findChildViewById(rootView, id);
      if (iconThree == null) {
        break missingId;
      }

      id = R.id.s_;
      LinearLayout rowFour = ViewBindings.findChildViewById(rootView, id);
      if (rowFour == null) {
        break missingId;
      }

      id = R.id.sa;
      View dividerThree = ViewBindings.findChildViewById(rootView, id);
      if (dividerThree == null) {
        break missingId;
      }

      id = R.id.sb;
      TextView titleTwo = ViewBindings.findChildViewById(rootView, id);
      if (titleTwo == null) {
        break missingId;
      }

      id = R.id.y2;
      LinearLayout rowFive = ViewBindings.findChildViewById(rootView, id);
      if (rowFive == null) {
        break missingId;
      }

      // The cast needs rootView to be a LinearLayout, otherwise it throws ClassCastException after
      // all lookups pass.
      return new ExpandableItemBinding((LinearLayout) rootView, iconOne, iconThree, iconTwo,
          dividerOne, dividerThree, dividerTwo, rowFive, rowFour, rowOne, rowThree, rowTwo,
          titleOne, titleTwo);
    }
    // Only a break reaches here, so id names the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
