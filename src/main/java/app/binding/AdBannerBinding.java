/*
 * Holds typed references to the views of one inflated layout whose root is a LinearLayout: a
 * banner ad view, a divider, three ad containers and a toolbar. Callers either inflate the layout
 * through inflate, which hands the new root to bind, or pass an existing root straight to bind.
 * bind looks up each child by id in a fixed order and builds the binding only when every one is
 * found; otherwise it throws naming the first id not found. The fields are final and set once, so
 * a binding keeps pointing at the same views for its life.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torsavia.adcool.widget.BannerAdLayout;

import files.fileexplorer.filemanager.R;

public final class AdBannerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final BannerAdLayout adBanner;

  @NonNull
  public final View divider;

  @NonNull
  public final FrameLayout nativeAdContainer;

  @NonNull
  public final FrameLayout topAdContainer;

  @NonNull
  public final FrameLayout bottomAdContainer;

  @NonNull
  public final Toolbar toolbar;

  private AdBannerBinding(@NonNull LinearLayout rootView, @NonNull BannerAdLayout adBanner,
      @NonNull View divider, @NonNull FrameLayout nativeAdContainer,
      @NonNull FrameLayout topAdContainer, @NonNull FrameLayout bottomAdContainer,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.adBanner = adBanner;
    this.divider = divider;
    this.nativeAdContainer = nativeAdContainer;
    this.topAdContainer = topAdContainer;
    this.bottomAdContainer = bottomAdContainer;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AdBannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AdBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false makes the call return the layout's own root, while a
    // non-null parent still supplies layout parameters; the root is added by hand below.
    View root = inflater.inflate(R.layout.a6, parent, false);
    if (attachToParent) {
      // With attachToParent true and a null parent this call throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AdBannerBinding bind(@NonNull View rootView) {
    // id always holds the last id tried, so after a break it names the view that was not found.
    int id;
    missingId: {
      id = R.id.bm;
      BannerAdLayout adBanner = ViewBindings.findChildViewById(rootView, id);
      if (adBanner == null) {
        break missingId;
      }

      id = R.id.ey;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.id;
      FrameLayout nativeAdContainer = ViewBindings.findChildViewById(rootView, id);
      if (nativeAdContainer == null) {
        break missingId;
      }

      id = R.id.mi;
      FrameLayout topAdContainer = ViewBindings.findChildViewById(rootView, id);
      if (topAdContainer == null) {
        break missingId;
      }

      id = R.id.t0;
      FrameLayout bottomAdContainer = ViewBindings.findChildViewById(rootView, id);
      if (bottomAdContainer == null) {
        break missingId;
      }

      id = R.id.a4l;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; any other root throws
      // ClassCastException.
      return new AdBannerBinding((LinearLayout) rootView, adBanner, divider, nativeAdContainer,
          topAdContainer, bottomAdContainer, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
