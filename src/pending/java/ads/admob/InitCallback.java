/*
 * Receives the SDK init result for one AdmobNativeCard load and posts it to that activity's UI
 * thread as an InitRunnable. It keeps the card, the activity and the listener captured at load
 * time.
 */
package ads.admob;

import android.app.Activity;

import admobsdk.InitListener;

class InitCallback implements InitListener {
    final AdmobNativeCard admobNativeCard;
    final Activity activity1;
    final app.ads.AdProvider.AdListener2 listener1;

    InitCallback(AdmobNativeCard admobNativeCard, Activity activity1, app.ads.AdProvider.AdListener2 listener1) {
        this.admobNativeCard = admobNativeCard;
        this.activity1 = activity1;
        this.listener1 = listener1;
    }

    @Override
    public void onResult(final boolean success) {
        activity1.runOnUiThread(new InitRunnable(this, success));
    }
}
