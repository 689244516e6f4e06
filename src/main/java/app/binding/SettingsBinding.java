/*
 * Gives typed access to the views of one layout resource (R.layout.am). The inflate overloads
 * build the view tree, then bind walks it once: it looks up 57 child views by resource id in a
 * fixed sequence, casts each to its declared widget class, and passes them with the root to a
 * private constructor. The first id that cannot be found stops the chain and is named in a
 * NullPointerException, so a binding object exists only when all 57 lookups succeeded. Once built,
 * the object holds no state beyond the references captured at bind time, which its public final
 * fields and getRoot return unchanged.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import files.fileexplorer.filemanager.R;

/**
 * Implements ViewBinding, so callers can use it through getRoot without knowing the concrete
 * layout. Because the constructor is private, instances come only from bind or from the two
 * inflate overloads that end in bind. An instance keeps strong references to the root and all 57
 * bound children, so the whole tree stays reachable for as long as the binding is held.
 */
public final class SettingsBinding implements ViewBinding {
    /**
     * Root of the bound tree, kept private and exposed only through getRoot. bind fills it by
     * casting the view it was given to LinearLayout, so the layout's top element must be a
     * LinearLayout. Otherwise bind throws ClassCastException, and it does so only after all 57
     * child lookups have already succeeded.
     */
    private final LinearLayout rootLayout;

    /**
     * Result of the 1st lookup in bind, id R.id.e4. When this id is absent, the exception names it
     * and no other id is tried.
     */
    public final AppCompatImageView iconImage;

    /**
     * 2nd lookup, R.id.ea. It is tried only after iconImage has been found, and each later field
     * likewise depends on every earlier lookup succeeding.
     */
    public final LinearLayout iconRow;

    /**
     * 3rd lookup, R.id.eb. If the view under this id is not a SwitchCompat or a subclass of it,
     * bind throws ClassCastException rather than the missing-view exception.
     */
    public final SwitchCompat iconSwitch;

    /**
     * 4th lookup, R.id.f6. It is typed AppCompatImageView, which is narrower than the plain
     * ImageView used for septenaryImage.
     */
    public final AppCompatImageView leadingImage;

    /**
     * 5th lookup, R.id.h4.
     */
    public final LinearLayout leadingRow;

    /**
     * 6th lookup, R.id.h5, cast to SwitchCompat.
     */
    public final SwitchCompat leadingSwitch;

    /**
     * 7th lookup, R.id.h8. It is declared TextView, so any TextView subclass found under this id
     * passes the cast.
     */
    public final TextView leadingTitle;

    /**
     * 8th lookup, R.id.h9.
     */
    public final LinearLayout leadingSubtitleRow;

