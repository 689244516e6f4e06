/*
 * Binds layout R.layout.d4, whose root is a ScrollView, to twenty-three required views: a
 * LinearLayout, five ConstraintLayout sections, ten AppCompatImageViews, a FloatLayout, a
 * JunkScanHomeView and five TextViews. inflate builds the tree, optionally attaches it, and passes
 * it to bind. bind resolves each child in a fixed order and fails on the first missing id. Besides
 * the public fields, a set of getters returns the scan view, the content column and the five
 * sections. These are the same objects as the fields, so either access path reaches one view.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import filemanger.manager.iostudio.manager.view.FloatLayout;
import filemanger.manager.iostudio.manager.view.JunkScanHomeView;

import files.fileexplorer.filemanager.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * Only bind calls the private constructor, after every lookup has returned non-null. So all
 * twenty-four references, the root included, are set once and stay fixed.
 */
public final class JunkScanBinding implements ViewBinding {
   /**
    * Returned by getRoot typed as ScrollView, the class bind casts the root to.
    */
   @NonNull
   private final ScrollView rootView;

   @NonNull
   public final LinearLayout linearLayout;

   @NonNull
   public final ConstraintLayout firstSection;

   @NonNull
   public final AppCompatImageView firstImage;

   @NonNull
   public final AppCompatImageView secondImage;

   @NonNull
   public final FloatLayout floatLayout;

   @NonNull
   public final AppCompatImageView thirdImage;

   @NonNull
   public final AppCompatImageView fourthImage;

   @NonNull
   public final AppCompatImageView fifthImage;

   @NonNull
   public final ConstraintLayout secondSection;

   @NonNull
   public final ConstraintLayout thirdSection;

   @NonNull
   public final AppCompatImageView sixthImage;

   @NonNull
   public final AppCompatImageView seventhImage;

   @NonNull
   public final AppCompatImageView eighthImage;

   @NonNull
   public final AppCompatImageView ninthImage;

   @NonNull
   public final AppCompatImageView tenthImage;

   @NonNull
   public final JunkScanHomeView junkScanHomeView;

   @NonNull
   public final ConstraintLayout fourthSection;

   @NonNull
   public final ConstraintLayout fifthSection;

   @NonNull
   public final TextView firstText;

   @NonNull
   public final TextView secondText;

   @NonNull
   public final TextView thirdText;

   @NonNull
   public final TextView fourthText;

   @NonNull
   public final TextView fifthText;

   /**
    * Arguments arrive in the order bind resolved them, and each is stored unchanged. Adding a view
    * means extending this list, the fields and the call in bind together, or the call no longer
    * compiles.
    */
   private JunkScanBinding(@NonNull ScrollView rootView, @NonNull LinearLayout linearLayout,
       @NonNull ConstraintLayout firstSection, @NonNull AppCompatImageView firstImage,
       @NonNull AppCompatImageView secondImage, @NonNull FloatLayout floatLayout,
       @NonNull AppCompatImageView thirdImage, @NonNull AppCompatImageView fourthImage,
       @NonNull AppCompatImageView fifthImage, @NonNull ConstraintLayout secondSection,
       @NonNull ConstraintLayout thirdSection, @NonNull AppCompatImageView sixthImage,
       @NonNull AppCompatImageView seventhImage, @NonNull AppCompatImageView eighthImage,
       @NonNull AppCompatImageView ninthImage, @NonNull AppCompatImageView tenthImage,
       @NonNull JunkScanHomeView junkScanHomeView, @NonNull ConstraintLayout fourthSection,
       @NonNull ConstraintLayout fifthSection, @NonNull TextView firstText, @NonNull TextView secondText,
       @NonNull TextView thirdText, @NonNull TextView fourthText, @NonNull TextView fifthText) {
      this.rootView = rootView;
      this.linearLayout = linearLayout;
      this.firstSection = firstSection;
      this.firstImage = firstImage;
      this.secondImage = secondImage;
      this.floatLayout = floatLayout;
      this.thirdImage = thirdImage;
      this.fourthImage = fourthImage;
      this.fifthImage = fifthImage;
      this.secondSection = secondSection;
      this.thirdSection = thirdSection;
      this.sixthImage = sixthImage;
      this.seventhImage = seventhImage;
      this.eighthImage = eighthImage;
      this.ninthImage = ninthImage;
      this.tenthImage = tenthImage;
      this.junkScanHomeView = junkScanHomeView;
      this.fourthSection = fourthSection;
      this.fifthSection = fifthSection;
      this.firstText = firstText;
      this.secondText = secondText;
      this.thirdText = thirdText;
      this.fourthText = fourthText;
      this.fifthText = fifthText;
   }

   /**
    * Overrides ViewBinding.getRoot with the narrower ScrollView return type, so callers need no
    * cast of their own.
    */
   @Override
   @NonNull
   public ScrollView getRoot() {
      return rootView;
   }

