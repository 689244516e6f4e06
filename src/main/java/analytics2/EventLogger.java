/*
 * Thin static forwarders: the three tracking methods pass their first two arguments to
 * Analytics.trackEvent as action and label, and recordException hands a throwable to Firebase
 * Crashlytics.
 */
package analytics2;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class EventLogger {

    public static void trackEvent(String eventCategory, String eventAction) {
        Analytics.trackEvent(eventCategory, eventAction);
    }

    public static void trackAction(String action, String label) {
        Analytics.trackEvent(action, label);
    }

    public static void trackEventWithExtra(String eventCategory, String eventAction, String extraData) {
        Analytics.trackEvent(eventCategory, eventAction);
    }

    public static void recordException(Throwable throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }
}
