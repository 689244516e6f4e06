/*
 * A StatusResult that also carries a list of audio tracks; success stays false until it is set.
 */
package app.storage;

import java.util.List;

public class ListResult extends StatusResult {
    public List<AudioTrack> items;

    public ListResult(List<AudioTrack> items) {
        this.items = items;
    }
}