   @NonNull
   public static JunkScanBinding bind(@NonNull View rootView) {
      // Leaves the block with the id of the first child that is missing.
      int id;
      // Every step sets id and only then searches, so when a lookup yields null the break leaves
      // id naming that child. The code after the block reads id only on that path.
      missingId: {
        // The first of twenty-three lookups. If several ids are missing, the one earliest in this
        // sequence is the one reported.
        id = R.id.cv;
        LinearLayout linearLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
        if (linearLayout == null) {
          break missingId;
        }

        id = R.id.d4;
        ConstraintLayout firstSection = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
        if (firstSection == null) {
          break missingId;
        }

        id = R.id.fg;
        AppCompatImageView firstImage = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
        if (firstImage == null) {
          break missingId;
        }

        id = R.id.fh;
        AppCompatImageView secondImage = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
        if (secondImage == null) {
          break missingId;
        }

        // FloatLayout is a view class of the app. The cast throws ClassCastException if the layout
        // puts another class under this id, and that failure bypasses the missing-id message.
        id = R.id.fj;
        FloatLayout floatLayout = (FloatLayout) ViewBindings.findChildViewById(rootView, id);
        if (floatLayout == null) {
          break missingId;
        }

        id = R.id.fl;
        AppCompatImageView thirdImage = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
        if (thirdImage == null) {
          break missingId;
        }

        id = R.id.fn;
        AppCompatImageView fourthImage = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
        if (fourthImage == null) {
          break missingId;
        }

        id = R.id.fq;
        AppCompatImageView fifthImage = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
        if (fifthImage == null) {
          break missingId;
        }

        id = R.id.fv;
        ConstraintLayout secondSection = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
        if (secondSection == null) {
          break missingId;
        }

        id = R.id.kk;
        ConstraintLayout thirdSection = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
        if (thirdSection == null) {
          break missingId;
        }

        id = R.id.nv;
        AppCompatImageView sixthImage = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
        if (sixthImage == null) {
          break missingId;
        }

        id = R.id.nx;
        AppCompatImageView seventhImage = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
        if (seventhImage == null) {
          break missingId;
        }

        id = R.id.ny;
        AppCompatImageView eighthImage = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
        if (eighthImage == null) {
          break missingId;
        }

        id = R.id.o1;
        AppCompatImageView ninthImage = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
        if (ninthImage == null) {
          break missingId;
        }

        id = R.id.o5;
        AppCompatImageView tenthImage = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
        if (tenthImage == null) {
          break missingId;
        }

        // The scan view that getJunkScan returns; a null here stops binding before any later view
        // is resolved.
        id = R.id.p5;
        JunkScanHomeView junkScanHomeView = (JunkScanHomeView) ViewBindings.findChildViewById(rootView, id);
        if (junkScanHomeView == null) {
          break missingId;
        }

        // This section and the one under a24 back getPanelFour and getPanelFive, while d4, fv and
        // kk back panels one to three.
        id = R.id.pm;
        ConstraintLayout fourthSection = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
        if (fourthSection == null) {
          break missingId;
        }

        id = R.id.a24;
        ConstraintLayout fifthSection = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
        if (fifthSection == null) {
          break missingId;
        }

        // The five TextViews come last, so a missing a4a is reported only when every earlier view
        // was found.
        id = R.id.a4a;
        TextView firstText = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (firstText == null) {
          break missingId;
        }

        id = R.id.a4b;
        TextView secondText = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (secondText == null) {
          break missingId;
        }

        id = R.id.a4c;
        TextView thirdText = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (thirdText == null) {
          break missingId;
        }

        id = R.id.a4e;
        TextView fourthText = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (fourthText == null) {
          break missingId;
        }

        id = R.id.a4f;
        TextView fifthText = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (fifthText == null) {
          break missingId;
        }

        // Reached only when all twenty-three lookups succeed. The root cast is unchecked, so a
        // root other than ScrollView throws ClassCastException here.
        return new JunkScanBinding((ScrollView) rootView, linearLayout, firstSection, firstImage, secondImage,
            floatLayout, thirdImage, fourthImage, fifthImage, secondSection, thirdSection, sixthImage,
            seventhImage, eighthImage, ninthImage, tenthImage, junkScanHomeView, fourthSection, fifthSection,
            firstText, secondText, thirdText, fourthText, fifthText);
      }
      // Example: if everything through p5 is found but pm is missing, id holds R.id.pm. The
      // exception text is then the fixed prefix followed by that id's package:type/entry name.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }

   @NonNull
   public static JunkScanBinding inflate(@NonNull LayoutInflater inflater,
       @Nullable ViewGroup parent, boolean attachToParent) {
      // With false, the inflater returns the new root itself, which bind needs, while parent still
      // supplies its layout parameters.
      View root = inflater.inflate(R.layout.d4, parent, false);
      // Attaching is done here, which dereferences parent, so parent must be non-null whenever
      // this flag is true.
      if (attachToParent) {
        parent.addView(root);
      }
      return bind(root);
   }

  // The names the cleaner home reads these views by: the scan card, its content column and the
  // five tiles (app manager, cache files, duplicates, large files, storage manager).
  @NonNull
  public JunkScanHomeView getJunkScan() {
    // Returns the same object as the public field junkScanHomeView, set once in the constructor.
    return junkScanHomeView;
  }

  /**
   * getContent and the panel getters add no lookup or check; each returns a field bind already
   * proved non-null.
   */
  @NonNull
  public LinearLayout getContent() {
    return linearLayout;
  }

  @NonNull
  public ConstraintLayout getPanelOne() {
    // firstSection is the view found under R.id.d4.
    return firstSection;
  }

  @NonNull
  public ConstraintLayout getPanelTwo() {
    // secondSection is the view found under R.id.fv.
    return secondSection;
  }

  @NonNull
  public ConstraintLayout getPanelThree() {
    // thirdSection is the view found under R.id.kk.
    return thirdSection;
  }

  @NonNull
  public ConstraintLayout getPanelFour() {
    // fourthSection is the view found under R.id.pm.
    return fourthSection;
  }

  @NonNull
  public ConstraintLayout getPanelFive() {
    // fifthSection is the view found under R.id.a24.
    return fifthSection;
  }
}
