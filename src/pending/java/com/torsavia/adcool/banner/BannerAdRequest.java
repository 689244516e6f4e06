/*
 * Holds one banner loader built for a placement, together with its creation time, so a refreshing
 * banner can start, age-check and cancel a replacement request.
 */
package com.torsavia.adcool.banner;

import adbase.SizeSelector;
import rewardads.AdUnitSource;
import rewardads.BannerAdListener;
import rewardads.BannerAdLoader;

class BannerAdRequest {

    /**
     * Read by RefreshingBannerAd.requestNewAd to decide whether this request has gone stale.
     */
    final long createdAt = System.currentTimeMillis();
    private final BannerAdLoader ad;

    BannerAdRequest(String placement) {
        ad = new BannerAdLoader(AdUnitSource.forPlacement(placement), false, SizeSelector.DEFAULT);
    }

    void cancel() {
        ad.destroy(true);
    }

    void load(BannerAdListener requestListener) {
        ad.setListener(requestListener);
        ad.load();
    }

    BannerAdLoader getAd() {
        return ad;
    }
}
