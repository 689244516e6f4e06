package adinit;

import android.app.Activity;

import ads.InterstitialAds;
import ads.NativeAds;
import adgate.AdGate;
import adsruntime.AdsAppRuntime;

/**
 * Sets the ads up for the main screen once storage access is settled: the ad runtime follows this
 * activity, and the full-screen and native ads start loading unless ads are blocked (ad-free or
 * switched off). onReady, if given, runs afterwards.
 */
public final class AdsBootstrap {

    private AdsBootstrap() {
    }

    public static void init(Activity activity, Runnable onReady) {
        AdsAppRuntime.attach(activity);
        if (!AdGate.isAdLoadingBlocked()) {
            InterstitialAds.load(activity);
            NativeAds.load(activity);
        }
        if (onReady != null) {
            onReady.run();
        }
    }
}
