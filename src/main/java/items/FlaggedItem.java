/*
 * ArchiveException subtype carrying a fixed flag, false unless given.
 */
package items;

import app.archive.ArchiveException;

public class FlaggedItem extends ArchiveException {
    private final boolean flagged;

    public FlaggedItem() {
        flagged = false;
    }

    public FlaggedItem(boolean flagged) {
        this.flagged = flagged;
    }

    public boolean isFlagged() {
        return flagged;
    }
}
