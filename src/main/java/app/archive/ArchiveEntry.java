package app.archive;

import app.model.FileItem;
import app.model.LocalFile;
import app.model.UriDocumentFile;
import app.util.FileUtils;
import app.util.IoUtils;

import archive.ArchiveFile;
import archive.SevenZipFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 一统压缩包的文件视图和目录视图
 */
public abstract class ArchiveEntry implements ArchiveSource, FileItem {
    /**
     * One shared factory instance; ArchiveFactory keeps no fields, so every caller can use it.
     */
    public static final ArchiveFactory factory = new ArchiveFactory();

    // convert path to Archive object. path without archive:// prefix return null
    public static final class ArchiveFactory {
        private ArchiveFactory(){}

        public final ArchiveEntry parseArchivePath(String path) {
            if (!path.startsWith("archive://")) return null;
            if (path.contains("@^_^&")) {
                path = path.replace("archive://", "");
                int index = path.indexOf("@^_^&");
                String archivePath = path.substring(0, index);
                // Adding 5 skips the five-character entry marker, so everything after it is the
                // entry name.
                String entry = path.substring(index + 5, path.length());
                String password = null;
                if (archivePath.contains("￥^_^&")) {
                    // Split with limit -1 keeps a trailing empty piece, so a path ending in the
                    // password marker gives an empty password instead of an out-of-bounds index.
                    password = archivePath.split(Pattern.quote("￥^_^&"), -1)[1];
                    archivePath = archivePath.split(Pattern.quote("￥^_^&"), -1)[0];
                }

                FileItem originFile = null;
                if (archivePath.startsWith("content://")) originFile = new UriDocumentFile(archivePath);
                else originFile = new LocalFile(archivePath);

                // The extension alone picks the implementation: .zip and .jar map to ArchiveFile,
                // .rar to SevenZipFile, .7z to the archive package's ArchiveEntry.
                if (archivePath.endsWith(".zip") || archivePath.endsWith(".jar")) {
                    ArchiveFile archiveFile = new ArchiveFile(originFile, entry);
                    archiveFile.setPassword(password);
                    return archiveFile;
                }
                if (archivePath.endsWith(".rar")) {
                    SevenZipFile sevenZipFile = new SevenZipFile(originFile, entry);
                    sevenZipFile.setPassword(password);
                    return sevenZipFile;
                }
                if(archivePath.endsWith(".7z")){
                    archive.ArchiveEntry entryFile = new archive.ArchiveEntry(originFile,entry);
                    entryFile.setPassword(password);
                    return entryFile;
                }
            }
            else {
                // Without the entry marker the result stands for the archive itself, built with
                // the single-argument constructors.
                String archivePath = path.replace("archive://", "");
                String password = null;
                if (archivePath.contains("￥^_^&")) {
                    String parsePath = archivePath.split(Pattern.quote("￥^_^&"), -1)[0];
                    password = archivePath.split(Pattern.quote("￥^_^&"), -1)[1];
                    archivePath = parsePath;
                }
                FileItem originFile = null;
                if (archivePath.startsWith("content://")) originFile = new UriDocumentFile(archivePath);
                else originFile = new LocalFile(archivePath);

                if (archivePath.endsWith(".zip") || archivePath.endsWith(".jar")) {
                    ArchiveFile archiveFile = new ArchiveFile(originFile);
                    archiveFile.setPassword(password);
                    return archiveFile;
                }
                if (archivePath.endsWith(".rar")) {
                    SevenZipFile sevenZipFile = new SevenZipFile(originFile);
                    sevenZipFile.setPassword(password);
                    return sevenZipFile;
                }
                if(archivePath.endsWith(".7z")){
                    archive.ArchiveEntry entryFile = new archive.ArchiveEntry(originFile);
                    entryFile.setPassword(password);
                    return entryFile;
                }
            }
            // Reached for an extension not listed above, such as .tar, so callers must handle
            // null.
            return null;
        }

        public final String buildArchivePath(FileItem sourceFile, String entryName, String password) {
            if (entryName == null) {
                return "archive://" + sourceFile.getAbsolutePath2() + (password != null ? "￥^_^&" + password : "");
            } else {
                return "archive://" + sourceFile.getAbsolutePath2() + (password != null ? "￥^_^&" + password : "") + "@^_^&" + entryName;
            }
        }

