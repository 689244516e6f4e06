/* Stand-in for the Google Mobile Ads SDK (play-services-ads, not served here): no ad ever loads or shows. */
package com.google.android.gms.ads;

/** Handed to OnPaidEventListener, which no stand-in ad ever calls. */
public final class AdValue {
    private AdValue() {
    }
}
