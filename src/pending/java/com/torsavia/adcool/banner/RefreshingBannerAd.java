/*
 * Shows one banner loader and, when a refresh fires, loads a replacement in a separate
 * BannerAdRequest, swapping it in only once it is ready. Events from the shown loader reach this
 * object's own callbacks and go on to the outer listener. The pending request reports through
 * requestListener instead. attachTo gives the banner view a RefreshTask, which later calls
 * requestNewAd to start the next request. destroy() stops further refreshing and cancels any
 * pending request.
 */
package com.torsavia.adcool.banner;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.google.android.gms.ads.AdSize;

import adbase.SizeSelector;
import adbase.ViewIds;
import adnetwork.BannerAd;
import adutil.AdAvailability;
import adutil.ViewUtils;
import rewardads.AdUnitSource;
import rewardads.BannerAdListener;
import rewardads.BannerAdLoader;

class RefreshingBannerAd implements BannerAd, BannerAdListener {

    static final long REFRESH_INTERVAL_MILLIS = 60_000;
    private BannerAdRequest pendingRequest;
    private BannerAdLoader currentAd;
    private final String placement;
    private BannerAd.Listener listener;
    private boolean destroyed;
    /**
     * Set on each load and on each swap; RefreshTask adds the refresh interval to it.
     */
    long lastLoadTime;

    RefreshingBannerAd(Context context, String placement) {
        this.placement = placement;

        currentAd = new BannerAdLoader(AdUnitSource.forPlacement(placement), false, SizeSelector.DEFAULT);
        currentAd.setListener(this);
    }

    @Override
    public void onAdFailed(int code) {
        if (listener != null) {
            listener.onFailed(this);
        }
    }

    // Swaps in the pending ad once it is ready, keeping the current container.
    private void showPendingAd() {
        if (pendingRequest == null || pendingRequest.getAd() == null) return;

        BannerAdLoader ad = pendingRequest.getAd();
        // Not ready yet, so the request stays pending for a later onAdLoaded.
        if (!ad.isReady()) return;

        pendingRequest = null;
        ad.setListener(this);

        // Read before the swap, since getParent() looks at currentAd's view.
        ViewGroup parent = (ViewGroup) getParent();

        if (currentAd != ad) currentAd.discard();
        this.currentAd = ad;

        lastLoadTime = System.currentTimeMillis();

        // The new view takes the old view's container; if nothing was attached, it waits for
        // attachTo.
        if (parent != null) attachTo(parent);
    }

    private final BannerAdListener requestListener = new BannerAdListener() {
        @Override
        public void onAdFailed(int code) {
            // Cleared so the next requestNewAd starts a fresh request instead of waiting on this
            // one.
            pendingRequest.cancel();
            pendingRequest = null;
            RefreshingBannerAd.this.onAdFailed(code);
        }

        @Override
        public void onAdLoaded(View view) {
            showPendingAd();
        }

        @Override
        public void onAdClicked() {
            RefreshingBannerAd.this.onAdClicked();
        }
    };

    @Override
    public void attachTo(ViewGroup container) {

        View view = currentAd.getView();
        if (view == null) return;
        if (view != null) {
            AdView adView = view.findViewById(ViewIds.bannerView);

            if (adView != null) {
                // A new task on each attach, so its deadline follows the current lastLoadTime.
                adView.setAutoRefreshHelper(new RefreshTask(this));
            }
        }

        // A view can have only one parent, so it is detached before being added.
        ViewUtils.removeFromParent(view);

        container.addView(view);
    }

    @Override
    public void destroy() {
        currentAd.destroy(true);
        if (pendingRequest != null) pendingRequest.cancel();
        pendingRequest = null;
        // From now on requestNewAd does nothing and isLoaded returns false.
        destroyed = true;
    }

    @Override
    public void load(AdSize adSize, BannerAd.Listener listener) {
        // adSize is not used, because the loader was built with SizeSelector.DEFAULT.
        this.listener = listener;

        currentAd.load();
    }

    @Override
    public ViewParent getParent() {
        return currentAd.getView() != null ? currentAd.getView().getParent() : null;
    }

    @Override
    public void onAdLoaded(View view) {
        lastLoadTime = System.currentTimeMillis();

        if (listener != null) {
            listener.onLoaded(this);
        }
    }

    @Override
    public boolean isLoaded() {
        return !destroyed && currentAd.isReady();
    }

    void requestNewAd() {
        if (destroyed) return;

        if (!AdAvailability.isAvailable()) {
            return;
        }

        // A request younger than the refresh interval is left running.
        if (pendingRequest != null) {
            long elapsed = System.currentTimeMillis() - pendingRequest.createdAt;
            // Example: a request created at 0 and checked at 45,000 is left running; checked at
            // 61,000, it is cancelled and replaced.
            if (elapsed <= REFRESH_INTERVAL_MILLIS) {
                return;
            }

            pendingRequest.cancel();
        }

        pendingRequest = new BannerAdRequest(placement);
        // Uses requestListener, so this loader's events reach showPendingAd until the swap.
        pendingRequest.load(requestListener);
    }

    @Override
    public void onAdClicked() {
        if (listener != null) {
            listener.onClicked(this);
        }
    }
}
