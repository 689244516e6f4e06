/*
 * Supplies AdMob ad unit IDs, picking one of two interstitial IDs or one of two rewarded IDs at
 * random on each call.
 */
package ads3;

/**
 * AdMob 广告单元 ID。
 */
public class AdUnitIds {
    private static final String TEST_INTERSTITIAL_ANDROID = "YOUR_AD_UNIT_ID_1";
    private static final String TEST_INTERSTITIAL_ALT = "YOUR_AD_UNIT_ID_2";
    private static final String TEST_REWARDED_ANDROID = "YOUR_AD_UNIT_ID_3";
    private static final String TEST_REWARDED_ALT = "YOUR_AD_UNIT_ID_4";

    public static String randomInterstitialAdUnit() {
        // Math.random returns a value in [0, 1), so each ID has an even chance; for example, 0.49
        // picks the first and 0.5 picks the second.
        return Math.random() < 0.5 ? TEST_INTERSTITIAL_ANDROID : TEST_INTERSTITIAL_ALT;
    }

    public static String randomRewardedAdUnit() {
        return Math.random() < 0.5 ? TEST_REWARDED_ANDROID : TEST_REWARDED_ALT;
    }
}
