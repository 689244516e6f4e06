/* Stand-in for the AdMob mediation adapter class of play-services-ads (not served here): the code only names its class for network extras. */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
