/*
 * Wraps a Google Mobile Ads banner view as an InlineAd. The constructor builds and sizes the view,
 * load() attaches a listener and requests an ad, and getView() hands the view out only after a
 * successful load. A failure during construction leaves no view, so load() reports failure at
 * once.
 */
package com.torsavia.adcool.banner;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;

import adsruntime.AdsAppRuntime;
import adbase.ViewIds;
import adnetwork.InlineAd;
import adsize.BannerSizeHelper;

class AdMobBannerAd implements InlineAd {

    private com.google.android.gms.ads.AdView adView;
    private boolean loaded;

    public AdMobBannerAd(Context context, String placement, boolean smart) {
        try {
            adView = new com.google.android.gms.ads.AdView(context);
            adView.setAdUnitId(placement);
            // When smart is true, the size comes from BannerSizeHelper for this context; otherwise
            // it is the fixed AdSize.m.
            AdSize adSize = smart ? BannerSizeHelper.getInstance().getBannerSize(context) : AdSize.m;
            adView.setAdSize(adSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void destroy() {
        if (adView != null) {
            adView.a();
            adView = null;
        }
    }

    @Override
    public View getView(Context context, int minWidth, int maxWidth) {
        // The width bounds are ignored; returns null until onAdLoaded has fired, and again after a
        // failed load.
        return loaded ? adView : null;
    }

    @Override
    public void load(InlineAd.Listener listener) {
        if (adView == null) {
            listener.onFailed(this);
            return;
        }

        // The current runtime config is applied before each request.
        AdsAppRuntime.applyConfig(AdsAppRuntime.getConfig());
        try {
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    loaded = false;
                    listener.onFailed(AdMobBannerAd.this);
                }

                @Override
                public void onAdLoaded() {
                    loaded = true;
                    adView.setTag(ViewIds.adLoadedTag, true);
                    listener.onLoaded(AdMobBannerAd.this);
                }
            });
            AdRequest.Builder builder = new AdRequest.Builder();
            adView.loadAd(builder.c());
        } catch (Exception e) {
            e.printStackTrace();
            // A setup error thrown here goes through the same onFailed path as a load error.
            listener.onFailed(AdMobBannerAd.this);
        }
    }
}
