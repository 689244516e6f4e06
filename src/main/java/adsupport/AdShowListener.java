package adsupport;

/**
 * Told once an app-open ad is over: closed, failed to show, or not shown at all.
 */
public interface AdShowListener {
    void onAdFinished();
}
