package lan;

import java.util.HashMap;
import java.util.Map;

/** The LAN servers of this run by root path, registered as their list is loaded or saved. */
public final class LanRegistry {
    public static final LanRegistry INSTANCE = new LanRegistry();

    private static final Map<String, LanEndpoint> endpoints = new HashMap<>();

    private LanRegistry() {
    }

    /** Adds a server, or replaces the entry of one whose settings changed. */
    public static synchronized void register(String rootPath, LanEndpoint endpoint) {
        endpoints.put(rootPath, endpoint);
    }

    public static synchronized LanEndpoint find(String rootPath) {
        return endpoints.get(rootPath);
    }

    public static LanEndpoint findEndpoint(String rootPath) {
        return find(rootPath);
    }
}
