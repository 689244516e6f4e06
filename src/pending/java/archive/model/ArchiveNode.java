/*
 * Folder that opens a typed file with a CIFS session and narrows getFile.
 */
package archive.model;

import jcifs.CIFSContext;

public interface ArchiveNode<T extends ArchiveFile>
extends ArchiveFolder {
    public T open(CIFSContext session);

    @Override
    public T getFile();
}
