/*
 * Drives a four-digit PIN keypad screen that unlocks the safe folder, confirms the PIN for a
 * caller, changes it, or starts setting it up, depending on the mode in its arguments. Key taps go
 * through onClick into appendDigit, and the fourth digit schedules checkPin, which compares
 * against the PIN in default shared preferences and moves on to the next fragment or step. The
 * fields enteredPin, step, failCount and savedPin carry the state between taps, and initViews must
 * run before any tap or fingerprint callback because they write to its views. Fingerprint unlock
 * feeds the stored PIN into the same checkPin path. Repeated failures lead to an e-mail recovery
 * flow or a feedback dialog.
 */
package filemanger.manager.iostudio.manager.func.safe.folder;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.FragmentManager;

import org.greenrobot.eventbus.EventBus;
import app.dialog.DelayedProgressDialog;
import app.dialog.SizedDialog;
import app.dialog2.MultiOptionDialog;
import event.SafePlayExitEvent;
import files.fileexplorer.filemanager.R;
import auth.fingerprint.FingerprintAuthenticator;
import auth.fingerprint.FingerprintCallback;
import app.util.DimenUtils;
import format2.NameCodec;
import format2.ToastUtils2;
import fragment.ToolbarFragment;
import androidx.transition.TransitionManager;
import app.util.DeviceBrand;
import app.util.DlgUtils;
import util.EmailSender;
import app.util.PrefStore;
import app.util.ThemeManager;
import app.util.VibratorUtils;

import filemanger.manager.iostudio.manager.MyApplication;

import java.util.Locale;

public class PinLockFragment extends ToolbarFragment implements View.OnClickListener {

    /**
     * Mode codes read from the "mode" argument; MODE_CHANGE_PIN and MODE_SETUP are also passed on
     * to PinSetupFragment, so their values must match what that class expects.
     */
    private static final int MODE_UNLOCK = 0, MODE_CHANGE_PIN = 1, MODE_SETUP = 2, MODE_VERIFY = 3;

    /**
     * Digits typed so far, never more than four; cleared after every check, whether it succeeds or
     * fails.
     */
    private StringBuilder enteredPin;
    /**
     * step counts progress through the multi-step modes (0 old or first PIN, 1 new PIN, 2
     * confirmation); failCount counts consecutive mismatches and goes back to 0 on the third.
     */
    private int step, failCount = 0, mode;
    private FingerprintAuthenticator fingerprintHelper;
    private TextView titleText;
    private CheckBox fingerprintCheckBox;

    private View keypadPanel, pinPanel, forgotPinView;
    private ImageView[] pinDots;
    private ViewGroup pinDotsLayout;
    private ImageView fingerprintIcon;
    /**
     * fingerprintReady gates starting and cancelling authentication; unlocked is read in
     * onDestroy; portrait holds the orientation of the layout last applied, so setPortraitLayout
     * can skip repeat calls.
     */
    private boolean fingerprintReady, unlocked, portrait = true;
    private ConstraintLayout rootLayout;
    /**
     * New PIN kept between step 1 and the confirmation step of MODE_CHANGE_PIN.
     */
    private String savedPin;
    private DelayedProgressDialog progressDialog;


    /**
     * Stores the mode as an argument so it survives fragment re-creation; onCreate reads it back.
     */
    public static PinLockFragment newInstance(int mode) {
        PinLockFragment f = new PinLockFragment();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, mode stays 0, which is MODE_UNLOCK.
        Bundle args = getArguments();
        if (args != null) {
            mode = args.getInt("mode");
        }
        enteredPin = new StringBuilder();
    }

