/*
 * Wraps a LinearLayout-rooted layout and exposes thirteen descendants. These are a content
 * LinearLayout, three LinearLayout rows, two FrameLayouts, an ImageView, two TextViews, a
 * HorizontalScrollView, a ViewStub, and views of the app's DragSelectView and MySwipeRefreshLayout
 * types. inflate builds the tree and passes it to bind. bind resolves the ids in a fixed order and
 * throws on the first absent one, so a constructed instance has every field set.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import filemanger.manager.iostudio.manager.view.DragSelectView;
import filemanger.manager.iostudio.manager.view.MySwipeRefreshLayout;

import files.fileexplorer.filemanager.R;

public final class MainContentBinding2 implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final FrameLayout frameOne;

  @NonNull
  public final FrameLayout frameTwo;

  @NonNull
  public final ImageView iconImage;

  /**
   * This comes from id xh. findChildViewById is generic, so the cast to this type happens at the
   * assignment in bind, and a view of another class at xh throws ClassCastException there.
   */
  @NonNull
  public final MySwipeRefreshLayout refreshLayout;

  @NonNull
  public final HorizontalScrollView scrollView;

  @NonNull
  public final DragSelectView selectView;

  /**
   * This comes from id a6s. Once the stub is inflated it replaces itself in its parent, and this
   * field keeps referring to the detached stub, not to the inflated content.
   */
  @NonNull
  public final ViewStub stubView;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final LinearLayout rowOne;

  @NonNull
  public final LinearLayout rowTwo;

  @NonNull
  public final LinearLayout rowThree;

  /**
   * bind passes arguments by position. Four LinearLayouts, two FrameLayouts and two TextViews
   * share types, so a reordering that still type-checks would cross fields.
   */
  private MainContentBinding2(@NonNull LinearLayout rootView, @NonNull LinearLayout contentLayout,
      @NonNull FrameLayout frameOne, @NonNull FrameLayout frameTwo, @NonNull ImageView iconImage,
      @NonNull MySwipeRefreshLayout refreshLayout, @NonNull HorizontalScrollView scrollView,
      @NonNull DragSelectView selectView, @NonNull ViewStub stubView,
      @NonNull TextView subtitleText, @NonNull TextView titleText, @NonNull LinearLayout rowOne,
      @NonNull LinearLayout rowTwo, @NonNull LinearLayout rowThree) {
    this.rootView = rootView;
    this.contentLayout = contentLayout;
    this.frameOne = frameOne;
    this.frameTwo = frameTwo;
    this.iconImage = iconImage;
    this.refreshLayout = refreshLayout;
    this.scrollView = scrollView;
    this.selectView = selectView;
    this.stubView = stubView;
    this.subtitleText = subtitleText;
    this.titleText = titleText;
    this.rowOne = rowOne;
    this.rowTwo = rowTwo;
    this.rowThree = rowThree;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainContentBinding2 inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done separately, so bind receives the layout root, which inflate would not
    // return if told to attach. A true attachToParent requires a non-null parent.
    View root = inflater.inflate(R.layout.ct, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The order is ct, i9, mv, q7, uo, up, vc, xf, xh, zb, a27, a2z, a6s. For example, if only a27
   * is missing, twelve lookups run and the message names a27.
   */
  @NonNull
  public static MainContentBinding2 bind(@NonNull View rootView) {
    // Stops at the first missing view; id then names it in the error.
    int id;
    missingId: {
      // The id ct and the layout ct are separate resource types, so sharing a name does not affect
      // this lookup.
      id = R.id.ct;
      LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.i9;
      FrameLayout frameOne = ViewBindings.findChildViewById(rootView, id);
      if (frameOne == null) {
        break missingId;
      }

      // Here id mv must be an ImageView, because the implicit cast at assignment would throw for
      // any other type.
      id = R.id.mv;
      ImageView iconImage = ViewBindings.findChildViewById(rootView, id);
      if (iconImage == null) {
        break missingId;
      }

      id = R.id.q7;
      FrameLayout frameTwo = ViewBindings.findChildViewById(rootView, id);
      if (frameTwo == null) {
        break missingId;
      }

      id = R.id.uo;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.up;
      LinearLayout rowOne = ViewBindings.findChildViewById(rootView, id);
      if (rowOne == null) {
        break missingId;
      }

      id = R.id.vc;
      LinearLayout rowTwo = ViewBindings.findChildViewById(rootView, id);
      if (rowTwo == null) {
        break missingId;
      }

      id = R.id.xf;
      DragSelectView selectView = ViewBindings.findChildViewById(rootView, id);
      if (selectView == null) {
        break missingId;
      }

      id = R.id.xh;
      MySwipeRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (refreshLayout == null) {
        break missingId;
      }

      id = R.id.zb;
      HorizontalScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.a27;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.a2z;
      LinearLayout rowThree = ViewBindings.findChildViewById(rootView, id);
      if (rowThree == null) {
        break missingId;
      }

      id = R.id.a6s;
      // This lookup finds the stub only while it is still in the tree, that is, before it has been
      // inflated.
      ViewStub stubView = ViewBindings.findChildViewById(rootView, id);
      if (stubView == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here, after all thirteen
      // lookups.
      return new MainContentBinding2((LinearLayout) rootView, contentLayout, frameOne, frameTwo,
          iconImage, refreshLayout, scrollView, selectView, stubView, subtitleText, titleText,
          rowOne, rowTwo, rowThree);
    }
    // Only a break reaches here, so id names the failed lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
