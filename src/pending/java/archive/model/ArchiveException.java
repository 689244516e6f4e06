/*
 * Archive-specific CoreException carrying only a message; readEntry declares it.
 */
package archive.model;

import core.CoreException;

public class ArchiveException
extends CoreException {
    public ArchiveException(String msg) {
        super(msg);
    }
}
