/*
 * Lists the contents of a 7z archive with Apache Commons Compress and builds it into a tree of
 * entries grouped by depth. loadEntries opens the local archive file and turns known open failures
 * into the TitledItem, FlaggedItem and PlainItem exceptions. It then walks every archive entry,
 * rewrites its name as a path with one leading slash and no trailing slash, and adds it to the
 * entryLevels list at its depth. Parent directories that the archive does not list are first added
 * as directory entries with time -1. Every entry built there is given the same level list, and
 * reading an entry's data goes through SevenZipFile.Companion.
 */
package archive;

import app.archive.ArchiveException;
import items.FlaggedItem;
import items.PlainItem;
import items.TitledItem;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;
import app.model.FileItem;
import app.model.LocalFile;
import org.apache.commons.compress.PasswordRequiredException;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class ArchiveEntry extends app.archive.ArchiveEntry {
    /**
     * Directory entry: after the base constructor it applies the modified time and the level list,
     * then marks the entry as a directory; loadEntries uses it for listed directories and for
     * implied parents.
     */
    public ArchiveEntry(FileItem arcFile, String childPath, Long modified, LinkedList<ArrayList<app.archive.ArchiveEntry>> entryLevels) {
        this(arcFile, childPath, entryLevels);
        LinkedList<ArrayList<app.archive.ArchiveEntry>> entryLevels2 = entryLevels;
        setModifiedTime(modified);
        setEntryLevels(entryLevels2);
        setDirectory(true);
    }

    /**
     * Default-argument form: bit 2 of mask drops childPath and bit 4 drops the level list, so a
     * mask of 6 gives the same entry as ArchiveEntry(arcFile); the marker is ignored.
     */
    public ArchiveEntry(FileItem arcFile, String childPath, LinkedList<ArrayList<app.archive.ArchiveEntry>> linkedList, int mask, DefaultConstructorMarker marker) {
        this(arcFile, (mask & 2) != 0 ? null : childPath, (mask & 4) != 0 ? null : linkedList);
    }

    /**
     * File entry: records the uncompressed size reported by the archive and marks the entry as not
     * a directory.
     */
    public ArchiveEntry(FileItem arcFile, String childPath, Long modified, LinkedList<ArrayList<app.archive.ArchiveEntry>> entryLevels, Long size) {
        this(arcFile, childPath, entryLevels);
        setModifiedTime(modified);
        setSize(size);
        setDirectory(false);
    }

    public ArchiveEntry(FileItem arcFile, String childPath, LinkedList<ArrayList<app.archive.ArchiveEntry>> entryLevels) {
        super(arcFile, childPath, entryLevels);
    }

    /** The archive itself (a 7z file opened from its path): the root entry, as the mask constructor's defaults give it. */
    public ArchiveEntry(FileItem arcFile) {
        this(arcFile, null, null);
    }

    public ArchiveEntry(FileItem arcFile, String childPath) {
        this(arcFile, childPath, null);
    }

    /**
     * Returns the entry's last-modified time in milliseconds; if the library throws
     * UnsupportedOperationException, the trace is printed and -1 is returned, the same time that
     * implied parent directories get.
     */
    private static final long getLastModified(SevenZArchiveEntry ase) {
        try {
            return ase.getLastModifiedDate().getTime();
        } catch (UnsupportedOperationException uoe) {
            uoe.printStackTrace();
            return -1;
        }
    }

    /**
     * Reads the lazy value made in loadEntries; the first read runs getLastModified and later
     * reads reuse that result.
     */
    private static final long getLastModified$lambda$1(Lazy<Long> $lastModified$delegate) {
        return $lastModified$delegate.getValue().longValue();
    }

    @Override
    public InputStream openStream(String relativePath) {
        // Hands this entry and the relative path to SevenZipFile.Companion.extractStream, with
        // null as the third argument.
        return SevenZipFile.Companion.extractStream(this, relativePath, null);
    }

    /**
     * Only LocalFile origins are read, through toJavaFile(); any other origin throws PlainItem. A
     * successful open replaces the level list, so calling this again rebuilds the tree from the
     * start.
     */
    @Override
    public void loadEntries() throws TitledItem, FlaggedItem, PlainItem {
        SevenZFile zipFile;
        if (getOrigin() instanceof LocalFile) {
            try {
                try {
                    zipFile = new SevenZFile(((LocalFile) getOrigin()).toJavaFile(), getPassword() != null ? getPassword().toCharArray() : null);
                } catch (Exception e) {
                    // Open failures are sorted by type and exact message: a bad signature becomes
                    // TitledItem with a readable message, a missing password becomes
                    // FlaggedItem(), and a failed checksum becomes FlaggedItem(true).
                    boolean ioError = e instanceof IOException;
                    if (ioError && e.getMessage() != null && e.getMessage().equals("Bad 7z signature")) {
                        throw new TitledItem("File is not 7z file or file is corrupted");
                    } else if (e instanceof PasswordRequiredException) {
                        throw new FlaggedItem();
                    } else if (ioError && e.getMessage() != null && e.getMessage().equals("Checksum verification failed")) {
                        throw new FlaggedItem(true);
                    } else {
                        // Any other open failure is printed and leaves zipFile null, so the method
                        // returns below without touching the level list.
                        e.printStackTrace();
                        zipFile = null;
                    }
                } catch (NoSuchMethodError e) {
                    e.printStackTrace();
                    throw new PlainItem();
                }
                if (zipFile == null) {
                    return;
                }
                setEntryLevels(new LinkedList<>());
                for (SevenZArchiveEntry ze : zipFile.getEntries()) {
                    String element = ze.getName();
                    // For example, "a/b/c.txt" becomes "/a/b/c.txt"; an empty name stays empty and
                    // ends up at depth 0.
                    if (element.startsWith("/") || "".equals(ze.getName())) {
                        element = ze.getName();
                    } else {
                        element = "/" + ze.getName();
                    }
                    boolean isDirectory = ze.isDirectory();
                    // Removing the trailing slash lets a listed directory such as "dir/" match the
                    // "/dir" path built for implied parents.
                    if (element.endsWith("/")) {
                        element = element.substring(0, element.length() - 1);
                    }
                    // Depth is the number of separators after the leading one
                    int slashes = 0;
                    for (int i = 0; i < element.length(); i++) {
                        if (element.charAt(i) == '/') {
                            slashes++;
                        }
                    }
                    // For "/a/b/c.txt" there are 3 slashes, so depth is 2; max keeps the empty
                    // name at 0. The loop below adds levels until index depth exists.
                    int depth = Math.max(slashes - 1, 0);
                    while (depth >= getEntryLevels().size()) {
                        getEntryLevels().add(new ArrayList<>());
                    }
                    if (depth > 0) {
                        // Add entries for parent directories missing from the archive
                        String substring = element.substring(0, element.lastIndexOf("/"));
                        List<String> list = StringsKt.split(substring, new String[]{"/"}, false, 0);
                        int index = 0;
                        String dirPath = "";
                        for (ArrayList<app.archive.ArchiveEntry> arrayList : getEntryLevels()) {
                            if (index < depth) {
                                dirPath = dirPath + "/" + list.get(index + 1);
                                app.archive.ArchiveEntry archiveEntry = null;
                                for (app.archive.ArchiveEntry candidate : arrayList) {
                                    if (dirPath.equals(candidate.getEntryName())) {
                                        archiveEntry = candidate;
                                        break;
                                    }
                                }
                                if (archiveEntry == null) {
                                    arrayList.add(new ArchiveEntry(getOrigin(), dirPath, -1L, getEntryLevels()));
                                }
                            }
                            index++;
                        }
                    }
                    Lazy<Long> lastModified$delegate = LazyKt.lazy(() -> getLastModified(ze));

                    // A directory may already exist as an implied parent; only update its time then
                    boolean found = false;
                    if (isDirectory) {
                        app.archive.ArchiveEntry existing = null;
                        for (app.archive.ArchiveEntry candidate : getEntryLevels().get(depth)) {
                            if (element.equals(candidate.getEntryName())) {
                                existing = candidate;
                                break;
                            }
                        }
                        if (existing != null) {
                            existing.setModifiedTime(getLastModified$lambda$1(lastModified$delegate));
                            found = true;
                        }
                    }

                    // The four-argument call selects the directory constructor; the five-argument
                    // call, which also passes ze.getSize(), selects the file constructor.
                    if (!found) {
                        app.archive.ArchiveEntry newEntry = isDirectory ? new ArchiveEntry(getOrigin(), element, getLastModified$lambda$1(lastModified$delegate), getEntryLevels()) : new ArchiveEntry(getOrigin(), element, Long.valueOf(getLastModified$lambda$1(lastModified$delegate)), getEntryLevels(), ze.getSize());
                        getEntryLevels().get(depth).add(newEntry);
                    }
                }
                // The archive is closed only after the listing succeeds; a failure while closing
                // is printed and leaves the gathered entries in place.
                try {
                    zipFile.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            } catch (IOException e) {
                // ArchiveException goes on to the caller; any other I/O failure is printed, and
                // the method ends with whatever levels were filled so far.
                if (e instanceof ArchiveException) {
                    throw e;
                }
                e.printStackTrace();
            }
        } else {
            throw new PlainItem();
        }
    }
}
