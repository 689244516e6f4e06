/*
 * Binds a LinearLayout-rooted list item made of an icon frame, a title, a detail layout and text,
 * an image and a ConstraintLayout. It has no inflate; a caller supplies an already inflated root
 * to bind, as ToolbarScrollBinding does for its included layout. Three getters expose some of the
 * same views under a second set of names, returning the stored fields themselves. Binding fails
 * with a NullPointerException naming the first id that is not found.
 */
package app.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import files.fileexplorer.filemanager.R;

public final class ListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout iconContainer;

  @NonNull
  public final TextView titleText;

  /**
   * Set from the root itself in bind, so it is the same object as rootView and getRoot.
   */
  @NonNull
  public final LinearLayout itemLayout;

  @NonNull
  public final LinearLayout detailLayout;

  @NonNull
  public final TextView detailText;

  @NonNull
  public final ImageView iconImage;

  @NonNull
  public final ConstraintLayout actionLayout;

  private ListItemBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout iconContainer,
      @NonNull TextView titleText, @NonNull LinearLayout itemLayout,
      @NonNull LinearLayout detailLayout, @NonNull TextView detailText,
      @NonNull ImageView iconImage, @NonNull ConstraintLayout actionLayout) {
    this.rootView = rootView;
    this.iconContainer = iconContainer;
    this.titleText = titleText;
    this.itemLayout = itemLayout;
    this.detailLayout = detailLayout;
    this.detailText = detailText;
    this.iconImage = iconImage;
    this.actionLayout = actionLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Throws instead of returning null, so the getters below never see an absent view.
   */
  @NonNull
  public static ListItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.g1;
      FrameLayout iconContainer = ViewBindings.findChildViewById(rootView, id);
      if (iconContainer == null) {
        break missingId;
      }

      id = R.id.iq;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // The cast runs between lookups: a root that is not a LinearLayout throws ClassCastException
      // only once g1 and iq have been found, and before xc is searched.
      LinearLayout itemLayout = (LinearLayout) rootView;

      id = R.id.xc;
      LinearLayout detailLayout = ViewBindings.findChildViewById(rootView, id);
      if (detailLayout == null) {
        break missingId;
      }

      id = R.id.a0l;
      TextView detailText = ViewBindings.findChildViewById(rootView, id);
      if (detailText == null) {
        break missingId;
      }

      id = R.id.a4d;
      ImageView iconImage = ViewBindings.findChildViewById(rootView, id);
      if (iconImage == null) {
        break missingId;
      }

      id = R.id.a4v;
      ConstraintLayout actionLayout = ViewBindings.findChildViewById(rootView, id);
      if (actionLayout == null) {
        break missingId;
      }

      return new ListItemBinding((LinearLayout) rootView, iconContainer, titleText, itemLayout,
          detailLayout, detailText, iconImage, actionLayout);
    }
    // Reached only through a break, with id set to the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  // The names the clean result page reads these views by: the ad card's container, the cards
  // list and the size line.
  @NonNull
  public FrameLayout getCardAdContainer() {
    // Same object as iconContainer; no new view is looked up.
    return iconContainer;
  }

  @NonNull
  public LinearLayout getRecommendLayout() {
    // Same object as detailLayout.
    return detailLayout;
  }

  @NonNull
  public TextView getSizeTv() {
    // Same object as detailText.
    return detailText;
  }
}
