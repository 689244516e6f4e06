/*
 * Common archive item contract: settable attributes, position, length, flags, info and open state,
 * a linked file, a status, reset, and two buffer-reading methods.
 */
package archive.model;

import node.BaseItem;

public interface ArchiveItem extends BaseItem {
    ArchiveInfo getInfo();

    void setAttributes(int attributes);

    void setPosition(long position);

    ArchiveFile getFile();

    void setLength(long length);

    void setFlags(int flags);

    int readEntry(byte[] buffer, int offset) throws ArchiveException;

    int getStatus();

    int read(byte[] buffer, int offset);

    void setFile(ArchiveFile file);

    void reset();

    void setInfo(ArchiveInfo info);

    void setOpen(boolean open);
}
