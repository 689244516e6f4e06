/*
 * Runs an upgrade screen that offers a yearly subscription and a one-time purchase, and hands the
 * chosen one to the shared BillingManager singleton. onCreate inflates the binding, fills the
 * price labels from BillingManager, picks the starting plan from a remote config flag and
 * registers the activity as a billing listener, which onDestroy removes again. Taps arrive in
 * onClick, which either switches isYearlyPlan and redraws through updatePlanUi or starts a
 * purchase through startPurchase. Billing results come back through onPurchaseResult and
 * onStateChanged, which close the screen on success or ad-free state and offer a retry dialog on
 * failure.
 */
package filemanger.manager.iostudio.manager;

import app.res.BaseActivity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;

import com.airbnb.lottie.TextDelegate;

import app.util.DlgUtils;
import app.util.PrefStore;
import app.util.ThemeManager;

import files.fileexplorer.filemanager.R;

import kotlin.Pair;
import ui.StatusBarUtils;

import analytics2.Analytics;
import app.binding.FileItemBinding;
import app.dialog.SizedDialog;
import app.dialog2.MultiOptionDialog;
import app.billing.BillingManager;
import kotlin.text.StringsKt;
import format2.ToastUtils2;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import org.greenrobot.eventbus.EventBus;
import event.RemoveAdEvent;

import java.util.Locale;

public final class ProMemberActivity extends BaseActivity implements View.OnClickListener, BillingManager.BillingListener {
    /**
     * Assigned once in onCreate. Every access goes through a null check that throws
     * UninitializedPropertyAccessException, so any method here that runs before onCreate fails
     * rather than returning quietly.
     */
    private FileItemBinding viewBinding;
    /**
     * Percentage passed to getDiscountedPrice and into the label2 tag text. onCreate sets it to 50
     * before either is read, and updatePlanUi shows the tag only when it is above zero.
     */
    private int discountPercent;
    /**
     * Selects which product startPurchase requests and which row updatePlanUi marks as selected.
     * onCreate overwrites this true default with the negation of showProPercentTag.
     */
    private boolean isYearlyPlan = true;
    /**
     * True when the stored preference string is non-empty. It chooses between two button captions
     * for the yearly plan and decides whether label5 or label6 carries the yearly price.
     */
    private boolean hasPayHint = true;
    /**
     * Read once from remote config when the activity is constructed. When true, the screen opens
     * on the one-time plan, shows the discounted price on label1 and the percent tag, and hides
     * the subtitle view.
     */
    private final boolean showProPercentTag = Analytics.getConfigBoolean("is_show_pro_percent_tag");

    /**
     * Builds the footer text from a template with two placeholders, then turns each inserted
     * phrase into a link: the first restores purchases, and the second opens LongTextActivity with
     * type 1001. Each span is located with indexOf on the formatted string, so each phrase must
     * occur in it; a missing phrase gives -1 and setSpan throws. If a phrase also occurs earlier
     * in the template, the link lands on that earlier spot.
     */
    private final void setupTermsText() {
        String string = getString(R.string.r1);
        String str = "getString(...)";
        Intrinsics.checkNotNullExpressionValue(string, str);
        String string2 = getString(R.string.ua);
        Intrinsics.checkNotNullExpressionValue(string2, str);
        String string3 = getString(R.string.ty, string, string2);
        Intrinsics.checkNotNullExpressionValue(string3, str);
        SpannableString spannableString = new SpannableString(string3);
        int indexOf$default = StringsKt.indexOf(string3, string, 0, false);
        int indexOf$default2 = StringsKt.indexOf(string3, string2, 0, false);
        // The end index is start plus phrase length, e.g. a phrase found at index 12 with length 7
        // spans 12 to 19. Flag 17 is SPAN_INCLUSIVE_EXCLUSIVE.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intrinsics.checkNotNullParameter(view, "widget");
                ProMemberActivity.this.restorePurchases();
            }

