/*
 * Lists and opens the entries of a ZIP archive that lives either in a local file or behind an
 * Android content URI. Which reader it uses (Apache Commons Compress, zip4j or java.util.zip)
 * depends on the origin type, the API level and whether a password or unreadable data is involved.
 * Every lister normalises entry names to a leading "/" with no trailing "/", files each entry into
 * a per-depth list of the entry-level structure, and adds directory entries for parents the
 * archive does not list. Listed entries may record their position in the archive, and the openers
 * use that position to find the same header again; when there is no position they compare
 * normalised names. The name charset is guessed from the raw name bytes and cached for the zip4j
 * paths. Most streams handed out are wrapped so that closing them also closes the archive or
 * source they were read from.
 */
package archive;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import app.archive.ArchiveEntry;
import app.model.FileItem;
import app.model.LocalFile;
import app.model.UriDocumentFile;
import app.util.DelegatingInputStream;
import app.util.IoUtils;
import app.util.ParcelFdKt;

import info.monitorenter.cpdetector.io.ASCIIDetector;
import info.monitorenter.cpdetector.io.CodepageDetectorProxy;
import info.monitorenter.cpdetector.io.JChardetFacade;
import info.monitorenter.cpdetector.io.UnknownCharset;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;

import filemanger.manager.iostudio.manager.MyApplication;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlin.text.StringsKt;

import net.lingala.zip4j.model.AbstractFileHeader;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.io.inputstream.ZipInputStream;

/**
 * One instance is either one entry or the archive as a whole. loadEntries fills the level lists on
 * the instance it is called on and gives those lists to every entry it creates, so all listed
 * entries see the same structure.
 */
public final class ArchiveFile extends ArchiveEntry {
    /**
     * Charset used to decode entry names on the zip4j paths. loadEntries2 stores it, and so does a
     * name lookup in openEntryWithCharset. While it is null, detectCharset is run to supply one.
     */
    private Charset charset;
    /**
     * Position of this entry among the headers the listing reader enumerated, counting every
     * header including directories. It stays null for parent placeholders, for entries listed by
     * loadFromContentUri, and for new directory entries in the streaming branch of loadEntries2.
     * openZipEntryLegacy and openEntryWithCharset use it to pick the header by position.
     */
    private Integer index;
    /**
     * Set only by loadEntriesWithFlag, when the reader cannot read an entry's data even though its
     * encryption bit is clear. isNested reports it, and every other lister leaves it false.
     */
    private boolean encrypted;

    /**
     * Every other constructor funnels into this one. Both entryName and entryLevels may be null,
     * and findEntryIndex builds the levels later when they are missing.
     */
    public ArchiveFile(FileItem originFile, String entryName, LinkedList<ArrayList<ArchiveEntry>> entryLevels) {
        super(originFile, entryName, entryLevels);
    }

    /** The archive itself: the root entry (""), as the mask constructor's defaults give it. */
    public ArchiveFile(FileItem originFile) {
        this(originFile, null, null);
    }

    /**
     * Entry known by name only. With no level lists, the first findEntryIndex call runs
     * loadEntries on this instance before looking the name up.
     */
    public ArchiveFile(FileItem originFile, String entryName) {
        this(originFile, entryName, null);
    }

    /**
     * Default-argument form of the primary constructor. Bit 2 of mask replaces entryName with
     * null, bit 4 replaces entryLevels with null, and marker is ignored. Example: mask 6 gives the
     * same result as ArchiveFile(originFile), whatever name and lists are passed.
     */
    public ArchiveFile(FileItem originFile, String entryName, LinkedList entryLevels, int mask, DefaultConstructorMarker marker) {
        this(originFile, (mask & 2) != 0 ? null : entryName, (mask & 4) != 0 ? null : entryLevels);
    }

    /**
     * Directory entry. The listers also use it with a modified time of -1 for placeholder parents
     * that have no header of their own, so placeholders count as directories too.
     */
    public ArchiveFile(FileItem originFile, String entryName, Long modifiedTime, LinkedList<ArrayList<ArchiveEntry>> entryLevels) {
        this(originFile, entryName, entryLevels);
        setModifiedTime(modifiedTime);
        setEntryLevels(entryLevels);
        setDirectory(Boolean.TRUE);
    }

    /**
     * File entry. The size comes from the reader's header, or from the byte count taken in
     * loadEntries2 when the header gives zero or less.
     */
    public ArchiveFile(FileItem originFile, String entryName, Long modifiedTime, LinkedList<ArrayList<ArchiveEntry>> entryLevels, Long size) {
        this(originFile, entryName, entryLevels);
        setModifiedTime(modifiedTime);
        setSize(size);
        setDirectory(Boolean.FALSE);
    }

