/*
 * Keeps at most one native ad loaded across the app and shows it in a container. load starts a
 * request only when no ad is loaded or being loaded and the user is not ad-free; either load
 * callback clears the loading flag. show takes the loaded ad out, so each ad is placed once, puts
 * it in the container in place of its old views, and starts the next load. With nothing to show,
 * show only asks for a load; the container is still remembered for the one-argument show.
 */
package ads;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import adsruntime.AdsAppRuntime;

/**
 * The app's native ad (result pages): one ad is kept loaded and shown in the container given.
 */
public class NativeAds {
    private static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID_5";

    private static NativeAd loadedAd;
    private static boolean loading;
    private static ViewGroup lastContainer;

    private NativeAds() {
    }

    public static boolean isLoaded() {
        return loadedAd != null;
    }

    public static void load(Activity activity) {
        if (activity == null || loading || loadedAd != null || AdsAppRuntime.isAdFree()) {
            return;
        }
        loading = true;
        AdLoader loader = new AdLoader.Builder(activity, AD_UNIT_ID)
                .forNativeAd(ad -> {
                    loading = false;
                    loadedAd = ad;
                })
                .withAdListener(new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError error) {
                        loading = false;
                    }
                })
                .build();
        loader.loadAd(new AdRequest.Builder().build());
    }

    /** Shows the loaded ad in the container last given. */
    public static void show(Activity activity) {
        if (lastContainer != null) {
            show(activity, lastContainer);
        }
    }

    public static void show(Activity activity, ViewGroup adContainer) {
        // Stored before the checks, so a later show(activity) targets this container even when
        // nothing can be shown now.
        lastContainer = adContainer;
        NativeAd ad = loadedAd;
        if (activity == null || ad == null || AdsAppRuntime.isAdFree()) {
            load(activity);
            return;
        }
        // Cleared before the load at the end. While it is set, load returns at once and no next ad
        // would be requested.
        loadedAd = null;
        NativeAdView adView = new NativeAdView(activity);
        TextView headline = new TextView(activity);
        headline.setText(ad.getHeadline());
        adView.addView(headline);
        adView.setHeadlineView(headline);
        adView.setNativeAd(ad);
        adContainer.removeAllViews();
        adContainer.addView(adView);
        load(activity);
    }
}
