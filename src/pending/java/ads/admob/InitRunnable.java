/*
 * Runs on the UI thread after SDK init. On success it starts the card's group requests with loadAd
 * at index 0; on failure it reports onAdLoadFailed to the listener captured at load time, if there
 * is one.
 */
package ads.admob;

import request.AdErrorMessage;

class InitRunnable implements Runnable {
    private final InitCallback initCallback;
    private final boolean success;

    InitRunnable(InitCallback initCallback, boolean success) {
        this.initCallback = initCallback;
        this.success = success;
    }

    @Override
    public void run() {
        if (success) {
            initCallback.admobNativeCard.loadAd(initCallback.activity1, 0);
        } else {
            if (initCallback.listener1 != null) {
                initCallback.listener1.onAdLoadFailed(initCallback.activity1, new AdErrorMessage("XAdmobNativeCard:Admob has not been inited or is initing"));
            }
        }
    }
}
