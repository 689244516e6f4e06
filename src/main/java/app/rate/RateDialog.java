/*
 * Shows a five-star rating dialog whose icon, texts and action button change with the star count
 * the user picks. A full five-star rating sends the user to the store page, and a lower one hands
 * off to RateFlow. show builds the view from AppPrefs, wires the star, button, cancel and dismiss
 * handlers, sizes the window for the current orientation and starts the star animation after a
 * delay. StarClickListener and updateButtons share the ratingLevel field. The orientation field
 * also records state: it lets onGlobalLayout rebuild the dialog after a rotation, and -1 marks a
 * user close so handleDismiss detaches the layout listener.
 */
package app.rate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.core.content.ContextCompat;

import com.obrobex.rate.view.StarCheckView;

import dialog.RateDialogBuilder;
import listener.RateListener;
import app.prefs.AppPrefs;
import app.util.DimenUtils;
import app.util.DlgUtils;

import files.fileexplorer.filemanager.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Registers itself as a global layout listener on the dialog's decor view so it can notice a
 * configuration change while the dialog is open.
 */
public class RateDialog implements ViewTreeObserver.OnGlobalLayoutListener {
    private TextView titleView;
    private TextView subtitleView;
    private TextView footerView;
    private LinearLayout buttonBar;
    private TextView actionButton;
    private ImageView iconView;

    private StarCheckView star1, star2;
    private StarCheckView star3, star4;
    private StarCheckView star5;

    /**
     * Built near the end of show, after the window is set up, so it stays null if show fails
     * earlier; updateButtons checks for null before using it.
     */
    private com.obrobex.rate.view.StarCheckAnimator starGroup;
    /**
     * Holds the orientation read right after the dialog is shown; -1 means the user closed it on
     * purpose, and 0 is set just before a rebuild.
     */
    private int orientation;
    private AppPrefs config;
    private RateListener listener;
    /**
     * 0 means no star chosen, and 1 to 5 is the chosen star count; StarClickListener sets it and
     * updateButtons reads it.
     */
    private int ratingLevel = 0;
    private Dialog dialog;

