/*
 * Loads an archive's entry list and opens a named entry's stream; serializable.
 */
package app.archive;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

public interface ArchiveSource extends Serializable {
    void loadEntries() throws IOException;

    InputStream openStream(String entryName);
}
