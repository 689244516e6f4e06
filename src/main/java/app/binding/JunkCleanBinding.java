/*
 * Binds a FrameLayout-rooted junk-clean card: title, summary and icon views, a JunkCleanView, a
 * loading Group and a footer with an arrow image. inflate creates the layout detached, optionally
 * attaches it to the parent, then calls bind. bind looks up eight children one after another; the
 * first one not found ends the search and becomes the id named in the thrown NullPointerException.
 * The resulting binding only stores references and holds no state of its own.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import filemanger.manager.iostudio.manager.view.JunkCleanView;

import files.fileexplorer.filemanager.R;

public final class JunkCleanBinding implements ViewBinding {
  /**
   * The root itself, returned by getRoot; the eight public fields are views found beneath it.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final ConstraintLayout contentLayout;

  @NonNull
  public final TextView summaryText;

  @NonNull
  public final AppCompatImageView iconImage;

  @NonNull
  public final JunkCleanView junkCleanView;

  /**
   * A ConstraintLayout Group draws nothing itself; setting its visibility changes the views it
   * references together.
   */
  @NonNull
  public final Group loadingGroup;

  @NonNull
  public final ConstraintLayout footerLayout;

  @NonNull
  public final AppCompatImageView arrowImage;

  private JunkCleanBinding(@NonNull FrameLayout rootView, @NonNull TextView titleText,
      @NonNull ConstraintLayout contentLayout, @NonNull TextView summaryText,
      @NonNull AppCompatImageView iconImage, @NonNull JunkCleanView junkCleanView,
      @NonNull Group loadingGroup, @NonNull ConstraintLayout footerLayout,
      @NonNull AppCompatImageView arrowImage) {
    this.rootView = rootView;
    this.titleText = titleText;
    this.contentLayout = contentLayout;
    this.summaryText = summaryText;
    this.iconImage = iconImage;
    this.junkCleanView = junkCleanView;
    this.loadingGroup = loadingGroup;
    this.footerLayout = footerLayout;
    this.arrowImage = arrowImage;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static JunkCleanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static JunkCleanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so root is the layout itself; the parent, when given, supplies layout
    // parameters only.
    View root = inflater.inflate(R.layout.a9, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static JunkCleanBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.h2;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // Qualified with the same app R class as the import, so this is the app's own content id,
      // not android.R.id.content.
      id = files.fileexplorer.filemanager.R.id.content;
      ConstraintLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.nf;
      TextView summaryText = ViewBindings.findChildViewById(rootView, id);
      if (summaryText == null) {
        break missingId;
      }

      id = R.id.np;
      AppCompatImageView iconImage = ViewBindings.findChildViewById(rootView, id);
      if (iconImage == null) {
        break missingId;
      }

      id = R.id.p1;
      // Assigning to JunkCleanView casts the found view; a view of another type under p1 throws
      // ClassCastException.
      JunkCleanView junkCleanView = ViewBindings.findChildViewById(rootView, id);
      if (junkCleanView == null) {
        break missingId;
      }

      id = R.id.qg;
      Group loadingGroup = ViewBindings.findChildViewById(rootView, id);
      if (loadingGroup == null) {
        break missingId;
      }

      id = R.id.yb;
      ConstraintLayout footerLayout = ViewBindings.findChildViewById(rootView, id);
      if (footerLayout == null) {
        break missingId;
      }

      id = R.id.yc;
      AppCompatImageView arrowImage = ViewBindings.findChildViewById(rootView, id);
      if (arrowImage == null) {
        break missingId;
      }

      // All eight views were found; the root cast requires a FrameLayout.
      return new JunkCleanBinding((FrameLayout) rootView, titleText, contentLayout, summaryText,
          iconImage, junkCleanView, loadingGroup, footerLayout, arrowImage);
    }
    // id still holds the id whose lookup returned null, since every assignment to it comes right
    // before its lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
