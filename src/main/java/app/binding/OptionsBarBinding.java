/*
 * Wraps a LinearLayout-rooted layout holding three LinearLayout rows. inflate builds the tree and
 * passes it to bind. bind resolves the rows in the order kw, xz, y2, throws on the first one
 * absent, and hands the three to the private constructor.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import files.fileexplorer.filemanager.R;

public final class OptionsBarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Ids map as follows: firstRow kw, secondRow xz, thirdRow y2.
   */
  @NonNull
  public final LinearLayout firstRow;

  @NonNull
  public final LinearLayout secondRow;

  @NonNull
  public final LinearLayout thirdRow;

  /**
   * All three arguments share one type, so bind's positional call must keep this order or rows
   * swap silently.
   */
  private OptionsBarBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout firstRow,
      @NonNull LinearLayout secondRow, @NonNull LinearLayout thirdRow) {
    this.rootView = rootView;
    this.firstRow = firstRow;
    this.secondRow = secondRow;
    this.thirdRow = thirdRow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OptionsBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes LayoutParams. addView attaches the root itself, so bind gets the
    // layout root, and it needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.cq, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OptionsBarBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then names it in the error.
    int id;
    // Example: if kw and xz exist but y2 does not, id ends at R.id.y2 and the message names it.
    missingId: {
      id = R.id.kw;
      LinearLayout firstRow = ViewBindings.findChildViewById(rootView, id);
      if (firstRow == null) {
        break missingId;
      }

      id = R.id.xz;
      LinearLayout secondRow = ViewBindings.findChildViewById(rootView, id);
      if (secondRow == null) {
        break missingId;
      }

      id = R.id.y2;
      LinearLayout thirdRow = ViewBindings.findChildViewById(rootView, id);
      if (thirdRow == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root, otherwise ClassCastException is thrown.
      return new OptionsBarBinding((LinearLayout) rootView, firstRow, secondRow, thirdRow);
    }
    // id holds the lookup that returned null, so the message names the missing entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
