package adbridge;

import android.app.Activity;
import android.view.ViewGroup;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * The app's ad calls, handed to the cleaner screens through AnalyticsHolder (MyApplication sets
 * its implementation at start).
 */
public interface AdHandler {
    void showAppOpenAd(Activity activity);

    void checkNativeAd(Activity activity);

    void showRewardedAd(Activity activity, Function1<? super Boolean, Unit> onComplete, Function0<Unit> onSkip);

    void showInterstitialAd(Activity activity, Function1<? super Boolean, Unit> onComplete, Function0<Unit> onSkip);

    void loadRewardedAd(Activity activity);

    void loadNativeAd(Activity activity);

    void showNativeAd(Activity context, ViewGroup adContainer);
}
