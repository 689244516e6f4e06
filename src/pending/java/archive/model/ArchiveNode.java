package archive.model;

import core.Session;

/**
 * Narrows open and getFile to the same file type T.
 */
public interface ArchiveNode<T extends ArchiveFile>
extends ArchiveFolder {
    public T open(Session session);

    @Override
    public T getFile();
}
