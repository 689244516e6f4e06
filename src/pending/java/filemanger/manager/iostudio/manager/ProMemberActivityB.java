/*
 * Shows a one-product upgrade screen whose buttons drive the shared BillingManager. onCreate
 * builds the view binding and sets the Lottie continue button's text and font. It fills the price
 * subtitle, attaches click handlers and registers the activity as a billing listener, which
 * onDestroy removes again. A purchase result arrives later in onPurchaseResult: on success it
 * posts ProUnlockEvent and closes, and on failure it offers a retry dialog. A successful query
 * result also closes the screen, and each step is logged through EventLog.
 */
package filemanger.manager.iostudio.manager;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;

import ci.AppDialog;

import com.airbnb.lottie.LottieAnimationView;

import files.fileexplorer.filemanager.R;

import kotlin.jvm.internal.Intrinsics;

import app.billing.BillingManager;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import app.res.BaseActivity;

import qh.DialogHelper;
import qh.ProState;

import rh.EventLog;

import ui.StatusBarUtils;

import kotlin.Pair;

import kotlin.collections.MapsKt;

import com.airbnb.lottie.TextDelegate;

import wf.ProUnlockEvent;

import format2.ToastUtils2;

import zf.ProMemberBinding;

import di.AlertBuilder;

import org.greenrobot.eventbus.EventBus;

public final class ProMemberActivityB extends BaseActivity implements View.OnClickListener, BillingManager.Listener {
    private ProMemberBinding viewBinding;
    public Map<Integer, View> findViewCache = new LinkedHashMap();

    /**
     * Called from the failure dialog's listener to run the purchase flow again for the given
     * activity.
     */
    public static final void retryPurchase(ProMemberActivityB activity) {
        activity.startPurchase();
    }

    /**
     * Nothing is returned here: the outcome comes back later through onPurchaseResult, because
     * onCreate registers this activity as a BillingManager listener. The attempt is logged before
     * the launch, so it is counted whatever the launch does.
     */
    private final void startPurchase() {
        EventLog.log("Pro", "Purchase");
        BillingManager.getInstance().launchPurchase(this, 123, "files.fileexplorer.filemanager.removeads");
    }

    /**
     * The lambda forwards the Boolean outcome to onRestoreResult, which only logs a success; a
     * failed restore shows no message and the screen stays open.
     */
    private final void startRestore() {
        EventLog.log("Pro", "Restore");
        BillingManager.getInstance().restorePurchases(restored -> onRestoreResult(restored), null);
    }

    private static final void onRestoreResult(boolean restored) {
        if (restored) {
            EventLog.log("Pro", "RestoreSuccess");
        }
    }

    /**
     * On failure it logs, then offers a non-cancelable dialog whose listener can restart the
     * purchase. On success it logs, shows a toast, posts ProUnlockEvent on the default EventBus
     * for any subscribers, and closes. requestCode and error are not read.
     */
    @Override
    public void onPurchaseResult(int requestCode, boolean success, int error) {
        if (!success) {
            EventLog.log("Pro", "PurchaseFailed");
            // A dialog cannot be attached to a finishing or destroyed activity's window, so in
            // that case the failure is only logged.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            DialogHelper dialogHelper = DialogHelper.instance;
            // setCancelable(false) means back or an outside touch cannot dismiss it, so the user
            // has to press a button to leave it.
            dialogHelper.show(new AlertBuilder(this).setTitle(dialogHelper.getString(R.string.ps)).setButtons(dialogHelper.getString(R.string.ql), dialogHelper.getString(R.string.cm)).setListener(new AlertBuilder.Listener() {
                @Override
                public void onClick(AppDialog dialog) {
                    Intrinsics.checkNotNullParameter(dialog, "dialog");
                    // Checked again at click time, because the activity may have started finishing
                    // while the dialog was open.
                    if (!ProMemberActivityB.this.isFinishing()) {
                        ProMemberActivityB.retryPurchase(ProMemberActivityB.this);
                    }
                    // The base listener's handling runs whether or not the retry was started.
                    super.onClick(dialog);
                }
            }).setCancelable(false));
            return;
        }
        EventLog.log("Pro", "PurchaseSuccess");
        ToastUtils2.show(R.string.t4);
        EventBus.getDefault().post(new ProUnlockEvent());
        finish();
    }

