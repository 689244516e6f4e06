package analytics;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import adbridge.AdHandler;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * The ads of the cleaner screens, over the app's AdHandler: a full-screen ad at a step (leaving a
 * scan, starting a clean, opening a tool) that then calls back whether it showed, and the native
 * ad of the result page.
 */
public class CleanerAds {
    private final AdHandler handler;
    private ViewGroup container;

    public CleanerAds(AdHandler handler) {
        this.handler = handler;
    }

    public AdHandler getHandler() {
        return handler;
    }

    public void show(Activity activity, Function1<? super Boolean, Unit> onShown, Function0<Unit> onSkip) {
        handler.showInterstitialAd(activity, onShown, onSkip);
    }

    public void showAd(Activity activity, Function1<? super Boolean, Unit> onShown, Function0<Unit> onSkip) {
        show(activity, onShown, onSkip);
    }

    public void showAd(Activity activity) {
        show(activity, null, null);
    }

    public void showExitAd(Activity activity, Function1<? super Boolean, Unit> onShown, Function0<Unit> onSkip) {
        show(activity, onShown, onSkip);
    }

    public void onExit(Activity activity, Function1<? super Boolean, Unit> onShown, Function0<Unit> onSkip) {
        show(activity, onShown, onSkip);
    }

    public void checkAndRun(Activity activity, Function1<? super Boolean, Unit> onShown, Function0<Unit> onSkip) {
        show(activity, onShown, onSkip);
    }

    /** Loads the result page's native ad ahead of time. */
    public void preload(Activity activity) {
        handler.loadNativeAd(activity);
    }

    public void preload(Activity activity, Function1<? super Boolean, Unit> onLoaded, Function0<Unit> onFailed) {
        handler.loadNativeAd(activity);
        if (onLoaded != null) {
            onLoaded.invoke(true);
        }
    }

    public void prepare(Activity activity) {
        preload(activity);
    }

    public void attach(Activity activity) {
        preload(activity);
    }

    /** Shows the native ad in the container. */
    public void show(Activity activity, ViewGroup adContainer) {
        container = adContainer;
        adContainer.setVisibility(View.VISIBLE);
        handler.showNativeAd(activity, adContainer);
    }

    public void hide(Activity activity) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public void destroy(Activity activity) {
        if (container != null) {
            container.removeAllViews();
            container = null;
        }
    }
}
