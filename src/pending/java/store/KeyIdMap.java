/*
 * Keeps a two-way mapping between a task key and a download id. The key is the task's URL, parent
 * path and filename joined together. This lets findId answer without scanning stored records, and
 * lets removeById drop both directions using only the id.
 */
package store;

import android.util.SparseArray;

import task.DownloadTask;

import java.util.HashMap;

/**
 * 关键 ID 的映射
 */
public class KeyIdMap {
    private final HashMap<String, Integer> keyToId;
    private final SparseArray<String> idToKey;

    KeyIdMap() {
        this(new HashMap<>(), new SparseArray<>());
    }

    KeyIdMap(HashMap<String, Integer> keyToId, SparseArray<String> idToKey) {
        this.keyToId = keyToId;
        this.idToKey = idToKey;
    }

    public void putMapping(DownloadTask task, int id) {
        final String key = buildKey(task);
        // Both maps are written together because removeById finds the key only through idToKey.
        keyToId.put(key, id);
        idToKey.put(id, key);
    }

    String buildKey(DownloadTask task) {
        return task.getUrl() + task.getParentPath() + task.getFilename();
    }

    public Integer findId(DownloadTask task) {
        final String key = buildKey(task);
        Integer id = keyToId.get(key);
        // Returns null when no mapping exists for the task's key.
        if (id != null) return id;

        return null;
    }

    public void removeById(int id) {
        final String key = idToKey.get(id);
        // An unknown id returns early and leaves both maps unchanged.
        if (key == null) {
            return;
        }

        keyToId.remove(key);
        idToKey.remove(id);
    }
}
