/*
 * Keeps a server domain in a static field with a built-in default, read from and written to
 * PrefStore under "serverDomain".
 */
package app.util;

public class ServerConfig {
    private static String serverDomain = "appserver.example";

    public static void loadDomain() {
        serverDomain = PrefStore.getString2("serverDomain", serverDomain);
    }

    public static void saveDomain(String domain) {
        // Blank, whitespace-only or unchanged values are ignored. The value is stored untrimmed.
        if (domain != null && !domain.trim().equals("") && !domain.equals(serverDomain)) {
            PrefStore.putString2("serverDomain", domain);
            serverDomain = domain;
        }
    }
}
