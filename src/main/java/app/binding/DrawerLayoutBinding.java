/*
 * Wraps an inflated drawer layout and keeps typed references to its child views, so callers need
 * no repeated lookups. inflate builds the view tree and hands it to bind. bind looks up each
 * required child in a fixed order, casts it to its expected type and builds the binding through
 * the private constructor. The root must itself be a DrawerLayout, and one child is wrapped in a
 * nested MainContentBinding, so that part of the tree is checked by that class. If any required
 * child is absent, bind throws instead of returning a partial binding.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import files.fileexplorer.filemanager.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * Instances never change: every field is final and is set once by the private constructor, which
 * only bind calls.
 */
public final class DrawerLayoutBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the same object as drawer.
   */
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final DrawerLayout drawer;

  /**
   * Nested binding that MainContentBinding.bind builds over the child found under R.id.qr.
   */
  @NonNull
  public final MainContentBinding mainContent;

  @NonNull
  public final TextView label1;

  @NonNull
  public final TextView label10;

  @NonNull
  public final TextView label11;

  @NonNull
  public final TextView label12;

  @NonNull
  public final TextView label13;

  @NonNull
  public final TextView label14;

  @NonNull
  public final TextView label2;

  @NonNull
  public final TextView label3;

  @NonNull
  public final TextView label4;

  @NonNull
  public final TextView label5;

  @NonNull
  public final TextView label6;

  @NonNull
  public final TextView label7;

  @NonNull
  public final TextView label8;

  @NonNull
  public final TextView label9;

  @NonNull
  public final SwitchCompat toggleSwitch;

  /**
   * The parameter order differs from the field order, and bind passes arguments by position, so
   * reordering either needs the call in bind changed to match.
   */
  private DrawerLayoutBinding(@NonNull DrawerLayout rootView, @NonNull LinearLayout container,
      @NonNull SwitchCompat toggleSwitch, @NonNull DrawerLayout drawer,
      @NonNull MainContentBinding mainContent, @NonNull TextView label1,
      @NonNull TextView label2, @NonNull TextView label3, @NonNull TextView label4,
      @NonNull TextView label5, @NonNull TextView label6, @NonNull TextView label7,
      @NonNull TextView label8, @NonNull TextView label9, @NonNull TextView label10,
      @NonNull TextView label11, @NonNull TextView label12, @NonNull TextView label13,
      @NonNull TextView label14) {
    this.rootView = rootView;
    this.container = container;
    this.drawer = drawer;
    this.mainContent = mainContent;
    this.label1 = label1;
    this.label10 = label10;
    this.label11 = label11;
    this.label12 = label12;
    this.label13 = label13;
    this.label14 = label14;
    this.label2 = label2;
    this.label3 = label3;
    this.label4 = label4;
    this.label5 = label5;
    this.label6 = label6;
    this.label7 = label7;
    this.label8 = label8;
    this.label9 = label9;
    this.toggleSwitch = toggleSwitch;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no parent-built layout params; the caller attaches
   * it later.
   */
  @NonNull
  public static DrawerLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DrawerLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater uses the parent only to build layout params, and the explicit addView below
    // does the attaching, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.ad, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Stops at the first missing view; a view with the right ID but the wrong class fails its cast
   * with a ClassCastException instead.
   */
  @NonNull
  public static DrawerLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets id before its lookup, so a break out of this labeled block leaves id on the
    // missing view; for example, if h4 and h5 are found but qr is not, id ends as R.id.qr.
    missingId: {
      id = R.id.h4;
      LinearLayout container = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.h4);
      if (container == null) {
        break missingId;
      }

      id = R.id.h5;
      SwitchCompat toggleSwitch = (SwitchCompat) ViewBindings.findChildViewById(rootView, R.id.h5);
      if (toggleSwitch == null) {
        break missingId;
      }

      // The drawer is the root itself rather than a child, so it is cast directly, and a root of
      // another type fails here before any later lookup.
      DrawerLayout drawer = (DrawerLayout) rootView;

      id = R.id.qr;
      View mainContent = ViewBindings.findChildViewById(rootView, R.id.qr);
      if (mainContent == null) {
        break missingId;
      }
      // A required view that is missing inside the nested layout throws from
      // MainContentBinding.bind, before any label below is checked.
      MainContentBinding binding_mainContent = MainContentBinding.bind(mainContent);

      id = R.id.t7;
      TextView label1 = (TextView) ViewBindings.findChildViewById(rootView, R.id.t7);
      if (label1 == null) {
        break missingId;
      }

      id = R.id.t8;
      TextView label2 = (TextView) ViewBindings.findChildViewById(rootView, R.id.t8);
      if (label2 == null) {
        break missingId;
      }

      id = R.id.t9;
      TextView label3 = (TextView) ViewBindings.findChildViewById(rootView, R.id.t9);
      if (label3 == null) {
        break missingId;
      }

      id = R.id.t_;
      TextView label4 = (TextView) ViewBindings.findChildViewById(rootView, R.id.t_);
      if (label4 == null) {
        break missingId;
      }

      id = R.id.ta;
      TextView label5 = (TextView) ViewBindings.findChildViewById(rootView, R.id.ta);
      if (label5 == null) {
        break missingId;
      }

      id = R.id.tb;
      TextView label6 = (TextView) ViewBindings.findChildViewById(rootView, R.id.tb);
      if (label6 == null) {
        break missingId;
      }

      id = R.id.tc;
      TextView label7 = (TextView) ViewBindings.findChildViewById(rootView, R.id.tc);
      if (label7 == null) {
        break missingId;
      }

      id = R.id.td;
      TextView label8 = (TextView) ViewBindings.findChildViewById(rootView, R.id.td);
      if (label8 == null) {
        break missingId;
      }

      id = R.id.te;
      TextView label9 = (TextView) ViewBindings.findChildViewById(rootView, R.id.te);
      if (label9 == null) {
        break missingId;
      }

      id = R.id.tf;
      TextView label10 = (TextView) ViewBindings.findChildViewById(rootView, R.id.tf);
      if (label10 == null) {
        break missingId;
      }

      id = R.id.tg;
      TextView label11 = (TextView) ViewBindings.findChildViewById(rootView, R.id.tg);
      if (label11 == null) {
        break missingId;
      }

      id = R.id.th;
      TextView label12 = (TextView) ViewBindings.findChildViewById(rootView, R.id.th);
      if (label12 == null) {
        break missingId;
      }

      id = R.id.ti;
      TextView label13 = (TextView) ViewBindings.findChildViewById(rootView, R.id.ti);
      if (label13 == null) {
        break missingId;
      }

      id = R.id.tj;
      TextView label14 = (TextView) ViewBindings.findChildViewById(rootView, R.id.tj);
      if (label14 == null) {
        break missingId;
      }

      return new DrawerLayoutBinding((DrawerLayout) rootView, container, toggleSwitch, drawer,
          binding_mainContent, label1, label2, label3, label4, label5, label6, label7, label8,
          label9, label10, label11, label12, label13, label14);
    }
    // getResourceName turns the numeric ID into its package:type/entry name so the message shows
    // which view is missing; the exception is a NullPointerException although no null is
    // dereferenced.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