        /**
         * Same extension rules as parsing, but the new entry receives the caller's entryLevels
         * list, so siblings created this way share one entry index instead of loading their own.
         */
        public final ArchiveEntry createArchive(FileItem originFile, String entryName, LinkedList<ArrayList<ArchiveEntry>> entryLevels) {
            if (originFile.getAbsolutePath2().endsWith(".zip") || originFile.getAbsolutePath2().endsWith(".jar")) {
                return new ArchiveFile(originFile, entryName, entryLevels);
            } else if (originFile.getAbsolutePath2().endsWith(".rar")) {
                return new SevenZipFile(originFile, entryName, entryLevels);
            } else if(originFile.getAbsolutePath2().endsWith(".7z")){
                return new archive.ArchiveEntry(originFile,entryName,entryLevels);
            } else return null;
        }
    }

    private final FileItem origin;
    private String entryName;
    /**
     * Index k holds the entries examined as children of any entry whose name contains k slashes;
     * stays null until set or loaded by loadEntries.
     */
    private LinkedList<ArrayList<ArchiveEntry>> entryLevels;
    /**
     * The boxed fields below are null when unknown; length, lastModified and isDirectory report 0
     * or false for null.
     */
    private Long modifiedTime;
    private Long size;
    private String alias;
    private Integer childCount;
    private Boolean directory;
    private String password;
    /**
     * Stored for callers; nothing in this class reads it.
     */
    private boolean resolved;

    @Override
    public String getName() {
        // Last path segment of the entry name, using the utilcode library's FileUtils.
        return com.blankj.utilcode.util.FileUtils.getFileName(entryName);
    }

    @Override
    public String getAbsolutePath2() {
        return factory.buildArchivePath(origin, entryName, password);
    }

    @Override
    public boolean canWrite() {
        return false;
    }

    @Override
    public FileItem getParentFile() {
        // No FileItem parent is built; getParent returns the parent as an archive path string
        // instead.
        return null;
    }

    @Override
    public String getParent() {
        // For entry dir/b.txt this gives the archive path of dir, keeping the same origin and
        // password.
        return factory.buildArchivePath(origin, FileUtils.getDirNameWithoutSlash(entryName), password);
    }

    @Override
    public String getPath() {
        return getAbsolutePath2();
    }