    /**
     * Sequential fallback for content URIs. It reads the archive front to back through
     * ZipArchiveInputStream, so it needs no seekable descriptor. It does nothing for other origins, and
     * entries made here get no index.
     */
    private final void loadFromContentUri() throws IOException {
        // Any origin other than a content document falls through, and the level lists are left
        // untouched.
        if (getOrigin() instanceof UriDocumentFile) {
            // The origin's path string is parsed as a URI and opened as a plain forward-only
            // stream through the app's content resolver.
            InputStream inputStream = MyApplication.getAppContext().getContentResolver().openInputStream(Uri.parse(getOrigin().getAbsolutePath2()));
            final ZipArchiveInputStream zipInputStream = new ZipArchiveInputStream(new BufferedInputStream(inputStream));
            try {
                // The level lists are replaced, not merged, so loading again starts from an empty
                // structure.
                setEntryLevels(new LinkedList<>());
                while (true) {
                    // Headers arrive in the order they appear in the stream, and a null entry
                    // marks the end of the archive.
                    ZipArchiveEntry zipEntry = zipInputStream.getNextZipEntry();
                    if (zipEntry == null) {
                        break;
                    }
                    String name = zipEntry.getName();
                    Intrinsics.checkNotNullExpressionValue(name, "element");
                    // This normalisation is shared by every lister and opener, and entryPath
                    // arguments are compared in this form. "dir/x.txt" becomes "/dir/x.txt",
                    // "dir/" becomes "/dir", and an empty name stays empty.
                    if (!StringsKt.startsWith(name, "/", false) && !Intrinsics.areEqual("", name)) {
                        name = "/" + name;
                    }
                    Intrinsics.checkNotNullExpressionValue(name, "element");
                    if (StringsKt.endsWith(name, "/", false)) {
                        name = name.substring(0, name.length() - 1);
                        Intrinsics.checkNotNullExpressionValue(name, "substring(...)");
                    }
                    Intrinsics.checkNotNullExpressionValue(name, "element");
                    // The depth of an entry is its number of separators minus one
                    int slashCount = 0;
                    for (int i = 0; i < name.length(); i++) {
                        if ('/' == name.charAt(i)) {
                            slashCount++;
                        }
                    }
                    // Worked examples: "/a/b/c.txt" has 3 separators and so level 2, and "/a" has
                    // 1 and so level 0. The empty name has 0 separators and is clamped to level 0
                    // by the max.
                    int level = Math.max(slashCount - 1, 0);
                    // Grows the level list until index level exists. Placeholders for parents are
                    // made only inside this loop, one for each level created below the target
                    // level. An entry whose level already exists therefore adds no placeholders.
                    while (true) {
                        LinkedList<ArrayList<ArchiveEntry>> entryLevels = getEntryLevels();
                        Intrinsics.checkNotNull(entryLevels);
                        if (level < entryLevels.size()) {
                            break;
                        }
                        ArrayList<ArchiveEntry> newLevel = new ArrayList<>();
                        LinkedList<ArrayList<ArchiveEntry>> currentLevels = getEntryLevels();
                        Intrinsics.checkNotNull(currentLevels);
                        // A level is given a placeholder only when it lies strictly below the
                        // target level. The last level created, the one equal to the target, stays
                        // empty so that it can receive the entry itself.
                        if (level > currentLevels.size() && StringsKt.contains(name, "/", false)) {
                            // Drops the last path segment, so "/a/b/c" becomes "/a/b". The loop
                            // below keeps dropping segments until it reaches the ancestor whose
                            // depth matches the level being created.
                            String parentPath = name.substring(0, StringsKt.lastIndexOf(name, "/", StringsKt.getLastIndex(name), false));
                            Intrinsics.checkNotNullExpressionValue(parentPath, "substring(...)");
                            while (true) {
                                int parentSlashCount = 0;
                                for (int i = 0; i < parentPath.length(); i++) {
                                    if ('/' == parentPath.charAt(i)) {
                                        parentSlashCount++;
                                    }
                                }
                                Unit unit = Unit.INSTANCE;
                                // parentPath starts with exactly level separators and only loses
                                // segments, so level < parentSlashCount never holds. The walk
                                // stops at the ancestor that belongs to the new level, e.g.
                                // "/a/b/c" yields "/a" for level 0 and "/a/b" for level 1.
                                if (level < parentSlashCount || parentSlashCount <= currentLevels.size() + 1 || !StringsKt.contains(parentPath, "/", false)) {
                                    // The placeholder is a directory with modified time -1 and no
                                    // index. A later directory header with the same path updates
                                    // it in place.
                                    newLevel.add(new ArchiveFile(getOrigin(), parentPath, -1L, getEntryLevels()));
                                    break;
                                }
                                parentPath = parentPath.substring(0, StringsKt.lastIndexOf(parentPath, "/", StringsKt.getLastIndex(parentPath), false));
                                Intrinsics.checkNotNullExpressionValue(parentPath, "substring(...)");
                            }
                        }
                        LinkedList<ArrayList<ArchiveEntry>> targetLevels = getEntryLevels();
                        Intrinsics.checkNotNull(targetLevels);
                        targetLevels.add(newLevel);
                    }
                    // A directory header may name a path that a placeholder already covers.
                    // Updating the existing entry keeps one entry per path in its level instead of
                    // adding a duplicate.
                    boolean found = false;
                    if (zipEntry.isDirectory()) {
                        LinkedList<ArrayList<ArchiveEntry>> entryLevels = getEntryLevels();
                        Intrinsics.checkNotNull(entryLevels);
                        // Only the entry's own level is searched, because a path always sits at
                        // the level given by its separator count.
                        Iterator<ArchiveEntry> iterator = entryLevels.get(level).iterator();
                        ArchiveEntry existing = null;
                        while (iterator.hasNext()) {
                            ArchiveEntry candidate = iterator.next();
                            if (Intrinsics.areEqual(candidate.getEntryName(), name)) {
                                existing = candidate;
                                break;
                            }
                        }
                        if (existing != null) {
                            existing.setModifiedTime(Long.valueOf(zipEntry.getTime()));
                            // Resolved is true when the stream reports that it cannot read the
                            // entry data, which Commons Compress does for encrypted entries and
                            // unsupported methods.
                            existing.setResolved(!zipInputStream.canReadEntryData(zipEntry));
                            found = true;
                        }
                    }
                    if (!found) {
                        // Directories take only the time, while files also take the size that the
                        // stream reports for the header.
                        ArchiveEntry archiveFile = zipEntry.isDirectory() ? new ArchiveFile(getOrigin(), name, Long.valueOf(zipEntry.getTime()), getEntryLevels()) : new ArchiveFile(getOrigin(), name, Long.valueOf(zipEntry.getTime()), getEntryLevels(), Long.valueOf(zipEntry.getSize()));
                        // Marking unreadable data as resolved makes openStream later send this
                        // entry to the password-capable zip4j path.
                        if (!zipInputStream.canReadEntryData(zipEntry)) {
                            archiveFile.setResolved(true);
                        }
                        LinkedList<ArrayList<ArchiveEntry>> entryLevels = getEntryLevels();
                        Intrinsics.checkNotNull(entryLevels);
                        // Entries are appended within their level in the order they appear in the
                        // archive.
                        entryLevels.get(level).add(archiveFile);
                    }
                }
                // On any throwable, the zip stream is closed with that throwable attached and the
                // throwable is rethrown. On success, the zip stream is closed first and the raw
                // resolver stream is then closed quietly.
                Unit unit = Unit.INSTANCE;
            } catch (Throwable th) {
                try {
                    throw th;
                } finally {
                    CloseableKt.closeFinally(zipInputStream, th);
                }
            }
            CloseableKt.closeFinally(zipInputStream, null);
            IoUtils.INSTANCE.closeSilently(inputStream);
        }
    }

