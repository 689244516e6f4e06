/*
 * Forwards each paid event of the card's current ad to AdManager.reportPaidEvent. It passes the
 * position id, the ad's h().a() value (empty when h() is null), a fixed source name and
 * commonConfig.
 */
package ads.admob;

import admobsdk.AdManager;

class PaidEventListener implements com.google.android.gms.ads.OnPaidEventListener {
    private final NativeLoadedListener nativeLoadedListener;

    PaidEventListener(NativeLoadedListener nativeLoadedListener) {
        this.nativeLoadedListener = nativeLoadedListener;
    }

    @Override
    public void a(com.google.android.gms.ads.AdValue adValue) {
        AdManager.reportPaidEvent(nativeLoadedListener.activity, adValue, nativeLoadedListener.admobNativeCard.adPositionId, nativeLoadedListener.admobNativeCard.nativeAd.h() != null ? nativeLoadedListener.admobNativeCard.nativeAd.h().a() : "", "XAdmobNativeCard", nativeLoadedListener.admobNativeCard.commonConfig);
    }
}
