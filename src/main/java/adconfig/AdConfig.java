package adconfig;

/**
 * Limits of the ad runtime: ads on or off, how many full-screen ads a session may show, how long
 * a load may take, and the pause after a full-screen ad before the next one.
 */
public class AdConfig {

    /** A loaded app-open ad is used only while younger than this (four hours). */
    public static long appOpenAdValidityMs = 4L * 60 * 60 * 1000;

    private static AdConfig instance = new AdConfig();

    private boolean enabled = true;
    private int limit = Integer.MAX_VALUE;
    private long timeoutMillis = 5000L;
    private long intervalMillis;

    public static AdConfig getInstance() {
        return instance;
    }

    static void setInstance(AdConfig config) {
        instance = config;
    }

    public AdConfig setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public AdConfig setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public int getLimit() {
        return limit;
    }

    public AdConfig setTimeoutMillis(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
        return this;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public AdConfig setIntervalMillis(long intervalMillis) {
        this.intervalMillis = intervalMillis;
        return this;
    }

    public long getIntervalMillis() {
        return intervalMillis;
    }
}
