/*
 * Decides when to show an in-app rating dialog, driven by counters and flags in PrefStore. Callers
 * move a usage counter (pxl8JLgK) with increaseRateAttempts and decreaseRateAttempts.
 * maybeShowRateDialog checks install-age milestones, or compares the counter against a threshold
 * picked by the stage counter rdjYwzlo, and then schedules a delayed prompt through the
 * application. Once the dialog listener sets kgecOlVO, after a rating or feedback, all later
 * counting and prompting stop. Users detected as Indonesian get no dialog unless the rateAllowInNi
 * config value is true.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import app.rate.RateHelper;

import filemanger.manager.iostudio.manager.MyApplication;

import files.fileexplorer.filemanager.R;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import install.InstallTimeProvider;

import listener.RateListener;

import analytics2.EventLogger;

public class RatingHelper {


    /**
     * Counts whole days since install, truncated, so 71 hours counts as 2.
     */
    private static long getDaysSinceInstall() {
        long installTime = InstallTimeProvider.getInstance().getInstallTime();
        Date installDate = new Date(installTime);

        // 计算安装至今的天数
        Date currentDate = new Date();
        long diffInMillis = currentDate.getTime() - installDate.getTime();
        return TimeUnit.MILLISECONDS.toDays(diffInMillis);
    }

    public static void decreaseRateAttempts() {
        boolean rated = PrefStore.getBoolean2("kgecOlVO", false);
        if (rated)
            return;
        int rateNeedCount = PrefStore.getInt2("rdjYwzlo", 0);
        // From stage 5 on, maybeShowRateDialog no longer prompts by count, so the counter is left
        // frozen.
        if (rateNeedCount >= 5)
            return;

        int attempts = PrefStore.getInt2("pxl8JLgK", 0);
        // Floors the value at zero so the counter never goes negative.
        PrefStore.putInt2("pxl8JLgK", Math.max(attempts - 1, 0));
    }

    private static boolean isIndonesianLocale(Locale locale) {

        if (locale != null) {
            String country;
            String lang;
            try {
                country = locale.getCountry();
                lang = locale.getLanguage();
                if (!TextUtils.isEmpty(country) && country.equalsIgnoreCase("ID")) {
                    return true;
                }
                // Any language code beginning with "in" matches, which covers the legacy
                // Indonesian code that LanguageUtils uses.
                if (!TextUtils.isEmpty(lang) && lang.toLowerCase().startsWith("in")) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    public static boolean isIndonesianUser(Context context) {
        Locale defaultLocale = Locale.getDefault();
        if (isIndonesianLocale(defaultLocale)) {
            return true;
        }

        // Falls back to the Context's configuration locale when the process default does not
        // match, since the two can differ.
        Configuration cfg = context.getResources().getConfiguration();
        if (cfg != null) {
            Locale configLocale = cfg.locale;
            if (isIndonesianLocale(configLocale)) {
                return true;
            }

        }

        return false;
    }

    private static void onDelayedRatePrompt(final Activity activity, final int rateType, final int attempt) {
        // Skipped entirely when the activity is closing, so the stage is not advanced and the
        // counter is not reset.
        if (activity.isFinishing())
            return;


        if (!isIndonesianUser(MyApplication.requireApp()) || AppConfig.getInstance().getBoolean("rateAllowInNi", false)) {
            // Rate type 1 never shows the dialog but still advances the stage below, so stages are
            // used up silently.
            if (rateType != 1) {
                final boolean isDarkMode = ThemeManager.isDarkTheme();
                showRateDialog(activity, isDarkMode);
            }
        }

        // Runs whether or not the dialog appeared: it stores the new stage and restarts counting
        // toward the next threshold.
        PrefStore.putInt2("rdjYwzlo", attempt);
        PrefStore.putInt2("pxl8JLgK", 0);


    }

    private static void onDelayedRatePromptWithCount(final Activity activity, final int rateType, final int deletedCount) {
        if (activity.isFinishing())
            return;


        if (!isIndonesianUser(MyApplication.requireApp()) || AppConfig.getInstance().getBoolean("rateAllowInNi", false)) {
            if (rateType != 1) {
                final boolean isDarkMode = ThemeManager.isDarkTheme();
                // The day milestone (3 or 7) is passed as the count used in the dialog title.
                showRateDialogWithCount(activity, isDarkMode, deletedCount);
            }
        }

        // Unlike the count-based prompt, this leaves the stage in rdjYwzlo unchanged.
        PrefStore.putInt2("pxl8JLgK", 0);


    }


    /**
     * 增加评分尝试次数
     */
    public static void increaseRateAttempts() {
        boolean rated = PrefStore.getBoolean2("kgecOlVO", false);
        if (rated)
            return;
        int rateNeedCount = PrefStore.getInt2("rdjYwzlo", 0);
        if (rateNeedCount >= 5)
            return;

        int attempts = PrefStore.getInt2("pxl8JLgK", 0);
        PrefStore.putInt2("pxl8JLgK", attempts + 1);

    }

    public static void showRateDialog(final Activity activity, boolean isDarkMode) {
        showRateDialogWithCount(activity, isDarkMode, -1);
    }

    public static void showRateDialogWithCount(final Activity activity, boolean isDarkMode, int deletedCount) {
        RateHelper rateHelper5 = new RateHelper(activity, true, isDarkMode);
        // showRateDialog passes -1, which keeps the default title.
        if (deletedCount > 0) {
            rateHelper5.setTitle(activity.getString(R.string.tf, deletedCount));
        }
        rateHelper5.showRate(activity, new RateListener() {
            @Override
            public void onManualFeedback() {
                // Each positive outcome sets kgecOlVO, after which maybeShowRateDialog returns
                // false and the counter stays frozen.
                PrefStore.putBoolean2("kgecOlVO", true);
                EventLogger.trackEventWithExtra("Rate", "manualFeedback", "");
                DlgUtils.showFeedbackFromPage(activity, "Rate");
            }

            @Override
            public void onRatingSelected(int i) {

            }

            @Override
            public void onRateUs() {
                PrefStore.putBoolean2("kgecOlVO", true);
                EventLogger.trackEventWithExtra("Rate", "rateUs", "");
                PrefStore.putBoolean2("hasRated", true);
            }

            @Override
            public void onError(Throwable th) {

            }

            // Cancelling only logs, so prompting resumes at later thresholds.
            @Override
            public void onCancel(int i) {
                // analytics
                EventLogger.trackEventWithExtra("Rate", "cancelDialog", "");

            }

            @Override
            public void onSendFeedback() {
                PrefStore.putBoolean2("kgecOlVO", true);
                //标记不再显示提示框
                EventLogger.trackEventWithExtra("Rate", "haveSendFeedback", "");
                DlgUtils.showFeedbackFromPage(activity, "Rate");

            }

            @Override
            public void onLogEvent(String str, String str2, String str3) {
                // Joins the second and third values with a slash into one action label.
                EventLogger.trackAction(str, str2 + "/" + str3);

            }
        }, true);
    }

    public static boolean maybeShowRateDialog(final Activity activity, boolean fromOpen) {
        boolean rated = PrefStore.getBoolean2("kgecOlVO", false);
        if (rated) {
            return false;
        }

        final int rateType = AppConfig.getRateType();

        // 计算安装天数
        long daysSinceInstall = fromOpen ? 0 : getDaysSinceInstall();

        // 检查是否需要延迟显示
        if (daysSinceInstall >= 7 && !PrefStore.getBoolean2("is_use_7_days_rate", true)) {
            // Reached only when is_use_7_days_rate is stored as false, since a missing key reads
            // as true. The 3-day flag is set too, so that milestone cannot fire after this one.
            // When fromOpen is true, days is zero and both milestones are skipped.
            PrefStore.putBoolean2("is_use_7_days_rate", true);
            PrefStore.putBoolean2("is_use_3_days_rate", true);
            scheduleDelayedRateCheck(activity, rateType, 7);
            return true;
        }

        if (daysSinceInstall >= 3 && !PrefStore.getBoolean2("is_use_3_days_rate", true)) {
            PrefStore.putBoolean2("is_use_3_days_rate", true);
            scheduleDelayedRateCheck(activity, rateType, 3);
            return true;
        }

        // Stages 0 to 4 need usage counts of 1, 5, 6, 18 and 20. For example, stage 2 with a
        // counter of 6 schedules a prompt that stores stage 3 and resets the counter, so the next
        // prompt waits for 18. Rate types other than 1 and 2 never prompt here.
        final int attempt = PrefStore.getInt2("rdjYwzlo", 0);
        if (attempt < 5) {
            if (rateType == 1 || rateType == 2) {
                final long nextAttemptNeedCount;
                if (attempt == 0) {
                    nextAttemptNeedCount = 1;
                } else if (attempt == 1) {
                    nextAttemptNeedCount = 5;
                } else if (attempt == 2) {
                    nextAttemptNeedCount = 6;
                } else if (attempt == 3) {
                    nextAttemptNeedCount = 18;
                } else {
                    nextAttemptNeedCount = 20;
                }

                final int attemptNew = attempt + 1;
                int needCount = PrefStore.getInt2("pxl8JLgK", 0);
                if (needCount >= nextAttemptNeedCount) {
                    MyApplication.requireApp().postDelayedTask(() ->
                            onDelayedRatePrompt(activity, rateType, attemptNew), 500);
                    // True means a prompt was scheduled, not that a dialog will appear, since the
                    // delayed callback may still skip it.
                    return true;
                }

            }
        }

        return false;
    }

    private static void scheduleDelayedRateCheck(final Activity activity, final int rateType, final int days) {
        MyApplication.requireApp().postDelayedTask(() -> {
            onDelayedRatePromptWithCount(activity, rateType, days);
        }, 500);
    }
}
