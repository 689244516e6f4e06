/*
 * Immutable holder bundling a flagged object, a stream and key and IV byte arrays; the arrays are
 * stored and returned as given, so anyone sharing them sees the same contents.
 */
package archive.model;

public final class ArchiveHandle {
    private final ArchiveFlagged flagged;
    private final ArchiveStream stream;
    private final byte[] key;
    private final byte[] iv;

    public ArchiveHandle(ArchiveFlagged flagged, ArchiveStream stream, byte[] key, byte[] iv) {
        this.flagged = flagged;
        this.stream = stream;
        this.key = key;
        this.iv = iv;
    }

    public ArchiveFlagged getFlagged() {
        return this.flagged;
    }

    public byte[] getKey() {
        return this.key;
    }

    public ArchiveStream getStream() {
        return this.stream;
    }

    public byte[] getIv() {
        return this.iv;
    }
}
