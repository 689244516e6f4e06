package cache;

import android.accounts.Account;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The file tree of each cloud account as last listed: the child names under each directory path.
 * Files the explore screen listed are kept by path too; a lookup that misses sends the caller to
 * the storage.
 */
public final class CloudCache {
    public static final CloudCache INSTANCE = new CloudCache();

    private final Map<String, Set<String>> children = new HashMap<>();
    private final Map<String, app.cloud.CloudFile> files = new HashMap<>();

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

    public synchronized app.cloud.CloudFile findCachedFile(String absolutePath) {
        return files.get(absolutePath);
    }

    /** Keeps a listed file under its cloud:// path, so that a lookup by path finds it. */
    public static void putFile(String absolutePath, app.cloud.CloudFile file) {
        INSTANCE.put(absolutePath, file);
    }

    /** Forgets the files kept by path, when the explore screen closes. */
    public static void clearSession() {
        synchronized (INSTANCE) {
            INSTANCE.files.clear();
        }
    }

    private synchronized void put(String absolutePath, app.cloud.CloudFile file) {
        files.put(absolutePath, file);
    }

    /** Makes names the children of dir, and drops cached files of dir whose names are gone. */
    public static void retainNames(Account account, String dir, Set<String> names) {
        INSTANCE.retain(account, dir, names);
    }

    private synchronized void retain(Account account, String dir, Set<String> names) {
        children.put(key(account, dir), new HashSet<>(names));
        java.util.Iterator<app.cloud.CloudFile> it = files.values().iterator();
        while (it.hasNext()) {
            app.cloud.CloudFile file = it.next();
            if (account.equals(file.getAccount()) && dir.equals(file.getDescription()) && !names.contains(file.getName())) {
                it.remove();
            }
        }
    }
}
