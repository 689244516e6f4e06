/*
 * Loads one interstitial ad by trying ten distinct unit ids one at a time, in an order chosen by
 * AdGroupUtils, and then shows it, optionally behind a loading dialog. load checks the request
 * extras, builds the try order and the tracker, and starts SDK initialization. InitCallback moves
 * to the UI thread and calls loadAd at offset 0, and each LoadCallback failure calls loadAd with
 * the next offset until the order runs out. The loaded ad lives in interstitialAd, which isReady
 * reads and the full-screen callbacks clear. show needs a prior successful load, and present
 * detaches callbacks and sets destroyed so that a pending failure stops moving to the next id.
 */
package ads.admob;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.ArrayList;

import admobutil.AdmobHelper;
import admobutil.InitListener;
import app.ads.AdProvider;
import app.ads.ConfigurableAd;
import ads.request.AdKeyWrapper;
import ads.request.AdRequestItem;
import ads.request.AdRequestList;
import common.BaseListAdapter;
import prefs.PrefsUtil;
import debug.DebugFlags;
import dialog.LoadingDialog;
import errorlog.ErrorLogger;

public class AdmobInterstitial extends ConfigurableAd {
    /**
     * Read from the "ad_for_child" extra; when true, load calls AdmobHelper.setForChild before
     * initializing.
     */
    boolean forChild;
    String commonConfig;
    boolean skipInit;
    String positionKey = "";
    /**
     * load requires exactly ten distinct ids here; log lines use each id's index in this list.
     */
    ArrayList<String> idList;
    /**
     * The order in which ids are tried; the offset passed to loadAd indexes this list, not idList.
     */
    ArrayList<String> loadOrder;
    String placement = "";
    AdProvider.AdListener2 listener;
    AdRequestItem params;
    /**
     * Told which id loaded (onIdSelected) or failed (onIdFailed).
     */
    AdGroupLoader requestTracker;
    InterstitialAd interstitialAd;
    LoadingDialog loadingDialog = null;
    /**
     * Recomputed on every loadAd call; when false, showAd wraps the show in BaseListAdapter
     * onShowStart/onShowEnd.
     */
    boolean adAllowed = false;
    /**
     * Set by present and checked before the next id is tried after a load failure.
     */
    boolean destroyed = false;

    @Override
    public String getUnitId() {
        // placement stays "" until load copies positionKey into it.
        return "XAdmobInterstitial@" + describeKey(placement);
    }

    @Override
    public void load(Activity activity, AdRequestList requestList, AdProvider.AdListener2 listener) {

        ErrorLogger.getInstance().logError(activity, "XAdmobInterstitial:load");
        // A null listener throws because there would be no way to report the error; other bad
        // input is reported through listener.onAdLoaded with an AdKeyWrapper message and no ad.
        if (activity == null || requestList == null || requestList.getRequest() == null || listener == null) {
            if (listener == null) {
                throw new IllegalArgumentException("XAdmobInterstitial:Please check MediationListener is right.");

            }
            listener.onAdLoaded(activity, new AdKeyWrapper("XAdmobInterstitial:Please check params is right."));
            return;
        }
        this.listener = listener;
        params = requestList.getRequest();
        // If extras are null, the fields keep their earlier values, so on a fresh instance
        // positionKey is still "" and the placement check below throws.
        if (params.getExtras() != null) {
            forChild = params.getExtras().getBoolean("ad_for_child");
            commonConfig = params.getExtras().getString("common_config", "");
            skipInit = params.getExtras().getBoolean("skip_init");
            positionKey = params.getExtras().getString("ad_position_key", "");
            idList = params.getExtras().getStringArrayList("id_list");
        }
        placement = positionKey;
        if (TextUtils.isEmpty(placement)) {
            throw new IllegalArgumentException("XAdmobInterstitial:Please check ad_position_key is right.");

        }
        // A null list, or a list of nine or eleven ids, throws here.
        if (idList == null || idList.size() != 10) {
            throw new IllegalArgumentException("XAdmobInterstitial:Please check ad id is right.");

        }
        // For ids "a","b","a",… the third entry is already in tempSet, so this throws.
        ArrayList<String> tempSet = new ArrayList<>();
        for (String id : idList) {
            if (tempSet.contains(id)) {
                throw new IllegalArgumentException("XAdmobInterstitial:Request id list has same id.");
            }
            tempSet.add(id);
        }
        tempSet.clear();

        // create group ids
        loadOrder = AdGroupUtils.selectGroupIds(activity, positionKey, idList);
        // The tracker gets both the full id list and the chosen order.
        requestTracker = new AdGroupLoader(idList, loadOrder, positionKey);

        if (forChild) {
            AdmobHelper.setForChild();
        }
        // load returns here and loading continues asynchronously through InitCallback.
        AdmobHelper.initialize(activity, skipInit, new InitCallback(activity, listener));
    }

