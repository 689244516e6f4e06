package ads;

import android.app.Activity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import ads3.AdUnitIds;
import adsruntime.AdsAppRuntime;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The app's full-screen ad between screens: one ad is kept loaded; a show uses it when the ad
 * runtime allows one now, and loads the next.
 */
public class InterstitialAds {

    /** Told when the ad that shows now, or else at once, is closed. */
    public interface Callback {
        void onClosed();
    }

    private static InterstitialAd loadedAd;
    private static boolean loading;
    private static boolean showing;
    private static Callback closeCallback;

    private InterstitialAds() {
    }

    public static boolean isLoaded() {
        return loadedAd != null;
    }

    public static void load(Activity activity) {
        if (activity == null || loading || loadedAd != null || AdsAppRuntime.isAdFree()) {
            return;
        }
        loading = true;
        InterstitialAd.load(activity, AdUnitIds.randomInterstitialAdUnit(), new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        loading = false;
                        loadedAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        loading = false;
                    }
                });
    }

    /** onResult gets true when the ad showed (after it closed), false when none could show. */
    public static void show(Activity activity, Function1<? super Boolean, Unit> onResult) {
        InterstitialAd ad = loadedAd;
        if (activity == null || ad == null || AdsAppRuntime.isAdShowSuppressed()) {
            load(activity);
            onResult.invoke(false);
            return;
        }
        loadedAd = null;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                onClosed(activity);
                onResult.invoke(true);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                onClosed(activity);
                onResult.invoke(false);
            }
        });
        showing = true;
        AdsAppRuntime.getScheduler().onFullScreenAdShown();
        ad.show(activity);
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