    @Override
    public void onStart() {
        super.onStart();
        // portrait starts as true, so in portrait this returns early and only a landscape start
        // rearranges the panels.
        setPortraitLayout(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setPortraitLayout(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * Gives feedback for a rejected entry: a horizontal shake of the dots from +5dp to -5dp, 100
     * ms per pass, repeat count 3 in reverse mode (four passes, about 400 ms), plus a 50 ms
     * vibration. msgRes 0 means no toast. It then empties the entry.
     */
    private void shakeAndClear(int msgRes) {
        // 振动效果
        int shakeAmplitude = DimenUtils.dpToPx(MyApplication.requireApp(), 5);
        Animation animation = new TranslateAnimation(shakeAmplitude, -shakeAmplitude, 0, 0);
        animation.setDuration(100);
        animation.setRepeatCount(3);  // 重复3次
        animation.setRepeatMode(Animation.REVERSE);
        pinDotsLayout.startAnimation(animation);
        VibratorUtils.vibrate2(MyApplication.requireApp(), 50L);

        if (msgRes != 0) {
            ToastUtils2.show(msgRes);
        }

        enteredPin.delete(0, enteredPin.length()); // 清空已输入的密码
        refreshPinDots();
    }

    @Override
    public void onClick(View v) {
        // Taps that arrive after the fragment is no longer alive are ignored, so no view or
        // activity is touched.
        if (!isAlive()) {
            return;
        }
        int id = v.getId();
        switch (id) {
            case R.id.vk:
                // show recovery dialog
                showEmailRecoveryDialog();
                enteredPin.delete(0, enteredPin.length()); // 清空已输入的密码
                refreshPinDots();
                break;
            // Each keypad view id maps to one digit here and nowhere else; R.id.ph passes -1,
            // which appendDigit treats as backspace.
            case R.id.pa:
                appendDigit(3);
                break;
            case R.id.pb:
                appendDigit(4);
                break;
            case R.id.pc:
                appendDigit(5);
                break;
            case R.id.pd:
                appendDigit(6);
                break;
            case R.id.pe:
                appendDigit(7);
                break;
            case R.id.pf:
                appendDigit(8);
                break;
            case R.id.pg:
                appendDigit(9);
                break;
            case R.id.ph:
                appendDigit(-1);
                break;
            case R.id.p8:
                appendDigit(0);
                break;
            case R.id.p9:
                appendDigit(1);
                break;
            case R.id.p_:
                appendDigit(2);
                break;
        }
    }

    /**
     * Lights the first N dots for N typed digits, e.g. length 2 selects dots 0 and 1 and clears 2
     * and 3. The null guard covers calls made before initViews has built the dot array.
     */
    private void refreshPinDots() {
        if (pinDots == null || enteredPin == null) {
            return;
        }
        int length = enteredPin.length();
        for (int i = 0; i < pinDots.length; i++) {
            pinDots[i].setSelected(i < length);
        }
    }

    /**
     * Adds a digit when fewer than four are entered; once four are present, further digits are
     * ignored until the entry is cleared, while backspace still works.
     */
    private void appendDigit(int digit) {
        if (digit >= 0) {
            if (enteredPin.length() < 4) {
                enteredPin.append(digit);
                refreshPinDots();
                if (enteredPin.length() == 4) {
                    // The check is posted 100 ms later on the title view's handler, so the fourth
                    // dot can be drawn before checkPin clears or leaves the screen.
                    titleText.postDelayed(this::checkPin, 100);
                }
            }
        } else {
            // delete last
            if (enteredPin.length() > 0) {
                enteredPin.deleteCharAt(enteredPin.length() - 1);
                refreshPinDots();
            }
        }
    }

    /**
     * Acts on a complete four-digit entry, branching on mode and, for the multi-step modes, on
     * step. Both typed entries and fingerprint success reach it.
     */
    private void checkPin() {
        if (!isAlive()) {
            return;
        }
        switch (mode) {
            case MODE_VERIFY:
            case MODE_UNLOCK:
                // loadPin returns null when no PIN was ever stored, so nothing entered can match
                // in that case.
                if (TextUtils.equals(enteredPin, loadPin())) {
                    unlocked = true;
                    // When wasResumed() reports true, unlocked is still set but the screen does
                    // not navigate.
                    if (wasResumed()) {
                        break;
                    }
                    // The lock screen is popped first. Unlock mode then shows the file list;
                    // verify mode hands RESULT_OK back to the calling activity and closes it.
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    fm.popBackStack();
                    if (mode == MODE_UNLOCK) {
                        SafeFolderActivity.navigator.showFragment(fm, new SafeFileFragment(), false);
                    } else {
                        Activity host = getActivity();
                        host.setResult(Activity.RESULT_OK);
                        host.finish();
                    }
                    break;
                }
                failCount++;
                // Every third consecutive miss resets the counter. With a recovery e-mail saved,
                // the forgot-PIN link appears; without one, the recovery dialog opens and the
                // shake carries no toast.
                if (failCount == 3) {
                    failCount = 0;
                    if (PinSetupFragment.hasSavedEmail()) {
                        shakeAndClear(R.string.p9);
                        // show reset pin button
                        forgotPinView.setVisibility(View.VISIBLE);
                    } else {
                        // show recovery dialog
                        showPasswordRecoveryDialog();
                        shakeAndClear(0);
                    }
                } else {
                    shakeAndClear(R.string.p9);
                }
                break;
            case MODE_CHANGE_PIN: {
                // Step 0 checks the current PIN. On success it hides the fingerprint icon and asks
                // for the new PIN; three misses lead to e-mail recovery or the recovery dialog.
                if (step == 0) {
                    if (TextUtils.equals(enteredPin, loadPin())) {
                        step++;
                        fingerprintIcon.setVisibility(View.INVISIBLE);
                        titleText.setText(R.string.ll);

                        enteredPin.delete(0, enteredPin.length());
                        refreshPinDots();
                        break;
                    }
                    failCount++;
                    if (failCount == 3) {
                        failCount = 0;
                        if (PinSetupFragment.hasSavedEmail()) {
                            // This branch returns rather than shaking, so no toast or vibration
                            // comes with the e-mail dialog.
                            showEmailRecoveryDialog();
                            enteredPin.delete(0, enteredPin.length()); // 清空已输入的密码
                            refreshPinDots();
                            return;
                        }
                        // show recovery dialog
                        showPasswordRecoveryDialog();
                        shakeAndClear(0);
                    } else {
                        shakeAndClear(R.string.p9);
                    }
                    break;
                }
                // Step 1 takes the new PIN. With a recovery e-mail saved, the PIN is kept in
                // savedPin for a confirmation entry. Otherwise PinSetupFragment receives the PIN,
                // presumably to collect an e-mail before saving.
                if (step == 1) {
                    // save the key
                    if (PinSetupFragment.hasSavedEmail()) {
                        step++;
                        savedPin = enteredPin.toString();
                        titleText.setText(R.string.li);
                    } else {
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        SafeFolderActivity.navigator.showFragment(fm,
                                PinSetupFragment.newInstance(MODE_CHANGE_PIN, enteredPin.toString()), false);
                    }
                    enteredPin.delete(0, enteredPin.length());
                    refreshPinDots();
                    break;
                }
                // Step 2 confirms. A match writes the PIN and leaves; a mismatch returns to step
                // 1, so the user types the new PIN twice again and savedPin is replaced on the
                // next entry.
                if (TextUtils.equals(enteredPin, savedPin)) {
                    savePin(savedPin);
                    if (!wasResumed()) {
                        getActivity().onBackPressed();
                    }
                    ToastUtils2.show(R.string.lm);

                } else {
                    // reenter
                    step = 1;
                    titleText.setText(R.string.ll);
                    shakeAndClear(R.string.lk);
                }
                break;
            }
            case MODE_SETUP: {
                // Setup has only one step here: the first PIN goes to PinSetupFragment. Unlike the
                // other showFragment calls, this one passes true as the third argument.
                if (step == 0) {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    SafeFolderActivity.navigator.showFragment(fm,
                            PinSetupFragment.newInstance(MODE_SETUP, enteredPin.toString()), true);
                    enteredPin.delete(0, enteredPin.length());
                    refreshPinDots();
                }
                break;
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaving verify mode without a correct PIN posts SafePlayExitEvent on the default
        // EventBus, so subscribers learn the verification was abandoned.
        if (MODE_VERIFY == mode && !unlocked) {
            EventBus.getDefault().post(new SafePlayExitEvent());
        }

        // On API 23 and up, authentication is cancelled whenever a helper exists, even if
        // fingerprintReady is false.
        if (fingerprintHelper != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintHelper.cancelAuthentication();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onResume: listening stops while paused and restarts on resume, and only when
        // fingerprint unlock was enabled and usable at setup.
        if (fingerprintReady && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintHelper.cancelAuthentication();
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && fingerprintHelper != null) {
            // The checkbox is only visible in setup mode. Its state is re-read from
            // canAuthenticate on every resume, so changes made in system settings while away are
            // picked up.
            if (fingerprintCheckBox.getVisibility() == View.VISIBLE) {
                fingerprintCheckBox.setChecked(fingerprintHelper.canAuthenticate());
            }
            if (fingerprintReady) {
                fingerprintHelper.startAuthentication();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!isAlive()) {
            return false;
        }
        switch (item.getItemId()) {
            case android.R.id.home:
                // Navigates back unless wasResumed() reports true; the super result is returned
                // either way.
                if (!wasResumed()) {
                    getActivity().onBackPressed();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.d_;
    }

    @Override
    protected void initViews(View root) {
        // Matches the assumption that the inflated layout is the portrait arrangement, so the next
        // setPortraitLayout(true) is a no-op.
        portrait = true;
        rootLayout = (ConstraintLayout) root;
        pinPanel = root.findViewById(R.id.ps);
        keypadPanel = root.findViewById(R.id.po);
        forgotPinView = root.findViewById(R.id.vk);
        fingerprintCheckBox = root.findViewById(R.id.a5t);
        fingerprintIcon = root.findViewById(R.id.nq);
        forgotPinView.setOnClickListener(this);
        int dot_size = 4;
        pinDots = new ImageView[dot_size];

        pinDotsLayout = pinPanel.findViewById(R.id.vl);
        // Dot order comes from child order: the first four children of the dots container become
        // dots 0 to 3.
        for (int i = 0; i < dot_size; i++) {
            pinDots[i] = (ImageView) pinDotsLayout.getChildAt(i);
        }
        refreshPinDots();
        titleText = (TextView) pinPanel.findViewById(R.id.vm);
        // 设置数字键盘的点击监听器
        keypadPanel.findViewById(R.id.p8).setOnClickListener(this);
        keypadPanel.findViewById(R.id.p9).setOnClickListener(this);
        keypadPanel.findViewById(R.id.p_).setOnClickListener(this);
        keypadPanel.findViewById(R.id.pa).setOnClickListener(this);
        keypadPanel.findViewById(R.id.pb).setOnClickListener(this);
        keypadPanel.findViewById(R.id.pc).setOnClickListener(this);
        keypadPanel.findViewById(R.id.pd).setOnClickListener(this);
        keypadPanel.findViewById(R.id.pe).setOnClickListener(this);
        keypadPanel.findViewById(R.id.pf).setOnClickListener(this);
        keypadPanel.findViewById(R.id.pg).setOnClickListener(this);

        keypadPanel.findViewById(R.id.ph).setOnClickListener(this);


        // Each new view starts multi-step flows from the beginning.
        step = 0;
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setHomeAsUpIndicator(R.drawable.hl);
        ab.setSubtitle(null);

        // 设置标题文本
        switch (mode) {
            case MODE_CHANGE_PIN:
                titleText.setText(R.string.lj);
                ab.setTitle(R.string.lh);
                break;
            case MODE_UNLOCK:
                titleText.setText(R.string.p8);
                ab.setTitle(R.string.rn);
                break;
            case MODE_SETUP:
                titleText.setText(R.string.se);
                ab.setTitle(R.string.se);
                break;
            case MODE_VERIFY:
                titleText.setText(R.string.p8);
                ab.setTitle(R.string.rn);
                break;
        }

        setHasOptionsMenu(true);
        setupFingerprint();
    }

    /**
     * Rebuilds the constraints of the two panels for the orientation. In portrait, the PIN panel
     * sits above the keypad and the keypad takes 36% of the height; in landscape, the two sit side
     * by side and the keypad takes 36% of the width. Either way the keypad is kept at least 400dp
     * along that axis.
     */
    private void setPortraitLayout(boolean portrait) {
        if (this.portrait == portrait) {
            return;
        }
        this.portrait = portrait;
        // Used as the minimum height in portrait and the minimum width in landscape.
        int minWidth = DimenUtils.dpToPx(MyApplication.requireApp(), 400);

        if (portrait) {
            ConstraintSet set = new ConstraintSet();
            set.clone(rootLayout);
            // Clearing both panels first drops the old orientation's constraints, so connections
            // from the two arrangements cannot mix.
            set.clear(pinPanel.getId());
            set.clear(keypadPanel.getId());
            set.connect(pinPanel.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
            set.connect(pinPanel.getId(), ConstraintSet.BOTTOM, keypadPanel.getId(), ConstraintSet.TOP);
            set.connect(pinPanel.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
            set.connect(pinPanel.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);

            set.connect(keypadPanel.getId(), ConstraintSet.TOP, pinPanel.getId(), ConstraintSet.BOTTOM);
            set.connect(keypadPanel.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            set.connect(keypadPanel.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
            set.connect(keypadPanel.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);

            set.constrainPercentHeight(keypadPanel.getId(), 0.36F);
            set.constrainMinHeight(keypadPanel.getId(), minWidth);

            set.applyTo(rootLayout);
        } else {
            ConstraintSet set = new ConstraintSet();
            set.clone(rootLayout);
            set.clear(pinPanel.getId());
            set.clear(keypadPanel.getId());

            set.connect(pinPanel.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
            set.connect(pinPanel.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            set.connect(pinPanel.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
            set.connect(pinPanel.getId(), ConstraintSet.END, keypadPanel.getId(), ConstraintSet.START);

            set.connect(keypadPanel.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
            set.connect(keypadPanel.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            set.connect(keypadPanel.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
            set.connect(keypadPanel.getId(), ConstraintSet.START, pinPanel.getId(), ConstraintSet.END);

            set.constrainPercentWidth(keypadPanel.getId(), 0.36F);
            set.constrainMinWidth(keypadPanel.getId(), minWidth);
            set.applyTo(rootLayout);
        }
        TransitionManager.beginDelayedTransition(rootLayout);
    }

    /**
     * Offers to mail the stored PIN to the saved recovery address. The message has three
     * paragraphs separated by blank lines, with the address coloured in the theme colour; only its
     * first occurrence is coloured.
     */
    private void showEmailRecoveryDialog() {
        if (!isAlive()) {
            return;
        }
        String email = PinSetupFragment.getSavedEmail();
        StringBuilder sb = new StringBuilder(getString(R.string.pf, email));
        sb.append('\n');
        sb.append('\n');
        sb.append(getString(R.string.gb));
        sb.append('\n');
        sb.append('\n');
        sb.append(getString(R.string.pc));
        SpannableString span = new SpannableString(sb);
        int start = sb.indexOf(email);
        span.setSpan(new ForegroundColorSpan(ThemeManager.getThemeColor(R.attr.ix)), start, start + email.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);


        new MultiOptionDialog(getActivity())
                .setMessage(span)
                .setTitleRes(R.string.pa)
                .setPositiveNegativeButtons(DlgUtils.INSTANCE.getStringRes(R.string.r9), DlgUtils.INSTANCE.getStringRes(R.string.d1))
                .setListener(new MultiOptionDialog.ActionListener() {
                    @Override
                    public void onPositiveClick(SizedDialog dialog) {
                        dialog.dismiss();
                        sendPinByEmail();
                    }
                }).show();
    }

    /**
     * Shows a non-cancelable progress dialog, created once and reused on later attempts, while
     * EmailSender sends the PIN to the saved address in the current locale. Each callback reports
     * its outcome in a new dialog.
     */
    private void sendPinByEmail() {
        // send the saved pin to the recovery e-mail
        if (progressDialog == null) {
            progressDialog = new DelayedProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.r9) + "...");
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
        EmailSender.sendPin(PinSetupFragment.getSavedEmail(), loadPin(), getResources().getConfiguration().locale, new EmailSender.Callback() {
            @Override
            public void onSent(boolean successful) {
                // The progress dialog is dismissed before the liveness check, so it does not stay
                // up when the fragment is gone.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (!isAlive()) {
                    return;
                }
                new MultiOptionDialog(getActivity())
                        .setTitleRes(successful ? R.string.gf : R.string.gd)
                        .setMessage(DlgUtils.INSTANCE.getStringRes(successful ? R.string.gg : R.string.ge))
                        .setPositiveButton(DlgUtils.INSTANCE.getStringRes(successful ? R.string.o8 : R.string.em))
                        .setListener(new MultiOptionDialog.ActionListener() {
                            @Override
                            public void onPositiveClick(SizedDialog dialog) {
                                // After a failed send, the positive button falls back to
                                // sendRecoveryEmail(true), which composes a mail on the device
                                // instead.
                                if (!successful) {
                                    sendRecoveryEmail(true);
                                }
                                dialog.dismiss();
                            }
                        })
                        .show();
            }

            @Override
            public void onMismatch(boolean mailExists) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (!isAlive()) {
                    return;
                }
                // Reports an address mismatch in a dialog the user cannot cancel, worded by
                // whether the mail exists.
                new MultiOptionDialog(getActivity())
                        .setTitleRes(mailExists ? R.string.gc : R.string.gh)
                        .setMessage(buildMessage(mailExists))
                        .setCancelableOption(false)
                        .setPositiveButton(DlgUtils.INSTANCE.getStringRes(R.string.o8))
                        .show();
            }

            // Returns a plain string when the mail does not exist. Otherwise it returns two
            // paragraphs with the saved address coloured. Locale.ENGLISH only governs the %s
            // formatting, so the text stays as given.
            private CharSequence buildMessage(boolean mailExists) {
                if (!mailExists) {
                    return getString(R.string.gi);
                }
                String email = PinSetupFragment.getSavedEmail();
                String text = getString(R.string.pb, email);
                String content = String.format(Locale.ENGLISH, "%s\n\n%s", text,
                        getString(R.string.gb));
                SpannableString span = new SpannableString(content);
                int start = content.indexOf(email);
                span.setSpan(new ForegroundColorSpan(ThemeManager.getThemeColor(R.attr.ix)), start,
                        start + email.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                return span;
            }
        });
    }

    /**
     * A null PIN is ignored, so the previous value stays. The write uses apply, which updates the
     * in-memory preferences at once, so a loadPin right after sees the new PIN.
     */
    private static void savePin(String pin) {
        if (pin == null) {
            return;
        }
        PreferenceManager.getDefaultSharedPreferences(MyApplication.requireApp())
                .edit().putString("_pin", pin).apply();
    }

    /**
     * Shown after three misses when no recovery e-mail exists. Its negative button opens the
     * feedback page tagged "Password".
     */
    private void showPasswordRecoveryDialog() {
        if (!isAlive()) {
            return;
        }
        new MultiOptionDialog(getActivity())
                .setMessage(DlgUtils.INSTANCE.getStringRes(R.string.p_))
                .setPositiveNegativeButtons(DlgUtils.INSTANCE.getStringRes(R.string.o8),
                        DlgUtils.INSTANCE.getStringRes(R.string.em))
                .setListener(new MultiOptionDialog.ActionListener() {
                    @Override
                    public void onNegativeClick(SizedDialog dialog) {
                        DlgUtils.showFeedbackFromPage(getActivity(), "Password");
                    }
                })
                .show();
    }

    /**
     * Fingerprint unlock is offered only outside setup mode and only when the "key_finger_enable"
     * preference is on. If the device can no longer authenticate, a stored preference is switched
     * off, so later screens skip it.
     */
    private void setupFingerprint() {
        initFingerprintHelper();
        boolean ready = mode != MODE_SETUP
                && PrefStore.getBoolean2("key_finger_enable", false);
        if (ready) {
            // Below API 23 the helper is never created, so fingerprintReady stays false and the
            // icon stays hidden.
            fingerprintReady = fingerprintHelper != null && fingerprintHelper.canAuthenticate();
            if (fingerprintReady) {
                fingerprintIcon.setVisibility(View.VISIBLE);
            } else if (PrefStore.contains2("key_finger_enable")) {
                PrefStore.putBoolean2("key_finger_enable", false);
            }
        }
        if (mode == MODE_SETUP) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (fingerprintHelper.isHardwareSupported()) {
                    fingerprintCheckBox.setVisibility(View.VISIBLE);
                    // The listener is attached before setChecked, so when canAuthenticate is true
                    // the initial check fires onFingerprintToggled and writes true to the
                    // preference.
                    fingerprintCheckBox.setOnCheckedChangeListener(this::onFingerprintToggled);
                    fingerprintCheckBox.setChecked(fingerprintHelper.canAuthenticate());
                }
            }
        }
    }

    private void initFingerprintHelper() {
        // Creates the helper once, on API 23 and up only. Its callbacks run against this fragment
        // and check liveness before touching views.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && fingerprintHelper == null) {
            fingerprintHelper = new FingerprintAuthenticator(MyApplication.requireApp(), new FingerprintCallback() {
                @Override
                public void onSucceeded() {
                    if (!isAlive()) {
                        return;
                    }
                    fingerprintIcon.setImageResource(R.drawable.m2);
                    // auth success
                    enteredPin.setLength(0);
                    enteredPin.append(loadPin());
                    refreshPinDots();
                    checkPin();

                }

                @Override
                public void onFailed() {
                    if (!isAlive()) {
                        return;
                    }
                    fingerprintIcon.setImageResource(R.drawable.m1);
                    ToastUtils2.show(R.string.i0);
                }

                @Override
                public void onError(int code, CharSequence msg) {
                    if (!isAlive()) {
                        return;
                    }
                    // 7: too many attempts, sensor locked out
                    if (code == 7 && msg != null) {
                        ToastUtils2.show(msg.toString());
                    }
                }

                @Override
                public void onHelp(CharSequence help) {

                }
            });
        }
    }

    /**
     * True only when a non-null, non-empty PIN is stored.
     */
    public static boolean hasPin() {
        return !TextUtils.isEmpty(loadPin());
    }

    /**
     * Load saved pin 读取保存的安全秘钥
     *
     * @return the pin
     */
    static String loadPin() {
        // Returns null when no PIN has ever been saved.
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.requireApp())
                .getString("_pin", null);
    }

    /**
     * Cancelling the enrolment dialog unchecks the box, which fires onFingerprintToggled again and
     * stores false.
     */
    private static void uncheckFingerprintButton(CompoundButton button, DialogInterface di) {
        button.setChecked(false);
    }

    private void onFingerprintToggled(CompoundButton button, boolean isChecked) {
        // The preference follows the box on every toggle. When it is turned on with no enrolled
        // fingerprint, a dialog offers to open the system settings.
        PrefStore.putBoolean2("key_finger_enable", isChecked);
        if (isChecked && !fingerprintHelper.isEnrolled()) {
            if (!isAlive()) {
                return;
            }

            Context c = getActivity();
            if (c != null) {
                Dialog dialog = new MultiOptionDialog(c)
                        .setTitleRes(R.string.hz)
                        .setMessage(c.getString(R.string.hy))
                        .setPositiveNegativeButtons(c.getString(R.string.oc),
                                c.getString(R.string.d1))
                        .setListener(new MultiOptionDialog.ActionListener() {
                            @Override
                            public void onPositiveClick(SizedDialog dialog) {
                                Intent intent;
                                // jump to fingerprint
                                if (DeviceBrand.isXiaomi()) {
                                    intent = new Intent(Settings.ACTION_SETTINGS);
                                } else {
                                    intent = new Intent(Settings.ACTION_FINGERPRINT_ENROLL);
                                }
                                try {
                                    c.startActivity(intent);
                                } catch (ActivityNotFoundException | SecurityException e) {
                                    e.printStackTrace();
                                    Intent intent2 = new Intent(Settings.ACTION_SETTINGS);
                                    try {
                                        c.startActivity(intent2);
                                    } catch (ActivityNotFoundException e2) {
                                        e2.printStackTrace();
                                    }
                                }
                                super.onPositiveClick(dialog);
                            }

                            @Override
                            public void onNegativeClick(SizedDialog dialog) {
                                // Declining unchecks the box, which writes false to the preference
                                // through the change listener.
                                button.setChecked(false);
                                super.onNegativeClick(dialog);
                            }
                        });
                dialog.setOnCancelListener(di -> uncheckFingerprintButton(button, di));
                DlgUtils.showSafely(dialog);
            }
        }
    }

    /**
     * Builds a mail for NameCodec.composeMail with the saved address, the stored PIN as the topic,
     * and one of two fixed texts picked by sendFailed; it is called here only with true, from the
     * failed-send dialog.
     */
    private void sendRecoveryEmail(boolean sendFailed) {
        String[] address = {PinSetupFragment.getSavedEmail()};
        String topic = loadPin();

        String content = sendFailed ? "Can not send email successfully" : "Email Don't Match";
        NameCodec.composeMail(getActivity(), content, address[0], topic, sendFailed);
    }

}