    /**
     * 9th lookup, R.id.hf.
     */
    public final TextView leadingSubtitle;
    /**
     * 10th lookup, R.id.hi.
     */
    public final LinearLayout secondaryRow;
    /**
     * 11th lookup, R.id.im.
     */
    public final TextView secondaryTitle;
    /**
     * 12th lookup, R.id.in.
     */
    public final LinearLayout tertiaryRow;
    /**
     * 13th lookup, R.id.jf.
     */
    public final TextView tertiaryTitle;
    /**
     * 14th lookup, R.id.jg.
     */
    public final LinearLayout quaternaryRow;
    /**
     * 15th lookup, R.id.lm.
     */
    public final LinearLayout quinaryRow;
    /**
     * 16th lookup, R.id.lw.
     */
    public final LinearLayout senaryRow;
    /**
     * 17th lookup, R.id.mv. It is the only image field typed as plain ImageView, so either an
     * ImageView or an AppCompatImageView under this id passes the cast.
     */
    public final ImageView septenaryImage;
    /**
     * 18th lookup, R.id.n9.
     */
    public final LinearLayout septenaryRow;
    /**
     * 19th lookup, R.id.n_, cast to SwitchCompat.
     */
    public final SwitchCompat septenarySwitch;
    /**
     * 20th lookup, R.id.nd.
     */
    public final LinearLayout octonaryRow;
    /**
     * 21st lookup, R.id.o_.
     */
    public final LinearLayout nonaryRow;
    /**
     * 22nd lookup, R.id.oa.
     */
    public final SwitchCompat nonarySwitch;
    /**
     * 23rd lookup, R.id.pk.
     */
    public final LinearLayout decimalRow;
    /**
     * 24th lookup, R.id.pl.
     */
    public final TextView decimalTitle;
    /**
     * 25th lookup, R.id.u1.
     */
    public final LinearLayout decimalDetailRow;
    /**
     * 26th lookup, R.id.u2.
     */
    public final SwitchCompat detailSwitch;
    /**
     * 27th lookup, R.id.u3.
     */
    public final TextView detailTitle;
    /**
     * 28th lookup, R.id.u4.
     */
    public final TextView detailSubtitle;
    /**
     * 29th lookup, R.id.u5.
     */
    public final LinearLayout detailRow;
    /**
     * 30th lookup, R.id.u6. It is one of eleven SwitchCompat fields, each resolved by its own id.
     */
    public final SwitchCompat detailToggle;
    /**
     * 31st lookup, R.id.uk.
     */
    public final TextView detailLabel;
    /**
     * 32nd lookup, R.id.ul.
     */
    public final LinearLayout detailItemRow;
    /**
     * 33rd lookup, R.id.vy.
     */
    public final TextView detailItemTitle;
    /**
     * 34th lookup, R.id.xa.
     */
    public final LinearLayout detailItemRowTwo;
    /**
     * 35th lookup, R.id.xb.
     */
    public final SwitchCompat detailItemSwitch;
    /**
     * 36th lookup, R.id.xt. It is the only ConstraintLayout field, so a ViewGroup of any other
     * class under this id fails the cast.
     */
    public final ConstraintLayout contentLayout;
    /**
     * 37th lookup, R.id.xu.
     */
    public final TextView contentTitle;
    /**
     * 38th lookup, R.id.zb. The scroll container itself is bound here, while the lookups after it
     * still start from the root rather than from inside this view.
     */
    public final NestedScrollView scrollView;
    /**
     * 39th lookup, R.id.a07.
     */
    public final TextView scrollTitle;
    /**
     * 40th lookup, R.id.a08.
     */
    public final LinearLayout scrollRow;
    /**
     * 41st lookup, R.id.a22.
     */
    public final TextView scrollLabel;
    /**
     * 42nd lookup, R.id.a26.
     */
    public final LinearLayout scrollItemRow;
    /**
     * 43rd lookup, R.id.a3_.
     */
    public final TextView scrollItemTitle;
    /**
     * 44th lookup, R.id.a3m.
     */
    public final LinearLayout scrollItemRowTwo;
    /**
     * 45th lookup, R.id.a3n.
     */
    public final SwitchCompat scrollItemSwitch;
    /**
     * 46th lookup, R.id.a40.
     */
    public final TextView footerTitle;
    /**
     * 47th lookup, R.id.a41.
     */
    public final TextView footerSubtitle;
    /**
     * 48th lookup, R.id.a42. It is the only RelativeLayout in the binding.
     */
    public final RelativeLayout footerLayout;
    /**
     * 49th lookup, R.id.a43.
     */
    public final TextView footerLabel;
    /**
     * 50th lookup, R.id.a5g.
     */
    public final TextView footerDetail;
    /**
     * 51st lookup, R.id.a6f.
     */
    public final TextView footerInfo;
    /**
     * 52nd lookup, R.id.a6k.
     */
    public final LinearLayout footerRow;
    /**
     * 53rd lookup, R.id.a6m.
     */
    public final SwitchCompat footerSwitch;
    /**
     * 54th lookup, R.id.a7h.
     */
    public final LinearLayout footerRowTwo;
    /**
     * 55th lookup, R.id.a7i.
     */
    public final SwitchCompat footerSwitchTwo;
    /**
     * 56th lookup, R.id.a7j.
     */
    public final LinearLayout footerRowThree;
    /**
     * 57th and last lookup, R.id.a7k. Only after it resolves does bind construct the object.
     */
    public final SwitchCompat footerSwitchThree;
    /**
     * Only stores references and does no null checks of its own, so it relies on bind passing 58
     * non-null views. The argument order must match bind's call exactly. Many neighbouring
     * parameters share a type (runs of LinearLayout, TextView and SwitchCompat), so a swapped pair
     * would still compile but leave two fields pointing at each other's views.
     */
    private SettingsBinding(
            LinearLayout rootLayout,
            AppCompatImageView iconImage,
            LinearLayout iconRow,
            SwitchCompat iconSwitch,
            AppCompatImageView leadingImage,
            LinearLayout leadingRow,
            SwitchCompat leadingSwitch,
            TextView leadingTitle,
            LinearLayout leadingSubtitleRow,
            TextView leadingSubtitle,
            LinearLayout secondaryRow,
            TextView secondaryTitle,
            LinearLayout tertiaryRow,
            TextView tertiaryTitle,
            LinearLayout quaternaryRow,
            LinearLayout quinaryRow,
            LinearLayout senaryRow,
            ImageView septenaryImage,
            LinearLayout septenaryRow,
            SwitchCompat septenarySwitch,
            LinearLayout octonaryRow,
            LinearLayout nonaryRow,
            SwitchCompat nonarySwitch,
            LinearLayout decimalRow,
            TextView decimalTitle,
            LinearLayout decimalDetailRow,
            SwitchCompat detailSwitch,
            TextView detailTitle,
            TextView detailSubtitle,
            LinearLayout detailRow,
            SwitchCompat detailToggle,
            TextView detailLabel,
            LinearLayout detailItemRow,
            TextView detailItemTitle,
            LinearLayout detailItemRowTwo,
            SwitchCompat detailItemSwitch,
            ConstraintLayout contentLayout,
            TextView contentTitle,
            NestedScrollView scrollView,
            TextView scrollTitle,
            LinearLayout scrollRow,
            TextView scrollLabel,
            LinearLayout scrollItemRow,
            TextView scrollItemTitle,
            LinearLayout scrollItemRowTwo,
            SwitchCompat scrollItemSwitch,
            TextView footerTitle,
            TextView footerSubtitle,
            RelativeLayout footerLayout,
            TextView footerLabel,
            TextView footerDetail,
            TextView footerInfo,
            LinearLayout footerRow,
            SwitchCompat footerSwitch,
            LinearLayout footerRowTwo,
            SwitchCompat footerSwitchTwo,
            LinearLayout footerRowThree,
            SwitchCompat footerSwitchThree) {
        // The root is the very view handed to bind, not a child found by id, which is why it is
        // stored apart from the public fields.
        this.rootLayout = rootLayout;
        // Each assignment copies a reference, so a field and the on-screen view are the same
        // object: changing text, checked state or visibility through a field changes the displayed
        // tree.
        this.iconImage = iconImage;
        this.iconRow = iconRow;
        this.iconSwitch = iconSwitch;
        this.leadingImage = leadingImage;
        this.leadingRow = leadingRow;
        this.leadingSwitch = leadingSwitch;
        this.leadingTitle = leadingTitle;
        this.leadingSubtitleRow = leadingSubtitleRow;
        this.leadingSubtitle = leadingSubtitle;
        this.secondaryRow = secondaryRow;
        this.secondaryTitle = secondaryTitle;
        this.tertiaryRow = tertiaryRow;
        this.tertiaryTitle = tertiaryTitle;
        this.quaternaryRow = quaternaryRow;
        this.quinaryRow = quinaryRow;
        this.senaryRow = senaryRow;
        this.septenaryImage = septenaryImage;
        this.septenaryRow = septenaryRow;
        this.septenarySwitch = septenarySwitch;
        this.octonaryRow = octonaryRow;
        this.nonaryRow = nonaryRow;
        this.nonarySwitch = nonarySwitch;
        this.decimalRow = decimalRow;
        this.decimalTitle = decimalTitle;
        this.decimalDetailRow = decimalDetailRow;
        this.detailSwitch = detailSwitch;
        this.detailTitle = detailTitle;
        this.detailSubtitle = detailSubtitle;
        this.detailRow = detailRow;
        this.detailToggle = detailToggle;
        this.detailLabel = detailLabel;
        this.detailItemRow = detailItemRow;
        this.detailItemTitle = detailItemTitle;
        this.detailItemRowTwo = detailItemRowTwo;
        this.detailItemSwitch = detailItemSwitch;
        this.contentLayout = contentLayout;
        this.contentTitle = contentTitle;
        this.scrollView = scrollView;
        this.scrollTitle = scrollTitle;
        this.scrollRow = scrollRow;
        this.scrollLabel = scrollLabel;
        this.scrollItemRow = scrollItemRow;
        this.scrollItemTitle = scrollItemTitle;
        this.scrollItemRowTwo = scrollItemRowTwo;
        this.scrollItemSwitch = scrollItemSwitch;
        this.footerTitle = footerTitle;
        this.footerSubtitle = footerSubtitle;
        this.footerLayout = footerLayout;
        this.footerLabel = footerLabel;
        this.footerDetail = footerDetail;
        this.footerInfo = footerInfo;
        this.footerRow = footerRow;
        this.footerSwitch = footerSwitch;
        this.footerRowTwo = footerRowTwo;
        this.footerSwitchTwo = footerSwitchTwo;
        this.footerRowThree = footerRowThree;
        // After this last assignment every field is final and set, so the object never changes
        // again and can be read without further checks.
        this.footerSwitchThree = footerSwitchThree;
    }