    /**
     * With no loaded ad, nothing is shown and the callback gets false. Otherwise the callback gets
     * true as soon as show is called, and the actual outcome arrives through the full-screen
     * callbacks below.
     */
    private void showAd(Activity activity, ResultCallback callback) {
        boolean result = false;
        try {
            if (interstitialAd != null) {
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdClicked() {
                        super.onAdClicked();
                        if (listener != null) {
                            listener.onAdClicked(activity);
                        }
                        ErrorLogger.getInstance().logError(activity, "XAdmobInterstitial:onAdClicked");
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent();
                        // A shown ad can't be shown again, so isReady answers false until the next load.
                        interstitialAd = null;
                        // Matches the onShowStart call made before show, which happens only when
                        // adAllowed was false at the last load.
                        if (!adAllowed) {
                            BaseListAdapter.getInstance().onShowEnd(activity);
                        }
                        if (listener != null) {
                            listener.onAdClosed(activity);
                        }
                        ErrorLogger.getInstance().logError(activity, "XAdmobInterstitial:onAdDismissedFullScreenContent");
                        dismissLoadingDialog();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        super.onAdFailedToShowFullScreenContent(adError);
                        interstitialAd = null;
                        if (!adAllowed) {
                            BaseListAdapter.getInstance().onShowEnd(activity);
                        }
                        if (listener != null) {
                            listener.onAdClosed(activity);
                        }
                        ErrorLogger.getInstance().logError(activity, "XAdmobInterstitial:onAdFailedToShowFullScreenContent:" + adError.toString());
                        dismissLoadingDialog();
                    }

                    @Override
                    public void onAdImpression() {
                        super.onAdImpression();
                        ErrorLogger.getInstance().logError(activity, "XAdmobInterstitial:onAdImpression");
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        super.onAdShowedFullScreenContent();
                        if (listener != null) {
                            listener.onAdImpression(activity);
                        }
                        ErrorLogger.getInstance().logError(activity, "XAdmobInterstitial:onAdShowedFullScreenContent");
                        // The dialog is closed once the ad covers the screen.
                        dismissLoadingDialog();
                    }
                });
                if (!adAllowed) {
                    BaseListAdapter.getInstance().onShowStart(activity);
                }
                interstitialAd.show(activity);
                result = true;
            }

        } catch (Exception e) {
            // An exception from show leaves result false, so the callback reports false.
            e.printStackTrace();
            // 防止广告不显示时 弹窗消失不了的情况
            dismissLoadingDialog();
        }
        if (callback != null) {
            callback.onResult(result);
        }
    }

    @Override
    public synchronized void show(Activity activity, ResultCallback callback) {

        try {
            loadingDialog = createAd(activity, positionKey, "admob_i_loading_time", commonConfig);
            if (loadingDialog != null) {
                loadingDialog.setOnReadyListener(new LoadingDialog.OnReadyListener() {
                    @Override
                    public void onReady() {
                        showAd(activity, callback);
                    }
                });
                loadingDialog.show();
            } else {
                showAd(activity, callback);
            }

        } catch (Throwable e) {
            // Any Throwable reaching here closes the dialog and reports false to the callback.
            e.printStackTrace();

            // 防止广告不显示时 弹窗消失不了的情况
            dismissLoadingDialog();
            if (callback != null) {
                callback.onResult(false);
            }
        }
    }

    /**
     * Swallows errors from dismiss, because it is called from several end-of-show paths, including
     * catch blocks.
     */
    private void dismissLoadingDialog() {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized boolean isReady() {
        // Becomes true after a successful load, and false again once that ad is dismissed or fails
        // to show.
        return interstitialAd != null;
    }

    @Override
    public synchronized void present(Activity activity) {
        try {
            detachCallbacks(interstitialAd);
            destroyed = true;
            loadingDialog = null;
            ErrorLogger.getInstance().logError(activity, "XAdmobInterstitial:destroy");
        } catch (Throwable e) {
            ErrorLogger.getInstance().logException(activity, e);
        }
    }

    /**
     * Holds the activity and listener given to load for use when initialization finishes.
     */
    private class InitCallback implements InitListener {
        final Activity activity;
        final AdProvider.AdListener2 listener;

        InitCallback(Activity activity, AdProvider.AdListener2 listener) {
            this.activity = activity;
            this.listener = listener;
        }

        @Override
        public void onInitResult(boolean result) {
            // Runs the outcome on the activity's UI thread, so loadAd and the listener calls
            // happen there.
            activity.runOnUiThread(new InitRunnable(result));
        }

        private class InitRunnable implements Runnable {
            final boolean result;

            InitRunnable(boolean result) {
                this.result = result;
            }

            @Override
            public void run() {
                // Success starts with offset 0, the first id in loadOrder.
                if (result) {
                    loadAd(activity, 0);
                } else if (listener != null) {
                    listener.onAdLoaded(activity, new AdKeyWrapper("XAdmobInterstitial:Admob has not been inited or is initing"));
                }
            }
        }
    }

    /**
     * Tries the id at loadOrder[offset]. With ten ids, offsets 0 to 9 are valid and offset 10
     * reports "Group index error."
     */
    final void loadAd(Activity activity, int offset) {
        if (loadOrder == null || offset >= loadOrder.size()) {
            if (listener != null) {
                listener.onAdLoaded(activity, new AdKeyWrapper("XAdmobInterstitial:Group index error."));
            }
            return;
        }

        String id = loadOrder.get(offset);
        try {
            if (DebugFlags.logEnabled) {
                Log.e("ad_log", "XAdmobInterstitial:" + positionKey + "#" + idList.indexOf(id) + ":id " + id);
            }
            AdRequest.Builder builder = new AdRequest.Builder();
            // The "npa"="1" extra asks AdMob for non-personalized ads.
            if (PrefsUtil.getConsentStatus(activity) == ConsentStatus.NON_PERSONALIZED) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }
            // Computed again on each attempt and passed to AdmobHelper before the request is sent.
            if (DebugFlags.isAllowed(activity) || BaseListAdapter.isAllowed(activity)) {
                adAllowed = true;
            } else {
                adAllowed = false;
            }
            AdmobHelper.setAdAllowed(activity, adAllowed);
            InterstitialAd.load(activity.getApplicationContext(), id, builder.build(), new LoadCallback(activity, id, offset));
        } catch (Throwable e) {
            requestTracker.onIdFailed(activity, id);
            if (listener != null) {
                listener.onAdLoaded(activity, new AdKeyWrapper("XAdmobInterstitial:load exception, please check log"));
            }
            ErrorLogger.getInstance().logException(activity, e);
        }
    }

    /**
     * Keeps the id and its offset so a failure can continue at index + 1.
     */
    private class LoadCallback extends InterstitialAdLoadCallback {

        final Activity activity;
        final String adId;
        final int index;

        public LoadCallback(Activity activity, String id, int currentIndex) {
            this.activity = activity;
            this.index = currentIndex;
            this.adId = id;
        }

        @Override
        public void onAdLoaded(InterstitialAd interstitialAd) {
            super.onAdLoaded(interstitialAd);
            ErrorLogger.getInstance().logError(activity, "XAdmobInterstitial:" + positionKey + "#" + idList.indexOf(adId) + ":onAdLoaded");
            requestTracker.onIdSelected(activity, adId);
            // Storing the ad here is what makes isReady return true.
            AdmobInterstitial.this.interstitialAd = interstitialAd;
            if (interstitialAd != null && listener != null) {
                ErrorLogger.getInstance().logError(activity, "XAdmobInterstitial:onAdLoaded");
                // onAdRendered is the success signal to the listener; the paid-event listener is
                // attached after it.
                listener.onAdRendered(activity, null);
                AdmobInterstitial.this.interstitialAd.setOnPaidEventListener(new PaidEventListener());
            }
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            ErrorLogger.getInstance().logError(activity, "XAdmobInterstitial:" + positionKey + "#" + idList.indexOf(adId) + " onAdFailedToLoad errorCode:" + loadAdError.a() + " -> " + loadAdError.c());
            requestTracker.onIdFailed(activity, adId);
            // Compared with loadOrder's own size. With ten entries, a failure at index 9 reports
            // the error, while a failure at index 3 tries index 4.
            if (index == loadOrder.size() - 1) {
                if (listener != null) {
                    listener.onAdLoaded(activity, new AdKeyWrapper("XAdmobInterstitial:onAdFailedToLoad, errorCode : " + loadAdError.a() + " -> " + loadAdError.c()));
                }
            } else {
                // Refers to the outer interstitialAd field, because this method has no local ad.
                detachCallbacks(interstitialAd);
                // Once present has run, no further ids are requested.
                if (!destroyed) {
                    loadAd(activity, index + 1);
                }
            }
        }

        /**
         * Forwards each paid event to AdmobHelper with placement, a string read from the ad (empty
         * when that is null), the tag and commonConfig.
         */
        private class PaidEventListener implements OnPaidEventListener {
            @Override
            public void onPaidEvent(AdValue value) {

                AdmobHelper.reportPaidEvent(activity, value, placement,
                        (interstitialAd.a() != null ? interstitialAd.a().a() : ""), "XAdmobInterstitial", commonConfig);
            }
        }
    }


    /**
     * Null-safe, so it can be called before any ad has loaded.
     */
    final void detachCallbacks(InterstitialAd interstitialAd) {
        if (interstitialAd != null) {
            interstitialAd.setFullScreenContentCallback(null);
        }
    }
}
