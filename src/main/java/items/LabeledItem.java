/*
 * ArchiveException subtype passing its label to the String constructor.
 */
package items;

import app.archive.ArchiveException;

public class LabeledItem extends ArchiveException {
    public LabeledItem(String label) {
        super(label);
    }
}