    @Override
    public long length() {
        return size != null ? size : 0;
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public boolean isDirectory() {
        return directory != null ? directory : false;
    }

    @Override
    public boolean isFile() {
        return !isDirectory();
    }

    @Override
    public long lastModified() {
        return modifiedTime != null ? modifiedTime : 0;
    }

    @Override
    public FileItem[] listFiles() {
        return null;
    }

    @Override
    public boolean createNewFile(String s) {
        return false;
    }

    @Override
    public boolean mkdirs(String s) {
        return false;
    }

    @Override
    public boolean delete() {
        return false;
    }

    @Override
    public boolean renameTo(FileItem fileItem) {
        return false;
    }

    @Override
    public InputStream openInputStream2() {
        // A whole-archive view has a null entry name and therefore no stream.
        return (entryName != null) ? openStream(entryName) : null;
    }

    @Override
    public OutputStream openOutputStream2() {
        return null;
    }

    @Override
    public File toJavaFile() {
        return null;
    }

    @Override
    public boolean canRead() {
        return true;
    }


    /**
     * Leaves entryName null, so openInputStream2 returns null, verifyPassword returns false for
     * non-directories, and the child methods return null or 0.
     */
    public ArchiveEntry(FileItem originFile) {
        this.origin = originFile;
    }

    /**
     * A null entry name becomes the empty string, so children of the root are matched with the
     * prefix "/".
     */
    public ArchiveEntry(FileItem originFile, String entryName, LinkedList<ArrayList<ArchiveEntry>> entryLevels) {
        this(originFile);
        this.entryName = entryName != null ? entryName : "";
        this.entryLevels = entryLevels;
    }

    /**
     * Directories pass without any check because they have no content to read.
     */
    public boolean verifyPassword(String password) {
        if (Boolean.TRUE.equals(directory)) return true;
        try {
            // The tried password is stored before opening, so it remains on this entry even when
            // the check fails.
            this.password = password;
            InputStream is = entryName != null ? openStream(entryName) : null;
            if (is != null) return IoUtils.testExternalWrite(is);
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same lookup as listChildren but only counts matches; a failure in loadEntries is printed and
     * the count falls back to 0 if entryLevels is still null.
     */
    public int countChildren(){
        if(entryLevels==null){
            try {
                loadEntries();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        int direct=0;
        if (entryLevels != null&&entryName!=null) {
            int level = 0;
            // Depth is the slash count: dir/sub has 1 slash, so its children are looked for in the
            // list at index 1.
            for (int e = 0; e < entryName.length(); e++) {
                if ('/' == entryName.charAt(e)) {
                    level++;
                }
            }

            // When the depth equals the number of lists no list matches and the result is 0; a
            // larger depth also yields 0.
            if (level - 1 < entryLevels.size()) {
                int i = 0;
                for (ArrayList<ArchiveEntry> list : entryLevels) {
                    if (i++ == level - 1 + 1) {
                        for (ArchiveEntry archiveFile : list) {
                            if (archiveFile.entryName != null && archiveFile.entryName.startsWith(entryName+ "/")) {
                                direct++;
                            }
                        }
                    }
                }
            }
        }
        return direct;
    }

    /**
     * Returns null when entryLevels is still null after a load attempt, when entryName is null, or
     * when the depth exceeds the number of lists; an empty list when the depth equals that number.
     */
    public final List<ArchiveEntry> listChildren() {
        if(entryLevels==null){
            try {
                loadEntries();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (entryLevels != null&&entryName!=null) {
            int level = 0;
            for (int e = 0; e < entryName.length(); e++) {
                if ('/' == entryName.charAt(e)) {
                    level++;
                }
            }

            if (level - 1 < entryLevels.size()) {
                List<ArchiveEntry> direct = new ArrayList<>();
                int i = 0;
                for (ArrayList<ArchiveEntry> list : entryLevels) {
                    if (i++ == level - 1 + 1) {
                        for (ArchiveEntry archiveFile : list) {
                            // Only entries under entryName + "/" in the matching depth list are
                            // kept, e.g. dir/sub/c.txt for dir/sub.
                            if (archiveFile.entryName !=null&&archiveFile.entryName.startsWith(entryName+ "/")) {
                                direct.add(archiveFile);
                            }
                        }
                    }
                }
                // Each child directory's childCount is filled here by a further countChildren
                // lookup, which may trigger that child's own loadEntries if it holds no
                // entryLevels.
                for(ArchiveEntry entry: direct){
                    if(Boolean.TRUE.equals(entry.directory)){
                        entry.childCount=entry.countChildren();
                    }
                }
                return direct;
            }
        }
        return null;
    }

    public final FileItem getOrigin() {
        return origin;
    }

    public final String getEntryName() {
        return entryName;
    }

    public final LinkedList<ArrayList<ArchiveEntry>> getEntryLevels() {
        return entryLevels;
    }

    public final void setEntryLevels(LinkedList<ArrayList<ArchiveEntry>> entryLevels) {
        this.entryLevels = entryLevels;
    }

    public final Long getModifiedTime() {
        return modifiedTime;
    }

    public final void setModifiedTime(Long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public final Long getSize() {
        return size;
    }

    public final void setSize(Long size) {
        this.size = size;
    }

    public final String getAlias() {
        return alias;
    }

    public final void setAlias(String alias) {
        this.alias = alias;
    }

    public final Integer getChildCount() {
        return childCount;
    }

    public final Boolean getDirectory() {
        return directory;
    }

    protected final void setDirectory(Boolean directory) {
        this.directory = directory;
    }

    public final String getPassword(){
        return password;
    }

    public final void setPassword(String password){
        this.password=password;
    }

    public final boolean isResolved(){
        return resolved;
    }

    public final void setResolved(boolean resolved){
        this.resolved=resolved;
    }

    /**
     * Base entries report false; subclasses may override.
     */
    public boolean isNested(){
        return false;
    }
}
