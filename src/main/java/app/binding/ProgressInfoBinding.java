/*
 * Wraps a LinearLayout tree that is already inflated and exposes eighteen descendants: fifteen
 * TextViews, a ConstraintLayout Barrier, a ConstraintLayout and a ProgressBar. There is no inflate
 * method, so the caller passes the root to bind. bind resolves each id in a fixed order and throws
 * naming the first one absent.
 */
package app.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import files.fileexplorer.filemanager.R;

public final class ProgressInfoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * This comes from id em. A Barrier is a ConstraintLayout helper that is itself a View, so it is
   * found by id like any other view.
   */
  @NonNull
  public final Barrier labelBarrier;

  /**
   * Other mappings not covered above: countText ej, groupText mm, headerText wf, nameText a1b,
   * ownerText a19, sizeText a4j, typeText ml, detailLayout m0.
   */
  @NonNull
  public final TextView countText;

  @NonNull
  public final TextView dateText;

  @NonNull
  public final ConstraintLayout detailLayout;

  @NonNull
  public final TextView extraText;

  @NonNull
  public final TextView footerText;

  @NonNull
  public final TextView groupText;

  @NonNull
  public final TextView headerText;

  @NonNull
  public final TextView linkText;

  @NonNull
  public final TextView modifiedText;

  @NonNull
  public final TextView nameText;

  @NonNull
  public final TextView ownerText;

  @NonNull
  public final TextView pathText;

  @NonNull
  public final TextView permissionsText;

  /**
   * This comes from id a54, the last lookup in bind.
   */
  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView sizeText;

  @NonNull
  public final TextView summaryText;

  @NonNull
  public final TextView typeText;

  /**
   * Fifteen of these parameters are TextViews, and bind passes all eighteen by position, so any
   * reordering here or there must match or fields cross without a compile error.
   */
  private ProgressInfoBinding(@NonNull LinearLayout rootView, @NonNull Barrier labelBarrier,
      @NonNull TextView countText, @NonNull TextView dateText,
      @NonNull ConstraintLayout detailLayout, @NonNull TextView extraText,
      @NonNull TextView footerText, @NonNull TextView groupText, @NonNull TextView headerText,
      @NonNull TextView linkText, @NonNull TextView modifiedText, @NonNull TextView nameText,
      @NonNull TextView ownerText, @NonNull TextView pathText,
      @NonNull TextView permissionsText, @NonNull ProgressBar progressBar,
      @NonNull TextView sizeText, @NonNull TextView summaryText, @NonNull TextView typeText) {
    this.rootView = rootView;
    this.labelBarrier = labelBarrier;
    this.countText = countText;
    this.dateText = dateText;
    this.detailLayout = detailLayout;
    this.extraText = extraText;
    this.footerText = footerText;
    this.groupText = groupText;
    this.headerText = headerText;
    this.linkText = linkText;
    this.modifiedText = modifiedText;
    this.nameText = nameText;
    this.ownerText = ownerText;
    this.pathText = pathText;
    this.permissionsText = permissionsText;
    this.progressBar = progressBar;
    this.sizeText = sizeText;
    this.summaryText = summaryText;
    this.typeText = typeText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * The order is ej, em, iz, fx, m0, a53, mm, wf, a0j, xj, a1b, a19, a0h, permissions, a4j, a4i,
   * ml, a54. For example, with both xj and ml missing, the message names xj.
   */
  @NonNull
  public static ProgressInfoBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then names it in the error.
    int id;
    missingId: {
      id = R.id.ej;
      TextView countText = ViewBindings.findChildViewById(rootView, id);
      if (countText == null) {
        break missingId;
      }

      id = R.id.em;
      Barrier labelBarrier = ViewBindings.findChildViewById(rootView, id);
      if (labelBarrier == null) {
        break missingId;
      }

      // Each view takes the id that CopyDialog and TaskDialog use on the same layout (bc) for the same
      // value: iz the current file's name, fx the cancel button, a0j the "Size:" label beside the size
      // a0h, xj the remaining time, a53 the percent, a4i the destination.
      id = R.id.iz;
      TextView dateText = ViewBindings.findChildViewById(rootView, id);
      if (dateText == null) {
        break missingId;
      }

      id = R.id.fx;
      TextView extraText = ViewBindings.findChildViewById(rootView, id);
      if (extraText == null) {
        break missingId;
      }

      id = R.id.m0;
      // This is typed ConstraintLayout, so a different layout class at m0 throws
      // ClassCastException at this assignment.
      ConstraintLayout detailLayout = ViewBindings.findChildViewById(rootView, id);
      if (detailLayout == null) {
        break missingId;
      }

      id = R.id.a53;
      TextView footerText = ViewBindings.findChildViewById(rootView, id);
      if (footerText == null) {
        break missingId;
      }

      id = R.id.mm;
      TextView groupText = ViewBindings.findChildViewById(rootView, id);
      if (groupText == null) {
        break missingId;
      }

      id = R.id.wf;
      TextView headerText = ViewBindings.findChildViewById(rootView, id);
      if (headerText == null) {
        break missingId;
      }

      id = R.id.a0j;
      TextView linkText = ViewBindings.findChildViewById(rootView, id);
      if (linkText == null) {
        break missingId;
      }

      id = R.id.xj;
      TextView modifiedText = ViewBindings.findChildViewById(rootView, id);
      if (modifiedText == null) {
        break missingId;
      }

      id = R.id.a1b;
      TextView nameText = ViewBindings.findChildViewById(rootView, id);
      if (nameText == null) {
        break missingId;
      }

      id = R.id.a19;
      TextView ownerText = ViewBindings.findChildViewById(rootView, id);
      if (ownerText == null) {
        break missingId;
      }

      id = R.id.a0h;
      TextView pathText = ViewBindings.findChildViewById(rootView, id);
      if (pathText == null) {
        break missingId;
      }

      id = R.id.permissions;
      TextView permissionsText = ViewBindings.findChildViewById(rootView, id);
      if (permissionsText == null) {
        break missingId;
      }

      id = R.id.a4j;
      TextView sizeText = ViewBindings.findChildViewById(rootView, id);
      if (sizeText == null) {
        break missingId;
      }

      id = R.id.a4i;
      TextView summaryText = ViewBindings.findChildViewById(rootView, id);
      if (summaryText == null) {
        break missingId;
      }

      id = R.id.ml;
      TextView typeText = ViewBindings.findChildViewById(rootView, id);
      if (typeText == null) {
        break missingId;
      }

      // Because this lookup is last, a missing ProgressBar is reported only when all seventeen
      // earlier lookups succeeded.
      id = R.id.a54;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // The root must be a LinearLayout, otherwise ClassCastException is thrown after every lookup
      // passes.
      return new ProgressInfoBinding((LinearLayout) rootView, labelBarrier, countText, dateText,
          detailLayout, extraText, footerText, groupText, headerText, linkText, modifiedText,
          nameText, ownerText, pathText, permissionsText, progressBar, sizeText, summaryText,
          typeText);
    }
    // Only a break reaches here, so id still names the lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
