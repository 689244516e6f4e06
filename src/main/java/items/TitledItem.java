/*
 * ArchiveException subtype passing its title to the String constructor.
 */
package items;

import app.archive.ArchiveException;

public class TitledItem extends ArchiveException {
    public TitledItem(String title) {
        super(title);
    }
}
