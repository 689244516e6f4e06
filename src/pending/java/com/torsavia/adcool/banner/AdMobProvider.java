/*
 * Supplies this package's banner implementations for one ad network: a self-refreshing banner and
 * a one-shot inline banner.
 */
package com.torsavia.adcool.banner;

import android.content.Context;

import adnetwork.AdInstance;
import adnetwork.AdNetworkProvider;
import adnetwork.BannerAd;
import adnetwork.InlineAd;
import adnetwork.PlacementAd;

public class AdMobProvider implements AdNetworkProvider {

    @Override
    public BannerAd createRefreshingBanner(Context context, String placement) {
        return new RefreshingBannerAd(context, placement);
    }

    @Override
    public InlineAd createBanner(Context context, String placement, boolean smart) {
        return new AdMobBannerAd(context, placement, smart);
    }

    @Override
    public PlacementAd createPlacementAd(Context context, String placement) {
        // Placement ads and ad instances are not offered, so callers get null.
        return null;
    }

    @Override
    public AdInstance createAdInstance(Context context, String placement) {
        return null;
    }

    @Override
    public String getName() {
        // Fixed identifier returned as the provider's name.
        return "nba";
    }
}