    /**
     * Lister used below API 24, and after a NoSuchMethodError in loadEntries. It uses net.lingala.zip4j.ZipFile
     * for local files and ZipInputStream for content URIs.
     */
    private final void loadEntries2() throws IOException {
        // The charset is resolved once and cached on this instance, so later zip4j opens decode
        // names the same way.
        Charset charset = this.charset;
        if (charset == null) {
            charset = detectCharset();
        }
        this.charset = charset;
        // Local files are listed from the central directory and each entry records its header
        // position. Content documents are listed by streaming their local headers, and any other
        // origin leaves the levels untouched.
        if (getOrigin() instanceof LocalFile) {
            File file = getOrigin().toJavaFile();
            // toJavaFile may return null, and in that case nothing is listed and the old levels
            // stay.
            if (file != null) {
                // zip4j reads the central directory of the local file, and the charset set on it
                // decodes names that lack the UTF-8 flag.
                net.lingala.zip4j.ZipFile archive = new net.lingala.zip4j.ZipFile(file);
                archive.setCharset(charset);
                setEntryLevels(new LinkedList<>());
                List<FileHeader> fileHeaders = archive.getFileHeaders();
                Intrinsics.checkNotNullExpressionValue(fileHeaders, "getFileHeaders(...)");
                // The loop runs from 0 to lastIndex inclusive. An archive with no headers skips it
                // and leaves the freshly created level list empty.
                int lastIndex = fileHeaders.size() - 1;
                if (lastIndex >= 0) {
                    int headerIndex = 0;
                    while (true) {
                        AbstractFileHeader fileHeader = fileHeaders.get(headerIndex);
                        String fileName = fileHeader.getFileName();
                        Intrinsics.checkNotNullExpressionValue(fileName, "getFileName(...)");
                        String path;
                        if (!StringsKt.startsWith(fileName, "/", false) && !Intrinsics.areEqual("", fileHeader.getFileName())) {
                            path = "/" + fileHeader.getFileName();
                        } else {
                            path = fileHeader.getFileName();
                        }
                        Intrinsics.checkNotNullExpressionValue(path, "element");
                        if (StringsKt.endsWith(path, "/", false)) {
                            path = path.substring(0, path.length() - 1);
                            Intrinsics.checkNotNullExpressionValue(path, "substring(...)");
                        }
                        Intrinsics.checkNotNullExpressionValue(path, "element");
                        int slashCount = 0;
                        for (int i = 0; i < path.length(); i++) {
                            if ('/' == path.charAt(i)) {
                                slashCount++;
                            }
                        }
                        int level = Math.max(slashCount - 1, 0);
                        // Here levels are only added empty. The block below supplies missing
                        // parents for every entry, not only for entries that created new levels.
                        while (true) {
                            LinkedList<ArrayList<ArchiveEntry>> entryLevels = getEntryLevels();
                            Intrinsics.checkNotNull(entryLevels);
                            if (level < entryLevels.size()) {
                                break;
                            }
                            ArrayList<ArchiveEntry> newLevel = new ArrayList<>();
                            LinkedList<ArrayList<ArchiveEntry>> currentLevels = getEntryLevels();
                            Intrinsics.checkNotNull(currentLevels);
                            currentLevels.add(newLevel);
                        }
                        // Creates placeholder entries for parent directories that are not listed
                        if (level > 0) {
                            String parentPath = path.substring(0, StringsKt.lastIndexOf(path, "/", StringsKt.getLastIndex(path), false));
                            Intrinsics.checkNotNullExpressionValue(parentPath, "substring(...)");
                            // parentPath starts with "/", so split returns an empty first part and
                            // parts[d + 1] is the segment at depth d. Example: "/a/b/c.txt" at
                            // level 2 has parentPath "/a/b" and parts ["", "a", "b"], which build
                            // "/a" at depth 0 and "/a/b" at depth 1.
                            List<String> parts = StringsKt.split(parentPath, new String[]{"/"}, false, 0);
                            LinkedList<ArrayList<ArchiveEntry>> entryLevels = getEntryLevels();
                            Intrinsics.checkNotNull(entryLevels);
                            String currentPath = "";
                            int depth = 0;
                            // Walks levels 0 to level - 1, extending currentPath by one segment at
                            // each level. A placeholder is added only when no entry at that level
                            // already has exactly that name, so repeated parents are made once.
                            for (ArrayList<ArchiveEntry> levelEntries : entryLevels) {
                                int nextDepth = depth + 1;
                                // Throws if the running level counter ever wraps negative.
                                if (depth < 0) {
                                    CollectionsKt.throwIndexOverflow();
                                }
                                if (depth < level) {
                                    currentPath = currentPath + "/" + parts.get(nextDepth);
                                    Iterator<ArchiveEntry> iterator = levelEntries.iterator();
                                    ArchiveEntry existing = null;
                                    while (iterator.hasNext()) {
                                        ArchiveEntry candidate = iterator.next();
                                        if (Intrinsics.areEqual(currentPath, candidate.getEntryName())) {
                                            existing = candidate;
                                            break;
                                        }
                                    }
                                    if (existing == null) {
                                        levelEntries.add(new ArchiveFile(getOrigin(), currentPath, -1L, getEntryLevels()));
                                    }
                                }
                                depth = nextDepth;
                            }
                        }
                        boolean found = false;
                        // As in the other listers, a directory header updates a placeholder of the
                        // same path. Here it also records headerIndex, so a later open by position
                        // reaches this header.
                        if (fileHeader.isDirectory()) {
                            LinkedList<ArrayList<ArchiveEntry>> entryLevels = getEntryLevels();
                            Intrinsics.checkNotNull(entryLevels);
                            Iterator<ArchiveEntry> iterator = entryLevels.get(level).iterator();
                            ArchiveEntry existing = null;
                            while (iterator.hasNext()) {
                                ArchiveEntry candidate = iterator.next();
                                if (Intrinsics.areEqual(candidate.getEntryName(), path)) {
                                    existing = candidate;
                                    break;
                                }
                            }
                            if (existing != null) {
                                existing.setModifiedTime(Long.valueOf(fileHeader.getLastModifiedTime()));
                                // Resolved follows the header's encryption flag, so on a plain
                                // directory it is set to false.
                                existing.setResolved(fileHeader.isEncrypted());
                                if (existing instanceof ArchiveFile) {
                                    ((ArchiveFile) existing).index = Integer.valueOf(headerIndex);
                                }
                                found = true;
                            }
                        }
                        // New entries record headerIndex, their position in getFileHeaders, which
                        // openEntryWithCharset later uses to pick the same header.
                        if (!found) {
                            ArchiveFile archiveFile;
                            if (fileHeader.isDirectory()) {
                                archiveFile = new ArchiveFile(getOrigin(), path, Long.valueOf(fileHeader.getLastModifiedTime()), getEntryLevels());
                                archiveFile.index = Integer.valueOf(headerIndex);
                            } else {
                                archiveFile = new ArchiveFile(getOrigin(), path, Long.valueOf(fileHeader.getLastModifiedTime()), getEntryLevels(), Long.valueOf(fileHeader.getUncompressedSize()));
                                archiveFile.index = Integer.valueOf(headerIndex);
                            }
                            // Encrypted headers are marked resolved so that openStream routes them
                            // to the password path.
                            if (fileHeader.isEncrypted()) {
                                archiveFile.setResolved(true);
                            }
                            LinkedList<ArrayList<ArchiveEntry>> entryLevels = getEntryLevels();
                            Intrinsics.checkNotNull(entryLevels);
                            entryLevels.get(level).add(archiveFile);
                        }
                        // Comparing with lastIndex ends the loop right after the final header.
                        if (headerIndex == lastIndex) {
                            break;
                        }
                        headerIndex++;
                    }
                }
                // The zip4j archive is closed quietly after listing. Entry readers open their own
                // archive objects later.
                IoUtils.INSTANCE.closeSilently(archive);
            }
        } else if (getOrigin() instanceof UriDocumentFile) {
            try {
                // zip4j's ZipInputStream reads local headers in stream order, decoding names with
                // the charset resolved above.
                InputStream inputStream = MyApplication.getAppContext().getContentResolver().openInputStream(Uri.parse(getOrigin().getAbsolutePath2()));
                // A null stream from the resolver lists nothing and leaves the previous levels in
                // place.
                if (inputStream != null) {
                    final ZipInputStream archiveInputStream = new ZipInputStream(inputStream, charset);
                    try {
                        setEntryLevels(new LinkedList<>());
                        // headerIndex counts every local header, directories included. This is the
                        // same counting that position uses on the streaming path of
                        // openEntryWithCharset.
                        int headerIndex = 0;
                        while (true) {
                            AbstractFileHeader fileHeader = archiveInputStream.getNextEntry();
                            if (fileHeader == null) {
                                break;
                            }
                            Intrinsics.checkNotNull(fileHeader);
                            String path = fileHeader.getFileName();
                            // Names without the UTF-8 flag are re-read from their Cp437 bytes as UTF-8
                            if (!fileHeader.isFileNameUTF8Encoded() && Intrinsics.areEqual(charset, StandardCharsets.UTF_8)) {
                                String fileName = fileHeader.getFileName();
                                Intrinsics.checkNotNullExpressionValue(fileName, "getFileName(...)");
                                Charset cp437 = Charset.forName("Cp437");
                                Intrinsics.checkNotNullExpressionValue(cp437, "forName(...)");
                                byte[] bytes = fileName.getBytes(cp437);
                                Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                                Charset utf8 = StandardCharsets.UTF_8;
                                Intrinsics.checkNotNullExpressionValue(utf8, "UTF_8");
                                path = new String(bytes, utf8);
                            }
                            Intrinsics.checkNotNullExpressionValue(path, "element");
                            if (!StringsKt.startsWith(path, "/", false) && !Intrinsics.areEqual("", path)) {
                                path = "/" + path;
                            }
                            Intrinsics.checkNotNullExpressionValue(path, "element");
                            if (StringsKt.endsWith(path, "/", false)) {
                                path = path.substring(0, path.length() - 1);
                                Intrinsics.checkNotNullExpressionValue(path, "substring(...)");
                            }
                            Intrinsics.checkNotNullExpressionValue(path, "element");
                            int slashCount = 0;
                            for (int i = 0; i < path.length(); i++) {
                                if ('/' == path.charAt(i)) {
                                    slashCount++;
                                }
                            }
                            int level = Math.max(slashCount - 1, 0);
                            while (true) {
                                LinkedList<ArrayList<ArchiveEntry>> entryLevels = getEntryLevels();
                                Intrinsics.checkNotNull(entryLevels);
                                if (level < entryLevels.size()) {
                                    break;
                                }
                                ArrayList<ArchiveEntry> newLevel = new ArrayList<>();
                                LinkedList<ArrayList<ArchiveEntry>> currentLevels = getEntryLevels();
                                Intrinsics.checkNotNull(currentLevels);
                                // This is the same placeholder walk as in loadFromContentUri. A
                                // placeholder is made only for each level created below the
                                // target, at the ancestor of that depth.
                                if (level > currentLevels.size() && StringsKt.contains(path, "/", false)) {
                                    String parentPath = path.substring(0, StringsKt.lastIndexOf(path, "/", StringsKt.getLastIndex(path), false));
                                    Intrinsics.checkNotNullExpressionValue(parentPath, "substring(...)");
                                    while (true) {
                                        int parentSlashCount = 0;
                                        for (int i = 0; i < parentPath.length(); i++) {
                                            if ('/' == parentPath.charAt(i)) {
                                                parentSlashCount++;
                                            }
                                        }
                                        Unit unit = Unit.INSTANCE;
                                        if (level < parentSlashCount || parentSlashCount <= currentLevels.size() + 1 || !StringsKt.contains(parentPath, "/", false)) {
                                            newLevel.add(new ArchiveFile(getOrigin(), parentPath, -1L, getEntryLevels()));
                                            break;
                                        }
                                        parentPath = parentPath.substring(0, StringsKt.lastIndexOf(parentPath, "/", StringsKt.getLastIndex(parentPath), false));
                                        Intrinsics.checkNotNullExpressionValue(parentPath, "substring(...)");
                                    }
                                }
                                LinkedList<ArrayList<ArchiveEntry>> targetLevels = getEntryLevels();
                                Intrinsics.checkNotNull(targetLevels);
                                targetLevels.add(newLevel);
                            }
                            boolean found = false;
                            // Directory headers update a matching placeholder's time, resolved
                            // flag and position instead of adding a second entry.
                            if (fileHeader.isDirectory()) {
                                LinkedList<ArrayList<ArchiveEntry>> entryLevels = getEntryLevels();
                                Intrinsics.checkNotNull(entryLevels);
                                Iterator<ArchiveEntry> iterator = entryLevels.get(level).iterator();
                                ArchiveEntry existing = null;
                                while (iterator.hasNext()) {
                                    ArchiveEntry candidate = iterator.next();
                                    if (Intrinsics.areEqual(candidate.getEntryName(), path)) {
                                        existing = candidate;
                                        break;
                                    }
                                }
                                if (existing != null) {
                                    existing.setModifiedTime(Long.valueOf(fileHeader.getLastModifiedTime()));
                                    existing.setResolved(fileHeader.isEncrypted());
                                    if (existing instanceof ArchiveFile) {
                                        ((ArchiveFile) existing).index = Integer.valueOf(headerIndex);
                                    }
                                    found = true;
                                }
                            }
                            if (!found) {
                                ArchiveFile archiveFile;
                                // New directory entries in this branch are created without an
                                // index, so findEntryIndex returns -1 for them.
                                if (fileHeader.isDirectory()) {
                                    archiveFile = new ArchiveFile(getOrigin(), path, Long.valueOf(fileHeader.getLastModifiedTime()), getEntryLevels());
                                } else {
                                    // A reported size of zero or less sends the entry through the
                                    // counting branch. An empty file is therefore read too, and it
                                    // ends with size 0.
                                    long uncompressedSize = fileHeader.getUncompressedSize();
                                    long size = 0L;
                                    if (uncompressedSize <= 0L) {
                                        // The size is unknown, so it is counted by reading the entry
                                        byte[] buffer = new byte[32768];
                                        while (true) {
                                            // Reading consumes this entry's data from the shared
                                            // stream, and the sum is the uncompressed byte total.
                                            // Example: 70000 bytes arrive as 32768, 32768 and
                                            // 4464, giving 70000.
                                            int read = archiveInputStream.read(buffer);
                                            if (read == -1) {
                                                break;
                                            }
                                            size += (long) read;
                                        }
                                        archiveFile = new ArchiveFile(getOrigin(), path, Long.valueOf(fileHeader.getLastModifiedTime()), getEntryLevels(), Long.valueOf(size));
                                        archiveFile.index = Integer.valueOf(headerIndex);
                                    } else {
                                        archiveFile = new ArchiveFile(getOrigin(), path, Long.valueOf(fileHeader.getLastModifiedTime()), getEntryLevels(), Long.valueOf(fileHeader.getUncompressedSize()));
                                        archiveFile.index = Integer.valueOf(headerIndex);
                                    }
                                }
                                // Encrypted headers are marked resolved so that openStream takes
                                // the password path for them.
                                if (fileHeader.isEncrypted()) {
                                    archiveFile.setResolved(true);
                                }
                                LinkedList<ArrayList<ArchiveEntry>> entryLevels = getEntryLevels();
                                Intrinsics.checkNotNull(entryLevels);
                                entryLevels.get(level).add(archiveFile);
                            }
                            // Incremented for every header, whether it added a new entry or
                            // updated an existing one.
                            headerIndex++;
                        }
                        Unit unit = Unit.INSTANCE;
                    } catch (Throwable th) {
                        try {
                            throw th;
                        } finally {
                            CloseableKt.closeFinally(archiveInputStream, th);
                        }
                    }
                    CloseableKt.closeFinally(archiveInputStream, null);
                }
                // The raw resolver stream is closed quietly after the zip stream. A
                // SecurityException from the resolver is printed and not rethrown.
                IoUtils.closeQuietly(inputStream);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens one entry by normalised name without a password. With a random-access reader (a local
     * file, or a content URI on API 24+ with a descriptor) it looks the entry up directly.
     * Otherwise it scans a ZipArchiveInputStream and returns that scanning stream positioned at the
     * matching entry. Returns null when no name matches.
     */
    private final InputStream openContentEntry(String entryPath) throws IOException {
        org.apache.commons.compress.archivers.zip.ZipFile zipReader;
        // The reader's channel reads through this descriptor's own fd, so it stays open until the
        // returned stream is closed.
        ParcelFileDescriptor descriptor = null;
        // Local files always get a random-access reader. A content document gets one only on API
        // 24 and later, and only when the resolver returns a descriptor.
        if (getOrigin() instanceof LocalFile) {
            zipReader = new org.apache.commons.compress.archivers.zip.ZipFile(getOrigin().toJavaFile());
        } else if (getOrigin() instanceof UriDocumentFile && Build.VERSION.SDK_INT >= 24) {
            descriptor = MyApplication.getAppContext().getContentResolver().openFileDescriptor(Uri.parse(getOrigin().getAbsolutePath2()), "r");
            if (descriptor != null) {
                try {
                    // The channel wraps the read-only descriptor so that the Commons Compress
                    // reader can seek to the central directory.
                    FileChannel channel = ParcelFdKt.openFileChannel(Reflection.getOrCreateKotlinClass(FileChannel.class), descriptor, "r");
                    zipReader = new org.apache.commons.compress.archivers.zip.ZipFile(channel);
                } catch (IOException | RuntimeException e) {
                    IoUtils.INSTANCE.closeSilently(descriptor);
                    throw e;
                }
            } else {
                zipReader = null;
            }
        } else {
            zipReader = null;
        }
        if (zipReader == null) {
            // Without a reader, a content document is scanned sequentially. Any other origin has
            // nothing to scan and returns null.
            if (getOrigin() instanceof UriDocumentFile) {
                ContentResolver contentResolver = MyApplication.getAppContext().getContentResolver();
                Uri uri = ((UriDocumentFile) getOrigin()).getUri();
                // The origin's Uri object is preferred, and the path string is parsed only when
                // that object is null.
                InputStream inputStream = contentResolver.openInputStream(uri == null ? Uri.parse(getOrigin().getAbsolutePath2()) : uri);
                if (inputStream == null) {
                    return null;
                }
                ZipArchiveInputStream zipInputStream = new ZipArchiveInputStream(new BufferedInputStream(inputStream));
                String name;
                // Skips headers until one's normalised name equals entryPath. For example,
                // entryPath "/docs/a.txt" matches a header named "docs/a.txt". Running out of
                // headers returns null.
                do {
                    ZipArchiveEntry zipEntry = zipInputStream.getNextZipEntry();
                    if (zipEntry == null) {
                        return null;
                    }
                    Intrinsics.checkNotNull(zipEntry);
                    name = zipEntry.getName();
                    Intrinsics.checkNotNull(name);
                    if (!StringsKt.startsWith(name, "/", false) && !Intrinsics.areEqual("", name)) {
                        name = "/" + name;
                    }
                    Intrinsics.checkNotNull(name);
                    if (StringsKt.endsWith(name, "/", false)) {
                        Intrinsics.checkNotNull(name);
                        name = name.substring(0, name.length() - 1);
                        Intrinsics.checkNotNullExpressionValue(name, "substring(...)");
                    }
                } while (!Intrinsics.areEqual(entryPath, name));
                // The scanning stream itself is returned, positioned at the start of the matching
                // entry's data. Reading it therefore yields only that entry before it reports end
                // of data.
                return zipInputStream;
            }
            return null;
        }
        // With a reader, entries are compared by normalised name in central-directory order, and
        // the first match wins.
        Enumeration<ZipArchiveEntry> entries = zipReader.getEntries();
        while (entries.hasMoreElements()) {
            ZipArchiveEntry zipEntry = entries.nextElement();
            String name = zipEntry.getName();
            Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
            String entryName;
            if (!StringsKt.startsWith(name, "/", false) && !Intrinsics.areEqual("", zipEntry.getName())) {
                entryName = "/" + zipEntry.getName();
            } else {
                entryName = zipEntry.getName();
            }
            Intrinsics.checkNotNull(entryName);
            if (StringsKt.endsWith(entryName, "/", false)) {
                Intrinsics.checkNotNull(entryName);
                entryName = entryName.substring(0, entryName.length() - 1);
                Intrinsics.checkNotNullExpressionValue(entryName, "substring(...)");
            }
            if (Intrinsics.areEqual(entryPath, entryName)) {
                // The entry stream is wrapped so that closing it closes the reader and then the
                // descriptor.
                return new ClosingStream(zipReader.getInputStream(zipEntry), closingBoth(zipReader, descriptor));
            }
        }
        // When no name matches, the reader and the descriptor, if any, are released before null is
        // returned.
        IoUtils.INSTANCE.closeSilently(zipReader);
        IoUtils.INSTANCE.closeSilently(descriptor);
        return null;
    }

    /** Closes the reader, then the descriptor its channel reads through (null for local files). */
    private static Closeable closingBoth(final Closeable reader, final ParcelFileDescriptor descriptor) {
        // The finally block closes the descriptor even when closing the reader throws.
        return () -> {
            try {
                reader.close();
            } finally {
                if (descriptor != null) {
                    descriptor.close();
                }
            }
        };
    }

    private final InputStream openZipEntryLegacy(String entryPath) throws IOException {
        // Used by openStream only for local files below API 24 with no password and no resolved
        // mark. A recorded index selects the entry by position; -1 means there is no index, so
        // names are compared instead.
        int entryIndex = findEntryIndex(entryPath);
        // Only local files are handled here, and any other origin returns null.
        if (getOrigin() instanceof LocalFile) {
            File file = getOrigin().toJavaFile();
            if (file != null) {
                // java.util.zip.ZipFile reads the local file's central directory, and entries()
                // enumerates it.
                ZipFile zipFile = new ZipFile(file);
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                int position = -1;
                if (entryIndex == -1) {
                    while (entries.hasMoreElements()) {
                        ZipEntry zipEntry = entries.nextElement();
                        String name = zipEntry.getName();
                        Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                        String entryName;
                        if (!StringsKt.startsWith(name, "/", false) && !Intrinsics.areEqual("", zipEntry.getName())) {
                            entryName = "/" + zipEntry.getName();
                        } else {
                            entryName = zipEntry.getName();
                        }
                        Intrinsics.checkNotNull(entryName);
                        if (StringsKt.endsWith(entryName, "/", false)) {
                            Intrinsics.checkNotNull(entryName);
                            entryName = entryName.substring(0, entryName.length() - 1);
                            Intrinsics.checkNotNullExpressionValue(entryName, "substring(...)");
                        }
                        if (Intrinsics.areEqual(entryPath, entryName)) {
                            try {
                                InputStream inputStream = zipFile.getInputStream(zipEntry);
                                Intrinsics.checkNotNullExpressionValue(inputStream, "getInputStream(...)");
                                // The ZipFile is handed to the wrapper, so closing the entry
                                // stream also closes the archive.
                                return new ClosingStream(inputStream, zipFile);
                            } catch (IOException e) {
                                e.printStackTrace();
                                return null;
                            }
                        }
                    }
                } else {
                    // position counts the enumeration order from 0, and the entry at position
                    // entryIndex is taken without comparing names. Example: entryIndex 2 takes the
                    // third entry enumerated.
                    while (entries.hasMoreElements()) {
                        position++;
                        ZipEntry zipEntry = entries.nextElement();
                        if (entryIndex == position) {
                            try {
                                InputStream inputStream = zipFile.getInputStream(zipEntry);
                                Intrinsics.checkNotNullExpressionValue(inputStream, "getInputStream(...)");
                                return new ClosingStream(inputStream, zipFile);
                            } catch (IOException e) {
                                e.printStackTrace();
                                return null;
                            }
                        }
                    }
                }
            }
        }
        // Reached for other origins, for a local file with no java.io.File, and when no entry
        // matches.
        return null;
    }

    private final InputStream openEntryWithCharset(String entryPath) throws IOException {
        // Opens an entry through zip4j with the stored password, if there is one. findEntryIndex
        // may first run loadEntries when no levels exist yet.
        int entryIndex = findEntryIndex(entryPath);
        ArchiveFile archiveFile = this;
        // Charset resolution is deferred, so detection runs only on branches that compare names,
        // which are the ones where the index is -1.
        Lazy<Charset> lazyCharset = LazyKt.lazy(() -> resolveCharset(archiveFile));
        if (getOrigin() instanceof LocalFile) {
            File file = getOrigin().toJavaFile();
            if (file != null) {
                // The stored password is passed as a char array, and a null password opens the
                // archive without one.
                String password = getPassword();
                char[] passwordChars;
                if (password != null) {
                    passwordChars = password.toCharArray();
                    Intrinsics.checkNotNullExpressionValue(passwordChars, "toCharArray(...)");
                } else {
                    passwordChars = null;
                }
                net.lingala.zip4j.ZipFile archive = new net.lingala.zip4j.ZipFile(file, passwordChars);
                // Without an index, the name charset is set on the archive and cached on this
                // entry, and then headers are compared by normalised name.
                if (entryIndex == -1) {
                    archive.setCharset(charsetValue(lazyCharset));
                    this.charset = charsetValue(lazyCharset);
                    List<FileHeader> fileHeaders = archive.getFileHeaders();
                    Intrinsics.checkNotNullExpressionValue(fileHeaders, "getFileHeaders(...)");
                    for (FileHeader fileHeader : fileHeaders) {
                        String fileName = fileHeader.getFileName();
                        Intrinsics.checkNotNullExpressionValue(fileName, "getFileName(...)");
                        String path;
                        if (!StringsKt.startsWith(fileName, "/", false) && !Intrinsics.areEqual("", fileHeader.getFileName())) {
                            path = "/" + fileHeader.getFileName();
                        } else {
                            path = fileHeader.getFileName();
                        }
                        Intrinsics.checkNotNull(path);
                        if (StringsKt.endsWith(path, "/", false)) {
                            Intrinsics.checkNotNull(path);
                            path = path.substring(0, path.length() - 1);
                            Intrinsics.checkNotNullExpressionValue(path, "substring(...)");
                        }
                        if (Intrinsics.areEqual(entryPath, path)) {
                            try {
                                ZipInputStream inputStream = archive.getInputStream(fileHeader);
                                Intrinsics.checkNotNullExpressionValue(inputStream, "getInputStream(...)");
                                return new ClosingStream(inputStream, archive);
                            } catch (IOException e) {
                                e.printStackTrace();
                                return null;
                            }
                        }
                    }
                } else {
                    // With an index, the header at that position in getFileHeaders is opened. An
                    // index beyond the last header, or an empty header list, gives null.
                    List<FileHeader> fileHeaders = archive.getFileHeaders();
                    Intrinsics.checkNotNullExpressionValue(fileHeaders, "getFileHeaders(...)");
                    int lastIndex = fileHeaders.size() - 1;
                    if (lastIndex >= 0) {
                        int position = 0;
                        while (true) {
                            FileHeader fileHeader = fileHeaders.get(position);
                            if (entryIndex == position) {
                                try {
                                    ZipInputStream inputStream = archive.getInputStream(fileHeader);
                                    Intrinsics.checkNotNullExpressionValue(inputStream, "getInputStream(...)");
                                    return new ClosingStream(inputStream, archive);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    return null;
                                }
                            }
                            if (position == lastIndex) {
                                return null;
                            }
                            position++;
                        }
                    }
                }
            }
        } else if (getOrigin() instanceof UriDocumentFile) {
            try {
                // The stream is opened from the origin's Uri object directly, not from its path
                // string.
                InputStream inputStream = MyApplication.getAppContext().getContentResolver().openInputStream(((UriDocumentFile) getOrigin()).getUri());
                if (inputStream != null) {
                    String password = getPassword();
                    char[] passwordChars;
                    if (password != null) {
                        passwordChars = password.toCharArray();
                        Intrinsics.checkNotNullExpressionValue(passwordChars, "toCharArray(...)");
                    } else {
                        passwordChars = null;
                    }
                    // A charset is passed only when names will be compared. With an index, null is
                    // passed and no detection runs.
                    Charset charset = entryIndex == -1 ? charsetValue(lazyCharset) : null;
                    ZipInputStream archiveInputStream = new ZipInputStream(inputStream, passwordChars, charset);
                    // position counts every header, directories included, the same way headerIndex
                    // does in the streaming branch of loadEntries2.
                    int position = 0;
                    while (true) {
                        AbstractFileHeader fileHeader = archiveInputStream.getNextEntry();
                        if (fileHeader == null) {
                            break;
                        }
                        Intrinsics.checkNotNull(fileHeader);
                        // Directory headers are never opened, but they still advance position so
                        // that later indices line up.
                        if (fileHeader.isDirectory()) {
                            // Skips over the directory entry's data
                            byte[] buffer = new byte[8192];
                            while (archiveInputStream.read(buffer) != -1) {
                            }
                            position++;
                            continue;
                        }
                        // In the name branch, each file header is normalised as in loadEntries2.
                        // That includes the Cp437 to UTF-8 re-read when the charset is UTF-8 and
                        // the name lacks the UTF-8 flag.
                        if (entryIndex == -1) {
                            String path = fileHeader.getFileName();
                            if (!fileHeader.isFileNameUTF8Encoded() && Intrinsics.areEqual(charsetValue(lazyCharset), StandardCharsets.UTF_8)) {
                                String fileName = fileHeader.getFileName();
                                Intrinsics.checkNotNullExpressionValue(fileName, "getFileName(...)");
                                Charset cp437 = Charset.forName("Cp437");
                                Intrinsics.checkNotNullExpressionValue(cp437, "forName(...)");
                                byte[] bytes = fileName.getBytes(cp437);
                                Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                                Charset utf8 = StandardCharsets.UTF_8;
                                Intrinsics.checkNotNullExpressionValue(utf8, "UTF_8");
                                path = new String(bytes, utf8);
                            }
                            Intrinsics.checkNotNull(path);
                            if (!StringsKt.startsWith(path, "/", false) && !Intrinsics.areEqual("", path)) {
                                path = "/" + path;
                            }
                            Intrinsics.checkNotNull(path);
                            if (StringsKt.endsWith(path, "/", false)) {
                                Intrinsics.checkNotNull(path);
                                path = path.substring(0, path.length() - 1);
                                Intrinsics.checkNotNullExpressionValue(path, "substring(...)");
                            }
                            if (Intrinsics.areEqual(entryPath, path)) {
                                // Returns the zip stream positioned at this entry. Closing the
                                // wrapper closes it and then the raw resolver stream.
                                return new ClosingStream(archiveInputStream, inputStream);
                            }
                            continue;
                        }
                        // In the index branch, the file header whose position equals the index is
                        // returned.
                        if (position == entryIndex) {
                            return new ClosingStream(archiveInputStream, inputStream);
                        }
                        position++;
                    }
                    // When no header matches, both streams are closed quietly and the method ends
                    // with null.
                    IoUtils.closeQuietly(archiveInputStream);
                }
                IoUtils.closeQuietly(inputStream);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns the cached charset, or else runs detection without storing the result. The caller
     * decides whether to cache it, as the local-file name branch does.
     */
    private static final Charset resolveCharset(ArchiveFile archiveFile) {
        Charset charset = archiveFile.charset;
        return charset == null ? archiveFile.detectCharset() : charset;
    }

    /**
     * Reading the Lazy runs resolveCharset on the first call only, and later calls return the same
     * Charset.
     */
    private static final Charset charsetValue(Lazy<? extends Charset> lazy) {
        return lazy.getValue();
    }

    /**
     * Guesses the charset of entry names by joining the raw name bytes of all entries and passing
     * them to the detector. Example: raw names of 5 and 2 bytes give a 7-byte buffer and a length
     * of 7. A result of type UnknownCharset is not used, and any Exception or NoSuchMethodError
     * also ends in UTF-8.
     */
    private final Charset detectCharset() {
        try {
            org.apache.commons.compress.archivers.zip.ZipFile zipReader;
            // A random-access reader is used on API 24 and later, for local files and for content
            // documents that yield a descriptor. Otherwise the sequential branch below reads the
            // names.
            if ((getOrigin() instanceof LocalFile) && Build.VERSION.SDK_INT >= 24) {
                zipReader = new org.apache.commons.compress.archivers.zip.ZipFile(getOrigin().toJavaFile());
            } else if (!(getOrigin() instanceof UriDocumentFile) || Build.VERSION.SDK_INT < 24) {
                zipReader = null;
            } else {
                ParcelFileDescriptor descriptor = MyApplication.getAppContext().getContentResolver().openFileDescriptor(Uri.parse(getOrigin().getAbsolutePath2()), "r");
                if (descriptor == null) {
                    zipReader = null;
                } else {
                    try {
                        FileChannel channel = ParcelFdKt.openFileChannel(Reflection.getOrCreateKotlinClass(FileChannel.class), descriptor, "r");
                        zipReader = new org.apache.commons.compress.archivers.zip.ZipFile(channel);
                    } catch (Throwable th) {
                        try {
                            throw th;
                        } finally {
                            CloseableKt.closeFinally(descriptor, th);
                        }
                    }
                    CloseableKt.closeFinally(descriptor, null);
                }
            }
            if (zipReader != null) {
                Enumeration<ZipArchiveEntry> entries = zipReader.getEntries();
                // There are two passes over the central directory. The first sums the raw name
                // lengths to size the buffer, and the second copies the bytes end to end, so
                // offset equals totalLength afterwards.
                int totalLength = 0;
                while (entries.hasMoreElements()) {
                    totalLength += entries.nextElement().getRawName().length;
                }
                Enumeration<ZipArchiveEntry> nameEntries = zipReader.getEntries();
                byte[] rawNames = new byte[totalLength];
                int offset = 0;
                while (nameEntries.hasMoreElements()) {
                    ZipArchiveEntry zipEntry = nameEntries.nextElement();
                    System.arraycopy(zipEntry.getRawName(), 0, rawNames, offset, zipEntry.getRawName().length);
                    offset += zipEntry.getRawName().length;
                }
                // The detector gets offset bytes, the full joined length, and it tries the
                // JChardet and ASCII detectors added to the shared proxy.
                CodepageDetectorProxy detector = CodepageDetectorProxy.getInstance();
                detector.add(JChardetFacade.getInstance());
                detector.add(ASCIIDetector.getInstance());
                Charset detected = detector.detectCodepage(new ByteArrayInputStream(rawNames), offset);
                // A recognised charset is returned after the reader is closed. An UnknownCharset
                // result closes the reader and ends in UTF-8 below.
                if (!(detected instanceof UnknownCharset)) {
                    IoUtils.INSTANCE.closeSilently(zipReader);
                    Intrinsics.checkNotNull(detected);
                    return detected;
                }
                IoUtils.INSTANCE.closeSilently(zipReader);
            } else {
                String absolutePath = getOrigin().getAbsolutePath2();
                Intrinsics.checkNotNullExpressionValue(absolutePath, "getAbsolutePath(...)");
                InputStream inputStream;
                if (StringsKt.startsWith(absolutePath, "content://", false)) {
                    inputStream = MyApplication.getAppContext().getContentResolver().openInputStream(Uri.parse(getOrigin().getAbsolutePath2()));
                } else {
                    File file = getOrigin().toJavaFile();
                    // toJavaFile may return null here, which leaves no stream and ends in UTF-8.
                    inputStream = file != null ? new FileInputStream(file) : null;
                }
                if (inputStream != null) {
                    // Every local header is read once to collect its raw name bytes, kept in
                    // archive order. They are then joined into one buffer the same way as in the
                    // reader branch.
                    ZipArchiveInputStream zipInputStream = new ZipArchiveInputStream(new BufferedInputStream(inputStream));
                    ArrayList<byte[]> rawNameList = new ArrayList<>();
                    int totalLength = 0;
                    while (true) {
                        ZipArchiveEntry zipEntry = zipInputStream.getNextZipEntry();
                        if (zipEntry == null) {
                            break;
                        }
                        Intrinsics.checkNotNull(zipEntry);
                        rawNameList.add(zipEntry.getRawName());
                        totalLength += zipEntry.getRawName().length;
                    }
                    IoUtils.closeQuietly(zipInputStream);
                    byte[] rawNames = new byte[totalLength];
                    Iterator<byte[]> iterator = rawNameList.iterator();
                    int offset = 0;
                    while (iterator.hasNext()) {
                        byte[] rawName = iterator.next();
                        System.arraycopy(rawName, 0, rawNames, offset, rawName.length);
                        offset += rawName.length;
                    }
                    CodepageDetectorProxy detector = CodepageDetectorProxy.getInstance();
                    detector.add(JChardetFacade.getInstance());
                    detector.add(ASCIIDetector.getInstance());
                    Charset detected = detector.detectCodepage(new ByteArrayInputStream(rawNames), offset);
                    if (!(detected instanceof UnknownCharset)) {
                        IoUtils.INSTANCE.closeSilently(zipInputStream);
                        IoUtils.INSTANCE.closeSilently(inputStream);
                        Intrinsics.checkNotNull(detected);
                        return detected;
                    }
                    IoUtils.INSTANCE.closeSilently(zipInputStream);
                }
                IoUtils.INSTANCE.closeSilently(inputStream);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        }
        // UTF-8 is the result for an unknown charset, for a missing reader or stream, and for any
        // caught failure.
        Charset charset = StandardCharsets.UTF_8;
        Intrinsics.checkNotNullExpressionValue(charset, "UTF_8");
        return charset;
    }

    private final int findEntryIndex(String entryPath) throws IOException {
        // Loads the listing on demand when none exists yet. A load that fails quietly can still
        // leave the levels null, which gives -1.
        if (getEntryLevels() == null) {
            loadEntries();
        }
        LinkedList<ArrayList<ArchiveEntry>> entryLevels = getEntryLevels();
        if (entryLevels == null) {
            return -1;
        }
        // The levels are flattened in depth order with level 0 first, and the first ArchiveFile
        // whose name equals entryPath decides the result.
        List<ArchiveEntry> allEntries = CollectionsKt.flatten(entryLevels);
        if (allEntries == null) {
            return -1;
        }
        Iterator<ArchiveEntry> iterator = allEntries.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                return -1;
            }
            ArchiveEntry archiveEntry = iterator.next();
            if (Intrinsics.areEqual(archiveEntry.getEntryName(), entryPath) && (archiveEntry instanceof ArchiveFile)) {
                Integer entryIndex = ((ArchiveFile) archiveEntry).index;
                // An entry without an index, such as a placeholder or one listed sequentially,
                // gives -1. So does a path with no match, and both make the callers compare names.
                return entryIndex != null ? entryIndex.intValue() : -1;
            }
        }
    }

    private final void loadEntriesWithFlag(boolean legacyMode) throws IOException {
        org.apache.commons.compress.archivers.zip.ZipFile zipReader;
        // Local files are read from their java.io.File. Content documents need a descriptor and
        // API 24; without either, the sequential loadFromContentUri is used instead.
        if (getOrigin() instanceof LocalFile) {
            zipReader = new org.apache.commons.compress.archivers.zip.ZipFile(getOrigin().toJavaFile());
        } else {
            if (getOrigin() instanceof UriDocumentFile) {
                ParcelFileDescriptor descriptor = MyApplication.getAppContext().getContentResolver().openFileDescriptor(Uri.parse(getOrigin().getAbsolutePath2()), "r");
                if (descriptor == null) {
                    loadFromContentUri();
                    return;
                }
                // The descriptor is read through a FileChannel so that the Commons Compress reader
                // can seek.
                FileChannel channel = ParcelFdKt.openFileChannel(Reflection.getOrCreateKotlinClass(FileChannel.class), descriptor, "r");
                if (Build.VERSION.SDK_INT >= 24) {
                    // legacyMode is set only by the retry in loadEntries. It builds the reader
                    // with an explicit description, UTF-8 names and both trailing flags set to
                    // true. The description "unknown archive" is also the text that loadEntries
                    // looks for in error messages.
                    if (legacyMode) {
                        zipReader = new org.apache.commons.compress.archivers.zip.ZipFile(channel, "unknown archive", "UTF-8", true, true);
                    } else {
                        zipReader = new org.apache.commons.compress.archivers.zip.ZipFile(channel);
                    }
                } else {
                    zipReader = null;
                }
            } else {
                zipReader = null;
            }
            if (zipReader == null) {
                loadFromContentUri();
                return;
            }
        }
        setEntryLevels(new LinkedList<>());
        Enumeration<ZipArchiveEntry> entries = zipReader.getEntries();
        // position counts every central-directory entry and becomes the index of each entry
        // created or updated.
        int position = 0;
        while (entries.hasMoreElements()) {
            ZipArchiveEntry zipEntry = entries.nextElement();
            String name = zipEntry.getName();
            Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
            boolean startsWithSlash = StringsKt.startsWith(name, "/", false);
            // currentPath is reset for each entry, so the placeholder paths built below start
            // again from the root.
            String currentPath = "";
            String path;
            if (!startsWithSlash && !Intrinsics.areEqual("", zipEntry.getName())) {
                path = "/" + zipEntry.getName();
            } else {
                path = zipEntry.getName();
            }
            Intrinsics.checkNotNullExpressionValue(path, "element");
            if (StringsKt.endsWith(path, "/", false)) {
                Intrinsics.checkNotNullExpressionValue(path, "element");
                path = path.substring(0, path.length() - 1);
                Intrinsics.checkNotNullExpressionValue(path, "substring(...)");
            }
            Intrinsics.checkNotNullExpressionValue(path, "element");
            int slashCount = 0;
            for (int i = 0; i < path.length(); i++) {
                if ('/' == path.charAt(i)) {
                    slashCount++;
                }
            }
            int level = Math.max(slashCount - 1, 0);
            while (true) {
                LinkedList<ArrayList<ArchiveEntry>> entryLevels = getEntryLevels();
                Intrinsics.checkNotNull(entryLevels);
                if (level < entryLevels.size()) {
                    break;
                }
                ArrayList<ArchiveEntry> newLevel = new ArrayList<>();
                LinkedList<ArrayList<ArchiveEntry>> currentLevels = getEntryLevels();
                Intrinsics.checkNotNull(currentLevels);
                currentLevels.add(newLevel);
            }
            // Creates placeholder entries for parent directories that are not listed
            if (level > 0) {
                Intrinsics.checkNotNullExpressionValue(path, "element");
                Intrinsics.checkNotNullExpressionValue(path, "element");
                String parentPath = path.substring(0, StringsKt.lastIndexOf(path, "/", StringsKt.getLastIndex(path), false));
                Intrinsics.checkNotNullExpressionValue(parentPath, "substring(...)");
                // Example: "/x/y/z.bin" at level 2 splits parentPath "/x/y" into ["", "x", "y"],
                // which ensures "/x" at level 0 and "/x/y" at level 1.
                List<String> parts = StringsKt.split(parentPath, new String[]{"/"}, false, 0);
                LinkedList<ArrayList<ArchiveEntry>> entryLevels = getEntryLevels();
                Intrinsics.checkNotNull(entryLevels);
                int depth = 0;
                for (ArrayList<ArchiveEntry> levelEntries : entryLevels) {
                    int nextDepth = depth + 1;
                    if (depth < 0) {
                        CollectionsKt.throwIndexOverflow();
                    }
                    if (depth < level) {
                        currentPath = currentPath + "/" + parts.get(nextDepth);
                        Iterator<ArchiveEntry> iterator = levelEntries.iterator();
                        ArchiveEntry existing = null;
                        while (iterator.hasNext()) {
                            ArchiveEntry candidate = iterator.next();
                            if (Intrinsics.areEqual(currentPath, candidate.getEntryName())) {
                                existing = candidate;
                                break;
                            }
                        }
                        if (existing == null) {
                            levelEntries.add(new ArchiveFile(getOrigin(), currentPath, -1L, getEntryLevels()));
                        }
                    }
                    depth = nextDepth;
                }
            }
            boolean found = false;
            // A directory header updates the placeholder of the same path at its level with its
            // time, its resolved state and its position.
            if (zipEntry.isDirectory()) {
                LinkedList<ArrayList<ArchiveEntry>> entryLevels = getEntryLevels();
                Intrinsics.checkNotNull(entryLevels);
                ArrayList<ArchiveEntry> levelEntries = entryLevels.get(level);
                Intrinsics.checkNotNullExpressionValue(levelEntries, "get(...)");
                Iterator<ArchiveEntry> iterator = levelEntries.iterator();
                ArchiveEntry existing = null;
                while (iterator.hasNext()) {
                    ArchiveEntry candidate = iterator.next();
                    if (Intrinsics.areEqual(candidate.getEntryName(), path)) {
                        existing = candidate;
                        break;
                    }
                }
                if (existing != null) {
                    existing.setModifiedTime(Long.valueOf(zipEntry.getTime()));
                    existing.setResolved(!zipReader.canReadEntryData(zipEntry));
                    if (existing instanceof ArchiveFile) {
                        ((ArchiveFile) existing).index = Integer.valueOf(position);
                    }
                    found = true;
                }
            }
            if (!found) {
                ArchiveFile archiveFile;
                if (zipEntry.isDirectory()) {
                    archiveFile = new ArchiveFile(getOrigin(), path, Long.valueOf(zipEntry.getTime()), getEntryLevels());
                    archiveFile.index = Integer.valueOf(position);
                } else {
                    archiveFile = new ArchiveFile(getOrigin(), path, Long.valueOf(zipEntry.getTime()), getEntryLevels(), Long.valueOf(zipEntry.getSize()));
                    archiveFile.index = Integer.valueOf(position);
                }
                // Resolved is set for any entry the reader cannot read, encrypted ones included,
                // and that sends openStream to the password path.
                if (!zipReader.canReadEntryData(zipEntry)) {
                    archiveFile.setResolved(true);
                }
                // Flagged apart from resolved and reported through isNested: data no reader here
                // handles (an unsupported method); encrypted entries take the password path.
                if (!zipReader.canReadEntryData(zipEntry) && !zipEntry.getGeneralPurposeBit().usesEncryption()) {
                    archiveFile.encrypted = true;
                }
                LinkedList<ArrayList<ArchiveEntry>> entryLevels = getEntryLevels();
                Intrinsics.checkNotNull(entryLevels);
                entryLevels.get(level).add(archiveFile);
            }
            // Incremented for every entry, whether it was matched or added.
            position++;
        }
        // The reader is closed once listing ends, and entry opens create their own readers later.
        IoUtils.INSTANCE.closeSilently(zipReader);
    }

    /**
     * Returns null when the entry has no recorded position. findEntryIndex turns that into -1 for
     * its callers.
     */
    public final Integer getIndex() {
        return this.index;
    }

    @Override // app.archive.ArchiveEntry
    public boolean verifyPassword(String password) {
        // Directories and entries not marked resolved need no password, so any input is accepted
        // for them.
        if (Intrinsics.areEqual(getDirectory(), Boolean.TRUE) || !isResolved()) {
            return true;
        }
        try {
            // The password is stored on this entry before testing and stays set whatever the
            // outcome, so openStream takes the password path afterwards.
            setPassword(password);
            String entryName = getEntryName();
            if (entryName != null) {
                // Opens this entry's own data by its normalised name through openStream.
                InputStream inputStream = openStream(entryName);
                if (inputStream != null) {
                    // The result is whatever IoUtils.testExternalWrite reports for the opened
                    // stream. A null stream or a missing name gives false.
                    return IoUtils.testExternalWrite(inputStream);
                }
                return false;
            }
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override // app.archive.ArchiveEntry
    public boolean isNested() {
        // False for entries listed by any lister other than loadEntriesWithFlag.
        return this.encrypted;
    }

    @Override // app.archive.ArchiveEntry
    public InputStream openStream(String relativePath) {
        Intrinsics.checkNotNullParameter(relativePath, "relativePath");
        try {
            // An entry marked resolved, or one with a password, goes to zip4j. Otherwise API 24
            // and later, or any non-local origin, goes to openContentEntry, and only a local file
            // below API 24 uses java.util.zip. Example: a plain entry of a content document on API
            // 23 reaches openContentEntry and is found by sequential scan.
            return (isResolved() || getPassword() != null) ? openEntryWithCharset(relativePath) : (Build.VERSION.SDK_INT >= 24 || !(getOrigin() instanceof LocalFile)) ? openContentEntry(relativePath) : openZipEntryLegacy(relativePath);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (NoSuchMethodError e) {
            try {
                return openEntryWithCharset(relativePath);
            } catch (Exception e2) {
                e2.printStackTrace();
                return null;
            }
        }
    }

    @Override // app.archive.ArchiveEntry
    public void loadEntries() throws IOException {
        try {
            // API 24 and later use the Commons Compress lister, and older levels use the zip4j
            // lister.
            if (Build.VERSION.SDK_INT >= 24) {
                loadEntriesWithFlag(false);
            } else {
                loadEntries2();
            }
        } catch (Exception e) {
            e.printStackTrace();
            String message = e.getMessage();
            if (message != null && StringsKt.contains(message, "Error on ZipFile unknown archive", false) && (getOrigin() instanceof UriDocumentFile)) {
                loadEntriesWithFlag(true);
            }
        } catch (NoSuchMethodError e) {
            try {
                loadEntries2();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /** Stream that also closes the archive or source it was opened from. */
    private static final class ClosingStream extends DelegatingInputStream {
        /**
         * Closed after the delegate. For entry streams it is an archive, a reader-plus-descriptor
         * pair or a raw resolver stream.
         */
        private final Closeable closeable;

        public ClosingStream(InputStream inputStream, Closeable closeable) {
            super(inputStream);
            this.closeable = closeable;
        }

        @Override
        public void close() throws IOException {
            // The delegate is closed first, and then the owner it was read from.
            super.close();
            closeable.close();
        }
    }
}
