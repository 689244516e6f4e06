/*
 * Keeps lists of FileItem per ListSize key in one process-wide cache held through a SoftReference,
 * so the garbage collector may drop the whole map under memory pressure. put2 stores a list and
 * builds a new map if the old one was collected or cleared, and get2 hands back a copy. The async
 * methods queue removals and replacements on the application's background runner, so the cache may
 * not show them yet when the call returns.
 */
package app.media2;

import app.model.FileItem;

import filemanger.manager.iostudio.manager.MyApplication;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileListCache {
    public enum ListSize {
        LARGE
    }

    /**
     * Every accessor reads the map through get() and must handle null, since the referent can
     * vanish at any time.
     */
    private SoftReference<ConcurrentHashMap<ListSize, List<FileItem>>> cache =
            new SoftReference<>(
                    new ConcurrentHashMap<>());


    public static FileListCache getInstance() {
        return SingletonHolder.instance;
    }


    /**
     * Holder idiom: the instance is created the first time SingletonHolder is used, and class
     * initialization makes that creation happen once across threads.
     */
    static class SingletonHolder {
        private static final FileListCache instance = new FileListCache();
    }

    private FileListCache() {

    }


    /**
     * Clears the soft reference itself, not the map, so get2 and remove see nothing until put2
     * creates a fresh map.
     */
    public void clear() {
        cache.clear();
    }


    public void remove(ListSize listSize) {
        ConcurrentHashMap<ListSize, List<FileItem>> concurrentHashMap = cache.get();
        if (concurrentHashMap != null) {
            concurrentHashMap.remove(listSize);
        }
    }

    /**
     * A null list is ignored; otherwise the work runs later on a background thread.
     */
    public void removeMatchingAsync(List<FileItem> deletedItems) {
        if (deletedItems == null) {
            return;
        }
        MyApplication.requireApp().runOnBackground(() -> removeMatching(deletedItems));
    }


    // Removes only the first cached entry matching each deleted item's path.
    private void removeMatching(List<FileItem> deletedItems) {
        // The labelled loop makes a hit in one list skip the remaining lists for that item, so an
        // item cached under two keys is removed only from the first key visited.
        nextItem:
        for (FileItem item : new ArrayList<>(deletedItems)) {
            ConcurrentHashMap<ListSize, List<FileItem>> concurrentHashMap = cache.get();
            if (concurrentHashMap != null) {

                for (Map.Entry<ListSize, List<FileItem>> entry : concurrentHashMap.entrySet()) {
                    // Edits a copy and publishes it with put2, so a caller still holding the old
                    // list never sees it change.
                    List<FileItem> fileItemList = new ArrayList<>(entry.getValue());

                    boolean found = false;
                    for (Iterator<FileItem> iterator = fileItemList.iterator(); iterator.hasNext(); ) {

                        FileItem fileItem = iterator.next();

                        // Both sides are compared by getAbsolutePath2; a cached item with a null
                        // path never matches.
                        if (fileItem.getAbsolutePath2() != null && fileItem.getAbsolutePath2().equals(item.getAbsolutePath2())) {
                            iterator.remove();
                            found = true;
                            break;
                        }
                    }

                    if (found) {
                        put2(entry.getKey(), fileItemList);
                        continue nextItem;
                    }

                }
            }
        }
    }

    public List<FileItem> get2(ListSize listSize) {
        ConcurrentHashMap<ListSize, List<FileItem>> concurrentHashMap = cache.get();
        if (concurrentHashMap != null) {
            List<FileItem> fileItems = concurrentHashMap.get(listSize);
            // An empty cached list is treated like a miss and also yields null.
            if (fileItems != null && !fileItems.isEmpty()) {
                return new ArrayList<>(fileItems);
            }
        }
        return null;
    }

    public void put2(ListSize listSize, List<FileItem> fileItems) {
        ConcurrentHashMap<ListSize, List<FileItem>> concurrentHashMap = cache.get();
        if (concurrentHashMap == null) {
            concurrentHashMap = new ConcurrentHashMap<>();
            cache = new SoftReference<>(concurrentHashMap);
        }
        concurrentHashMap.put(listSize, fileItems);
    }

    public void replaceItemAsync(FileItem oldItem, FileItem newItem) {
        if (oldItem == null || newItem == null) {
            return;
        }
        MyApplication.requireApp().runOnBackground(() -> replaceItem(oldItem, newItem));
    }




    /**
     * Unlike removeMatching, this edits the cached list in place. It stops after the first slot,
     * across all keys, whose getPath equals the old item's getAbsolutePath2.
     */
    private void replaceItem(FileItem oldItem, FileItem newItem) {


        ConcurrentHashMap<ListSize, List<FileItem>> concurrentHashMap = cache.get();
        if (concurrentHashMap != null) {

            for (Map.Entry<ListSize, List<FileItem>> entry : concurrentHashMap.entrySet()) {

                List<FileItem> fileItemList = entry.getValue();
                for (int i = 0; i < fileItemList.size(); i++) {
                    FileItem fileItem = fileItemList.get(i);
                    if (null != fileItem.getPath() && fileItem.getPath().equals(oldItem.getAbsolutePath2())) {
                        fileItemList.set(i, newItem);
                        return;
                    }
                }
            }
        }

    }
}
