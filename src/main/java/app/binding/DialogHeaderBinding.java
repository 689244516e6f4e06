/*
 * Wraps a ConstraintLayout-rooted dialog header: a title, a Lottie loading animation, a message
 * text and a toolbar. The no-parent inflate delegates to the three-argument one, which inflates
 * detached, optionally attaches and then calls bind. bind resolves the four children in a fixed
 * order; if one is not found, construction stops with a NullPointerException naming it, so a
 * partly filled binding is never returned.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;

import files.fileexplorer.filemanager.R;

public final class DialogHeaderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final LottieAnimationView loadingAnimation;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final Toolbar toolbar;

  private DialogHeaderBinding(@NonNull ConstraintLayout rootView, @NonNull TextView titleText,
      @NonNull LottieAnimationView loadingAnimation, @NonNull TextView messageText,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.titleText = titleText;
    this.loadingAnimation = loadingAnimation;
    this.messageText = messageText;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent means the root gets no parent-supplied layout parameters and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.a3, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogHeaderBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.iy;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.qp;
      LottieAnimationView loadingAnimation = ViewBindings.findChildViewById(rootView, id);
      if (loadingAnimation == null) {
        break missingId;
      }

      id = R.id.z5;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      // a4l is the toolbar id also looked up by AdBannerBinding and ToolbarScrollBinding.
      id = R.id.a4l;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only after all four lookups succeed; the cast requires the root to be a
      // ConstraintLayout.
      return new DialogHeaderBinding((ConstraintLayout) rootView, titleText, loadingAnimation,
          messageText, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // A layout that lacks a required view ends in this exception; callers never get a null field
    // instead.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
