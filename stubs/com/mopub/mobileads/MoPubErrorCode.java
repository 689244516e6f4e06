/* Stand-in for the MoPub SDK (retired, not served here): the base of a custom banner event, which no stand-in ever loads. */
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NETWORK_NO_FILL,
    INTERNAL_ERROR
}
