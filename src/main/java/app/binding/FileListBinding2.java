/*
 * View binding for the file_list layout. inflate builds the layout, optionally adds it to the
 * parent, and passes it to bind. bind looks up each child by ID and returns a holder of typed
 * references plus the ConstraintLayout root. If any required view is absent, bind throws a
 * NullPointerException naming that ID, so a caller gets either every view or an exception.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import filemanger.manager.iostudio.manager.view.DragSelectView;
import filemanger.manager.iostudio.manager.view.MySwipeRefreshLayout;

import files.fileexplorer.filemanager.R;

public final class FileListBinding2 implements ViewBinding {

  public final FloatingActionButton fab;

  public final View divider;

  public final LinearLayout content;

  public final TextView title;

  public final MaterialButton button;

  public final View dividerTop;

  public final TextView subtitle;

  public final FrameLayout frame;

  public final LinearLayout list;

  public final DragSelectView dragSelectView;

  public final MySwipeRefreshLayout swipeRefresh;

  public final FrameLayout emptyFrame;

  public final TextView emptyText;

  /**
   * The inflated layout root, exposed through getRoot rather than as a public field.
   */
  private final ConstraintLayout root;

  /**
   * Private, so instances come only from bind after every view has been found.
   */
  private FileListBinding2(@NonNull ConstraintLayout rootView, @NonNull FloatingActionButton fab,
      @NonNull View divider, @NonNull LinearLayout content, @NonNull TextView title, @NonNull
      MaterialButton button, @NonNull View dividerTop, @NonNull TextView subtitle, @NonNull FrameLayout frame,
      @NonNull LinearLayout list, @NonNull DragSelectView dragSelectView, @NonNull MySwipeRefreshLayout swipeRefresh,
      @NonNull FrameLayout emptyFrame, @NonNull TextView emptyText) {
    this.root = rootView;
    this.fab = fab;
    this.divider = divider;
    this.content = content;
    this.title = title;
    this.button = button;
    this.dividerTop = dividerTop;
    this.subtitle = subtitle;
    this.frame = frame;
    this.list = list;
    this.dragSelectView = dragSelectView;
    this.swipeRefresh = swipeRefresh;
    this.emptyFrame = emptyFrame;
    this.emptyText = emptyText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return root;
  }

  @NonNull
  public static FileListBinding2 inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false makes inflate return the layout's own root rather than
    // the parent, which is what bind needs; the parent still supplies layout params.
    View root = inflater.inflate(R.layout.file_list, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true, or this throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FileListBinding2 bind(@NonNull View rootView) {
    // Holds the ID currently being looked up, so the code after the labeled block can name the
    // first one that was missing.
    int id;
    // Each failed lookup breaks out of this block, skipping the return and falling through to the
    // exception below.
    missingId: {
      id = R.id.c4;
      FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      // The same R class as the import, written with its full name.
      id = files.fileexplorer.filemanager.R.id.content;
      LinearLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.jg;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.l6;
      MaterialButton button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      id = R.id.dividerTop;
      View dividerTop = ViewBindings.findChildViewById(rootView, id);
      if (dividerTop == null) {
        break missingId;
      }

      id = R.id.s9;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.frame;
      FrameLayout frame = ViewBindings.findChildViewById(rootView, id);
      if (frame == null) {
        break missingId;
      }

      id = R.id.list;
      LinearLayout list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      // findChildViewById's result is cast to the declared type, so a view of another class under
      // this ID throws ClassCastException instead of returning null.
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

      id = R.id.emptyFrame;
      FrameLayout emptyFrame = ViewBindings.findChildViewById(rootView, id);
      if (emptyFrame == null) {
        break missingId;
      }

      id = R.id.emptyText;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      // The cast requires the file_list root to be a ConstraintLayout.
      return new FileListBinding2((ConstraintLayout) rootView, fab, divider, content, title, button, dividerTop,
          subtitle, frame, list, dragSelectView, swipeRefresh, emptyFrame, emptyText);
    }
    // getResourceName gives the full package:type/entry name, which makes the error message
    // identify the layout ID exactly.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
