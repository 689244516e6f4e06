/*
 * Finds duplicate files in two stages. Callers first register each path with its size through
 * addPath, which groups paths by size in a lazily created map. findDuplicates then keeps only
 * sizes shared by two or more paths, hashes a leading block of each such file with MD5, and
 * reports the files whose hashes match as groups. The more size groups there are, the fewer bytes
 * are read per file. A shared instance is built once in the nested holder and is returned by the
 * static and companion accessors.
 */
package duplicate;

import android.text.TextUtils;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DuplicateFileFinder {
    public static final Companion companion = new Companion(null);
    /**
     * Assigned in the static initializer from InstanceHolder, so it is set before any caller can
     * reach getInstance.
     */
    private static final DuplicateFileFinder instance;
    /**
     * Holds the size-to-paths map; the map is only created on the first getCache call, and every
     * later call returns that same object.
     */
    private final Lazy lazyCache$delegate;
    /**
     * Null until findDuplicates has run once; after that it holds the groups from the most recent
     * run.
     */
    private List<List<String>> duplicateGroups;

    private DuplicateFileFinder() {
        lazyCache$delegate = LazyKt.lazy(() -> createCache());
    }

    public DuplicateFileFinder(DefaultConstructorMarker marker) {
        this();
    }

    private static final HashMap createCache() {
        return new HashMap();
    }

    public static final DuplicateFileFinder getInstance() {
        return instance;
    }

    private final HashMap<Long, ArrayList<String>> getCache() {
        return (HashMap) this.lazyCache$delegate.getValue();
    }

    // 只读取文件开头 size 个字节计算 MD5；失败时返回空字符串。
    private final String partialMd5(File file, int size) {
        try {
            RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
            Throwable error = null;
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                byte[] buffer = new byte[size];
                // A single read may return fewer than size bytes, and only the bytes actually read
                // are hashed; an empty file returns -1, which gives an empty string that
                // findDuplicates skips.
                int read = randomAccessFile.read(buffer);
                if (read == -1) {
                    return "";
                }

                digest.update(buffer, 0, read);
                // Signum 1 makes the digest non-negative, but toString drops leading zeros, so the
                // loop pads back to 32 hex digits; a digest whose first byte is 0x0A comes out
                // with 31 characters and gets one '0' added.
                String hash = new BigInteger(1, digest.digest()).toString(16);

                while (hash.length() < 32) {
                    hash = "0" + hash;
                }
                return hash;
            } catch (Throwable e) {
                // The failure is recorded so that closeFinally can attach any error from close as
                // suppressed before the original is rethrown.
                error = e;
                throw e;
            } finally {
                CloseableKt.closeFinally(randomAccessFile, error);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final DuplicateFileFinder getInstance() {
            return DuplicateFileFinder.getInstance();
        }
    }

    private static final class InstanceHolder {
        public static final InstanceHolder INSTANCE = new InstanceHolder();
        /**
         * Built when the holder class is first initialized, which happens from the outer class's
         * static block.
         */
        private static final DuplicateFileFinder instance = new DuplicateFileFinder(null);

        private InstanceHolder() {
        }

        public final DuplicateFileFinder getInstance() {
            return instance;
        }
    }

    /**
     * Empties only the size map; groups from an earlier findDuplicates stay available from
     * getGroups.
     */
    public final void clear2() {
        this.getCache().clear();
    }

    public final List<List<String>> getGroups() {
        return this.duplicateGroups;
    }

    public final List<List<String>> findDuplicates() {
        ArrayList<List<String>> result = new ArrayList<>();
        Map sizeToPaths = this.getCache();
        Map filteredMap = new LinkedHashMap();
        // A size seen only once cannot have a duplicate, so it is dropped before any file is
        // opened.
        Iterator iterator = sizeToPaths.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            if (((ArrayList) entry.getValue()).size() > 1) {
                filteredMap.put(entry.getKey(), entry.getValue());
            }
        }

        // Size groups are handled from the largest size down, so groups of larger files come first
        // in the result.
        List sortedPairs = CollectionsKt.sortedWith((Iterable) MapsKt.toList(filteredMap), new DuplicateFileFinder$DescendingLongComparator<>());
        // 分组越多，每个文件读取的字节越少，最少 4 字节。
        int blockSize = (int) (1024.0F / sortedPairs.size() * 1024);
        if (blockSize < 4) {
            blockSize = 4;
        }

        for (Pair pair : (List<Pair>) sortedPairs) {
            // This map is new for each size group, so files are only compared with files of the
            // same size, and only on their first blockSize bytes.
            HashMap hashToFiles = new HashMap();
            for (String path : (Iterable<String>) pair.getSecond()) {
                File file = new File(path);
                String hash = this.partialMd5(file, blockSize);
                // Files that could not be read or hashed are left out of every group.
                if (!TextUtils.isEmpty(hash)) {
                    ArrayList files = (ArrayList) hashToFiles.get(hash);
                    if (files == null) {
                        files = new ArrayList();
                    }

                    files.add(file);
                    hashToFiles.put(hash, files);
                }
            }

            Collection values = hashToFiles.values();
            for (ArrayList files : (Collection<ArrayList>) values) {
                if (files.size() > 1) {
                    if (files.size() > 1) {
                        // Oldest first, so the first path in each reported group is the least
                        // recently modified file.
                        CollectionsKt.sortWith(files, new DuplicateFileFinder$LastModifiedComparator<>());
                    }

                    Collection paths = new ArrayList(CollectionsKt.collectionSizeOrDefault(files, 10));
                    Iterator fileIterator = files.iterator();
                    while (fileIterator.hasNext()) {
                        paths.add(((File) fileIterator.next()).getAbsolutePath());
                    }
                    result.add(CollectionsKt.toList(paths));
                }
            }
        }

        // Kept so that getGroups returns this result until the next run.
        this.duplicateGroups = result;
        return result;
    }

    public final void addPath(String path, long size) {
        // getCache always returns the same map, so every caller locks the same object and paths
        // added from several threads do not overwrite each other's lists.
        synchronized (this.getCache()) {
            ArrayList<String> list = this.getCache().get(size);
            if (list == null) {
                list = new ArrayList<>();
            }

            list.add(path);
            this.getCache().put(size, list);
        }
    }

    static {
        instance = InstanceHolder.INSTANCE.getInstance();
    }
}
