package app.binding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.torsavia.adcool.widget.BannerAdLayout;

import files.fileexplorer.filemanager.R;
import r1.a_2;
import r1.b_2;

/**
 * Binding for the included main content. bind is the only factory, so the caller supplies an
 * already inflated view.
 */
public final class MainContentBinding implements a_2 {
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

  @NonNull
  public final View overlay;

  @NonNull
  public final Toolbar toolbar;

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
    // id tracks the lookup in progress, so the exception names the first ID whose lookup returned
    // null.
    int id;
    missingId: {
      id = R.id.bm;
      BannerAdLayout adBanner = (BannerAdLayout) b_2.a(rootView, R.id.bm);
      if (adBanner == null) {
        break missingId;
      }

      id = R.id.ey;
      View overlay = b_2.a(rootView, R.id.ey);
      if (overlay == null) {
        break missingId;
      }

      id = R.id.f1;
      BottomNavigationView bottomNav = (BottomNavigationView) b_2.a(rootView, R.id.f1);
      if (bottomNav == null) {
        break missingId;
      }

      // This ID constant comes from net.sf.sevenzipjbinding.R, not the app's R. The lookup works
      // only while that constant matches the ID set on the view.
      id = net.sf.sevenzipjbinding.R.id.content;
      ConstraintLayout contentLayout = (ConstraintLayout) b_2.a(rootView,
          net.sf.sevenzipjbinding.R.id.content);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.i5;
      FrameLayout frameContainer = (FrameLayout) b_2.a(rootView, R.id.i5);
      if (frameContainer == null) {
        break missingId;
      }

      id = R.id.nm;
      Toolbar toolbar = (Toolbar) b_2.a(rootView, R.id.nm);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.t0;
      FrameLayout footerContainer = (FrameLayout) b_2.a(rootView, R.id.t0);
      if (footerContainer == null) {
        break missingId;
      }

      // The root is cast to FrameLayout only after all lookups pass, so a wrong root type surfaces
      // after any missing-ID error.
      return new MainContentBinding((FrameLayout) rootView, adBanner, overlay, bottomNav,
          contentLayout, frameContainer, toolbar, footerContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
