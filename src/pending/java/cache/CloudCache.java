package cache;

import android.accounts.Account;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The file tree of each cloud account as last listed: the child names under each directory path.
 * It keeps names only, so a lookup of a whole file by path finds nothing and the caller asks the
 * storage.
 */
public final class CloudCache {
    public static final CloudCache INSTANCE = new CloudCache();

    private final Map<String, Set<String>> children = new HashMap<>();

    private CloudCache() {
    }

    private static String key(Account account, String dir) {
        return account.type + "/" + account.name + "|" + dir;
    }

    public synchronized void updateChildren(Account account, String dir, List<String> names) {
        children.put(key(account, dir), new HashSet<>(names));
    }

    public synchronized boolean isCached(Account account, String dir, String name) {
        Set<String> names = children.get(key(account, dir));
        return names != null && names.contains(name);
    }

    public app.cloud.CloudFile findCachedFile(String absolutePath) {
        return null;
    }
}
