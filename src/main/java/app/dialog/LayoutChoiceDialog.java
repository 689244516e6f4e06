/*
 * Shows a two-part choice dialog and a one-time hint popup. The dialog pairs two tappable rows,
 * acting as a radio pair, with a RadioGroup. It seeds both from the ChoiceListener and reports
 * both picks back on the positive button, with preferSecond swapping which row means index 0. The
 * hint lives in the static currentPopup shared by every instance: showHint creates it,
 * positionPopup places it on a later UI-thread run, and dismissHint records in PrefStore that it
 * was seen, closes it and clears the field.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.text.TextUtilsCompat;

import app.dialog2.MultiOptionDialog;

import app.util.DimenUtils;
import app.util.DlgUtils;
import app.util.PrefStore;

import filemanger.manager.iostudio.manager.MyApplication;

import files.fileexplorer.filemanager.R;

import kotlin.jvm.internal.DefaultConstructorMarker;


public final class LayoutChoiceDialog {
    /**
     * Holds at most one hint popup; showHint overwrites it and dismissHint sets it to null, so the
     * code below null-checks it at each use.
     */
    private static PopupWindow currentPopup;
    public static final Companion Companion = new Companion(null);
    private Dialog dialog;
    private final ChoiceListener listener;
    /**
     * When true, the first row stands for index 1 and the second for index 0, both when seeding
     * and when confirming.
     */
    private final boolean preferSecond;

    /**
     * getIndex seeds the row choice and getSelection the RadioGroup choice; onChoiceConfirmed
     * receives the row result first and the group result second, each 0 or 1.
     */
    public interface ChoiceListener {
        int getSelection();

        int getIndex();

        void onChoiceConfirmed(int i, int i2);
    }

    public static final class Companion {
        public final boolean isHintShown() {
            // Reads the flag that dismissHint writes; it stays false until the hint has been
            // dismissed once.
            return PrefStore.getBoolean2("is_show_view_ui_hint", false);
        }

        public final void dismissHint() {
            PrefStore.putBoolean2("is_show_view_ui_hint", true);
            PopupWindow popupWindow = LayoutChoiceDialog.currentPopup;
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
            LayoutChoiceDialog.currentPopup = null;
        }

        public final void showHint(Activity activity, View view) {
            LayoutChoiceDialog.currentPopup = new PopupWindow(activity);
            View inflate = LayoutInflater.from(activity).inflate(R.layout.em, null, false);
            PopupWindow popupWindow = LayoutChoiceDialog.currentPopup;
            if (popupWindow != null) {
                popupWindow.setContentView(inflate);
            }
            PopupWindow popupWindow2 = LayoutChoiceDialog.currentPopup;
            if (popupWindow2 != null) {
                // A null background leaves the look to the inflated layout, and disabling clipping
                // lets the window extend past the screen edges.
                popupWindow2.setBackgroundDrawable(null);
            }
            PopupWindow popupWindow3 = LayoutChoiceDialog.currentPopup;
            if (popupWindow3 != null) {
                popupWindow3.setClippingEnabled(false);
            }
            PopupWindow popupWindow4 = LayoutChoiceDialog.currentPopup;
            if (popupWindow4 != null) {
                // Both an outside dismissal and a tap on the hint run dismissHint, so the seen
                // flag is stored either way.
                popupWindow4.setOnDismissListener(() -> Companion.dismissHint());
            }
            inflate.setOnClickListener(it -> Companion.dismissHint());

            TextView textView = (TextView) inflate.findViewById(R.id.w1);
            if (textView != null) {
                textView.setText(R.string.vl);
                ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
                if (layoutParams instanceof FrameLayout.LayoutParams) {
                    ((FrameLayout.LayoutParams) layoutParams).gravity = 8388611;
                }
                textView.setLayoutParams(layoutParams);
            }

			// Placement is posted to the anchor, so its location and height are read on a later
			// UI-thread run rather than during showHint.
			view.post(() -> Companion.positionPopup(view, activity, 8388661));
        }

        // Shows the hint below the anchor; in landscape it is shifted when there is room beside the navigation bar, and mirrored for RTL locales.
        private final void positionPopup(View view, Activity activity, int i) {
            int[] iArr = new int[2];
            view.getLocationInWindow(iArr);
            float f = iArr[0];
            float f2 = iArr[1];
            MyApplication.AppHelper helper = MyApplication.helper;
			int layoutDirectionFromLocale = TextUtilsCompat.getLayoutDirectionFromLocale(helper.getApp().getLocale());
            int dimensionPixelSize = DimenUtils.getNavigationBarHeight(helper.getApp());
            Resources resources = helper.getApp().getResources();
            Configuration configuration = resources.getConfiguration();
            boolean isLandscape = configuration.orientation == 2;
            // Example: in landscape with a 120 px navigation bar and a 2000 px screen, an anchor
            // at x 1700 that is 100 px wide leaves 200 px to its right; 200 > 120, so the x offset
            // becomes 120. In portrait hasSpace is always false.
            boolean hasSpace = (isLandscape && dimensionPixelSize > 50) && (((float) DimenUtils.getScreenWidth()) - f) - ((float) view.getWidth()) > ((float) dimensionPixelSize);
            // Nothing is shown for a finishing or destroyed activity, since its window can no
            // longer host the popup.
            if (!activity.isDestroyed() && !activity.isFinishing()) {
                boolean isRTL = false;
                if (layoutDirectionFromLocale == 1) {
                    isRTL = true;
                }
                PopupWindow popupWindow = LayoutChoiceDialog.currentPopup;
                if (popupWindow != null) {
                    int xOffset = hasSpace ? dimensionPixelSize : DimenUtils.dpToPx(isRTL ? 20f : 15f);
					// The y offset is the anchor's bottom in window coordinates minus 14 dp; for
					// example, an anchor at y 300 that is 120 px tall, at 3 px per dp, gives 420 -
					// 42 = 378.
					popupWindow.showAtLocation(view, i, xOffset, ((int) f2) + view.getHeight() - DimenUtils.dpToPx(14f));
                }
                // The whole hint is mirrored, and the text view is mirrored a second time so the
                // two flips cancel and its text still reads normally.
                if (isRTL) {
                    PopupWindow popupWindow2 = LayoutChoiceDialog.currentPopup;
                    View contentView = popupWindow2 != null ? popupWindow2.getContentView() : null;
                    if (contentView != null) {
                        View findViewById = contentView.findViewById(R.id.w1);
                        if (findViewById != null) {
                            findViewById.setScaleX(-1.0f);
                        }
                        contentView.setScaleX(-1.0f);
                    }
                }
            }
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private Companion() {
        }
    }

    public LayoutChoiceDialog(Context context, ChoiceListener choiceListener, boolean z) {
        this.listener = choiceListener;
        this.preferSecond = z;
        buildDialog(context);
    }

    /**
     * Bit 4 of the mask marks z as omitted, in which case preferSecond falls back to false.
     */
    public LayoutChoiceDialog(Context context, ChoiceListener choiceListener, boolean z, int i, DefaultConstructorMarker defaultConstructorMarker) {
        this(context, choiceListener, (i & 4) != 0 ? false : z);
    }

    private final void buildDialog(Context context) {
        View inflate = LayoutInflater.from(context).inflate(R.layout.bz, null, false);
        RadioButton radioButton = (RadioButton) inflate.findViewById(R.id.gj);
        RadioButton radioButton2 = (RadioButton) inflate.findViewById(R.id.gg);
        LinearLayout linearLayout = (LinearLayout) inflate.findViewById(R.id.i8);
        // Tapping either row checks its own button and clears the other's, so the two buttons
        // behave as one radio pair.
        linearLayout.setOnClickListener(it -> {
			radioButton.setChecked(true);
			radioButton2.setChecked(false);
		});
        LinearLayout linearLayout2 = (LinearLayout) inflate.findViewById(R.id.i6);
        linearLayout2.setOnClickListener(it -> {
			radioButton.setChecked(false);
			radioButton2.setChecked(true);
		});
        RadioGroup group = (RadioGroup) inflate.findViewById(R.id.o3);
        MultiOptionDialog setTitleRes = new MultiOptionDialog(context).setTitleRes(R.string.vm);
        MultiOptionDialog setCustomView = setTitleRes.setCustomView(inflate);
        String string = context.getString(R.string.o8);
        String string2 = context.getString(R.string.d1);
        Dialog setListener = setCustomView.setPositiveNegativeButtons(string, string2).setListener(new MultiOptionDialog.ActionListener() {
            @Override
            public void onPositiveClick(SizedDialog sizedDialog) {
                // The ^ is evaluated before ?:, so the result is 0 when exactly one of "first
                // button checked" and preferSecond holds. With preferSecond false and the first
                // button checked the result is 0; with preferSecond true it is 1. Any checked
                // group id other than o4 reports 1.
                int i = radioButton.isChecked() ^ LayoutChoiceDialog.getPreferSecond(LayoutChoiceDialog.this) ? 0 : 1;
                LayoutChoiceDialog.getListener(LayoutChoiceDialog.this).onChoiceConfirmed(i, group.getCheckedRadioButtonId() == R.id.o4 ? 0 : 1);
                super.onPositiveClick(sizedDialog);
            }
        });
        this.dialog = setListener;
        // The ! negates only the comparison, so the second row is clicked when (index != 0)
        // differs from preferSecond. With preferSecond true and index 0 that is the second row,
        // which onPositiveClick maps back to 0. performClick runs the row listeners above, so both
        // buttons are set.
        if (!(this.listener.getIndex() == 0) ^ this.preferSecond) {
            linearLayout2.performClick();
        } else {
            linearLayout.performClick();
        }
        // Any selection other than 0 checks nw, which is reported back as 1.
        group.check(this.listener.getSelection() == 0 ? R.id.o4 : R.id.nw);
        // The dialog is shown from the constructor, so creating the object displays it.
        DlgUtils.instance.show(this.dialog);
    }

    /** Whether the view-type hint was already shown (Companion.isHintShown, for Kotlin callers). */
    public static boolean isCurrentPopup() {
        return Companion.isHintShown();
    }

    public static void dismissCurrentPopup() {
        Companion.dismissHint();
    }

    /** Shows the view-type hint under the given view (Companion.showHint). */
    public static void hideKeyboard(Activity activity, View view) {
        Companion.showHint(activity, view);
    }

    public static final PopupWindow getCurrentPopup() {
        return currentPopup;
    }

    public static final void setCurrentPopup(PopupWindow popupWindow) {
        currentPopup = popupWindow;
    }

    /**
     * These static accessors let the anonymous listener read the private fields of the enclosing
     * instance.
     */
    public static final ChoiceListener getListener(LayoutChoiceDialog layoutChoiceDialog) {
        return layoutChoiceDialog.listener;
    }

    public static final boolean getPreferSecond(LayoutChoiceDialog layoutChoiceDialog) {
        return layoutChoiceDialog.preferSecond;
    }
}
