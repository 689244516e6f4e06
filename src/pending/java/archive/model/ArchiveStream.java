/*
 * Streamable archive file opened against a CIFS session; it exposes mode, flags, encryption,
 * seekability, streaming and buffer sizes, a Channel, an owner item and a listener, and validates
 * against a flagged object.
 */
package archive.model;

import core.Channel;
import jcifs.CIFSContext;

import node.BaseFile;

public interface ArchiveStream extends ArchiveItem, BaseFile {
    boolean open(CIFSContext session, boolean flag);

    boolean isOpen();

    int getMode();

    void setOwner(ArchiveItem owner);

    boolean isSeekable();

    boolean hasFlag(int flag);

    boolean isEncrypted();

    int getReceiveBufferSize();

    int getSendBufferSize();

    boolean validate(CIFSContext session, ArchiveFlagged flagged);

    int getBufferSize();

    boolean isStreaming();

    Channel getChannel();

    void setListener(BaseFile listener);
}
