package app.resids;

/**
 * The app store the rating dialog sends a five-star rating to.
 */
public final class PlayStoreConfig {
    public static final String vendingPackage = "com.android.vending";

    private PlayStoreConfig() {
    }
}
