package ads;

import android.app.Activity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import ads3.AdUnitIds;
import adsruntime.AdsAppRuntime;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The app's rewarded ad (watched for a reward): one ad is kept loaded; a show reports whether the
 * user earned the reward, and loads the next.
 */
public class RewardedAds {

    /** Told when the ad that shows now, or else at once, is closed. */
    public interface Callback {
        void onClosed();
    }

    private static RewardedAd loadedAd;
    private static boolean loading;
    private static boolean showing;
    private static Callback closeCallback;

    private RewardedAds() {
    }

    public static boolean isLoaded() {
        return loadedAd != null;
    }

    public static void request(Activity activity) {
        load(activity);
    }

    public static void load(Activity activity) {
        if (activity == null || loading || loadedAd != null) {
            return;
        }
        loading = true;
        RewardedAd.load(activity, AdUnitIds.randomRewardedAdUnit(), new AdRequest.Builder().build(),
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        loading = false;
                        loadedAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        loading = false;
                    }
                });
    }

    /** onResult gets true after the ad closed with the reward earned, false otherwise. */
    public static void show(Activity activity, Function1<? super Boolean, Unit> onResult) {
        RewardedAd ad = loadedAd;
        if (activity == null || ad == null) {
            load(activity);
            onResult.invoke(false);
            return;
        }
        loadedAd = null;
        boolean[] earned = {false};
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                onClosed(activity);
                onResult.invoke(earned[0]);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                onClosed(activity);
                onResult.invoke(false);
            }
        });
        showing = true;
        AdsAppRuntime.getScheduler().onFullScreenAdShown();
        ad.show(activity, item -> earned[0] = true);
    }

    /** Runs the callback when the ad now showing closes, or at once when none shows. */
    public static void show(Callback callback) {
        if (showing) {
            closeCallback = callback;
        } else {
            callback.onClosed();
        }
    }

    private static void onClosed(Activity activity) {
        showing = false;
        AdsAppRuntime.getScheduler().onFullScreenAdDismissed();
        Callback callback = closeCallback;
        closeCallback = null;
        if (callback != null) {
            callback.onClosed();
        }
        load(activity);
    }
}
