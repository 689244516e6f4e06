/*
 * Entry information extended with a size, adding nothing else.
 */
package archive.model;

import base.EntryInfo;

public interface ArchiveEntry extends EntryInfo {

    long getSize();
}
