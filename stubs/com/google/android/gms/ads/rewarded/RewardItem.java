/* Stand-in for the Google Mobile Ads SDK (play-services-ads, not served here): no ad ever loads or shows. */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
