/*
 * Handles a successful load for one id. It records that id as selected, stores the ad on the card
 * and builds the view with createAdView. If a view results, it hands the view to the card's
 * current listener and hooks paid events; otherwise it reports failure.
 */
package ads.admob;

import android.app.Activity;
import android.view.View;

import request.AdErrorMessage;
import errorlog.ErrorLogger;

class NativeLoadedListener implements com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener {
    final AdmobNativeCard admobNativeCard;
    final Activity activity;
    final String adId;

    NativeLoadedListener(AdmobNativeCard admobNativeCard, Activity activity, String adId) {
        this.admobNativeCard = admobNativeCard;
        this.activity = activity;
        this.adId = adId;
    }

    @Override
    public void c(final com.google.android.gms.ads.nativead.NativeAd nativeAd1) {
        ErrorLogger.getInstance().logError(activity, "XAdmobNativeCard:" + admobNativeCard.positionKey + "#" + admobNativeCard.idList.indexOf(adId) + ":onAdLoaded");
        // The id is marked selected before rendering, so an ad that createAdView later rejects
        // still counts as the chosen id.
        admobNativeCard.adIdTracker.onIdSelected(activity, adId);
        admobNativeCard.nativeAd = nativeAd1;
        if (admobNativeCard.nativeAd != null) {
            View adView = admobNativeCard.createAdView(activity, admobNativeCard.layoutId, admobNativeCard.nativeAd);
            if (adView != null) {
                if (admobNativeCard.listener != null) {
                    admobNativeCard.listener.onAdRendered(activity, adView);
                    // Paid events are hooked only after a successful render and only while a
                    // listener exists.
                    admobNativeCard.nativeAd.i(new PaidEventListener(this));
                }
            } else {
                if (admobNativeCard.listener != null) {
                    admobNativeCard.listener.onAdLoadFailed(activity, new AdErrorMessage("XAdmobNativeCard:getAdView return null"));
                }
            }
        }
    }
}
