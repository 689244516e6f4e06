/*
 * Extends StatusResult with a source track and a size that stays -1 unless
 * source.getLastModified() returns zero or more.
 */
package app.storage;

public class CopyOperation extends StatusResult {
    public AudioTrack source;

    public long size = -1;

    public CopyOperation(AudioTrack source) {
        this.source = source;
        if (source.getLastModified() >= 0) {
            size = source.getLastModified();
        }
    }

}
