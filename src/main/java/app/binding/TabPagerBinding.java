/*
 * Binds a screen whose RelativeLayout root holds a tab bar, a pager, a search field, a toolbar and
 * several frames and bars. inflate builds the view tree with the parent's layout params and calls
 * bind. bind looks up nine required children in a fixed order, stops at the first absent one and
 * throws with its resource name.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;

import filemanger.manager.iostudio.manager.view.MyViewPager;

import files.fileexplorer.filemanager.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class TabPagerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Kept as a plain View, so the child under R.id.mv may be of any view type.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final LinearLayout bottomBar;

  @NonNull
  public final FrameLayout frameBottom;

  @NonNull
  public final FrameLayout frameTop;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final EditText searchInput;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Typed as MyViewPager, so the child under R.id.a6x must be that class or a subclass, or its
   * cast fails.
   */
  @NonNull
  public final MyViewPager viewPager;

  /**
   * Parameters follow the lookup order in bind, not the field order, and bind passes them by
   * position.
   */
  private TabPagerBinding(@NonNull RelativeLayout rootView, @NonNull TabLayout tabLayout,
      @NonNull ImageView icon, @NonNull EditText searchInput, @NonNull FrameLayout frameTop,
      @NonNull View divider, @NonNull FrameLayout frameBottom, @NonNull LinearLayout bottomBar,
      @NonNull Toolbar toolbar, @NonNull MyViewPager viewPager) {
    this.rootView = rootView;
    this.divider = divider;
    this.bottomBar = bottomBar;
    this.frameBottom = frameBottom;
    this.frameTop = frameTop;
    this.icon = icon;
    this.searchInput = searchInput;
    this.tabLayout = tabLayout;
    this.toolbar = toolbar;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent; the caller attaches the root and provides its layout params.
   */
  @NonNull
  public static TabPagerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TabPagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here, and addView attaches the root when asked, so
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.al, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TabPagerBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup first sets id, so a break leaves id on the missing child; for example, if
    // tabLayout and icon are found but searchInput is not, id ends as R.id.ks.
    missingId: {
      // MainContentBinding uses R.id.f1 for a bottom navigation view; each lookup searches only
      // below its own root, so one constant can name different views in different layouts.
      id = R.id.f1;
      TabLayout tabLayout = (TabLayout) ViewBindings.findChildViewById(rootView, R.id.f1);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.hh;
      ImageView icon = (ImageView) ViewBindings.findChildViewById(rootView, R.id.hh);
      if (icon == null) {
        break missingId;
      }

      id = R.id.ks;
      EditText searchInput = (EditText) ViewBindings.findChildViewById(rootView, R.id.ks);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.mi;
      FrameLayout frameTop = (FrameLayout) ViewBindings.findChildViewById(rootView, R.id.mi);
      if (frameTop == null) {
        break missingId;
      }

      id = R.id.mv;
      View divider = ViewBindings.findChildViewById(rootView, R.id.mv);
      if (divider == null) {
        break missingId;
      }

      id = R.id.zk;
      FrameLayout frameBottom = (FrameLayout) ViewBindings.findChildViewById(rootView, R.id.zk);
      if (frameBottom == null) {
        break missingId;
      }

      id = R.id.zq;
      LinearLayout bottomBar = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.zq);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.a4l;
      Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, R.id.a4l);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.a6x;
      MyViewPager viewPager = (MyViewPager) ViewBindings.findChildViewById(rootView, R.id.a6x);
      if (viewPager == null) {
        break missingId;
      }

      // The RelativeLayout cast of the root happens only after all nine children are found.
      return new TabPagerBinding((RelativeLayout) rootView, tabLayout, icon, searchInput, frameTop,
          divider, frameBottom, bottomBar, toolbar, viewPager);
    }
    // The message carries the resource name of the first missing child, not its numeric ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
