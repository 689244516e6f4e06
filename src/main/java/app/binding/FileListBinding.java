/*
 * Binds a FrameLayout-rooted file list screen: content, empty and list frames, a DragSelectView
 * and a MySwipeRefreshLayout. Only the three-argument inflate exists, so callers must state a
 * parent and whether to attach. bind finds five children by id and exposes the root twice, as the
 * private rootView and as the public wrapperFrame. If a child is not found, binding stops with a
 * NullPointerException naming its id.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import filemanger.manager.iostudio.manager.view.DragSelectView;
import filemanger.manager.iostudio.manager.view.MySwipeRefreshLayout;

import files.fileexplorer.filemanager.R;

public final class FileListBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout contentFrame;

  /**
   * Always the same object as rootView; bind fills it from the root rather than by lookup.
   */
  @NonNull
  public final FrameLayout wrapperFrame;

  @NonNull
  public final View emptyView;

  @NonNull
  public final FrameLayout listFrame;

  @NonNull
  public final DragSelectView dragSelectView;

  @NonNull
  public final MySwipeRefreshLayout swipeRefresh;

  private FileListBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout contentFrame,
      @NonNull FrameLayout wrapperFrame, @NonNull View emptyView, @NonNull FrameLayout listFrame,
      @NonNull DragSelectView dragSelectView, @NonNull MySwipeRefreshLayout swipeRefresh) {
    this.rootView = rootView;
    this.contentFrame = contentFrame;
    this.wrapperFrame = wrapperFrame;
    this.emptyView = emptyView;
    this.listFrame = listFrame;
    this.dragSelectView = dragSelectView;
    this.swipeRefresh = swipeRefresh;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * parent may be null only when attachToParent is false; otherwise the addView call fails.
   */
  @NonNull
  public static FileListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.h8, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FileListBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups run in declaration order, so the first id among ex, mv, q7, xf and xh that is not
      // found is the one reported.
      id = R.id.ex;
      FrameLayout contentFrame = ViewBindings.findChildViewById(rootView, id);
      if (contentFrame == null) {
        break missingId;
      }

      // No lookup is done for this field, and the cast throws ClassCastException if the root is
      // not a FrameLayout.
      FrameLayout wrapperFrame = (FrameLayout) rootView;

      id = R.id.mv;
      View emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.q7;
      FrameLayout listFrame = ViewBindings.findChildViewById(rootView, id);
      if (listFrame == null) {
        break missingId;
      }

      // xf is also the RecyclerView id in ButtonListBinding; here the view at that id must be a
      // DragSelectView or the assignment throws ClassCastException.
      id = R.id.xf;
      DragSelectView dragSelectView = ViewBindings.findChildViewById(rootView, id);
      if (dragSelectView == null) {
        break missingId;
      }

      id = R.id.xh;
      MySwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      return new FileListBinding((FrameLayout) rootView, contentFrame, wrapperFrame, emptyView,
          listFrame, dragSelectView, swipeRefresh);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