    // Looks up every required child view; the id of the first missing one is reported.
    public static SettingsBinding bind(View view) {
        // id holds the id of the lookup now being attempted and is reassigned just before each
        // findChildViewById. When a check fails and control falls out of the nested ifs, the
        // trailing code reports exactly that id. For example, if e4, ea and eb resolve but f6 does
        // not, id equals R.id.f6 when the exception is built.
        int id = R.id.e4;
            // ViewBindings.findChildViewById searches below the given view, not the view itself,
            // and returns null when nothing matches or when the view is not a ViewGroup. In that
            // last case this first lookup fails and the exception names R.id.e4.
            AppCompatImageView iconImage = (AppCompatImageView) ViewBindings.findChildViewById(view, R.id.e4);
        // Each if guards the rest of the chain. A null here skips all 56 remaining lookups and
        // leaves id at R.id.e4 for the report.
        if (iconImage != null) {
            // The reassignment precedes the lookup, so if the cast or search below fails, id
            // already names the view that was being sought.
            id = R.id.ea;
                  LinearLayout iconRow = (LinearLayout) ViewBindings.findChildViewById(view, R.id.ea);
            if (iconRow != null) {
                id = R.id.eb;
                    SwitchCompat iconSwitch = (SwitchCompat) ViewBindings.findChildViewById(view, R.id.eb);
                if (iconSwitch != null) {
                    id = R.id.f6;
                        AppCompatImageView leadingImage = (AppCompatImageView) ViewBindings.findChildViewById(view, R.id.f6);
                    if (leadingImage != null) {
                        id = R.id.h4;
                          // The order of ids here fixes which one is reported when several are
                          // absent: only the earliest in this sequence appears. If both R.id.h4
                          // and R.id.a7k were missing, the message would name h4 alone, and a7k
                          // would surface only after h4 is restored.
                          LinearLayout leadingRow = (LinearLayout) ViewBindings.findChildViewById(view, R.id.h4);
                        if (leadingRow != null) {
                            id = R.id.h5;
                                SwitchCompat leadingSwitch = (SwitchCompat) ViewBindings.findChildViewById(view, R.id.h5);
                            if (leadingSwitch != null) {
                                id = R.id.h8;
                                    // The cast runs before the null test. Casting null is legal in
                                    // Java, so an absent view still reaches the check below, but a
                                    // present view of an unrelated class throws ClassCastException
                                    // here instead.
                                    TextView leadingTitle = (TextView) ViewBindings.findChildViewById(view, R.id.h8);
                                if (leadingTitle != null) {
                                    id = R.id.h9;
                                      LinearLayout leadingSubtitleRow = (LinearLayout) ViewBindings.findChildViewById(view, R.id.h9);
                                    if (leadingSubtitleRow != null) {
                                        id = R.id.hf;
                                            TextView leadingSubtitle = (TextView) ViewBindings.findChildViewById(view, R.id.hf);
                                        if (leadingSubtitle != null) {
                                            id = R.id.hi;
                                                  // The search tries the root's children in order and
                                                  // returns the first subtree that contains the id. If
                                                  // an id appears more than once below the root, the
                                                  // first match found is the one bound, and later
                                                  // duplicates are ignored.
                                                  LinearLayout secondaryRow = (LinearLayout) ViewBindings.findChildViewById(view, R.id.hi);
                                            if (secondaryRow != null) {
                                                id = R.id.im;
                                                    TextView secondaryTitle = (TextView) ViewBindings.findChildViewById(view, R.id.im);
                                                if (secondaryTitle != null) {
                                                    id = R.id.in;
                                                          LinearLayout tertiaryRow = (LinearLayout) ViewBindings.findChildViewById(view, R.id.in);
                                                    if (tertiaryRow != null) {
                                                        id = R.id.jf;
                                                            TextView tertiaryTitle = (TextView) ViewBindings.findChildViewById(view, R.id.jf);
                                                        if (tertiaryTitle != null) {
                                                            id = R.id.jg;
                                                                  LinearLayout quaternaryRow = (LinearLayout) ViewBindings.findChildViewById(view, R.id.jg);
                                                            if (quaternaryRow != null) {
                                                                id = R.id.lm;
                                                                      LinearLayout quinaryRow = (LinearLayout) ViewBindings.findChildViewById(view, R.id.lm);
                                                                if (quinaryRow != null) {
                                                                    id = R.id.lw;
                                                                          LinearLayout senaryRow = (LinearLayout) ViewBindings.findChildViewById(view, R.id.lw);
                                                                    if (senaryRow != null) {
                                                                        id = R.id.mv;
                                                                            // This cast targets ImageView rather than
                                                                            // AppCompatImageView, so it accepts a wider range of
                                                                            // classes than the image lookups for R.id.e4 and
                                                                            // R.id.f6.
                                                                            ImageView septenaryImage = (ImageView) ViewBindings.findChildViewById(view, R.id.mv);
                                                                        if (septenaryImage != null) {
                                                                            id = R.id.n9;
                                                                                  LinearLayout septenaryRow = (LinearLayout) ViewBindings.findChildViewById(view, R.id.n9);
                                                                            if (septenaryRow != null) {
                                                                                id = R.id.n_;
                                                                                    // Each lookup starts a fresh search from the root,
                                                                                    // so bind performs 57 separate tree searches. This
                                                                                    // happens once per call, and the resulting fields
                                                                                    // need no further lookups afterwards.
                                                                                    SwitchCompat septenarySwitch = (SwitchCompat) ViewBindings.findChildViewById(view, R.id.n_);
                                                                                if (septenarySwitch != null) {
                                                                                    id = R.id.nd;
                                                                                          LinearLayout octonaryRow = (LinearLayout) ViewBindings.findChildViewById(view, R.id.nd);
                                                                                    if (octonaryRow != null) {
                                                                                        id = R.id.o_;
                                                                                              LinearLayout nonaryRow = (LinearLayout) ViewBindings.findChildViewById(view, R.id.o_);
                                                                                        if (nonaryRow != null) {
                                                                                            id = R.id.oa;
                                                                                                SwitchCompat nonarySwitch = (SwitchCompat) ViewBindings.findChildViewById(view, R.id.oa);
                                                                                            if (nonarySwitch != null) {
                                                                                                id = R.id.pk;
                                                                                                      // Reaching this point means 22 earlier views were
                                                                                                      // found. A failure from here on still discards all
                                                                                                      // of them, because nothing is stored until the
                                                                                                      // constructor runs.
                                                                                                      LinearLayout decimalRow = (LinearLayout) ViewBindings.findChildViewById(view, R.id.pk);
                                                                                                if (decimalRow != null) {
                                                                                                    id = R.id.pl;
                                                                                                        TextView decimalTitle = (TextView) ViewBindings.findChildViewById(view, R.id.pl);
                                                                                                    if (decimalTitle != null) {
                                                                                                        id = R.id.u1;
                                                                                                              LinearLayout decimalDetailRow = (LinearLayout) ViewBindings.findChildViewById(view, R.id.u1);
                                                                                                        if (decimalDetailRow != null) {
                                                                                                            id = R.id.u2;
                                                                                                                // The id is set first, so a failed cast or lookup
                                                                                                                // here is attributed to R.id.u2 and not to the
                                                                                                                // previous id.
                                                                                                                SwitchCompat detailSwitch = (SwitchCompat) ViewBindings.findChildViewById(view, R.id.u2);
                                                                                                            if (detailSwitch != null) {
                                                                                                                id = R.id.u3;
                                                                                                                    TextView detailTitle = (TextView) ViewBindings.findChildViewById(view, R.id.u3);
                                                                                                                if (detailTitle != null) {
                                                                                                                    id = R.id.u4;
                                                                                                                        TextView detailSubtitle = (TextView) ViewBindings.findChildViewById(view, R.id.u4);
                                                                                                                    if (detailSubtitle != null) {
                                                                                                                        id = R.id.u5;
                                                                                                                              LinearLayout detailRow = (LinearLayout) ViewBindings.findChildViewById(view, R.id.u5);
                                                                                                                        if (detailRow != null) {
                                                                                                                            id = R.id.u6;
                                                                                                                                // Two switch lookups in a row (R.id.u2 then R.id.u6,
                                                                                                                                // with two TextViews and a row between them) are
                                                                                                                                // independent searches. Finding one does not narrow
                                                                                                                                // where the other is sought.
                                                                                                                                SwitchCompat detailToggle = (SwitchCompat) ViewBindings.findChildViewById(view, R.id.u6);
                                                                                                                            if (detailToggle != null) {
                                                                                                                                id = R.id.uk;
                                                                                                                                    TextView detailLabel = (TextView) ViewBindings.findChildViewById(view, R.id.uk);
                                                                                                                                if (detailLabel != null) {
                                                                                                                                    id = R.id.ul;
                                                                                                                                          LinearLayout detailItemRow = (LinearLayout) ViewBindings.findChildViewById(view, R.id.ul);
                                                                                                                                    if (detailItemRow != null) {
                                                                                                                                        id = R.id.vy;
                                                                                                                                            TextView detailItemTitle = (TextView) ViewBindings.findChildViewById(view, R.id.vy);
                                                                                                                                        if (detailItemTitle != null) {
                                                                                                                                            id = R.id.xa;
                                                                                                                                                  LinearLayout detailItemRowTwo = (LinearLayout) ViewBindings.findChildViewById(view, R.id.xa);
                                                                                                                                            if (detailItemRowTwo != null) {
                                                                                                                                                id = R.id.xb;
                                                                                                                                                    SwitchCompat detailItemSwitch = (SwitchCompat) ViewBindings.findChildViewById(view, R.id.xb);
                                                                                                                                                if (detailItemSwitch != null) {
                                                                                                                                                    id = R.id.xt;
                                                                                                                                                        // A ConstraintLayout cast; a different ViewGroup
                                                                                                                                                        // under R.id.xt fails here, even though all 35
                                                                                                                                                        // earlier views were found.
                                                                                                                                                        ConstraintLayout contentLayout = (ConstraintLayout) ViewBindings.findChildViewById(view, R.id.xt);
                                                                                                                                                    if (contentLayout != null) {
                                                                                                                                                        id = R.id.xu;
                                                                                                                                                            TextView contentTitle = (TextView) ViewBindings.findChildViewById(view, R.id.xu);
                                                                                                                                                        if (contentTitle != null) {
                                                                                                                                                            id = R.id.zb;
                                                                                                                                                                // The search descends through nested ViewGroups, so
                                                                                                                                                                // views placed inside this scroll container are
                                                                                                                                                                // still reachable by the later root-based lookups.
                                                                                                                                                                NestedScrollView scrollView = (NestedScrollView) ViewBindings.findChildViewById(view, R.id.zb);
                                                                                                                                                            if (scrollView != null) {
                                                                                                                                                                id = R.id.a07;
                                                                                                                                                                    TextView scrollTitle = (TextView) ViewBindings.findChildViewById(view, R.id.a07);
                                                                                                                                                                if (scrollTitle != null) {
                                                                                                                                                                    id = R.id.a08;
                                                                                                                                                                          // Lookups continue from the root, not from
                                                                                                                                                                          // scrollView, so a view with R.id.a08 placed
                                                                                                                                                                          // anywhere under the root satisfies this step.
                                                                                                                                                                          LinearLayout scrollRow = (LinearLayout) ViewBindings.findChildViewById(view, R.id.a08);
                                                                                                                                                                    if (scrollRow != null) {
                                                                                                                                                                        id = R.id.a22;
                                                                                                                                                                            TextView scrollLabel = (TextView) ViewBindings.findChildViewById(view, R.id.a22);
                                                                                                                                                                        if (scrollLabel != null) {
                                                                                                                                                                            id = R.id.a26;
                                                                                                                                                                                  LinearLayout scrollItemRow = (LinearLayout) ViewBindings.findChildViewById(view, R.id.a26);
                                                                                                                                                                            if (scrollItemRow != null) {
                                                                                                                                                                                id = R.id.a3_;
                                                                                                                                                                                    TextView scrollItemTitle = (TextView) ViewBindings.findChildViewById(view, R.id.a3_);
                                                                                                                                                                                if (scrollItemTitle != null) {
                                                                                                                                                                                    id = R.id.a3m;
                                                                                                                                                                                          LinearLayout scrollItemRowTwo = (LinearLayout) ViewBindings.findChildViewById(view, R.id.a3m);
                                                                                                                                                                                    if (scrollItemRowTwo != null) {
                                                                                                                                                                                        id = R.id.a3n;
                                                                                                                                                                                            // SwitchCompat extends CompoundButton, so its
                                                                                                                                                                                            // checked state can be read and set through this
                                                                                                                                                                                            // reference once bind returns.
                                                                                                                                                                                            SwitchCompat scrollItemSwitch = (SwitchCompat) ViewBindings.findChildViewById(view, R.id.a3n);
                                                                                                                                                                                        if (scrollItemSwitch != null) {
                                                                                                                                                                                            id = R.id.a40;
                                                                                                                                                                                                TextView footerTitle = (TextView) ViewBindings.findChildViewById(view, R.id.a40);
                                                                                                                                                                                            if (footerTitle != null) {
                                                                                                                                                                                                id = R.id.a41;
                                                                                                                                                                                                    TextView footerSubtitle = (TextView) ViewBindings.findChildViewById(view, R.id.a41);
                                                                                                                                                                                                if (footerSubtitle != null) {
                                                                                                                                                                                                    id = R.id.a42;
                                                                                                                                                                                                          // A RelativeLayout cast; if R.id.a42 names a
                                                                                                                                                                                                          // LinearLayout or another class, ClassCastException
                                                                                                                                                                                                          // ends bind before the footer lookups that follow.
                                                                                                                                                                                                          RelativeLayout footerLayout = (RelativeLayout) ViewBindings.findChildViewById(view, R.id.a42);
                                                                                                                                                                                                    if (footerLayout != null) {
                                                                                                                                                                                                        id = R.id.a43;
                                                                                                                                                                                                            TextView footerLabel = (TextView) ViewBindings.findChildViewById(view, R.id.a43);
                                                                                                                                                                                                        if (footerLabel != null) {
                                                                                                                                                                                                            id = R.id.a5g;
                                                                                                                                                                                                                TextView footerDetail = (TextView) ViewBindings.findChildViewById(view, R.id.a5g);
                                                                                                                                                                                                            if (footerDetail != null) {
                                                                                                                                                                                                                id = R.id.a6f;
                                                                                                                                                                                                                    TextView footerInfo = (TextView) ViewBindings.findChildViewById(view, R.id.a6f);
                                                                                                                                                                                                                if (footerInfo != null) {
                                                                                                                                                                                                                    id = R.id.a6k;
                                                                                                                                                                                                                          // 51 views have resolved by this point, and six
                                                                                                                                                                                                                          // lookups remain before the object can be built.
                                                                                                                                                                                                                          LinearLayout footerRow = (LinearLayout) ViewBindings.findChildViewById(view, R.id.a6k);
                                                                                                                                                                                                                    if (footerRow != null) {
                                                                                                                                                                                                                        id = R.id.a6m;
                                                                                                                                                                                                                            SwitchCompat footerSwitch = (SwitchCompat) ViewBindings.findChildViewById(view, R.id.a6m);
                                                                                                                                                                                                                        if (footerSwitch != null) {
                                                                                                                                                                                                                            id = R.id.a7h;
                                                                                                                                                                                                                                  LinearLayout footerRowTwo = (LinearLayout) ViewBindings.findChildViewById(view, R.id.a7h);
                                                                                                                                                                                                                            if (footerRowTwo != null) {
                                                                                                                                                                                                                                id = R.id.a7i;
                                                                                                                                                                                                                                    SwitchCompat footerSwitchTwo = (SwitchCompat) ViewBindings.findChildViewById(view, R.id.a7i);
                                                                                                                                                                                                                                if (footerSwitchTwo != null) {
                                                                                                                                                                                                                                    id = R.id.a7j;
                                                                                                                                                                                                                                          // The second-to-last lookup; like every step, it is
                                                                                                                                                                                                                                          // reached only if all previous ones returned
                                                                                                                                                                                                                                          // non-null.
                                                                                                                                                                                                                                          LinearLayout footerRowThree = (LinearLayout) ViewBindings.findChildViewById(view, R.id.a7j);
                                                                                                                                                                                                                                    if (footerRowThree != null) {
                                                                                                                                                                                                                                        id = R.id.a7k;
                                                                                                                                                                                                                                            // The final lookup. Its failure reports R.id.a7k,
                                                                                                                                                                                                                                            // the last id the chain can name.
                                                                                                                                                                                                                                            SwitchCompat footerSwitchThree = (SwitchCompat) ViewBindings.findChildViewById(view, R.id.a7k);
                                                                                                                                                                                                                                        // Only when this last check passes is the
                                                                                                                                                                                                                                        // constructor reached, so a returned binding never
                                                                                                                                                                                                                                        // holds a null field.
                                                                                                                                                                                                                                        if (footerSwitchThree != null) {
                                                                                                                                                                                                                                            // The given view is cast to LinearLayout to become
                                                                                                                                                                                                                                            // the root. This cast happens only after all
                                                                                                                                                                                                                                            // children are found, so a non-LinearLayout root
                                                                                                                                                                                                                                            // with every child present fails here with
                                                                                                                                                                                                                                            // ClassCastException, not with the missing-view
                                                                                                                                                                                                                                            // message.
                                                                                                                                                                                                                                            return new SettingsBinding((LinearLayout) view,
                                                                                                          iconImage, iconRow, iconSwitch, leadingImage, leadingRow, leadingSwitch,
                                                                                                          leadingTitle, leadingSubtitleRow, leadingSubtitle, secondaryRow,
                                                                                                          secondaryTitle, tertiaryRow, tertiaryTitle, quaternaryRow,
                                                                                                          quinaryRow, senaryRow, septenaryImage, septenaryRow,
                                                                                                          septenarySwitch, octonaryRow, nonaryRow, nonarySwitch,
                                                                                                          decimalRow, decimalTitle, decimalDetailRow, detailSwitch,
                                                                                                          detailTitle, detailSubtitle, detailRow, detailToggle,
                                                                                                          detailLabel, detailItemRow, detailItemTitle, detailItemRowTwo,
                                                                                                          detailItemSwitch, contentLayout, contentTitle, scrollView,
                                                                                                          scrollTitle, scrollRow, scrollLabel, scrollItemRow,
                                                                                                          scrollItemTitle, scrollItemRowTwo, scrollItemSwitch, footerTitle,
                                                                                                          footerSubtitle, footerLayout, footerLabel, footerDetail,
                                                                                                          footerInfo, footerRow, footerSwitch, footerRowTwo,
                                                                                                          footerSwitchTwo, footerRowThree, footerSwitchThree
                              );
                                                                                                                                                                                                                                        }
                                                                                                                                                                                                                                    }
                                                                                                                                                                                                                                }
                                                                                                                                                                                                                            }
                                                                                                                                                                                                                        }
                                                                                                                                                                                                                    }
                                                                                                                                                                                                                }
                                                                                                                                                                                                            }
                                                                                                                                                                                                        }
                                                                                                                                                                                                    }
                                                                                                                                                                                                }
                                                                                                                                                                                            }
                                                                                                                                                                                        }
                                                                                                                                                                                    }
                                                                                                                                                                                }
                                                                                                                                                                            }
                                                                                                                                                                        }
                                                                                                                                                                    }
                                                                                                                                                                }
                                                                                                                                                            }
                                                                                                                                                        }
                                                                                                                                                    }
                                                                                                                                                }
                                                                                                                                            }
                                                                                                                                        }
                                                                                                                                    }
                                                                                                                                }
                                                                                                                            }
                                                                                                                        }
                                                                                                                    }
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when some lookup returned null, since the only other exit from the chain is
        // the return above. getResourceName turns the int id into its full package:type/entry name
        // using the view's own resources, and it throws Resources.NotFoundException if the id is
        // not in that resource table.
        String missingId = view.getResources().getResourceName(id);
        // The message is the fixed prefix followed by that resource name, so a missing R.id.f6
        // produces the prefix plus the name resolved for f6.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    /**
     * Inflates with no parent and without attaching. With a null parent, the inflater has nothing
     * to generate layout params from, so layout attributes on the layout's root element are not
     * applied until the caller adds the view somewhere.
     */
    public static SettingsBinding inflate(LayoutInflater inflater) {
          // Delegates so that both overloads share one inflate-then-bind path.
          return inflate(inflater, null, false);
    }

    /**
     * The parent, when given, serves the inflater only for generating the root's layout params.
     * Attaching is handled separately below.
     */
    public static SettingsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
          // attachToRoot is passed as false because with true the inflater returns the parent
          // instead of the new layout root. bind would then search the parent and try to cast it
          // to LinearLayout.
          View root = inflater.inflate(R.layout.am, parent, false);
        // A true flag requires a non-null parent, since parent.addView would otherwise throw
        // NullPointerException before any binding happens.
        if (attachToParent) {
              // Attachment happens before bind, so if bind then throws for a missing or wrongly
              // typed view, the inflated tree stays added to parent.
              parent.addView(root);
        }
          // Binds the freshly inflated root, so the lookups run against exactly the tree this call
          // created.
          return bind(root);
    }

    /**
     * Satisfies ViewBinding, letting generic code take the view to place on screen without knowing
     * the 57 typed fields.
     */
    @Override
      public LinearLayout getRoot() {
           // Returns the same LinearLayout that bind received, which is also the view inflate
           // added to parent when attachToParent was true.
           return rootLayout;
    }
}
