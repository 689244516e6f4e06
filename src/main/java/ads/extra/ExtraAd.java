package ads.extra;

/**
 * The app's own promotion entry of a native ad list (order token "s").
 */
public final class ExtraAd {
    public static final String LIST_ID = "extra";
    public static final String NAME = "recommend";

    private ExtraAd() {
    }
}
