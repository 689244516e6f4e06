/*
 * Archive item with archive, entry and full paths, a display name, a read-only flag and a
 * three-string location setter.
 */
package archive.model;

public interface ArchiveLocation extends ArchiveItem {
    void setReadOnly(boolean readOnly);

    String getDisplayName();

    String getArchivePath();

    String getEntryPath();

    String getPath();

    void setPath(String path);

    void setLocation(String first, String second, String third);
}
