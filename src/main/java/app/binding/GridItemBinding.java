/*
 * Binds a grid-cell layout that has a title, a subtitle and two image views under a
 * ConstraintLayout root. inflate builds the tree and passes it to bind. bind requires all four
 * children and throws, naming the first one that is absent.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import files.fileexplorer.filemanager.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class GridItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final ImageView thumbnail;

  @NonNull
  public final TextView title;

  private GridItemBinding(@NonNull ConstraintLayout rootView, @NonNull TextView title,
      @NonNull ImageView thumbnail, @NonNull ImageView icon, @NonNull TextView subtitle) {
    this.rootView = rootView;
    this.icon = icon;
    this.subtitle = subtitle;
    this.thumbnail = thumbnail;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GridItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root keeps no parent-built layout params until the caller attaches it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GridItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here, and addView attaches the root when asked, which
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.aj, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GridItemBinding bind(@NonNull View rootView) {
    int id;
    // id moves ahead of each lookup, so a break leaves it on the missing view; a layout that lacks
    // only R.id.xo throws naming that entry, after title and thumbnail were found.
    missingId: {
      id = R.id.xl;
      TextView title = (TextView) ViewBindings.findChildViewById(rootView, R.id.xl);
      if (title == null) {
        break missingId;
      }

      id = R.id.xm;
      ImageView thumbnail = (ImageView) ViewBindings.findChildViewById(rootView, R.id.xm);
      if (thumbnail == null) {
        break missingId;
      }

      id = R.id.xo;
      ImageView icon = (ImageView) ViewBindings.findChildViewById(rootView, R.id.xo);
      if (icon == null) {
        break missingId;
      }

      id = R.id.xr;
      TextView subtitle = (TextView) ViewBindings.findChildViewById(rootView, R.id.xr);
      if (subtitle == null) {
        break missingId;
      }

      // The root cast comes last, so a root that is not a ConstraintLayout fails only after all
      // four children were found.
      return new GridItemBinding((ConstraintLayout) rootView, title, thumbnail, icon, subtitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