    /**
     * A null result counts as not successful; only a successful result closes the screen.
     */
    @Override
    public void onQueryResult(BillingManager.Result result) {
        boolean status = result != null && result.isSuccess();
        if (status) {
            finish();
        }
    }

    /**
     * A null view or an id that matches none of the three checks does nothing; matching ids start
     * the purchase, start the restore, or close the screen, in that order of checks.
     */
    @Override
    public void onClick(View v) {
        Integer valueOf = v != null ? Integer.valueOf(v.getId()) : null;
        if (valueOf != null && valueOf.intValue() == R.id.i_) {
            startPurchase();
        } else if (valueOf != null && valueOf.intValue() == R.id.xm) {
            startRestore();
        } else if (valueOf != null && valueOf.intValue() == R.id.hl) {
            finish();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ah;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The light status bar flag is passed as true only when ProState reports the user is not
        // pro.
        StatusBarUtils.setLightStatusBar(this, !ProState.isPro());
        ProMemberBinding inflate = ProMemberBinding.inflate(getLayoutInflater());
        Intrinsics.checkNotNullExpressionValue(inflate, "inflate(layoutInflater)");
        this.viewBinding = inflate;
        if (inflate == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            inflate = null;
        }
        setContentView(inflate.getRoot());
        ProMemberBinding proMemberBinding2 = this.viewBinding;
        if (proMemberBinding2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            proMemberBinding2 = null;
        }
        LottieAnimationView continueButton = proMemberBinding2.continueButton;
        // Replaces the "CONTINUE" text of the animation with the localized hint.
        TextDelegate textDelegate = new TextDelegate(continueButton);
        String string = getString(R.string.e_);
        Intrinsics.checkNotNullExpressionValue(string, "getString(R.string.continue_hint)");
        // Locale.ROOT makes the upper-casing independent of the device locale, so a language with
        // special case rules, such as Turkish, does not change the letters.
        String upperCase = string.toUpperCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(upperCase, "this as java.lang.String).toUpperCase(Locale.ROOT)");
        textDelegate.setText("CONTINUE", upperCase);
        ProMemberBinding proMemberBinding3 = this.viewBinding;
        if (proMemberBinding3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            proMemberBinding3 = null;
        }
        proMemberBinding3.continueButton.setTextDelegate(textDelegate);
        Typeface sansBold = Typeface.create("sans-serif", 1);
        ProMemberBinding proMemberBinding4 = this.viewBinding;
        if (proMemberBinding4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            proMemberBinding4 = null;
        }
        // Lottie resolves text fonts by family name; mapping the family "CustomFont" to sans-serif
        // with style 1 (bold) lets the animation draw its text without a bundled font asset.
        proMemberBinding4.continueButton.setFontMap(MapsKt.mapOf(new Pair<>("CustomFont", sansBold)));
        ProMemberBinding proMemberBinding5 = this.viewBinding;
        if (proMemberBinding5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            proMemberBinding5 = null;
        }
        proMemberBinding5.continueButton.setOnClickListener(this);
        ProMemberBinding proMemberBinding6 = this.viewBinding;
        if (proMemberBinding6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            proMemberBinding6 = null;
        }
        // The price text is read once, at creation, and this class does not refresh it later.
        proMemberBinding6.subtitleText.setText(BillingManager.getInstance().getPriceText());
        ProMemberBinding proMemberBinding7 = this.viewBinding;
        if (proMemberBinding7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            proMemberBinding7 = null;
        }
        proMemberBinding7.restoreButton.setOnClickListener(this);
        ProMemberBinding proMemberBinding8 = this.viewBinding;
        if (proMemberBinding8 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            proMemberBinding8 = null;
        }
        proMemberBinding8.closeButton.setOnClickListener(this);
        // Paired with removeListener in onDestroy, so the singleton does not keep delivering
        // results to a destroyed activity.
        BillingManager.getInstance().addListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BillingManager.getInstance().removeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs a page view each time the screen comes back to the foreground, not only on the
        // first open.
        EventLog.logPageResume("Pro");
    }
}
