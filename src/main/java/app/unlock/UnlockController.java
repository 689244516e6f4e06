package app.unlock;

import android.app.Activity;
import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;

import ads.RewardedAds;
import analytics2.Analytics;
import files.fileexplorer.filemanager.R;

/**
 * Unlocks a locked choice (a folder style) for this screen: the user either watches a rewarded ad,
 * which unlocks it only when the reward was earned, or goes to the upgrade page. Nothing else
 * unlocks it.
 *
 * @param <T> the choice handed back when unlocked
 */
public class UnlockController<T> {

    /** Told how an unlock request ended. */
    public interface UnlockCallback<T> {
        void onUnlocked(T value, boolean rewarded);

        void onUnlockCancelled();

        void onUpgradeRequested();
    }

    private Activity activity;
    private UnlockCallback<T> callback;
    private final String source;
    private Dialog dialog;

    public UnlockController(Activity activity, UnlockCallback<T> callback, String source) {
        this.activity = activity;
        this.callback = callback;
        this.source = source;
    }

    /** Starts loading the rewarded ad, so it is ready by the time the user asks. */
    public void register() {
        RewardedAds.load(activity);
    }

    public void requestUnlock(T value) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Analytics.trackEvent("Unlock", "Show_" + source);
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.unlock_title)
                .setMessage(R.string.unlock_message)
                .setPositiveButton(R.string.unlock_watch_ad, (d, which) -> watchAd(value))
                .setNegativeButton(R.string.unlock_upgrade, (d, which) -> {
                    if (callback != null) {
                        callback.onUpgradeRequested();
                    }
                })
                .setOnCancelListener(d -> {
                    if (callback != null) {
                        callback.onUnlockCancelled();
                    }
                })
                .show();
    }

    private void watchAd(T value) {
        if (activity == null) {
            return;
        }
        RewardedAds.show(activity, rewarded -> {
            if (callback != null) {
                if (rewarded) {
                    callback.onUnlocked(value, true);
                } else {
                    callback.onUnlockCancelled();
                }
            }
            return kotlin.Unit.INSTANCE;
        });
    }

    public void onPause() {
    }

    /** Back on the screen (after an ad or the upgrade page): the next rewarded ad starts loading. */
    public void onResume() {
        if (activity != null) {
            RewardedAds.load(activity);
        }
    }

    /** Drops the dialog and the screen; later ad results are ignored. */
    public void release() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
        callback = null;
        activity = null;
    }
}
