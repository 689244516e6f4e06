/*
 * Binds a ConstraintLayout-rooted scan progress screen: an inner progress layout, title and
 * subtitle texts, two Lottie animations, a LoadPointTextView and a count text. Only the
 * three-argument inflate exists; it inflates detached, attaches when asked and then calls bind.
 * bind looks up the seven children in order and returns a binding only when all are present;
 * otherwise it throws a NullPointerException naming the first id not found.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;

import files.fileexplorer.filemanager.R;

import phone.cleaner.cache.common.views.LoadPointTextView;

public final class ScanProgressBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Found by id beneath the root, separately from rootView.
   */
  @NonNull
  public final ConstraintLayout progressLayout;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final AppCompatTextView subtitleText;

  /**
   * Two animation views share a type, so each is told apart only by its id, p6 here and z1 for
   * doneAnimation.
   */
  @NonNull
  public final LottieAnimationView loadingAnimation;

  @NonNull
  public final LottieAnimationView doneAnimation;

  @NonNull
  public final LoadPointTextView loadPointText;

  @NonNull
  public final TextView countText;

  private ScanProgressBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout progressLayout, @NonNull TextView titleText,
      @NonNull AppCompatTextView subtitleText, @NonNull LottieAnimationView loadingAnimation,
      @NonNull LottieAnimationView doneAnimation, @NonNull LoadPointTextView loadPointText,
      @NonNull TextView countText) {
    this.rootView = rootView;
    this.progressLayout = progressLayout;
    this.titleText = titleText;
    this.subtitleText = subtitleText;
    this.loadingAnimation = loadingAnimation;
    this.doneAnimation = doneAnimation;
    this.loadPointText = loadPointText;
    this.countText = countText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScanProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent false the parent is used only for layout parameters, and root is the
    // inflated layout.
    View root = inflater.inflate(R.layout.df, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true fails here with NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScanProgressBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.fu;
      ConstraintLayout progressLayout = ViewBindings.findChildViewById(rootView, id);
      if (progressLayout == null) {
        break missingId;
      }

      id = R.id.fw;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.h6;
      // The view at h6 must be an AppCompatTextView; a plain TextView there throws
      // ClassCastException on assignment.
      AppCompatTextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.p6;
      LottieAnimationView loadingAnimation = ViewBindings.findChildViewById(rootView, id);
      if (loadingAnimation == null) {
        break missingId;
      }

      id = R.id.z1;
      LottieAnimationView doneAnimation = ViewBindings.findChildViewById(rootView, id);
      if (doneAnimation == null) {
        break missingId;
      }

      id = R.id.z6;
      LoadPointTextView loadPointText = ViewBindings.findChildViewById(rootView, id);
      if (loadPointText == null) {
        break missingId;
      }

      id = R.id.a39;
      TextView countText = ViewBindings.findChildViewById(rootView, id);
      if (countText == null) {
        break missingId;
      }

      // The cast requires a ConstraintLayout root; only seven successful lookups lead here.
      return new ScanProgressBinding((ConstraintLayout) rootView, progressLayout, titleText,
          subtitleText, loadingAnimation, doneAnimation, loadPointText, countText);
    }
    // id holds the id of the lookup that returned null, so the message names that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
