package ads3;

/**
 * Turns an audience-network placement id into its test form, used when ads are not to be served
 * for real (AdShowPolicy): the same placement, asking for a test ad of the given kind.
 */
public final class TextCodec {
    private static final String TEST_IMAGE_AD = "IMG_16_9_APP_INSTALL#";
    private static final String TEST_VIDEO_AD = "VID_HD_16_9_15S_APP_INSTALL#";

    private TextCodec() {
    }

    /** Test form of a native placement. */
    public static String maskText(String placementId) {
        return TEST_IMAGE_AD + placementId;
    }

    /** Test form of a video placement. */
    public static String maskLabel(String placementId) {
        return TEST_VIDEO_AD + placementId;
    }
}
