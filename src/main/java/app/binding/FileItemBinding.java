/*
 * Binds a list-row layout with a ConstraintLayout root and gives typed access to its text, image,
 * check-box, animation and nested layout children. inflate builds the tree and passes it to bind.
 * bind looks up all sixteen required children in a fixed order and hands them to the private
 * constructor. A missing child stops bind with an exception naming that child's resource, so a
 * returned binding always has every field set.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.airbnb.lottie.LottieAnimationView;

import files.fileexplorer.filemanager.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * Holds nothing but view references; every field is final and assigned once by the constructor.
 */
public final class FileItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView actionIcon;

  /**
   * A Lottie animation view, looked up and cast like the plain widgets.
   */
  @NonNull
  public final LottieAnimationView animation;

  @NonNull
  public final CheckBox checkBox;

  @NonNull
  public final CheckBox checkBoxSecond;

  @NonNull
  public final LinearLayout checkContainer;

  @NonNull
  public final AppCompatImageView icon;

  @NonNull
  public final AppCompatTextView label1;

  @NonNull
  public final AppCompatTextView label2;

  @NonNull
  public final AppCompatTextView label3;

  @NonNull
  public final AppCompatTextView label4;

  @NonNull
  public final AppCompatTextView label5;

  @NonNull
  public final AppCompatTextView label6;

  /**
   * Both this and localsecondary are ConstraintLayout children; bind looks up label1 to label4
   * right after this one, and label5 and label6 right after localsecondary.
   */
  @NonNull
  public final ConstraintLayout localforever;

  @NonNull
  public final ConstraintLayout localsecondary;

  @NonNull
  public final AppCompatTextView subtitle;

  @NonNull
  public final AppCompatImageView thumbnail;

  /**
   * Parameters follow the lookup order in bind, not the field order, and bind passes them by
   * position; changing one order means changing the call in bind as well.
   */
  private FileItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatTextView subtitle, @NonNull AppCompatImageView thumbnail,
      @NonNull AppCompatImageView icon, @NonNull LinearLayout checkContainer,
      @NonNull CheckBox checkBox, @NonNull CheckBox checkBoxSecond,
      @NonNull AppCompatImageView actionIcon, @NonNull LottieAnimationView animation,
      @NonNull ConstraintLayout localforever, @NonNull AppCompatTextView label1,
      @NonNull AppCompatTextView label2, @NonNull AppCompatTextView label3,
      @NonNull AppCompatTextView label4, @NonNull ConstraintLayout localsecondary,
      @NonNull AppCompatTextView label5, @NonNull AppCompatTextView label6) {
    this.rootView = rootView;
    this.actionIcon = actionIcon;
    this.animation = animation;
    this.checkBox = checkBox;
    this.checkBoxSecond = checkBoxSecond;
    this.checkContainer = checkContainer;
    this.icon = icon;
    this.label1 = label1;
    this.label2 = label2;
    this.label3 = label3;
    this.label4 = label4;
    this.label5 = label5;
    this.label6 = label6;
    this.localforever = localforever;
    this.localsecondary = localsecondary;
    this.subtitle = subtitle;
    this.thumbnail = thumbnail;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the caller must attach the returned root and supply its layout
   * params.
   */
  @NonNull
  public static FileItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FileItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here, and the addView below attaches the root when
    // asked, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.ah, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in a fixed order and end at the first missing child; a child of the wrong class
   * fails its cast instead.
   */
  @NonNull
  public static FileItemBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break leaves it on the absent view; if subtitle is found
    // but thumbnail is not, id ends as R.id.es and the later lookups never run.
    missingId: {
      id = R.id.er;
      AppCompatTextView subtitle = (AppCompatTextView) ViewBindings.findChildViewById(rootView, R.id.er);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.es;
      AppCompatImageView thumbnail = (AppCompatImageView) ViewBindings.findChildViewById(rootView, R.id.es);
      if (thumbnail == null) {
        break missingId;
      }

      id = R.id.f6;
      AppCompatImageView icon = (AppCompatImageView) ViewBindings.findChildViewById(rootView, R.id.f6);
      if (icon == null) {
        break missingId;
      }

      id = R.id.f7;
      LinearLayout checkContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.f7);
      if (checkContainer == null) {
        break missingId;
      }

      id = R.id.gm;
      CheckBox checkBox = (CheckBox) ViewBindings.findChildViewById(rootView, R.id.gm);
      if (checkBox == null) {
        break missingId;
      }

      id = R.id.gn;
      CheckBox checkBoxSecond = (CheckBox) ViewBindings.findChildViewById(rootView, R.id.gn);
      if (checkBoxSecond == null) {
        break missingId;
      }

      id = R.id.ho;
      AppCompatImageView actionIcon = (AppCompatImageView) ViewBindings.findChildViewById(rootView, R.id.ho);
      if (actionIcon == null) {
        break missingId;
      }

      id = R.id.ic;
      LottieAnimationView animation = (LottieAnimationView) ViewBindings.findChildViewById(rootView, R.id.ic);
      if (animation == null) {
        break missingId;
      }

      // The fully qualified name refers to the same R class as the import; id and the lookup must
      // use the same constant so that the error names the right view.
      id = files.fileexplorer.filemanager.R.id.forever;
      ConstraintLayout localforever = (ConstraintLayout) ViewBindings.findChildViewById(rootView,
          files.fileexplorer.filemanager.R.id.forever);
      if (localforever == null) {
        break missingId;
      }

      id = R.id.mf;
      AppCompatTextView label1 = (AppCompatTextView) ViewBindings.findChildViewById(rootView, R.id.mf);
      if (label1 == null) {
        break missingId;
      }

      id = R.id.mg;
      AppCompatTextView label2 = (AppCompatTextView) ViewBindings.findChildViewById(rootView, R.id.mg);
      if (label2 == null) {
        break missingId;
      }

      id = R.id.mh;
      AppCompatTextView label3 = (AppCompatTextView) ViewBindings.findChildViewById(rootView, R.id.mh);
      if (label3 == null) {
        break missingId;
      }

      id = R.id.a2i;
      AppCompatTextView label4 = (AppCompatTextView) ViewBindings.findChildViewById(rootView, R.id.a2i);
      if (label4 == null) {
        break missingId;
      }

      id = R.id.a7d;
      ConstraintLayout localsecondary = (ConstraintLayout) ViewBindings.findChildViewById(rootView, R.id.a7d);
      if (localsecondary == null) {
        break missingId;
      }

      id = R.id.a7e;
      AppCompatTextView label5 = (AppCompatTextView) ViewBindings.findChildViewById(rootView, R.id.a7e);
      if (label5 == null) {
        break missingId;
      }

      id = R.id.a7f;
      AppCompatTextView label6 = (AppCompatTextView) ViewBindings.findChildViewById(rootView, R.id.a7f);
      if (label6 == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout only here, so a root of another type fails only after
      // all sixteen children were found.
      return new FileItemBinding((ConstraintLayout) rootView, subtitle, thumbnail, icon,
          checkContainer, checkBox, checkBoxSecond, actionIcon, animation, localforever, label1,
          label2, label3, label4, localsecondary, label5, label6);
    }
    // Converts the ID of the first missing child into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
