package smb;

import filesystem.FileException;

/**
 * The server refused access (NT status ACCESS_DENIED).
 */
public class SmbDenyException extends FileException {
    public SmbDenyException(Throwable cause) {
        super(cause);
    }
}
