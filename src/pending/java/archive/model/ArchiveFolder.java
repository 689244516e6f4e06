/*
 * Folder-type archive item navigable to parent and root, with a child count and a nullable Integer
 * index.
 */
package archive.model;

import node.BaseFolder;

public interface ArchiveFolder extends ArchiveItem, BaseFolder {
    boolean matches(ArchiveFolder folder);

    ArchiveFolder getParentFolder();

    boolean hasChildren();

    Integer getIndex();

    void setIndex(int index);

    ArchiveFolder getRootFolder();

    int size();
}
