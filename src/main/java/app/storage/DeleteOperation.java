/*
 * Extends StatusResult with a source track and a success2 flag.
 */
package app.storage;

public class DeleteOperation extends StatusResult {

    public AudioTrack source;

    public boolean success2;

    public DeleteOperation(AudioTrack source) {
        this.source = source;
    }

}
