/*
 * Wraps one inflated row layout and gives typed access to sixteen of its descendant views, plus a
 * nested binding for a seventeenth. Callers either build the tree with one of the two inflate
 * methods or pass an existing tree to bind. Both routes end in bind, which finds every view once
 * and throws as soon as one is absent. After construction the object holds only these final
 * references and touches none of the views.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import files.fileexplorer.filemanager.R;

/**
 * Every field is final and set once by the private constructor, which only bind calls after its
 * null checks, so a constructed instance holds no null field.
 */
public final class DetailRowBinding implements ViewBinding {
  /**
   * This is the tree that bind received, cast to LinearLayout. It is private, so callers reach it
   * through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout actionRow;

  @NonNull
  public final MaterialButton actionButton;

  @NonNull
  public final ConstraintLayout contentLayout;

  @NonNull
  public final LinearLayout extraRow;

  @NonNull
  public final LinearLayout footerRow;

  /**
   * The five CheckBox fields come from consecutive ids in lookup order: hiddenBox g5, lockedBox
   * g6, selectBox g7, favoriteBox g8, sharedBox g9.
   */
  @NonNull
  public final CheckBox hiddenBox;

  @NonNull
  public final CheckBox lockedBox;

  @NonNull
  public final AppCompatImageView iconImage;

  @NonNull
  public final LinearLayout infoRow;

  @NonNull
  public final TextView nameText;

  @NonNull
  public final CheckBox selectBox;

  @NonNull
  public final AppCompatTextView subtitleText;

  @NonNull
  public final CheckBox favoriteBox;

  @NonNull
  public final TextView sizeText;

  @NonNull
  public final CheckBox sharedBox;

  /**
   * This holds a second binding, not a view. ToolbarOnlyBinding.bind builds it over the view with
   * id a4l, and that view's own children are reached through it.
   */
  @NonNull
  public final ToolbarOnlyBinding toolbarSection;

  @NonNull
  public final AppCompatTextView timeText;

