/*
 * Getters for creation, access and write times, attributes and size.
 */
package archive.model;

public interface ArchiveStat {
    long getCreationTime();

    int getAttributes();

    long getLastAccessTime();

    long getLastWriteTime();

    long getSize();
}