    /**
     * Runs in two 120 ms phases: it shrinks and fades the icon to 0.2, swaps in the new drawable
     * when that ends, then grows it back to full size and opacity, so a change takes about 240 ms.
     */
    private void animateIcon(int i) {
        View d2 = iconView;
        if (d2 != null) {
            d2.animate().scaleX(0.2f)
                    .scaleY(0.2f)
                    .alpha(0.2f)
                    .setDuration(120)
                    .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator o) {
                    super.onAnimationEnd(o);
                    try {
                        iconView.setImageResource(i);
                        iconView.animate().scaleX(1)
                                .scaleY(1)
                                .alpha(1.0f)
                                .setDuration(120);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Checks the JVM default locale first and falls back to the locale in the resources
     * configuration, so either one matching is enough.
     */
    private boolean isIndonesianDevice(Context context) {
        if (isIndonesianLocale(Locale.getDefault())) {
            return true;
        }
        Configuration configuration = context.getResources().getConfiguration();
        return configuration != null && isIndonesianLocale(configuration.locale);
    }

    /**
     * Matches on country code ID, or on a language code starting with "in", ignoring case; a null
     * locale or any exception counts as no match.
     */
    private boolean isIndonesianLocale(Locale locale) {
        if (locale == null) {
            return false;
        }
        try {
            String country = locale.getCountry();
            String language = locale.getLanguage();
            if (!TextUtils.isEmpty(country) && country.equalsIgnoreCase("ID")) {
                return true;
            }
            return !TextUtils.isEmpty(language) && language.toLowerCase().startsWith("in");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Reports the cancel before closing; setting orientation to -1 first makes the dismiss
     * callback that follows remove the layout listener.
     */
    private void handleCancel(RateListener listener, DialogInterface dialog) {
        if (listener!=null){
            listener.onCancel(1);
            listener.track("AppRate_new", "Show", "cancel");
        }
        orientation = -1;
        dialog.dismiss();
    }


    /**
     * Closes the dialog before acting, so whichever path follows runs with the dialog already
     * gone.
     */
    private void handleLike(Context context, AppPrefs config, RateListener listener, View view) {
        orientation = -1;
        dialog.dismiss();
        // Only a five-star rating reaches the store; ratings 1 to 4 go to RateFlow instead.
        if (ratingLevel > 4) {
            RateHelper.openStore(context, config);
            if (listener!=null){
                listener.onLike();
                listener.track("AppRate_new", "Like", "Review");
            }
            Dialog d2 = dialog;
            if (d2 != null && d2.isShowing()) {
                dialog.dismiss();
                return;
            }
            return;
        }
        RateFlow flow = new RateFlow();
        flow.start(context, config, listener);
    }

    /**
     * Runs on every dismiss, including the one onGlobalLayout triggers during a rebuild; there
     * orientation is 0, not -1, so the listener, already removed, is left alone.
     */
    private void handleDismiss(RateListener listener, DialogInterface dialog) {
        if (listener!=null){
            listener.onDismiss(1);
        }
        if (orientation == -1) {
            this.dialog.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }

    /**
     * Skips the scroll if the activity is finishing, since this runs from a posted callback that
     * may arrive late; the context must be an Activity or the cast throws.
     */
    private static void scrollToBottom(Context context, ScrollView scrollView) {
        if (((Activity) context).isFinishing()) {
            return;
        }
        scrollView.fullScroll(View.FOCUS_DOWN);
    }
    private void animateStars() {
        starGroup.startSequence();
    }
    /**
     * Maps ratingLevel to the dialog's look. Level 0 restores the initial state: title shown,
     * texts hidden, action button disabled and dimmed. Levels 1 to 5 set the star progress to
     * level minus one, pick an icon and three strings, then show them and enable the button.
     */
    private void updateButtons(Context context, AppPrefs config, boolean animated, RateListener listener) {
        int icon, title, desc,buttonText;
        switch (ratingLevel) {
            case 0:
                animateIcon(R.drawable.rg);
                titleView.setVisibility(View.VISIBLE);
                subtitleView.setVisibility(View.INVISIBLE);
                footerView.setVisibility(View.INVISIBLE);
                actionButton.setEnabled(false);
                actionButton.setAlpha(0.5f);
                buttonBar.setAlpha(0.5f);
                return;
            // In each numbered case, buttonText goes to the subtitle, desc goes to the footer, and
            // title becomes the action button's label.
            case 1:
                if (starGroup != null) {
                    starGroup.setProgress(0);
                }
                icon = R.drawable.rh;
                title = R.string.hf;
                buttonText = R.string.q4;
                desc = R.string.q3;
                break;
            case 2:
                if (starGroup != null) {
                    starGroup.setProgress(1);
                }
                icon = R.drawable.ri;
                title = R.string.hf;
                buttonText = R.string.q0;
                desc = R.string.q3;
                break;
            case 3:
                if (starGroup != null) {
                    starGroup.setProgress(2);
                }
                icon = R.drawable.rj;
                title = R.string.hf;
                buttonText = R.string.pz;
                desc = R.string.q3;
                break;
            case 4:
                if (starGroup != null) {
                    starGroup.setProgress(3);
                }
                icon = R.drawable.rk;
                title = R.string.hf;
                buttonText = R.string.q1;
                desc = R.string.q2;
                break;
            case 5:
                if (starGroup != null) {
                    starGroup.setProgress(4);
                }
                icon = R.drawable.rl;
                // The five-star button label comes from configuration rather than a fixed
                // resource.
                title = config.errorCode;
                buttonText = R.string.kk;
                desc = R.string.py;
                break;
            // Any level outside 0 to 5 falls back to the neutral icon and generic strings, and
            // leaves the star progress unchanged.
            default:
                icon = R.drawable.rg;
                title = R.string.k5;
                buttonText = R.string.kk;
                desc = R.string.kp;
                break;
        }
        animateIcon(icon);
        titleView.setVisibility(View.INVISIBLE);
        subtitleView.setVisibility(View.VISIBLE);
        footerView.setVisibility(View.VISIBLE);
        subtitleView.setText(buttonText);
        footerView.setText(desc);
        actionButton.setText(title);
        actionButton.setEnabled(true);
        actionButton.setAlpha(1.0f);
        buttonBar.setAlpha(1.0f);
        boolean isRestoring = config.isRestoring;
    }
    /**
     * Called on every layout pass of the decor view; it does nothing unless the configuration
     * orientation now differs from the stored one, which is what a rotation produces.
     */
    @Override
    public void onGlobalLayout() {
        Context context = dialog.getContext();
        if (context.getResources().getConfiguration().orientation == this.orientation) {
            return;
        }
        if (config != null) {
            // The listener is removed before the dismiss so the rebuild runs only once per
            // rotation; orientation 0 keeps handleDismiss from touching the listener again.
            dialog.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
            this.orientation = 0;
            dialog.dismiss();
            // Resets the rating so the new dialog starts unrated; stars picked before the rotation
            // are not carried over.
            ratingLevel = 0;
            show(DlgUtils.findActivity(context), config,listener);
        }
    }
    /**
     * Exceptions anywhere in setup are caught and passed to listener.onError, so a partial failure
     * leaves no dialog and no rethrow. config and listener are stored first so onGlobalLayout can
     * call show again with the same arguments.
     */
    void show(Context context, AppPrefs config, RateListener listener) {
        ArrayList<StarCheckView> starItems;

        int ret=0;
        try {
            this.config = config;
            this.listener = listener;
            // Optionally skipped for Indonesian locales
            if (config.isEnabled && isIndonesianDevice(context)) {
                // Returns before any tracking or view work, so nothing is reported for a skipped
                // dialog.
                return;
            }
            if (listener!=null){
                listener.track("AppRate_new", "Show", "");
            }
            AlertDialog.Builder builder = new RateDialogBuilder(context);
            View view;
            // The isPremium-and-not-isTrialUsed case uses a separate layout with the stars in
            // reverse order; the other layout only mirrors two views horizontally when isPremium
            // is set.
            if (config.isPremium && !config.isTrialUsed) {
                view = LayoutInflater.from(context).inflate(R.layout.et, null);
            } else {
                view = LayoutInflater.from(context).inflate(R.layout.er, null);
                if (config.isPremium) {
                    ((ImageView) view.findViewById(R.id.ww)).setScaleX(-1.0f);
                    view.findViewById(R.id.pz).setScaleX(-1.0f);
                }
            }
            iconView = view.findViewById(R.id.wv);
            titleView = view.findViewById(R.id.x6);
            buttonBar = view.findViewById(R.id.px);
            actionButton = (TextView) view.findViewById(R.id.pw);
            subtitleView = (TextView) view.findViewById(R.id.x0);
            footerView = (TextView) view.findViewById(R.id.wz);
            if (config.isLoading) {
                view.setBackgroundResource(R.drawable.pp);
                titleView.setTextColor(ContextCompat.getColor(context, R.color.fi));
                subtitleView.setTextColor(ContextCompat.getColor(context, R.color.fi));
                footerView.setTextColor(ContextCompat.getColor(context, R.color.fi));
            }
            // The view starts in the same state that updateButtons applies for level 0, with the
            // configured title text and the pendingCode string, upper-cased, on the disabled
            // button.
            iconView.setImageResource(R.drawable.rg);
            titleView.setText(config.lastSku);
            titleView.setVisibility(View.VISIBLE);
            subtitleView.setVisibility(View.INVISIBLE);
            footerView.setVisibility(View.INVISIBLE);
            actionButton.setEnabled(false);
            actionButton.setAlpha(0.5f);
            buttonBar.setAlpha(0.5f);
            actionButton.setText(context.getString(config.pendingCode).toUpperCase());
            star1 = (StarCheckView) view.findViewById(R.id.x1);
            star2 = (StarCheckView) view.findViewById(R.id.x2);
            star3 = (StarCheckView) view.findViewById(R.id.x3);
            star4 = (StarCheckView) view.findViewById(R.id.x4);
            star5 = (StarCheckView) view.findViewById(R.id.x5);
            // One shared listener handles all five stars and tells them apart by view id.
            StarClickListener starClickListener = new StarClickListener(config,listener);
            star1.setOnClickListener(starClickListener);
            star2.setOnClickListener(starClickListener);
            star3.setOnClickListener(starClickListener);
            star4.setOnClickListener(starClickListener);
            star5.setOnClickListener(starClickListener);
            builder.setView(view);
            dialog = builder.create();
            // Handlers are attached after create and before show, so cancel and dismiss events
            // from the first display are already covered.
            dialog.setOnCancelListener(dialog1 -> handleCancel(listener, dialog1));
            actionButton.setOnClickListener(v -> handleLike(context, config, listener, v));
            dialog.setOnDismissListener(dialog12 -> handleDismiss(listener, dialog12));
            dialog.show();
            // Read after show so the stored value matches the configuration the dialog first lays
            // out in; onGlobalLayout compares against it.
            orientation = context.getResources().getConfiguration().orientation;
            dialog.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(this);

            // The value 2 is the landscape orientation constant; landscape limits the height and
            // centers the window, and portrait limits the width instead.
            if (context.getResources().getConfiguration().orientation == 2) {
                ret = 1;
            }
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            if (ret != 0) {
                // Leaves a 24 dp margin on each side; for example, with a 1920 px screen and
                // dpToPx returning 72, the height is 1920 - 144 = 1776 px.
                lp.height =  DimenUtils.screenHeight(context) - (DimenUtils.dpToPx(24.0f) * 2);
                WindowManager.LayoutParams windowLayoutParam = (WindowManager.LayoutParams) dialog.getWindow().getDecorView().getLayoutParams();
                if (windowLayoutParam != null) {
                    windowLayoutParam.gravity = Gravity.CENTER;
                }
            } else {
                lp.width = DimenUtils.screenWidth(context) - (DimenUtils.dpToPx(24.0f) * 2);
            }
            dialog.getWindow().setBackgroundDrawableResource(R.color.jd);
            dialog.getWindow().setAttributes(lp);
            // In landscape the content may not fit, so the scroll to the bottom is posted to run
            // after the ScrollView has been laid out.
            if (ret != 0) {
                ScrollView scrollView = (ScrollView) view.findViewById(files.fileexplorer.filemanager.R.id.scrollView);
                scrollView.post(() -> {
                    scrollToBottom(context, scrollView);
                });
            }
            // The list order follows the visual order of the layout in use, reversed for the
            // mirrored one, so the animator walks the stars in their visible sequence.
            starItems = new ArrayList<>();
            if (config.isPremium && !config.isTrialUsed) {
                starItems.add(star5);
                starItems.add(star4);
                starItems.add(star3);
                starItems.add(star2);
                starItems.add(star1);
            } else {
                starItems.add(star1);
                starItems.add(star2);
                starItems.add(star3);
                starItems.add(star4);
                starItems.add(star5);

            }
            starGroup = new com.obrobex.rate.view.StarCheckAnimator(starItems);
            // Starts the star sequence 1200 ms after setup, by which time starGroup has been
            // assigned.
            view.postDelayed(this:: animateStars, 1200);
        } catch (Exception e) {
            // Setup failures reach the caller only through onError; without a listener they are
            // only printed.
            if (listener!=null) {
                listener.onError(e);
            }
            e.printStackTrace();
        }
    }
    /**
     * Turns a star tap into a rating. Tapping a star whose rating equals the current level lowers
     * the level by one and unchecks only that star. Any other tap sets the level to that star's
     * rating and checks exactly that many stars.
     */
    private class StarClickListener implements View.OnClickListener {
        AppPrefs config;
        RateListener listener;

        public StarClickListener(AppPrefs cfg, RateListener listener) {
            this.config = cfg;
            this.listener=listener;
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            boolean animated;
            // In the mirrored layout the ids count down: x1 means five stars and x5 means one, and
            // stars are checked from x5 upward.
            if (config.isPremium && !config.isTrialUsed) {
                if (id == R.id.x1) {
                    // Example: at level 5, tapping x1 again drops to 4 and unchecks x1, leaving x2
                    // to x5 checked.
                    if (ratingLevel == 5) {
                        ratingLevel = 4;
                        star1.setCheck(false);
                        animated = (ratingLevel == 0 ? true : false);
                        updateButtons(view.getContext(), config, animated,listener);
                        return;
                    }
                    animated = (ratingLevel == 0 ? true : false);
                    ratingLevel = 5;
                    star1.setCheck(true);
                    star2.setCheck(true);
                    star3.setCheck(true);
                    star4.setCheck(true);
                    star5.setCheck(true);
                    updateButtons(view.getContext(), config, animated,listener);
                } else if (id == R.id.x2) {
                    if (ratingLevel == 4) {
                        ratingLevel = 3;
                        star2.setCheck(false);
                        animated = (ratingLevel == 0);
                        updateButtons(view.getContext(), config, animated,listener);
                        return;
                    }
                    animated = (ratingLevel == 0);
                    ratingLevel = 4;
                    star1.setCheck(false);
                    star2.setCheck(true);
                    star3.setCheck(true);
                    star4.setCheck(true);
                    star5.setCheck(true);
                    updateButtons(view.getContext(), config, animated,listener);
                } else if (id == R.id.x3) {
                    if (ratingLevel == 3) {
                        ratingLevel = 2;
                        star3.setCheck(false);
                        animated = (ratingLevel == 0);
                        updateButtons(view.getContext(), config, animated,listener);
                        return;
                    }
                    animated = (ratingLevel == 0);
                    ratingLevel = 3;
                    star1.setCheck(false);
                    star2.setCheck(false);
                    star3.setCheck(true);
                    star4.setCheck(true);
                    star5.setCheck(true);
                    updateButtons(view.getContext(), config, animated,listener);
                } else if (id == R.id.x4) {
                    if (ratingLevel == 2) {
                        ratingLevel = 1;
                        star4.setCheck(false);
                        animated = (ratingLevel == 0);
                        updateButtons(view.getContext(), config, animated,listener);
                        return;
                    }
                    animated = (ratingLevel == 0);
                    ratingLevel = 2;
                    star1.setCheck(false);
                    star2.setCheck(false);
                    star3.setCheck(false);
                    star4.setCheck(true);
                    star5.setCheck(true);
                    updateButtons(view.getContext(), config, animated,listener);
                } else if (id == R.id.x5) {
                    // Tapping the single checked star at level 1 returns to level 0, and
                    // updateButtons then disables the button again.
                    if (ratingLevel == 1) {
                        ratingLevel = 0;
                        star5.setCheck(false);
                        animated = false;
                        updateButtons(view.getContext(), config, animated,listener);
                        return;
                    }
                    animated = (ratingLevel == 0);
                    ratingLevel = 1;
                    star1.setCheck(false);
                    star2.setCheck(false);
                    star3.setCheck(false);
                    star4.setCheck(false);
                    star5.setCheck(true);
                    updateButtons(view.getContext(), config, animated,listener);
                }
            } else if (id == R.id.x1) {
                if (ratingLevel == 1) {
                    ratingLevel = 0;
                    star1.setCheck(false);
                    animated = false;
                    updateButtons(view.getContext(), config, animated,listener);
                    return;
                }
                // Example: from level 0, tapping x3 sets level 3 and checks x1 to x3; tapping x3
                // again drops to 2 and unchecks only x3.
                animated = (ratingLevel == 0);
                ratingLevel = 1;
                star1.setCheck(true);
                star2.setCheck(false);
                star3.setCheck(false);
                star4.setCheck(false);
                star5.setCheck(false);
                updateButtons(view.getContext(), config, animated,listener);
            } else if (id == R.id.x2) {
                if (ratingLevel == 2) {
                    ratingLevel = 1;
                    star2.setCheck(false);
                    animated = (ratingLevel == 0);
                    updateButtons(view.getContext(), config, animated,listener);
                    return;
                }
                animated = (ratingLevel == 0);
                ratingLevel = 2;
                star1.setCheck(true);
                star2.setCheck(true);
                star3.setCheck(false);
                star4.setCheck(false);
                star5.setCheck(false);
                updateButtons(view.getContext(), config, animated,listener);
            } else if (id == R.id.x3) {
                if (ratingLevel == 3) {
                    ratingLevel = 2;
                    star3.setCheck(false);
                    animated = (ratingLevel == 0);
                    updateButtons(view.getContext(), config, animated,listener);
                    return;
                }
                animated = (ratingLevel == 0);
                ratingLevel = 3;
                star1.setCheck(true);
                star2.setCheck(true);
                star3.setCheck(true);
                star4.setCheck(false);
                star5.setCheck(false);
                updateButtons(view.getContext(), config, animated,listener);
            } else if (id == R.id.x4) {
                if (ratingLevel == 4) {
                    ratingLevel = 3;
                    star4.setCheck(false);
                    animated = (ratingLevel == 0);
                    updateButtons(view.getContext(), config, animated,listener);
                    return;
                }
                animated = (ratingLevel == 0);
                ratingLevel = 4;
                star1.setCheck(true);
                star2.setCheck(true);
                star3.setCheck(true);
                star4.setCheck(true);
                star5.setCheck(false);
                updateButtons(view.getContext(), config, animated,listener);
            } else if (id == R.id.x5) {
                if (ratingLevel == 5) {
                    ratingLevel = 4;
                    star5.setCheck(false);
                    animated = (ratingLevel == 0);
                    updateButtons(view.getContext(), config, animated,listener);
                    return;
                }
                animated = (ratingLevel == 0);
                ratingLevel = 5;
                star1.setCheck(true);
                star2.setCheck(true);
                star3.setCheck(true);
                star4.setCheck(true);
                star5.setCheck(true);
                updateButtons(view.getContext(), config, animated,listener);
            }
        }
    }
}