  /**
   * The order here differs from bind's lookup order, and bind passes its arguments by position.
   * Five CheckBoxes and four LinearLayouts share types, so a swapped argument would still compile
   * while crossing fields.
   */
  private DetailRowBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout actionRow,
      @NonNull MaterialButton actionButton, @NonNull ConstraintLayout contentLayout,
      @NonNull LinearLayout extraRow, @NonNull LinearLayout footerRow, @NonNull CheckBox hiddenBox,
      @NonNull CheckBox lockedBox, @NonNull AppCompatImageView iconImage,
      @NonNull LinearLayout infoRow, @NonNull TextView nameText, @NonNull CheckBox selectBox,
      @NonNull AppCompatTextView subtitleText, @NonNull CheckBox favoriteBox,
      @NonNull TextView sizeText, @NonNull CheckBox sharedBox,
      @NonNull ToolbarOnlyBinding toolbarSection, @NonNull AppCompatTextView timeText) {
    this.rootView = rootView;
    this.actionRow = actionRow;
    this.actionButton = actionButton;
    this.contentLayout = contentLayout;
    this.extraRow = extraRow;
    this.footerRow = footerRow;
    this.hiddenBox = hiddenBox;
    this.lockedBox = lockedBox;
    this.iconImage = iconImage;
    this.infoRow = infoRow;
    this.nameText = nameText;
    this.selectBox = selectBox;
    this.subtitleText = subtitleText;
    this.favoriteBox = favoriteBox;
    this.sizeText = sizeText;
    this.sharedBox = sharedBox;
    this.toolbarSection = toolbarSection;
    this.timeText = timeText;
  }

  /**
   * Narrows the ViewBinding return type to LinearLayout, so callers get the concrete root without
   * casting.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the layout root's layout_ attributes have no parent to resolve
   * LayoutParams against and the root starts without them.
   */
  @NonNull
  public static DetailRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is passed to inflate only to build LayoutParams, and attaching is done separately.
   * Asked to attach, LayoutInflater.inflate returns the parent rather than the layout root, and
   * bind needs the root. attachToParent set to true needs a non-null parent, because addView is
   * called on it directly.
   */
  @NonNull
  public static DetailRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.ap, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each required id is looked up among rootView's descendants in a fixed order, with the id under
   * test kept in id. Example: if g6 is absent, hiddenBox has already been found, the break leaves
   * id at R.id.g6, and the message ends with that entry's resource name.
   */
  @NonNull
  public static DetailRowBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then names it in the error.
    int id;
    missingId: {
      id = R.id.ek;
      TextView nameText = ViewBindings.findChildViewById(rootView, id);
      if (nameText == null) {
        break missingId;
      }

      id = R.id.g5;
      CheckBox hiddenBox = ViewBindings.findChildViewById(rootView, id);
      if (hiddenBox == null) {
        break missingId;
      }

      id = R.id.g6;
      CheckBox lockedBox = ViewBindings.findChildViewById(rootView, id);
      if (lockedBox == null) {
        break missingId;
      }

      id = R.id.g7;
      CheckBox selectBox = ViewBindings.findChildViewById(rootView, id);
      if (selectBox == null) {
        break missingId;
      }

      id = R.id.g8;
      CheckBox favoriteBox = ViewBindings.findChildViewById(rootView, id);
      if (favoriteBox == null) {
        break missingId;
      }

      id = R.id.g9;
      CheckBox sharedBox = ViewBindings.findChildViewById(rootView, id);
      if (sharedBox == null) {
        break missingId;
      }

      id = R.id.md;
      TextView sizeText = ViewBindings.findChildViewById(rootView, id);
      if (sizeText == null) {
        break missingId;
      }

      id = R.id.ox;
      AppCompatImageView iconImage = ViewBindings.findChildViewById(rootView, id);
      if (iconImage == null) {
        break missingId;
      }

      id = R.id.uw;
      LinearLayout actionRow = ViewBindings.findChildViewById(rootView, id);
      if (actionRow == null) {
        break missingId;
      }

      id = R.id.ux;
      ConstraintLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.uy;
      LinearLayout extraRow = ViewBindings.findChildViewById(rootView, id);
      if (extraRow == null) {
        break missingId;
      }

      id = R.id.uz;
      LinearLayout footerRow = ViewBindings.findChildViewById(rootView, id);
      if (footerRow == null) {
        break missingId;
      }

      id = R.id.v0;
      LinearLayout infoRow = ViewBindings.findChildViewById(rootView, id);
      if (infoRow == null) {
        break missingId;
      }

      id = R.id.w_;
      AppCompatTextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.yw;
      MaterialButton actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = R.id.a4l;
      // This is fetched as a plain View because its typing is left to the nested binding built
      // next.
      View toolbarSection = ViewBindings.findChildViewById(rootView, id);
      if (toolbarSection == null) {
        break missingId;
      }
      // The nested binding is built as soon as its root is found, ahead of the timeText lookup, so
      // anything it throws surfaces before a missing timeText would be reported.
      ToolbarOnlyBinding binding_toolbarSection = ToolbarOnlyBinding.bind(toolbarSection);

      id = R.id.a5l;
      AppCompatTextView timeText = ViewBindings.findChildViewById(rootView, id);
      if (timeText == null) {
        break missingId;
      }

      // The cast requires rootView to be a LinearLayout. Any other type throws ClassCastException
      // here, but only after every lookup has succeeded.
      return new DetailRowBinding((LinearLayout) rootView, actionRow, actionButton, contentLayout,
          extraRow, footerRow, hiddenBox, lockedBox, iconImage, infoRow, nameText, selectBox,
          subtitleText, favoriteBox, sizeText, sharedBox, binding_toolbarSection, timeText);
    }
    // This is reached only through a break, so id still holds the failed lookup. getResourceName
    // renders it in package:type/entry form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