            @Override
            public void updateDrawState(TextPaint textPaint) {
                Intrinsics.checkNotNullParameter(textPaint, "ds");
                // The super call keeps ClickableSpan's default link styling, and only the color is
                // then replaced with the theme attribute.
                super.updateDrawState(textPaint);
                textPaint.setColor(ThemeManager.getThemeColor(R.attr.g6));
            }
        }, indexOf$default, string.length() + indexOf$default, 17);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intrinsics.checkNotNullParameter(view, "widget");
                ProMemberActivity.this.startActivity(new Intent(ProMemberActivity.this, LongTextActivity.class).putExtra("type", 1001));
            }

            @Override
            public void updateDrawState(TextPaint textPaint) {
                Intrinsics.checkNotNullParameter(textPaint, "ds");
                super.updateDrawState(textPaint);
                textPaint.setColor(ThemeManager.getThemeColor(R.attr.g6));
            }
        }, indexOf$default2, string2.length() + indexOf$default2, 17);
        FileItemBinding fileItemBinding = this.viewBinding;
        FileItemBinding fileItemBinding2 = null;
        if (fileItemBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            fileItemBinding = null;
        }
        // Without LinkMovementMethod the TextView does not route touches to ClickableSpan, so
        // neither link would react.
        fileItemBinding.label4.setMovementMethod(LinkMovementMethod.getInstance());
        FileItemBinding fileItemBinding3 = this.viewBinding;
        if (fileItemBinding3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            fileItemBinding3 = null;
        }
        // A zero highlight color is fully transparent, so a tapped link gets no colored background
        // flash.
        fileItemBinding3.label4.setHighlightColor(0);
        FileItemBinding fileItemBinding4 = this.viewBinding;
        if (fileItemBinding4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
        } else {
            fileItemBinding2 = fileItemBinding4;
        }
        fileItemBinding2.label4.setText(spannableString);
    }

    /**
     * Request codes 124 and 123 come back as the first argument of onPurchaseResult, which uses
     * 124 to tell a yearly success from a one-time one. Only the one-time path logs "Purchase"
     * here, because onClick logs the yearly attempt itself. A retry from the failure dialog
     * therefore logs an attempt only for the one-time plan.
     */
    private final void startPurchase() {
        if (this.isYearlyPlan) {
            BillingManager.getInstance().purchaseSubscription(this, 124, "xfolder.sub.yearly");
            return;
        }
        Analytics.trackEvent("Pro", "Purchase");
        BillingManager.getInstance().purchaseInApp(this, 123, "files.fileexplorer.filemanager.removeads");
    }

    /**
     * onRestoreResult logs only a successful restore. Closing the screen after a restore depends
     * on BillingManager later reporting an ad-free state to onStateChanged.
     */
    private final void restorePurchases() {
        Analytics.trackEvent("Pro", "Restore");
        BillingManager.getInstance().restorePurchases(z -> onRestoreResult(z), null);
    }

    private static final void onRestoreResult(boolean z) {
        if (z) {
            Analytics.trackEvent("Pro", "RestoreSuccess");
        }
    }

    /**
     * Marks the selected plan row, sets the animation's button caption and, for the one-time plan,
     * shows or hides the percent tag. Each call builds a new TextDelegate that replaces the
     * previous one, swapping the animation text "GET 3-DAY FREE TRIAL" for the chosen caption. The
     * yearly branch leaves label2 as it was.
     */
    private final void updatePlanUi() {
        TextDelegate textDelegate;
        FileItemBinding fileItemBinding = this.viewBinding;
        FileItemBinding fileItemBinding2 = null;
        if (fileItemBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            fileItemBinding = null;
        }
        TextDelegate textDelegate2 = new TextDelegate(fileItemBinding.animation);
        if (this.isYearlyPlan) {
            FileItemBinding fileItemBinding3 = this.viewBinding;
            if (fileItemBinding3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
                fileItemBinding3 = null;
            }
            fileItemBinding3.localsecondary.setSelected(true);
            FileItemBinding fileItemBinding4 = this.viewBinding;
            if (fileItemBinding4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
                fileItemBinding4 = null;
            }
            fileItemBinding4.localforever.setSelected(false);
            // hasPayHint picks between two captions for the yearly plan. The one-time branch below
            // uses the second caption regardless.
            String string = getString(this.hasPayHint ? R.string.tg : R.string.ep);
            Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            // Locale.ROOT keeps the casing independent of the device language, which avoids
            // changes such as dotted and dotless i under Turkish rules.
            String upperCase = string.toUpperCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
            textDelegate2.setText("GET 3-DAY FREE TRIAL", upperCase);
            textDelegate = textDelegate2;
        } else {
            FileItemBinding fileItemBinding5 = this.viewBinding;
            if (fileItemBinding5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
                fileItemBinding5 = null;
            }
            fileItemBinding5.localsecondary.setSelected(false);
            FileItemBinding fileItemBinding6 = this.viewBinding;
            if (fileItemBinding6 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
                fileItemBinding6 = null;
            }
            fileItemBinding6.localforever.setSelected(true);
            // Because onCreate fixes discountPercent at 50, only showProPercentTag decides here
            // whether the tag shows.
            if (this.discountPercent <= 0 || !this.showProPercentTag) {
                FileItemBinding fileItemBinding7 = this.viewBinding;
                if (fileItemBinding7 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
                    fileItemBinding7 = null;
                }
                View foreverPercent = fileItemBinding7.label2;
                Intrinsics.checkNotNullExpressionValue(foreverPercent, "foreverPercent");
                foreverPercent.setVisibility(8);
            } else {
                FileItemBinding fileItemBinding8 = this.viewBinding;
                if (fileItemBinding8 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
                    fileItemBinding8 = null;
                }
                View foreverPercent2 = fileItemBinding8.label2;
                Intrinsics.checkNotNullExpressionValue(foreverPercent2, "foreverPercent");
                foreverPercent2.setVisibility(0);
                FileItemBinding fileItemBinding9 = this.viewBinding;
                if (fileItemBinding9 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
                    fileItemBinding9 = null;
                }
                fileItemBinding9.label2.setText(getString(R.string.oy, Integer.valueOf(this.discountPercent)));
            }
            String string2 = getString(R.string.ep);
            Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
            String upperCase2 = string2.toUpperCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(upperCase2, "toUpperCase(...)");
            textDelegate2.setText("GET 3-DAY FREE TRIAL", upperCase2);
            textDelegate = textDelegate2;
        }
        FileItemBinding fileItemBinding10 = this.viewBinding;
        if (fileItemBinding10 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            fileItemBinding10 = null;
        }
        fileItemBinding10.animation.setTextDelegate(textDelegate);
        // Style 1 is Typeface.BOLD. The map binds the font name "CustomFont" to bold sans-serif,
        // so animation text that names that font renders in this face.
        Typeface create = Typeface.create("sans-serif", 1);
        FileItemBinding fileItemBinding11 = this.viewBinding;
        if (fileItemBinding11 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
        } else {
            fileItemBinding2 = fileItemBinding11;
        }
        fileItemBinding2.animation.setFontMap(MapsKt.mapOf(new Pair<>("CustomFont", create)));
    }

    /**
     * On success, logs an event chosen by request code, shows a toast, posts RemoveAdEvent on the
     * default EventBus, returns RESULT_OK (-1) to the caller and closes. On failure, logs the
     * failure and shows a retry dialog that cannot be cancelled.
     */
    @Override
    public void onPurchaseResult(int i, boolean z, int i2) {
        if (z) {
            if (i == 124) {
                Analytics.trackEvent("Pro", "PurchaseYearlySuccess");
            } else {
                Analytics.trackEvent("Pro", "PurchaseSuccess");
            }
            ToastUtils2.show(R.string.u0);
            EventBus.getDefault().post(new RemoveAdEvent());
            setResult(-1);
            finish();
        } else {
            Analytics.trackEvent("Pro", "PurchaseFailed");
            // The result can arrive after the screen is already closing, and showing a dialog on a
            // finishing or destroyed activity fails with a window error.
            if (!isFinishing() && !isDestroyed()) {
                DlgUtils dlgUtils = DlgUtils.instance;
                dlgUtils.show(new MultiOptionDialog(this)
                        .setMessage(dlgUtils.getStringRes(R.string.qg))
                        .setPositiveNegativeButtons(dlgUtils.getStringRes(R.string.r_), dlgUtils.getStringRes(R.string.d1))
                        .setListener(new MultiOptionDialog.ActionListener() {
                            @Override
                            public void onPositiveClick(SizedDialog sizedDialog) {
                                Intrinsics.checkNotNullParameter(sizedDialog, "dialog");
                                // The retried purchase uses the current isYearlyPlan, so it
                                // repeats whichever plan is selected when the button is pressed.
                                if (!ProMemberActivity.this.isFinishing()) {
                                    ProMemberActivity.this.startPurchase();
                                }
                                super.onPositiveClick(sizedDialog);
                            }
                        })
                        .setCancelableOption(false));
            }
        }
    }

    /**
     * Tolerates a null state. Any state that is not ad-free is ignored, and the screen stays open.
     */
    @Override
    public void onStateChanged(BillingManager.BillingState billingState) {
        if (billingState != null && billingState.isAdFree()) {
            finish();
        }
    }

    /**
     * Dispatches on view id: ic starts a purchase for the selected plan, ho closes the screen, a7d
     * selects yearly and forever selects one-time. A null view or any other id does nothing. Plan
     * switches redraw at once through updatePlanUi.
     */
    @Override
    public void onClick(View view) {
        Integer valueOf = view != null ? Integer.valueOf(view.getId()) : null;
        int i = R.id.ic;
        if (valueOf == null || valueOf.intValue() != i) {
            int i2 = R.id.ho;
            if (valueOf == null || valueOf.intValue() != i2) {
                int i3 = R.id.a7d;
                if (valueOf == null || valueOf.intValue() != i3) {
                    int i4 = files.fileexplorer.filemanager.R.id.forever;
                    if (valueOf != null && valueOf.intValue() == i4) {
                        this.isYearlyPlan = false;
                        updatePlanUi();
                    }
                } else {
                    this.isYearlyPlan = true;
                    updatePlanUi();
                }
            } else {
                finish();
            }
        } else {
            if (this.isYearlyPlan) {
                Analytics.trackEvent("Pro", "PurchaseYearly");
            }
            startPurchase();
        }
    }

    /**
     * Order matters here. The binding must be set before any label is touched, discountPercent
     * must be set before getDiscountedPrice reads it, and updatePlanUi runs last so the selection
     * reflects the plan chosen from showProPercentTag.
     */
    @Override
    @SuppressLint({"SetTextI18n"})
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        StatusBarUtils.setLightStatusBar(this, !ThemeManager.isDarkTheme());
        FileItemBinding inflate = FileItemBinding.inflate(getLayoutInflater());
        this.viewBinding = inflate;
        FileItemBinding fileItemBinding = null;
        if (inflate == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            inflate = null;
        }
        setContentView(inflate.getRoot());
        FileItemBinding fileItemBinding2 = this.viewBinding;
        if (fileItemBinding2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            fileItemBinding2 = null;
        }
        fileItemBinding2.animation.setOnClickListener(this);
        // With the flag on, the screen opens on the one-time plan so its discount is visible
        // first; with the flag off, it opens on the yearly plan.
        this.isYearlyPlan = !this.showProPercentTag;
        // The preference value is only tested for emptiness, so a null or empty string gives
        // hasPayHint false.
        CharSequence charSequence = PrefStore.getString2("kGNr9siV", "");
        boolean z = !(charSequence == null || charSequence.length() == 0);
        this.hasPayHint = z;
        this.discountPercent = 50;
        // The yearly price goes to one of two places: label5 is made visible and given it, or
        // label5 is hidden and label6 gets it instead.
        if (z) {
            FileItemBinding fileItemBinding3 = this.viewBinding;
            if (fileItemBinding3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
                fileItemBinding3 = null;
            }
            View yearPayHint = fileItemBinding3.label5;
            Intrinsics.checkNotNullExpressionValue(yearPayHint, "yearPayHint");
            yearPayHint.setVisibility(0);
            FileItemBinding fileItemBinding4 = this.viewBinding;
            if (fileItemBinding4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
                fileItemBinding4 = null;
            }
            fileItemBinding4.label5.setText(getString(R.string.uv, BillingManager.getInstance().getYearlyPrice()));
        } else {
            FileItemBinding fileItemBinding5 = this.viewBinding;
            if (fileItemBinding5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
                fileItemBinding5 = null;
            }
            View yearPayHint2 = fileItemBinding5.label5;
            Intrinsics.checkNotNullExpressionValue(yearPayHint2, "yearPayHint");
            yearPayHint2.setVisibility(8);
            FileItemBinding fileItemBinding6 = this.viewBinding;
            if (fileItemBinding6 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
                fileItemBinding6 = null;
            }
            fileItemBinding6.label6.setText(getString(R.string.ps, BillingManager.getInstance().getYearlyPrice()));
        }
        FileItemBinding fileItemBinding7 = this.viewBinding;
        if (fileItemBinding7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            fileItemBinding7 = null;
        }
        // Price and suffix are joined with a plain space rather than formatted through a string
        // resource, so their order is the same in every locale.
        fileItemBinding7.label3.setText(BillingManager.getInstance().getRemoveAdPrice() + " " + getString(R.string.i9));
        if (this.showProPercentTag) {
            FileItemBinding fileItemBinding8 = this.viewBinding;
            if (fileItemBinding8 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
                fileItemBinding8 = null;
            }
            View foreverHint = fileItemBinding8.label1;
            Intrinsics.checkNotNullExpressionValue(foreverHint, "foreverHint");
            foreverHint.setVisibility(0);
            FileItemBinding fileItemBinding9 = this.viewBinding;
            if (fileItemBinding9 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
                fileItemBinding9 = null;
            }
            // discountPercent is already 50 at this point, so this shows the price BillingManager
            // computes for that percentage. With the flag off, label1 is hidden entirely.
            fileItemBinding9.label1.setText(BillingManager.getInstance().getDiscountedPrice(this.discountPercent) + " " + getString(R.string.i9));
            FileItemBinding fileItemBinding10 = this.viewBinding;
            if (fileItemBinding10 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
                fileItemBinding10 = null;
            }
            // Strike-through for the original price
            fileItemBinding10.label1.getPaint().setFlags(16);
        } else {
            FileItemBinding fileItemBinding11 = this.viewBinding;
            if (fileItemBinding11 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
                fileItemBinding11 = null;
            }
            View foreverHint2 = fileItemBinding11.label1;
            Intrinsics.checkNotNullExpressionValue(foreverHint2, "foreverHint");
            foreverHint2.setVisibility(8);
        }
        FileItemBinding fileItemBinding12 = this.viewBinding;
        if (fileItemBinding12 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            fileItemBinding12 = null;
        }
        View bestPrice = fileItemBinding12.subtitle;
        Intrinsics.checkNotNullExpressionValue(bestPrice, "bestPrice");
        // The subtitle is the inverse of the tag flag: it is visible exactly when the discount
        // hints are hidden.
        bestPrice.setVisibility(!showProPercentTag ? 0 : 8);
        setupTermsText();
        FileItemBinding fileItemBinding13 = this.viewBinding;
        if (fileItemBinding13 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            fileItemBinding13 = null;
        }
        fileItemBinding13.localsecondary.setOnClickListener(this);
        FileItemBinding fileItemBinding14 = this.viewBinding;
        if (fileItemBinding14 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            fileItemBinding14 = null;
        }
        fileItemBinding14.localforever.setOnClickListener(this);
        FileItemBinding fileItemBinding15 = this.viewBinding;
        if (fileItemBinding15 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
        } else {
            fileItemBinding = fileItemBinding15;
        }
        fileItemBinding.actionIcon.setOnClickListener(this);
        // BillingManager keeps this activity as a listener until onDestroy removes it, so purchase
        // and state callbacks can reach the screen while it is open.
        BillingManager.getInstance().addListener(this);
        updatePlanUi();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with addListener in onCreate so the singleton stops calling back into this
        // destroyed activity.
        BillingManager.getInstance().removeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logged on every resume, so returning from LongTextActivity or from a billing flow counts
        // as another page view.
        Analytics.trackPageView("Pro");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ah;
    }
}
