/*
 * Binds the main content area: a FrameLayout root that holds a toolbar, a bottom navigation bar, a
 * banner, an overlay view and several containers. Only bind is offered. DrawerLayoutBinding.bind
 * calls it on the child it finds, so a failure here surfaces while the drawer is being bound. All
 * seven children are required and are looked up in a fixed order.
 */
package app.binding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.torsavia.adcool.widget.BannerAdLayout;

import files.fileexplorer.filemanager.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class MainContentBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final BannerAdLayout adBanner;

  @NonNull
  public final BottomNavigationView bottomNav;

  @NonNull
  public final ConstraintLayout contentLayout;

  @NonNull
  public final FrameLayout footerContainer;

  @NonNull
  public final FrameLayout frameContainer;

  /**
   * Kept as a plain View, so no cast is done and a view of any type under this ID is accepted.
   */
  @NonNull
  public final View overlay;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Parameters follow the lookup order in bind rather than the field order, and bind passes them
   * by position.
   */
  private MainContentBinding(@NonNull FrameLayout rootView, @NonNull BannerAdLayout adBanner,
      @NonNull View overlay, @NonNull BottomNavigationView bottomNav,
      @NonNull ConstraintLayout contentLayout, @NonNull FrameLayout frameContainer,
      @NonNull Toolbar toolbar, @NonNull FrameLayout footerContainer) {
    this.rootView = rootView;
    this.adBanner = adBanner;
    this.bottomNav = bottomNav;
    this.contentLayout = contentLayout;
    this.footerContainer = footerContainer;
    this.frameContainer = frameContainer;
    this.overlay = overlay;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainContentBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break out of this block leaves it on the first absent
    // child.
    missingId: {
      id = R.id.bm;
      BannerAdLayout adBanner = (BannerAdLayout) ViewBindings.findChildViewById(rootView, R.id.bm);
      if (adBanner == null) {
        break missingId;
      }

      id = R.id.ey;
      View overlay = ViewBindings.findChildViewById(rootView, R.id.ey);
      if (overlay == null) {
        break missingId;
      }

      id = R.id.f1;
      BottomNavigationView bottomNav = (BottomNavigationView) ViewBindings.findChildViewById(rootView, R.id.f1);
      if (bottomNav == null) {
        break missingId;
      }

      // The qualified name refers to the same R class as the import; id and the lookup must use
      // the same constant so that the error names the right view.
      id = files.fileexplorer.filemanager.R.id.content;
      ConstraintLayout contentLayout = (ConstraintLayout) ViewBindings.findChildViewById(rootView,
          files.fileexplorer.filemanager.R.id.content);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.i5;
      FrameLayout frameContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, R.id.i5);
      if (frameContainer == null) {
        break missingId;
      }

      id = R.id.nm;
      Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, R.id.nm);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.t0;
      FrameLayout footerContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, R.id.t0);
      if (footerContainer == null) {
        break missingId;
      }

      // The root is cast to FrameLayout only after all seven lookups succeed.
      return new MainContentBinding((FrameLayout) rootView, adBanner, overlay, bottomNav,
          contentLayout, frameContainer, toolbar, footerContainer);
    }
    // Converts the missing child's ID into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
