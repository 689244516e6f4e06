package adbanner;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import adgate.AdGate;

/**
 * Loads one banner ad for a screen's banner container and puts it there once it has loaded.
 */
public class BannerLoader {
    private static final String AD_UNIT_ID = "YOUR_BANNER_AD_UNIT_ID";

    private AdView adView;

    /** onLoaded, if given, runs after the banner was placed. Nothing loads while ads are blocked. */
    public void load(Activity activity, ViewGroup container, Runnable onLoaded) {
        if (activity == null || container == null || AdGate.isAdLoadingBlocked()) {
            return;
        }
        if (adView != null) {
            adView.destroy();
        }
        AdView view = new AdView(activity);
        view.setAdUnitId(AD_UNIT_ID);
        view.setAdSize(AdSize.BANNER);
        view.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (adView != view) {
                    return;
                }
                container.removeAllViews();
                container.addView(view);
                container.setVisibility(View.VISIBLE);
                BannerManager.getInstance().setActiveContainer(container);
                if (onLoaded != null) {
                    onLoaded.run();
                }
            }
        });
        adView = view;
        view.loadAd(new AdRequest.Builder().build());
    }

    /** Drops the banner and empties the container. */
    public void release(ViewGroup container) {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        if (container != null) {
            container.removeAllViews();
        }
        BannerManager.getInstance().clearActiveContainer(container);
    }
}
