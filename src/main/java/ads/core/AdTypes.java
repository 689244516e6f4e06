package ads.core;

/**
 * List ids of the ad request lists (AdRequestList.getListId).
 */
public final class AdTypes {
    public static final String INTERSTITIAL = "interstitial";
    public static final String NATIVE = "native";

    private AdTypes() {
    }
}
