/*
 * File-type archive item with a sibling link, owning folder and readability.
 */
package archive.model;

import node.BaseFile;

public interface ArchiveFile extends ArchiveItem, BaseFile {
    ArchiveFile getSibling();

    void setFolder(ArchiveFolder folder);

    boolean isReadable();
}
