/* Stand-in for the Google ads consent library (consent-library, not served here): only the status values the code compares. */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
