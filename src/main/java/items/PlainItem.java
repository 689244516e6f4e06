/*
 * ArchiveException subtype with no extra state.
 */
package items;

import app.archive.ArchiveException;

public class PlainItem extends ArchiveException {
}
