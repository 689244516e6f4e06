package adsupport;

/**
 * Told how the load of an app-open ad ended.
 */
public interface AdLoadListener {
    void onAdLoaded();

    void onAdFailedToLoad();
}
