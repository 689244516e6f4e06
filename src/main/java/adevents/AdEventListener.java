package adevents;

/**
 * Receives the ad runtime's events (AdsAppRuntime.init). The app passes a listener that handles
 * none of them.
 */
public interface AdEventListener {
}
